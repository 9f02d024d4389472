/*
 * Scanner screen that MainActivity.openScanner starts; it keeps the library CaptureActivity's
 * behaviour and adds nothing.
 */
package com.obrorex.prod.Main;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/*
 *  This activity special for MainActivity to layout Scanner-UI
 */
public class ScannerActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
