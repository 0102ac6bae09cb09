/*
 * Loads a firmware file picked by the user and runs an over-the-air upgrade of the connected
 * device through EasyDfu2. It offers single mode, or a dual (copy) mode that also takes a copy
 * address. onActivityResult passes the picked file to DfuFile and shows its image info and the
 * start button only when the load succeeds. onClick checks the connection, the mode and the
 * address, then starts EasyDfu2. EasyDfu2 reports back through the DfuProgressCallback methods,
 * which drive the progress indicator and the host fragment's disconnect notice. In dual mode the
 * address is either typed by hand or fetched from the device with GetFwInfoTask while none is
 * held.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.task.sub.GetFwInfoTask;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.fragment.DfuFragment;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.v2.impl.BleRemoteDevice;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.input.FileSelectionHelper;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;

public class CfgUpgradeNew extends AbsCfg implements View.OnClickListener, DfuProgressCallback {
    /**
     * Static, so the last hand-typed copy address outlives this instance and onCreate of the next
     * instance puts it back into the edit field. It is stored only when a manual dual-mode start
     * passes the empty-field check.
     */
    private static String lastUsedCopyAddr;
    private FileSelectionHelper fwSelector;
    private TextView fileTv;
    private Button selectBtn;
    private Button startBtn;
    private LinearLayout fileInfoLL;
    private ImageView fileInfoIv;
    private RadioButton singleModeRb;
    private RadioButton dualModeRb;
    private ValueEditorHolder copyAddrHolder;

    private ImgInfoToKeyValue fwFileInfo;

    private DfuFile dfuFile;

    private EasyDfu2 easyDfu;
    /**
     * Set from outside through setFastMode and applied to EasyDfu2 right before each start.
     */
    private boolean isFastMode = false;
    /**
     * When false, the address field is disabled and a dual-mode start passes null as the address
     * instead of the typed value. It is set through setCopyAddrMode.
     */
    private boolean isManuCopyAdderss = false;
    /**
     * Zero means no copy address is held yet; while it is zero, checking dual mode queries the
     * device for one. setSingleMode resets it to zero.
     */
    private int copyAddress = 0;

    private final DecimalFormat speedFormatter = new DecimalFormat("#0.0");

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_v3_cfg_upgrade_new);
        fileTv = findViewById(R.id.dfu_file_tv);
        selectBtn = findViewById(R.id.dfu_select_file_btn);
        startBtn = findViewById(R.id.dfu_start_update_btn);
        fileInfoLL = findViewById(R.id.dfu_fw_info_ll);
        fileInfoIv = findViewById(R.id.dfu_fw_info_iv);

        startBtn.setOnClickListener(new DebouncedClickListener(this));
        // Hidden until onActivityResult loads a file successfully.
        startBtn.setVisibility(View.GONE);

        // The file picker reports its result to whichever host owns it: the fragment when there is
        // one, else the activity.
        if (getHostFragment() != null) {
            fwSelector = new FileSelectionHelper(getHostFragment(), fileTv, selectBtn);
        } else {
            fwSelector = new FileSelectionHelper(getHostActivity(), fileTv, selectBtn);
        }
        fwFileInfo = new ImgInfoToKeyValue();
        fileInfoLL.setVisibility(View.GONE);
        fileInfoIv.setVisibility(View.VISIBLE);
        LinearLayout copyAddrLayout = findViewById(R.id.dfu_copy_mode_addr_ll);
        copyAddrHolder = new ValueEditorHolder().attachView(copyAddrLayout.findViewById(R.id.dfu_copy_mode_addr_ed)).enableHexInput(4, false);
        // Restores the address typed in an earlier instance of this screen.
        copyAddrHolder.valueEd.setText(lastUsedCopyAddr);
        copyAddrHolder.root = copyAddrLayout;
        copyAddrHolder.setVisibility(View.GONE);

        singleModeRb = findViewById(R.id.single_mode_rb);
        // Single mode is the default, so the copy-address row starts hidden.
        singleModeRb.setChecked(true);
        dualModeRb = findViewById(R.id.dual_mode_rb);
        dualModeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    copyAddrHolder.setVisibility(View.VISIBLE);
                    // Editable only in manual mode; otherwise the field just shows the fetched
                    // address.
                    copyAddrHolder.setEnabled(isManuCopyAdderss);
                    // The device is asked only when no address is held. A failed query leaves
                    // copyAddress at zero, so checking dual mode again retries.
                    if (copyAddress == 0) {
                        TaskQueue queue = new TaskQueue();
                        ITransceiver transceiver = txRxProvidor.get();
                        // Without a ready transceiver, nothing is queried and no message is shown.
                        if (transceiver != null && transceiver.isReady()) {
                            queue.setOutputParameter(ITransceiver.class, transceiver);
                            GetFwInfoTask getFwInfoTask = new GetFwInfoTask();
                            queue.addTask(getFwInfoTask);
                            // Results arrive on the UI executor because setCopyAddress writes into
                            // the edit text. Only Task.EVT_FINISHED is acted on.
                            queue.evtFinished().setExecutor(UiExecutor.getDefault()).register(new IEventListener() {
                                @Override
                                public void onEvent(Object src, int evtType, Object evtData) {
                                    if (evtType == Task.EVT_FINISHED) {
                                        ITaskResult taskResult = (ITaskResult) evtData;
                                        TaskError e = taskResult.getError();
                                        if (e == null) {
                                            // The task has finished, so its saveAddress holds the
                                            // address the device recommends; setCopyAddress stores
                                            // it and writes it into the field.
                                            copyAddress = getFwInfoTask.saveAddress;
                                            setCopyAddress(copyAddress);
                                        } else {
                                            Toast.makeText(getContext(), "Get recommend copy address failed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                            queue.start(null, null);
                        }
                    }
                } else {
                    copyAddrHolder.setVisibility(View.GONE);
                }
            }
        });
        easyDfu = new EasyDfu2();
        easyDfu.setLogger(logger);
        easyDfu.setListener(this);
    }

    public void setSingleMode() {
        copyAddress = 0;
        ((RadioGroup) findViewById(R.id.dfu_v3_cfg_upgrade_new_mode_rg)).clearCheck();
        singleModeRb.setChecked(true);
        copyAddrHolder.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before cancel, so callbacks from the cancelled upgrade no longer
        // reach this screen.
        easyDfu.setListener(null);
        easyDfu.cancel();
    }

    @Override
    public void onClick(View v) {
        if (v == startBtn) {
            BleRemoteDevice gatt = (BleRemoteDevice) bleItem.getGatt();
            if (!gatt.isConnected()) {
                ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            } else {
                // Only dual mode validates an address; single mode goes straight to startDfu.
                if (dualModeRb.isChecked()) {
                    if (isManuCopyAdderss) {
                        int len = copyAddrHolder.valueEd.length();
                        // An empty field shows an error dialog and nothing is started.
                        if (len < 1) {
                            ToastUtil.dialog(getContext(), getString(R.string.dfu_input_valid_addr)).setTitle(R.string.libuihelper_error).show();
                            return;
                        } else {
                            // Saved before the alignment check, so a misaligned address is still
                            // remembered for the next instance.
                            lastUsedCopyAddr = copyAddrHolder.valueEd.getText().toString();
                            int address = copyAddrHolder.getValue();
                            // The copy address must sit on a 4 KB boundary, so its low 12 bits
                            // must be zero: 0x01040000 passes, while 0x01040800 fails.
                            if ((address & 0xFFF) != 0) {
                                ToastUtil.dialog(getContext(), R.string.dfu_tip_not_4k_aligned).setTitle(R.string.libuihelper_error).show();
                            } else {
                                // openIndicator's result gates each start; when it returns false,
                                // nothing is sent to the device.
                                if (openIndicator()) {
                                    easyDfu.setFastMode(isFastMode);
                                    easyDfu.startDfuInCopyMode(getContext(), bleItem, new ByteArrayInputStream(dfuFile.getFirmware()), address);
                                }
                            }
                        }
                    } else {
                        if (openIndicator()) {
                            easyDfu.setFastMode(isFastMode);
                            // In automatic mode null is passed, not the fetched copyAddress value.
                            easyDfu.startDfuInCopyMode(getContext(), bleItem, new ByteArrayInputStream(dfuFile.getFirmware()), null);
                        }
                    }
                } else if (singleModeRb.isChecked()) {
                    if (openIndicator()) {
                        easyDfu.setFastMode(isFastMode);
                        easyDfu.startDfu(getContext(), bleItem, new ByteArrayInputStream(dfuFile.getFirmware()));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("-----", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // A file is loaded only when fwSelector accepts this result.
        if (fwSelector.onActivityResult(requestCode, resultCode, data)) {
            // A new DfuFile and a cleared info list for each pick, so a failed load keeps no data
            // from the previous file.
            dfuFile = new DfuFile();
            fwFileInfo.clear();
            if (dfuFile.load(fwSelector.getSelectedFileStream())) {
                fwFileInfo.parse(dfuFile.getImgInfo());
                startBtn.setVisibility(View.VISIBLE);
                fileInfoLL.setVisibility(View.VISIBLE);
                fileInfoIv.setVisibility(View.GONE);
            } else {
                startBtn.setVisibility(View.GONE);
                fileInfoLL.setVisibility(View.GONE);
                fileInfoIv.setVisibility(View.VISIBLE);
            }
            // Bound in both branches; after a failed load the list is empty, so the helper hides
            // every info row.
            ImgInfoDisplayHelper.bind(fileInfoLL, fwFileInfo);
        }
    }

    @Override
    public void onDfuStart() {
        ((DfuFragment) getHostFragment()).setShowDisconnected(false);
    }

    @Override
    public void onDfuProgress(int progress, int speed) {
        // Divides by 1024 and keeps one decimal, so a speed of 2560 gives "2.5".
        final String kbPerSec = speedFormatter.format(speed / 1024.0f);
        updateIndicator(progress, getContext().getString(R.string.dfu_percent_speed, progress, kbPerSec));
    }

    @Override
    public void onDfuComplete() {
        ((DfuFragment) getHostFragment()).setShowDisconnected(true);
        resetUI();
        ToastUtil.success(getContext(), R.string.dfu_upgrade_completed).show();
    }

    @Override
    public void onDfuError(String msg, Error e) {
        ((DfuFragment) getHostFragment()).setShowDisconnected(true);
        resetUI();
        ErrorInfoDialog.show(getContext(), msg);
    }

    /**
     * Only closes the progress indicator that onClick opened.
     */
    private void resetUI() {
        closeIndicator();
    }

    public void setFastMode(boolean isFastMode) {
        this.isFastMode = isFastMode;
    }

    public void setCopyAddrMode(boolean isManuCopyAdderss) {
        this.isManuCopyAdderss = isManuCopyAdderss;
        copyAddrHolder.setEnabled(isManuCopyAdderss);
    }

    public void setCopyAddress(int copyAddress) {
        this.copyAddress = copyAddress;
        // Shown as eight uppercase hex digits, so 0x1040000 becomes "01040000". This does not
        // update lastUsedCopyAddr.
        copyAddrHolder.valueEd.setText(String.format("%08X", copyAddress));
    }
}
