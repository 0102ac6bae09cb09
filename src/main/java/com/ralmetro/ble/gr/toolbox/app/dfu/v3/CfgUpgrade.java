/*
 * Runs a firmware upgrade screen. Picking a file loads it into a DfuFile, and on success its image
 * info is parsed and shown and the start button appears. Start runs either in copy mode, with a 4
 * KB-aligned address that forces the reset option on, or in DFU mode with the reset flag chosen by
 * the user. Both paths then go through startUpdate, which hands the transceiver and file to
 * DeviceFirmwareUpdate. Progress arrives both from the upload task's speed events and from the
 * listener's progress callback, and a firmware-overlap error offers to restart with overwrite
 * enabled.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.task.DeviceFirmwareUpdate;
import com.ralmetro.ble.gr.libdfu.task.sub.UploadDfuFileTask;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.input.FileSelectionHelper;
import com.ralmetro.ble.libuihelper.logger.AndroidLogger;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.text.DecimalFormat;

/**
 * Acts as the start button's click handler and as the listener for DeviceFirmwareUpdate results.
 */
public class CfgUpgrade extends AbsCfg implements View.OnClickListener, DeviceFirmwareUpdate.Listener {
    private DeviceFirmwareUpdate firmwareUpdate;

    private FileSelectionHelper fwSelector;
    private TextView fileTv;
    private Button selectBtn;
    private Button startBtn;
    private CheckBox resetCb;
    private LinearLayout fileInfoLL;
    private ImageView fileInfoIv;

    private CheckBox copyAddrCb;
    private ValueEditorHolder copyAddrHolder;

    private DecimalFormat speedFormatter = new DecimalFormat("#0.0");
    private DfuFile dfuFile;
    /**
     * Cleared before every load and rebound to the info layout afterwards, so a failed load never
     * shows the previous file's info.
     */
    private ImgInfoToKeyValue fwFileInfo;

