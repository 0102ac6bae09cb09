/*
 * Activity wrapper for CscFragment; it assigns the base class's fragmentClass field before handing
 * creation to super.onCreate().
 */
package com.ralmetro.ble.gr.toolbox.profile.csc;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class CSCActivity extends FragmentWrapperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fragmentClass = CscFragment.class;
		super.onCreate(savedInstanceState);
	}
}
