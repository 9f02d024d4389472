/*
 * The Dialog is created in the constructor from the given Context, so every subclass instance owns
 * one from the start, reachable through the public field.
 */
package com.obrorex.prod.Util;

import android.app.Dialog;
import android.content.Context;

import com.obrorex.prod.R;

/**
 * Base of the app's own dialogs: holds the dialog, themed backgroundTheme, that subclasses fill,
 * show and hide.
 */
public class BaseDialog {

    public Dialog dialog;

    public BaseDialog(Context context) {
        dialog = new Dialog(context, R.style.backgroundTheme);
    }
}
