/*
 * Opens the running speed and cadence screen by naming RscFragment as the fragment class before
 * the base activity's onCreate runs.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

/**
 * The Running Speed and Cadence Feature Activity for Android.
 *
 * It shows the data received from the sensor.
 */
public class RSCActivity extends FragmentWrapperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = RscFragment.class;
        super.onCreate(savedInstanceState);
    }
}
