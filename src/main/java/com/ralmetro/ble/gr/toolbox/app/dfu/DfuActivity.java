/*
 * Hosts a DfuFragment and connects it automatically the first time the activity starts, if the
 * fragment reports it is disconnected. While the fragment's indicator is busy, both back presses
 * and finish() are refused with a wait toast.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.app.dfu.fragment.DfuFragment;
import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;

public class DfuActivity extends FragmentWrapperActivity {
    DfuFragment fragment;
    /**
     * Set to true in onCreate and cleared on the first connect attempt, so later onStart calls
     * after returning to the activity do not reconnect on their own.
     */
    boolean autoConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentInstance = fragment = new DfuFragment();
        autoConnect = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(autoConnect && fragment.isDisconnected()) {
            autoConnect = false;
            fragment.connectDevice();
        }
    }

    @Override
    public void onBackPressed() {
        // For simplify, not allow go back while uploading.
        if (fragment.mIndicator.isBusy()) {
            ToastUtil.info(this, R.string.dfu_wait).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // For simplify, not allow finish while uploading.
        if (fragment.mIndicator.isBusy()) {
            ToastUtil.info(this, R.string.dfu_wait).show();
        } else {
            super.finish();
        }
    }
}
