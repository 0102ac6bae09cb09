/*
 * Hosts PcsFragment: fragmentClass is assigned first, and only then does the base onCreate run.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class PCSActivity extends FragmentWrapperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = PcsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
