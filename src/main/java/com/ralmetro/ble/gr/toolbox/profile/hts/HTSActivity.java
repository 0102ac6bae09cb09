/*
 * Opens the health thermometer screen by naming HtsFragment as the fragment class before the base
 * activity's onCreate runs with the saved state.
 */
package com.ralmetro.ble.gr.toolbox.profile.hts;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

/**
 * The Health Thermometer Feature Activity for Android
 * This activity controls the Health Thermometer profile on the phone.
 */
public class HTSActivity extends FragmentWrapperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = HtsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
