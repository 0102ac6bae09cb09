/*
 * Hosts the firmware log screen. By default the base activity shows FwLogFragment, but when it is
 * started with a device address it installs a FwLogFragment2 bound to that address instead.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class FwLogActivity extends FragmentWrapperActivity {
    public FwLogActivity(){
        fragmentClass = FwLogFragment.class;
    }

    /**
     * A null address adds no extra, so onCreate leaves the default FwLogFragment in place.
     */
    public static void start(Activity activity, String targetAddr) {
        Intent intent = new Intent(activity, FwLogActivity.class);
        if (targetAddr != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, targetAddr);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check if really has target device?
        Intent intent = getIntent();
        // This runs before super.onCreate, so fragmentInstance and the action bar title are
        // already set when the base class's onCreate runs.
        if (intent != null && intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
            fragmentInstance = new FwLogFragment2();
            ((FwLogFragment2)fragmentInstance).setTargetAddress(intent.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
            setActionBarTitle(true, ((FwLogFragment2)fragmentInstance).getTabTitle());
        }

        super.onCreate(savedInstanceState);
    }
}
