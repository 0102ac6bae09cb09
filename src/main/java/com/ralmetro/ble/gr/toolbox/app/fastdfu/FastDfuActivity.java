/*
 * Hosts FastDfuFragment and refuses to leave, by back press or by finish, while the fragment's
 * progress indicator is busy, showing a wait message instead.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;

public class FastDfuActivity extends FragmentWrapperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fragmentClass = FastDfuFragment.class;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		final FastDfuFragment fragment = (FastDfuFragment) fragmentInstance;
		if(fragment.mIndicator.isBusy()){
			ToastUtil.info(this, com.ralmetro.ble.gr.toolbox.app.dfu.R.string.dfu_wait).show();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Guarding finish as well as back press means direct calls to finish are also held back
		// while busy.
		final FastDfuFragment fragment = (FastDfuFragment) fragmentInstance;
		if(fragment.mIndicator.isBusy()){
			ToastUtil.info(this, com.ralmetro.ble.gr.toolbox.app.dfu.R.string.dfu_wait).show();
		}else{
			super.finish();
		}
	}
}
