/*
 * Builds the fast DFU screen for devices filtered by the fast DFU service UUID. The screen is a
 * vertical list of configuration items plus one progress overlay that they share. Each item
 * receives its logger, indicator and target device through addItem. The manager forwards the
 * fragment's create, resume, pause, destroy and activity-result calls to every item. Binding to a
 * device queues an MTU request, sets the speedometer period and re-targets all items, and a menu
 * entry adds the PHY item on first use and toggles its view in and out of the list.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ProgressIndicator;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.ui.RoundProgressBar;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.config.ConfigItemMgr;
import com.ralmetro.ble.libuihelper.logger.Log;

import java.util.UUID;

public class FastDfuFragment extends AbstractBleFragment {
	/**
	 * Used only in onBindTo, to set the speedometer period.
	 */
	private FastDfuProfile module;
	/**
	 * Created on the first PHY menu selection and kept for later toggles.
	 */
	private CfgSetPhy setPhyCfg = null;
	protected ConfigItemMgr configItemMgr = new ConfigItemMgr();

	@Override
	protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer dispose) {
		// Queues an MTU request of 247 as one of the connection setup steps.
		setupSteps.addTask2(targetDevice.getGatt().setMtu(247));
		module = targetDevice.requireProfile(FastDfuProfile.class);
		module.getSpeedometer().setUpdatePeriod(500);
		// 设置target;
		for (int i = 0; i < configItemMgr.getCount(); i++) {
			// Items were given getTargetDevice() when added, which may differ from the device now
			// bound, so each one is pointed at the new target.
			AbsCfg cfgItem = (AbsCfg) configItemMgr.getItem(i);
			cfgItem.setBleItem(targetDevice);
		}
	}

	@Override
	protected void onCreateContentView(LayoutInflater inflater, View rootView, FrameLayout contentContainer, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		containerLL = new LinearLayout(context);
		containerLL.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		containerLL.setOrientation(LinearLayout.VERTICAL);
		containerLL.setFocusable(true);
		containerLL.setFocusableInTouchMode(true);
		// Keeps the display awake while this layout is shown, so it does not sleep during a long
		// transfer.
		containerLL.setKeepScreenOn(true);
		indicatorLL = inflater.inflate(R.layout.dfu_item_indicator, contentContainer, false);
		progressBar = indicatorLL.findViewById(R.id.dfu_progress_bar);
		progressTv = indicatorLL.findViewById(R.id.dfu_progress_tv);
		// Hidden until an item opens the indicator.
		indicatorLL.setVisibility(View.GONE);
		connectButton = findViewById(R.id.profile_connect_button);
		contentContainer.addView(containerLL);
		// The indicator goes into the root view when that is a ViewGroup, keeping it outside the
		// item list; otherwise it shares the content container.
		if (rootView instanceof ViewGroup) {
			((ViewGroup) rootView).addView(indicatorLL);
		} else {
			contentContainer.addView(indicatorLL);
		}
		// Items are only registered here; configItemMgr creates them and attaches them to
		// containerLL in onViewCreated.
		addItem(new CfgUpgrade());
		addItem(new CfgUpdateRes());
	}

	@Override
	protected void setDefaultUI() {

	}

	@Override
	protected int getToolBarTitle() {
		return R.string.app_fast_dfu_name;
	}

	@Override
	protected int getMenuResId() {
		return R.menu.fastdfu_settings;
	}

	@Override
	protected int onGetAboutInfo() {
		return com.ralmetro.ble.gr.toolbox.app.dfu.R.string.about_dfu;
	}

	@Override
	protected UUID getFilterUUID() {
		return FastDfuProfile.FAST_DFU_SERVICE_UUID;
	}

	@Override
	protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
		if (itemId == R.id.fastdfu_menu_phy) {
			if (setPhyCfg == null) {
				setPhyCfg = new CfgSetPhy();
				addItem(setPhyCfg);
			}
			// Toggles the PHY item's view and mirrors the result in the menu check mark.
			toggleShow(setPhyCfg.getContentView(), item);
		}
		return false;
	}

	@Override
	protected boolean batteryServiceSupport() {
		return false;
	}

	private void toggleShow(View v, MenuItem menuItem) {
		boolean showing;
		// A view with no parent is not in the list, so it is added and marked shown; otherwise it
		// is removed and unmarked.
		if (v.getParent() == null) {
			containerLL.addView(v);
			showing = true;
		} else {
			containerLL.removeView(v);
			showing = false;
		}
		menuItem.setChecked(showing);
	}

	private void addItem(AbsCfg item) {
		// Every item gets a null tx/rx provider, the shared logger and the same indicator, so all
		// items drive one overlay.
		item.setTxRxProvidor(null);
		item.setLogger(Log.getLogger());
		item.setIndicator(mIndicator);
		item.setBleItem(getTargetDevice());
		configItemMgr.add(item);
	}

	@Override
	protected void onViewCreated(Bundle savedInstanceState) {
		// Items are created first, then attached to containerLL.
		configItemMgr.onCreate(this, containerLL);
		configItemMgr.attachTo(containerLL);
	}

	@Override
	public void onResume() {
		super.onResume();
		configItemMgr.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		configItemMgr.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		configItemMgr.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		configItemMgr.onActivityResult(requestCode, resultCode, data);
	}


	protected LinearLayout containerLL;
	private View indicatorLL;
	private RoundProgressBar progressBar;
	private TextView progressTv;
	private Button connectButton;

	/**
	 * Shared by every item, and read by FastDfuActivity to block leaving while busy.
	 */
	public final ProgressIndicator mIndicator = new ProgressIndicator() {
		@Override
		protected void showIndicator() {
			indicatorLL.setVisibility(View.VISIBLE);
			connectButton.setVisibility(View.INVISIBLE);
			// The bar starts full with a wait message until the first progress value arrives.
			progressBar.setProgress(100);
			progressTv.setText(R.string.dfu_wait);
		}

		@Override
		protected void showProgress(int percent) {
			// Skips the redraw when the percentage equals prvPercent.
			if (percent == prvPercent) return;
			showProgress(percent, getString(R.string.dfu_percent, percent));
		}

		@Override
		protected void showProgress(int percent, CharSequence msg) {
			progressBar.setProgress(percent);
			progressTv.setText(msg);
		}

		@Override
		protected void hideIndicator() {
			// Hidden as INVISIBLE rather than GONE, while the connect button is shown again.
			indicatorLL.setVisibility(View.INVISIBLE);
			connectButton.setVisibility(View.VISIBLE);
		}
	};
}
