/*
 * Shows HrsFragment in the wrapper activity; fragmentClass is assigned before super.onCreate runs,
 * so it is already set during the base setup.
 */
package com.ralmetro.ble.gr.toolbox.profile.hrs;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class HRSActivity extends FragmentWrapperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = HrsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
