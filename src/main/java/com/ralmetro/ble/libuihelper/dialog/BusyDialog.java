/*
 * Shows a dialog with a tip text that can be changed by resource id while it is up.
 */
package com.ralmetro.ble.libuihelper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;

/**
 * A modal "please wait" dialog.
 */
public class BusyDialog extends Dialog {
    private final TextView tipsTv;

    public BusyDialog(Context context) {
        super(context);
        setContentView(R.layout.libuihelper_dialog_busy);
        // The back key and outside taps do not close it, so the owner must dismiss it.
        setCancelable(false);
        tipsTv = findViewById(R.id.libuihelper_tip_tv);
    }

    public BusyDialog setTips(int resId) {
        tipsTv.setText(resId);
        return this;
    }
}