    /**
     * Static, so the copy address is put back into the field when this screen is rebuilt.
     */
    private static String lastUsedCopyAddr;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_v3_cfg_upgrade);

        fileTv = findViewById(R.id.dfu_file_tv);
        selectBtn = findViewById(R.id.dfu_select_file_btn);
        startBtn = findViewById(R.id.dfu_start_update_btn);
        fileInfoLL=findViewById(R.id.dfu_fw_info_ll);
        fileInfoIv=findViewById(R.id.dfu_fw_info_iv);

        startBtn.setOnClickListener(new DebouncedClickListener(this));
        startBtn.setVisibility(View.GONE);

        if (getHostFragment() != null) {
            fwSelector = new FileSelectionHelper(getHostFragment(), fileTv, selectBtn);
        } else {
            fwSelector = new FileSelectionHelper(getHostActivity(), fileTv, selectBtn);
        }
        fwFileInfo=new ImgInfoToKeyValue();
        fileInfoLL.setVisibility(View.GONE);
        fileInfoIv.setVisibility(View.VISIBLE);


        LinearLayout copyModeAddr = findViewById(R.id.dfu_copy_mode_addr_ll);
        copyAddrCb = findViewById(R.id.dfu_copy_mode_addr_cb);
        copyAddrHolder = new ValueEditorHolder().attachView(copyModeAddr.findViewById(R.id.dfu_copy_mode_addr_ed))
                .enableHexInput(4, false);
        copyAddrHolder.valueEd.setText(lastUsedCopyAddr);
        copyAddrHolder.root = copyModeAddr;
        copyAddrHolder.setVisibility(View.GONE);
        // Copy mode always implies a reset, so checking it forces the reset box on and locks it.
        // Unchecking only unlocks the box and keeps its current state.
        copyAddrCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            copyAddrHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked) {
                resetCb.setChecked(true);
                resetCb.setEnabled(false);
            } else {
                resetCb.setEnabled(true);
            }
        });
        copyAddrCb.setChecked(false);

        resetCb = findViewById(R.id.dfu_reset_cb);

        firmwareUpdate = new DeviceFirmwareUpdate();
        firmwareUpdate.setLogger(logger);
        firmwareUpdate.setListener(this);
        // The subscription is keyed to this object, so onDestroy can remove exactly this handler
        // with clear(this).
        firmwareUpdate.getUploadDfuFileTask().evtSpeedUpdated().subEvent(this)
                .setExecutor(UiExecutor.getDefault())
                .register2((sender, type, param) -> {
                    UploadDfuFileTask task = (UploadDfuFileTask) sender;
                    String speed = speedFormatter.format(task.getInstantaneousSpeed() / 1024.0);
                    int percent = task.getProgress();
                    updateIndicator(percent, getContext().getString(R.string.dfu_percent_speed, percent, speed));
                });
        firmwareUpdate.getUploadDfuFileTask().setLogger(AndroidLogger.getInstance());
    }

    @Override
    public void onDestroy() {
        // The listener and the speed handler are removed before cancel, so late callbacks no
        // longer touch this screen.
        firmwareUpdate.setListener(null);
        firmwareUpdate.getUploadDfuFileTask().evtSpeedUpdated().clear(this);

        firmwareUpdate.cancel();
    }

    @Override
    public void onClick(View v) {
        if (v == startBtn) {
            if (copyAddrCb.isChecked()) {
                // The address field is validated only in copy mode. DFU mode ignores it.
                if (copyAddrHolder.valueEd.length() < 1) {
                    ToastUtil.dialog(getContext(), getString(R.string.dfu_input_valid_addr))
                            .setTitle(R.string.libuihelper_error).show();
                    return;
                }
                // Saved before the alignment check, so a rejected address is still restored next
                // time.
                lastUsedCopyAddr = copyAddrHolder.valueEd.getText().toString();
                int startAddress=copyAddrHolder.getValue();
                // Same 4 KB rule as for resources. For example, 0x00002000 passes, while
                // 0x00002100 leaves 0x100 and is rejected.
                if((startAddress & 0x0FFF) != 0){
                    ToastUtil.dialog(getContext(), R.string.dfu_tip_not_4k_aligned)
                            .setTitle(R.string.libuihelper_error).show();
                    return;
                }
                firmwareUpdate.setAsCopyMode(startAddress);
            } else {
                firmwareUpdate.setAsDfuMode(resetCb.isChecked());
            }
            // The first attempt never overwrites. Only the overlap dialog restarts with overwrite
            // enabled.
            startUpdate(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("-----","onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        if (fwSelector.onActivityResult(requestCode, resultCode, data)) {
            dfuFile = new DfuFile();
            fwFileInfo.clear();
            // The start button and the info panel appear only when load reports success. Otherwise
            // the placeholder image comes back.
            if(dfuFile.load(fwSelector.getSelectedFileStream())) {
                fwFileInfo.parse(dfuFile.getImgInfo());
                startBtn.setVisibility(View.VISIBLE);

                fileInfoLL.setVisibility(View.VISIBLE);
                fileInfoIv.setVisibility(View.GONE);
            }
            else {
                startBtn.setVisibility(View.GONE);

                fileInfoLL.setVisibility(View.GONE);
                fileInfoIv.setVisibility(View.VISIBLE);
            }
            // Runs on both branches, so after a failure the layout is bound to the cleared info.
            ImgInfoDisplayHelper.bind(fileInfoLL,fwFileInfo);
        }
    }

    @Override
    public void onDfuStart() {
        // none
    }

    @Override
    public void onDfuProgressUpdate(int percent) {
        // Reads the upload task's current speed at each progress callback, in parallel with the
        // speed-event handler registered in onCreate.
        String speed = speedFormatter.format(firmwareUpdate.getUploadDfuFileTask().getInstantaneousSpeed() / 1024f);
        updateIndicator(percent, getContext().getString(R.string.dfu_percent_speed, percent, speed));
    }

    @Override
    public void onDfuComplete() {
        resetUI();
        ToastUtil.success(getContext(), R.string.dfu_upgrade_completed).show();
    }

    @Override
    public void onDfuCanceled() {
        resetUI();
    }

    /**
     * The indicator is closed before asking, because a restart through startUpdate opens it again.
     */
    @Override
    public void onDfuErrorFirmwareOverlap() {
        resetUI();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dfu_warning);
        builder.setMessage(R.string.dfu_overlap_confirm_overwrite_existed_firmware);
        builder.setPositiveButton(R.string.dfu_overlap_yes, (dialog, which) -> {
            // start again in overwrite mode
            startUpdate(true);
        });
        builder.setNegativeButton(R.string.dfu_overlap_cancel, null);
        builder.show();
    }

    /**
     * Shared by the start button and the overwrite retry. It needs a ready connection, and a false
     * result from openIndicator means nothing is started.
     */
    private void startUpdate(boolean overwrite) {
        ITransceiver transceiver = txRxProvidor.get();
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        if (openIndicator()) {
            firmwareUpdate.setTransceiver(transceiver);
            firmwareUpdate.setDfuFile(dfuFile);
            firmwareUpdate.setOverwriteFw(overwrite);
            firmwareUpdate.start();
        }
    }

    @Override
    public void onDfuError(String message, Error error) {
        resetUI();
        ErrorInfoDialog.show(getContext(), message);
    }

    /**
     * Completion, cancellation and both error paths end here, and all of them only need the
     * indicator closed.
     */
    private void resetUI() {
        closeIndicator();
    }
}
