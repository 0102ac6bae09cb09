/*
 * A configuration panel that shows the connected device's current transmit and receive PHY and
 * lets the user read it again or request a new one. Button clicks start tasks on the device's fast
 * DFU profile. Each task's finish event returns to onEvent on the UI executor, which closes the
 * progress indicator and reports any error. PHY-updated and state-changed events from the GATT
 * refresh the two labels. The selection dialog keeps its spinners in fields until it is dismissed.
 * The OK button inside the dialog is handled by the same onClick as the panel's buttons.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.pojo.GBPhy;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class CfgSetPhy extends AbsCfg implements View.OnClickListener, IEventListener, DialogInterface.OnDismissListener {
	private TextView txPhyTv;
	private TextView rxPhyTv;
	private Button getPhyBtn;
	private Button setPhyBtn;
	private AlertDialog phyDlg;
	private Spinner txSpinner;
	private Spinner rxSpinner;
	/**
	 * Owns the GATT event subscriptions made in setBleItem so they can all be dropped together.
	 */
	final EventDisposer disposer = new EventDisposer();

	@Override
	public void setBleItem(BleItem bleItem) {
		// Existing subscriptions are dropped before switching devices, so events from a previously
		// set item no longer reach this panel.
		disposer.disposeAll(this);
		super.setBleItem(bleItem);
		if (bleItem != null) {
			bleItem.getGatt().evtPhyUpdated().subEvent(this).setDisposer(disposer).setExecutor(UiExecutor.getDefault()).register(this);
			bleItem.getGatt().evtStateChanged().subEvent(this).setDisposer(disposer).setExecutor(UiExecutor.getDefault()).register(this);
			showPhy();
		}
	}

	@Override
	protected void onCreate(ViewGroup container) {
		setContentView(R.layout.fastdfu_cfg_set_phy);

		// Read/Write current PHY
		txPhyTv = findViewById(R.id.fastdfu_tx_phy_tv);
		rxPhyTv = findViewById(R.id.fastdfu_rx_phy_tv);
		getPhyBtn = findViewById(R.id.fastdfu_get_phy_btn);
		setPhyBtn = findViewById(R.id.fastdfu_set_phy_btn);

		// The panel's own two buttons go through the debounce helper, but the dialog's OK button
		// is wired directly to this listener.
		ClickDebounceHelper clickHelper = new ClickDebounceHelper(this);
		getPhyBtn.setOnClickListener(clickHelper);
		setPhyBtn.setOnClickListener(clickHelper);
	}

	@Override
	public void onResume() {
		super.onResume();
		showPhy();
	}

	@Override
	public void onDestroy() {
		disposer.disposeAll(this);
	}

	@Override
	public void onClick(View v) {
		// Every action, including the dialog's OK button, needs a connected device; otherwise only
		// a toast is shown.
		if(bleItem == null || !bleItem.getGatt().isConnected()){
			ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
			return;
		}

		if (v == getPhyBtn) {
			// Read current PHY
			if (openIndicator()) {
				FastDfuProfile profile = bleItem.requireProfile(FastDfuProfile.class);
				ITask task = profile.getRemoteDevice().readCurrentPhy();
				startTask(task);
			}
		} else if (v == setPhyBtn) {
			// Show select phy dialog
			showDlg();
		} else if (v.getId() == R.id.fastdfu_ok_btn) {
			// Set phy
			if (phyDlg != null) {
				// The dialog is dismissed and the field cleared first, so a repeated OK click
				// finds phyDlg null and starts no second task.
				phyDlg.dismiss();
				phyDlg = null;
				if (openIndicator()) {
					FastDfuProfile profile = bleItem.requireProfile(FastDfuProfile.class);

					// The spinners are read here before the dismiss listener clears them, because
					// dismiss callbacks are delivered later and not within this call.
					int phyTx = spinnerToPhy(txSpinner);
					int phyRx = spinnerToPhy(rxSpinner);
					// The transmit choice is passed both as the first and as the third argument.
					ITask task = profile.getRemoteDevice().setPreferredPhy(phyTx, phyRx, phyTx);

					startTask(task);
				}
			}
		}
	}

	@Override
	public void onEvent(Object eventSource, int eventId, Object data) {
		if (eventId == Task.EVT_FINISHED && eventSource instanceof ITask) {
			ITaskResult result = (ITaskResult) data;
			// Clearing the finish event removes the listener that startTask registered, so each
			// finished task is reported once.
			result.getTask().evtFinished().clear();
			closeIndicator();
			if (result.getError() != null) {
				ErrorInfoDialog.show(getContext(), result.getError().getMessage());
			}
		} else if (eventId == GBRemoteDevice.EVT_PHY_UPDATED) {
			showPhy();
		} else if (eventId == GBRemoteDevice.EVT_STATE_CHANGED) {
			// The state arrives boxed; comparing it with the int constant unboxes it, and any
			// state other than connected resets both labels to N/A.
			Integer newState = (Integer) data;
			if (newState != GBRemoteDevice.STATE_CONNECTED) {
				if (txPhyTv != null) {
					txPhyTv.setText(R.string.libuihelper_na);
				}
				if (rxPhyTv != null) {
					rxPhyTv.setText(R.string.libuihelper_na);
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Drops the spinners of a closed dialog; showDlg assigns new ones each time it opens.
		txSpinner = rxSpinner = null;
	}

	/**
	 * Show dialog to select PHY
	 */
	private void showDlg() {
		Context ctx = getContext();
		LayoutInflater factory = LayoutInflater.from(ctx);
		View view = factory.inflate(R.layout.fastdfu_dlg_set_phy, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(view).setOnDismissListener(this);

		txSpinner = view.findViewById(R.id.fastdfu_tx_phy_spinner);
		rxSpinner = view.findViewById(R.id.fastdfu_rx_phy_spinner);

		boolean support2M = false;
		boolean supportCoded = false;
		// The controller capabilities can only be queried from API 26 on; below that, only 1M is
		// offered.
		if (Build.VERSION.SDK_INT >= 26) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			support2M = adapter.isLe2MPhySupported();
			supportCoded = adapter.isLeCodedPhySupported();
		}

		ArrayAdapter<String> txAdaptor = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item);
		ArrayAdapter<String> rxAdaptor = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item);
		txAdaptor.add(ctx.getString(R.string.fastdfu_phy_1m));
		rxAdaptor.add(ctx.getString(R.string.fastdfu_phy_1m));
		if (support2M) {
			txAdaptor.add(ctx.getString(R.string.fastdfu_phy_2m));
			rxAdaptor.add(ctx.getString(R.string.fastdfu_phy_2m));

			// Coded options are offered only when 2M is also supported, and the S2 and S8 choices
			// exist only for transmit, so the receive list has at most three entries.
			if (supportCoded) {
				txAdaptor.add(ctx.getString(R.string.fastdfu_phy_coded));
				rxAdaptor.add(ctx.getString(R.string.fastdfu_phy_coded));
				txAdaptor.add(ctx.getString(R.string.fastdfu_phy_s2));
				txAdaptor.add(ctx.getString(R.string.fastdfu_phy_s8));
			}
		}

		rxSpinner.setAdapter(rxAdaptor);
		txSpinner.setAdapter(txAdaptor);

		// The spinners start at the device's current PHY, and setPhySpinner falls back to the
		// first entry when that position is not offered.
		if (bleItem != null) {
			GBPhy phy = bleItem.getGatt().getPhy();
			setPhySpinner(phy.txPhy, txSpinner);
			setPhySpinner(phy.rxPhy, rxSpinner);
		}

		view.findViewById(R.id.fastdfu_ok_btn).setOnClickListener(this);

		phyDlg = builder.show();
	}

	/**
	 * Maps the selected position to a PHY value: 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 0x10004
	 * and 4 gives 0x20004; any other position gives 1.
	 */
	public int spinnerToPhy(Spinner spinner) {
		int position = spinner.getSelectedItemPosition();
		if (position == 0 || position == R.string.fastdfu_phy_1m) return 1;
		if (position == 1 || position == R.string.fastdfu_phy_2m) return 2;
		if (position == 2 || position == R.string.fastdfu_phy_coded) return 4;
		if (position == 3 || position == R.string.fastdfu_phy_s2) return 0x10004;
		if (position == 4 || position == R.string.fastdfu_phy_s8) return 0x20004;
		return 1;
	}

	private void startTask(ITask task) {
		// The finish listener runs on the UI executor because onEvent updates views and closes the
		// indicator.
		task.evtFinished().setExecutor(UiExecutor.getDefault()).register(this);
		task.start(null, null);
	}

	private void showPhy() {
		// Without a connection the labels show N/A instead of a cached PHY.
		if (bleItem != null && bleItem.getGatt().isConnected()) {
			GBPhy phy = bleItem.getGatt().getPhy();
			if (rxPhyTv != null) {
				setPhyTextView(phy.rxPhy, rxPhyTv);
			}
			if (txPhyTv != null) {
				setPhyTextView(phy.txPhy, txPhyTv);
			}
		} else {
			if (txPhyTv != null) {
				txPhyTv.setText(R.string.libuihelper_na);
			}
			if (rxPhyTv != null) {
				rxPhyTv.setText(R.string.libuihelper_na);
			}
		}
	}

	public void setPhyTextView(int phy, TextView view) {
		// Set first so a value matching none of the cases below stays shown as N/A.
		view.setText(R.string.libuihelper_na);
		switch (phy) {
			case 1: view.setText(R.string.fastdfu_phy_1m); break;
			case 2: view.setText(R.string.fastdfu_phy_2m); break;
			default:
				// The coded bit is tested before the S2 and S8 bits, so 0x10004 and 0x20004 both
				// display as coded.
				if ((phy & 4) != 0) {
					view.setText(R.string.fastdfu_phy_coded);
				} else if ((phy & 0x10000) != 0) {
					view.setText(R.string.fastdfu_phy_s2);
				} else if ((phy & 0x20000) != 0) {
					view.setText(R.string.fastdfu_phy_s8);
				}
				break;
		}
	}

	/**
	 * Uses the same order of tests as setPhyTextView: 1 maps to position 0, 2 to 1, any value with
	 * bit 4 to 2, then the 0x10000 and 0x20000 bits to 3 and 4, and anything else to 0.
	 */
	public void setPhySpinner(int phy, Spinner spinner) {
		int position = 0;
		switch (phy) {
			case 1: position = 0; break;
			case 2: position = 1; break;
			default:
				if ((phy & 4) != 0) {
					position = 2;
				} else if ((phy & 0x10000) != 0) {
					position = 3;
				} else if ((phy & 0x20000) != 0) {
					position = 4;
				}
				break;
		}
		// Position 3 or 4 is out of range for the receive spinner, which has at most three
		// entries, so it selects the first entry.
		if (position < spinner.getAdapter().getCount()) {
			spinner.setSelection(position);
		} else {
			spinner.setSelection(0);
		}
	}

}
