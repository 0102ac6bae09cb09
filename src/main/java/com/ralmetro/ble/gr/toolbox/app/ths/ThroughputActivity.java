/*
 * Hosts ThroughputFragment by setting the wrapper activity's fragment class before the base
 * onCreate runs.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class ThroughputActivity extends FragmentWrapperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fragmentClass = ThroughputFragment.class;
		super.onCreate(savedInstanceState);
	}
}
