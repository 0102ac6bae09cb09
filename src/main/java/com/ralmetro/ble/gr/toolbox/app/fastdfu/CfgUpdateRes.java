/*
 * A configuration panel that writes a resource file to the connected device over fast DFU.
 * Choosing a file loads it to check that it is readable and to show its size, and only then
 * reveals the update button. The update button opens the chosen file again and passes it with the
 * flash choice and hex start address to FastDfu. FastDfu reports back through the progress
 * callbacks, which drive the shared progress indicator and close it on completion or error.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfu;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libuihelper.input.FileSelectionHelper;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class CfgUpdateRes extends AbsCfg implements View.OnClickListener, FastDfuProgressCallback {

	private FileSelectionHelper resSelector;
	private Button selectFileBtn;
	private TextView fileNameTv;
	private TextView fileSizeTv;
	private EditText startAddrEd;
	private RadioButton extFlashRb;
	private Button updateBtn;
	private TextView flashIdTv;
	private View extFlashCfgLayout;

	private FastDfuProfile fastDfuProfile;
	private FastDfu fastDfu;
	private DfuFile dfuFile;
	private DecimalFormat speedFormatter = new DecimalFormat("#0.0");
	private ValueEditorHolder startAddrHolder;

	/**
	 * The updater exists from construction so onCreate can attach the logger and listener to it,
	 * and onDestroy can cancel it.
	 */
	public CfgUpdateRes() {
		fastDfu = new FastDfu();
	}

	@Override
	protected void onCreate(ViewGroup container) {
		setContentView(R.layout.dfu_v3_cfg_resource);

		fileNameTv = findViewById(R.id.dfu_v3_cfg_resource_file_name_tv);
		fileSizeTv = findViewById(R.id.dfu_v3_cfg_resource_file_size_tv);
		startAddrEd = findViewById(R.id.dfu_v3_cfg_resource_start_addr_ed);
		extFlashRb = findViewById(R.id.dfu_v3_cfg_resource_flash_ext_rb);
		extFlashCfgLayout = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_cfg);
		flashIdTv = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_id_tv);

		selectFileBtn = findViewById(R.id.dfu_v3_cfg_resource_select_btn);
		updateBtn = findViewById(R.id.dfu_v3_cfg_resource_update_btn);
		ClickDebounceHelper clickHelper = new ClickDebounceHelper(this);
		updateBtn.setOnClickListener(clickHelper);
		// Hidden until a readable file has been selected in onActivityResult.
		updateBtn.setVisibility(View.GONE);

		findViewById(R.id.dfu_v3_cfg_resource_ext_flash_cfg_btn).setVisibility(View.GONE);
		findViewById(R.id.dfu_v3_cfg_resource_ext_flash_test_btn).setVisibility(View.GONE);

		// The file picker is bound to the host fragment when there is one, otherwise to the host
		// activity.
		if(getHostFragment() != null){
			resSelector = new FileSelectionHelper(getHostFragment(), fileNameTv, selectFileBtn);
		} else {
			resSelector = new FileSelectionHelper(getHostActivity(), fileNameTv, selectFileBtn);
		}

		extFlashCfgLayout.setVisibility(View.GONE);
		// Default start address
		startAddrEd.setText(Integer.toHexString(0x01040000));
		startAddrHolder = new ValueEditorHolder()
				.attachView(startAddrEd)
				.enableHexInput(4, false);

		fastDfu.setLogger(logger);
		fastDfu.setListener(this);
	}

	@Override
	public void onDestroy() {
		// The listener is removed before cancelling, so callbacks from the cancelled update do not
		// reach this panel after destruction.
		fastDfu.setListener(null);
		fastDfu.cancel();
	}

	@Override
	public void onClick(View v) {
		if(bleItem == null || !bleItem.getGatt().isConnected()){
			ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
			return;
		}

		if (v == updateBtn) {
			// When another operation already holds the indicator, the click is ignored.
			if (openIndicator() == false) return;
			// Stored in a field because onDfuProgress reads its speedometer while the update runs.
			fastDfuProfile = bleItem.requireProfile(FastDfuProfile.class);

			InputStream fis = resSelector.openInputStream();
			if (fis != null) {
				try {
					// The stream is closed right after the start call, and an IOException from
					// either call is only printed; the indicator is then left to the DFU
					// callbacks.
					fastDfu.startUpdateResource(getContext(), fastDfuProfile, fis, extFlashRb.isChecked(), startAddrHolder.getValue());
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// No update was started, so the indicator is released here instead of by a
				// callback.
				closeIndicator();
				ToastUtil.error(getContext(), R.string.libuihelper_err_can_not_read_file).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resSelector.onActivityResult(requestCode, resultCode, data)) {
			// Each selection loads into a new DfuFile, so a failed load leaves the earlier file
			// object replaced, and the button stays as it was.
			dfuFile = new DfuFile();
			InputStream fis = resSelector.getSelectedFileStream();
			dfuFile.load(fis);
			// A file that cannot be read is reported instead of loaded.
			if (dfuFile.getFirmware() == null) {
				ToastUtil.error(getContext(), R.string.libuihelper_err_can_not_read_file).show();
				return;
			}

			// Shows the size as the length of the loaded firmware array.
			fileSizeTv.setText(String.valueOf(dfuFile.getFirmware().length));
			updateBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDfuStart() {
	}

	@Override
	public void onDfuErase(int progress) {
		// Erase progress shares the indicator with write progress, but uses its own percent
		// message.
		updateIndicator(progress, getContext().getString(R.string.fastdfu_percent_erase, progress));
	}

	@Override
	public void onDfuProgress(int progress) {
		// The average speed is divided by 1024 and formatted with one decimal: an average of 2560
		// gives "2.5".
		String speedAvg = speedFormatter.format(fastDfuProfile.getSpeedometer().getSpeedAvg() / 1024.0f);
		updateIndicator(progress, getContext().getString(R.string.dfu_percent_speed, progress, speedAvg));
	}

	@Override
	public void onDfuComplete() {
		closeIndicator();
		ToastUtil.success(getContext(), R.string.dfu_upgrade_completed).show();
	}

	@Override
	public void onDfuError(int errCode, String errMsg, Error e) {
		closeIndicator();
		// Three known error codes replace the library message with local strings; any other code
		// shows the message as received.
		if(errCode == FastDfu.ERR_OVERLAP) errMsg = getString(R.string.dfu_error_overlap);
		if(errCode == FastDfu.ERR_COPY_COLLISION) errMsg = getString(R.string.dfu_error_copy_collision);
		if(errCode == FastDfu.ERR_NO_EXT_FLASH) errMsg = getString(R.string.dfu_error_no_ext_flash);
		ErrorInfoDialog.show(getContext(), errMsg);
	}

}
