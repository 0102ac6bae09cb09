/*
 * Configures the firmware-upgrade panel. The user picks a file, and the panel shows its image info
 * and a start button only when the file loads as a DfuFile. Starting asks the indicator to open,
 * obtains the FastDfuProfile from the bound device, and hands the file stream to FastDfu, either
 * normally or in copy mode with the address typed into the hex editor. FastDfu reports back
 * through the callback methods, which update or close the shared indicator and show a completion
 * or error message. The device, logger and indicator come in through the AbsCfg base before use.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.ImgInfoDisplayHelper;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.ImgInfoToKeyValue;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfu;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.InputStream;
import java.text.DecimalFormat;

public class CfgUpgrade extends AbsCfg implements View.OnClickListener, FastDfuProgressCallback, IEventListener {
	/**
	 * Formats the average speed with at least one integer digit and exactly one decimal, so 512 /
	 * 1024 prints as "0.5".
	 */
	private final DecimalFormat speedFormatter = new DecimalFormat("#0.0");
	private final FastDfu fastDfu = new FastDfu();
	/**
	 * Assigned in startUpdate before each transfer; onDfuProgress reads its speedometer, so
	 * progress callbacks depend on a transfer having been started here.
	 */
	private FastDfuProfile fastDfuProfile;

	@Override
	protected void onCreate(ViewGroup parent) {
		setContentView(R.layout.dfu_v3_cfg_upgrade);
		startBtn = findViewById(R.id.dfu_start_update_btn);
		fileInfoLL = findViewById(R.id.dfu_fw_info_ll);
		fileInfoIv = findViewById(R.id.dfu_fw_info_iv);
		// setup start button;
		startBtn.setOnClickListener(new DebouncedClickListener(this));
		// Hidden until a selected file loads with image info, so an update cannot be started
		// without a usable file.
		startBtn.setVisibility(View.GONE);
		// setup file selector;
		fwSelector = new FileSelectorHolder();
		fwSelector.fileNameTv = findViewById(R.id.dfu_file_tv);
		fwSelector.selectBtn = findViewById(R.id.dfu_select_file_btn);
		fwSelector.selectBtn.setOnClickListener(fwSelector);
		// Selection events are delivered on the UI executor, which lets onEvent change views
		// directly.
		fwSelector.evtSelected().setExecutor(UiExecutor.getDefault()).register(this);
		// attach to host
		if (getHostFragment() != null) {
			fwSelector.setHost(getHostFragment());
		} else {
			final Activity host = getHostActivity();
			if (host instanceof FragmentActivity) {
				fwSelector.setHost((FragmentActivity) host);
			}
		}
		// file img info display
		fwFileInfo = new ImgInfoToKeyValue();
		fileInfoLL.setVisibility(View.GONE);
		fileInfoIv.setVisibility(View.VISIBLE);
		// setup copy mode address
		LinearLayout copyAddrLL = findViewById(R.id.dfu_copy_mode_addr_ll);
		copyAddrCb = findViewById(R.id.dfu_copy_mode_addr_cb);
		copyAddrHolder = new ValueEditorHolder().attachView(copyAddrLL.findViewById(R.id.dfu_copy_mode_addr_ed)).enableHexInput(4, false).setValue(android.R.string.cancel);
		copyAddrHolder.root = copyAddrLL;
		copyAddrHolder.setVisibility(View.GONE);
		// Checking copy mode shows the address editor and forces the reset box on and locked;
		// unchecking hides the editor and re-enables reset without changing its checked state.
		copyAddrCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
			copyAddrHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			if(isChecked){
				resetCb.setChecked(true);
				resetCb.setEnabled(false);
			}else{
				resetCb.setEnabled(true);
			}
		});
		copyAddrCb.setChecked(false);
		// setup copy mode help;
		helpIv = findViewById(R.id.dfu_help_iv);
		helpIv.setVisibility(View.VISIBLE);
		helpIv.setOnClickListener(this);
		// setup reset
		resetCb = findViewById(R.id.dfu_reset_cb);
		resetCb.setVisibility(View.GONE);
		// setup fastdfu
		fastDfu.setLogger(logger);
		// Registers this item for the erase, progress, completion and error callbacks below.
		fastDfu.setListener(this);
	}

	@Override
	public void onDestroy() {
		// The listener is cleared before cancelling so this item stops handling transfer callbacks
		// once destroyed.
		fastDfu.setListener(null);
		fastDfu.cancel();
	}

	@Override
	public void onClick(View v) {
		// Help is handled before the connection check, so it works with no device connected.
		if (v == helpIv) {
			ToastUtil.dialog(v.getContext(), R.string.fastdfu_copy_mode_help).setTitle(R.string.dfu_copy_mode).show();
			return;
		}
		// Any other click needs a bound device with a connected GATT link; otherwise the user is
		// asked to connect.
		if (bleItem == null || !bleItem.getGatt().isConnected()) {
			ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
			return;
		}
		if (v == startBtn) {
			startUpdate();
		}

	}


	private ImageView fileInfoIv;
	private DfuFile dfuFile;
	private FileSelectorHolder fwSelector;
	private Button startBtn;
	private ViewGroup fileInfoLL;
	private ImgInfoToKeyValue fwFileInfo;
	private ValueEditorHolder copyAddrHolder;
	private CheckBox copyAddrCb;
	private ImageView helpIv;
	private CheckBox resetCb;

	@Override
	public void onDfuStart() {

	}

	@Override
	public void onDfuErase(int percent) {
		updateIndicator(percent, getContext().getString(R.string.fastdfu_percent_erase, percent));
	}

	@Override
	public void onDfuProgress(int percent) {
		// The average speed is divided by 1024 and formatted, e.g. 51200 becomes "50.0".
		String speed = speedFormatter.format(fastDfuProfile.getSpeedometer().getSpeedAvg() / 1024f);
		updateIndicator(percent, getContext().getString(R.string.dfu_percent_speed,
				percent, speed));
	}

	@Override
	public void onDfuComplete() {
		resetUI();
		ToastUtil.success(getContext(), R.string.dfu_upgrade_completed).show();
	}

	private void startUpdate() {
		// Nothing is started unless openIndicator returns true.
		if (openIndicator()) {
			fastDfuProfile = bleItem.requireProfile(FastDfuProfile.class);
			final InputStream inputStream = fwSelector.openInputStream();
			if (copyAddrCb.isChecked()) {
				fastDfu.startDfuInCopyMode(getContext(), fastDfuProfile, inputStream,
						copyAddrHolder.getValue());
			} else {
				fastDfu.startDfu(getContext(), fastDfuProfile, inputStream);
			}
			// The stream is closed as soon as the start call returns.
			fwSelector.closeStream(inputStream);
		}
	}

	@Override
	public void onDfuError(int code, String msg, Error error) {
		resetUI();
		// Two known codes get a localized message in place of the text from FastDfu; any other
		// code shows msg unchanged.
		if (code == FastDfu.ERR_OVERLAP) {
			msg = getString(R.string.dfu_error_overlap);
		} else if (code == FastDfu.ERR_COPY_COLLISION) {
			msg = getString(R.string.dfu_error_copy_collision);
		}
		ErrorInfoDialog.show(getContext(), msg);
	}

	private void resetUI() {
		closeIndicator();
	}

	@Override
	public void onEvent(Object sender, int evtId, Object param) {
		if (sender == fwSelector) {
			// file selection event
			if (evtId == 236) {
				if ((boolean) param) {
					// Each selection builds a fresh DfuFile and clears the previous image info, so
					// a failed load never leaves stale details.
					dfuFile = new DfuFile();
					fwFileInfo.clear();
					final InputStream is = fwSelector.openInputStream();
					if (dfuFile.load(is)) {
						// if file contains img info, we show upgrade button and file info;
						fwFileInfo.parse(dfuFile.getImgInfo());
						startBtn.setVisibility(View.VISIBLE);
						fileInfoLL.setVisibility(View.VISIBLE);
						fileInfoIv.setVisibility(View.GONE);
					} else {
						// A file that fails to load hides the start button and info panel and
						// brings back the placeholder image.
						startBtn.setVisibility(View.GONE);
						fileInfoLL.setVisibility(View.GONE);
						fileInfoIv.setVisibility(View.VISIBLE);
					}
					fwSelector.closeStream(is);
					// Binding runs on both paths; after a failed load it binds the cleared info.
					ImgInfoDisplayHelper.bind(fileInfoLL, fwFileInfo);
				}
			}
		}
	}
}
