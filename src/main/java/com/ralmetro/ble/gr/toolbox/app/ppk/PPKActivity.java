/*
 * Shows PPKFragment inside the shared wrapper activity. fragmentClass is set before
 * super.onCreate, so the base class finds it when it runs.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class PPKActivity extends FragmentWrapperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentClass = PPKFragment.class;
        super.onCreate(savedInstanceState);
    }
}
