/*
 * Screen that hosts BpsFragment; the fragment class is set before super.onCreate so it is already
 * in place when the base onCreate runs.
 */
package com.ralmetro.ble.gr.toolbox.profile.bps;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class BpsActivity extends FragmentWrapperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = BpsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
