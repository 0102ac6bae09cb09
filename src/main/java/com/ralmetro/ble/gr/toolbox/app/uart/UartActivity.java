/*
 * Shows UartFragment inside the wrapper activity; fragmentClass is assigned before super.onCreate
 * runs the base setup.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class UartActivity extends FragmentWrapperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = UartFragment.class;
        super.onCreate(savedInstanceState);
    }
}
