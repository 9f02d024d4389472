/*
 * Shows a full-screen preload view that cannot be cancelled and shows the app's version name, then
 * hides it on request. showPreload must run before hidePreload, because hiding uses the view that
 * showPreload inflates into the dialog held by BaseDialog.
 */
package com.obrorex.prod.Util.Dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrorex.prod.BuildConfig;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.BaseDialog;

public class PreloadDialog extends BaseDialog {

    View view;
    public PreloadDialog(Context context) {
        super(context);
    }

    public void showPreload(){
        view = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_preload, null);
        TextView versionTV = view.findViewById(R.id.versionTV);
        // The label reads "v" followed by BuildConfig.VERSION_NAME.
        versionTV.setText(String.format("v%s", BuildConfig.VERSION_NAME));

        dialog.setContentView(view);
        // Neither back nor an outside touch closes the dialog, so only hidePreload removes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void hidePreload(){
        if (dialog != null) {
            // If the dialog is not showing, nothing is done, so calling hidePreload twice does no
            // harm.
            if (dialog.isShowing()) {
                view.setVisibility(View.GONE);
                dialog.dismiss();
            }
        }
    }

}
