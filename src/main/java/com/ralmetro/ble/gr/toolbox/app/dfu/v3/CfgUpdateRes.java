/*
 * Runs a resource-image update screen. The user picks a file, chooses inner or external flash and
 * enters a 4 KB-aligned start address, and the update button passes the file bytes to EasyDfu2.
 * The first click on the external-flash option queries the chip type through a ChipSelectionTask
 * under a busy dialog. The cached chipType and supportExtFlashUpdate then decide whether the
 * external-flash widgets are shown. Flash configuration and testing go through DeviceExtFlashCfg,
 * whose callbacks show the flash ID, while the DFU callbacks drive the progress indicator and the
 * disconnected display of a DfuFragment host.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetro.ble.gr.libdfu.define.ChipType;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.task.DeviceExtFlashCfg;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.fragment.DfuFragment;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.FileSelectionHelper;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;

/**
 * Listens for its own button clicks, for EasyDfu2 progress through DfuProgressCallback and for
 * DeviceExtFlashCfg results. Every one of these ends in a closeIndicator call or in an indicator
 * update.
 */
public class CfgUpdateRes extends AbsCfg implements View.OnClickListener, DfuProgressCallback, DeviceExtFlashCfg.Listener {
    private EasyDfu2 easyDfu;
    private DeviceExtFlashCfg extFlashCfg;
    private ExtFlashCfgDialog extFlashCfgDialog;
    /**
     * Set only from a chip-type query result: true for any known chip, false for UNKNOWN_CHIP or a
     * failed query. clearChipType resets it.
     */
    private boolean supportExtFlashUpdate = false;
    /**
     * Gates isFastMode: easyDfu.setFastMode is called only when this is true.
     */
    private boolean isNewOTAVersion = false;
    private boolean isFastMode = false;

    private FileSelectionHelper resSelector;
    private TextView fileNameTv;
    private TextView fileSizeTv;
    private EditText startAddrEd;
    private RadioButton extFlashRb;
    private RadioButton innerFlashRb;
    private View extFlashCfgLayout;
    private TextView flashIdTv;
    private Button extFlashCfgBtn;
    private Button extFlashTestBtn;
    private Button selectFileBtn;
    private Button updateBtn;

    private ValueEditorHolder startAddrHolder;

    /**
     * Static, so the last address entered survives this screen being rebuilt and is put back into
     * the editor by the next onCreate.
     */
    private static String lastUsedResAddr;

    /**
     * One decimal place, used for the KB/s figure in onDfuProgress.
     */
    private DecimalFormat speedFormatter = new DecimalFormat("#0.0");
    private DfuFile dfuFile;
    /**
     * Null means the chip has not been queried yet, so the next external-flash click runs the
     * query again.
     */
    private ChipType chipType = null;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_v3_cfg_resource);

        fileNameTv = findViewById(R.id.dfu_v3_cfg_resource_file_name_tv);
        fileSizeTv = findViewById(R.id.dfu_v3_cfg_resource_file_size_tv);
        startAddrEd = findViewById(R.id.dfu_v3_cfg_resource_start_addr_ed);
        extFlashRb = findViewById(R.id.dfu_v3_cfg_resource_flash_ext_rb);
        innerFlashRb = findViewById(R.id.dfu_v3_cfg_resource_flash_inner_rb);
        extFlashCfgLayout = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_cfg);
        flashIdTv = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_id_tv);
        extFlashCfgBtn = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_cfg_btn);
        extFlashTestBtn = findViewById(R.id.dfu_v3_cfg_resource_ext_flash_test_btn);
        selectFileBtn = findViewById(R.id.dfu_v3_cfg_resource_select_btn);
        updateBtn = findViewById(R.id.dfu_v3_cfg_resource_update_btn);

        // One debounce wrapper serves the three buttons handled in onClick. The select button is
        // wired by FileSelectionHelper instead.
        ClickDebounceHelper debouncedOnClick = new ClickDebounceHelper(this);
        extFlashCfgBtn.setOnClickListener(debouncedOnClick);
        extFlashTestBtn.setOnClickListener(debouncedOnClick);
        updateBtn.setOnClickListener(debouncedOnClick);
        // Stays hidden until onActivityResult loads a file whose firmware bytes are not null.
        updateBtn.setVisibility(View.GONE);

        // The file picker is bound to the host fragment when there is one, otherwise to the host
        // activity.
        if (getHostFragment() != null) {
            resSelector = new FileSelectionHelper(getHostFragment(), fileNameTv, selectFileBtn);
        } else {
            resSelector = new FileSelectionHelper(getHostActivity(), fileNameTv, selectFileBtn);
        }

        extFlashRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip is queried only while no type is cached. Later clicks reuse the cached
                // result without talking to the device.
                if (chipType == null) {
                    TaskQueue taskQueue = new TaskQueue();
                    ITransceiver transceiver = txRxProvidor.get();
                    if (transceiver != null && transceiver.isReady()) {
                        // The transceiver is registered on the queue under its class, so the
                        // queued ChipSelectionTask can reach the connection.
                        taskQueue.setOutputParameter(ITransceiver.class, transceiver);
                        ChipSelectionTask chipSelectionTask = new ChipSelectionTask();
                        taskQueue.addTask(chipSelectionTask);
                        // The finish listener runs on the UI executor, because it shows toasts and
                        // changes widgets.
                        taskQueue.evtFinished().setExecutor(UiExecutor.getDefault()).register(new IEventListener() {
                            @Override
                            public void onEvent(Object sender, int type, Object param) {
                                if (type == Task.EVT_FINISHED) {
                                    // A null error in the task result means the query succeeded
                                    // and getChipType can be read.
                                    if (((ITaskResult) param).getError() == null) {
                                        chipType = chipSelectionTask.getChipType();
                                        if (chipType == ChipType.UNKNOWN_CHIP) {
                                            supportExtFlashUpdate = false;
                                            Toast.makeText(getContext(), "NOT SUPPORT", Toast.LENGTH_SHORT).show();
                                            enableExtFlashWidget(false);
                                        } else {
                                            supportExtFlashUpdate = true;
                                            enableExtFlashWidget(true);
                                        }
                                    } else {
                                        supportExtFlashUpdate = false;
                                        Toast.makeText(getContext(), "Get chip type failed.", Toast.LENGTH_SHORT).show();
                                        enableExtFlashWidget(false);
                                    }
                                }
                            }
                        });
                        // The busy dialog starts the queue itself and closes on its own when the
                        // single run finishes.
                        new TaskBusyDialog().setHost(getHostFragment())
                                .bind(taskQueue)
                                .setOneshot()
                                .setAutoDismiss(true)
                                .setTitle("Get Chip Type")
                                .startTask();
                    } else {
                        // With no ready connection the selection falls back to inner flash, and
                        // chipType stays null so a later click tries again.
                        enableExtFlashWidget(false);
                        ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
                    }

                } else {
                    // Cached path: an unsupported chip snaps the selection back to inner flash on
                    // every click.
                    if (!supportExtFlashUpdate) {
                        Toast.makeText(getContext(), "NOT SUPPORT", Toast.LENGTH_SHORT).show();

                        enableExtFlashWidget(false);
                    } else {
                        enableExtFlashWidget(true);
                    }
                }
            }
        });

        innerFlashRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableExtFlashWidget(false);
            }
        });

        // The screen always starts on inner flash with the external-flash widgets hidden.
        enableExtFlashWidget(false);

        // The previous address is written into the field before the holder attaches and turns on
        // hex input for it.
        startAddrEd.setText(lastUsedResAddr);
        startAddrHolder = new ValueEditorHolder().attachView(startAddrEd).enableHexInput(4, false);

        extFlashCfg = new DeviceExtFlashCfg();
        extFlashCfg.setLogger(logger);
        extFlashCfg.setListener(this);

        extFlashCfgDialog = new ExtFlashCfgDialog(getContext());

        easyDfu = new EasyDfu2();
        easyDfu.setLogger(logger);
        easyDfu.setListener(this);
    }

    /**
     * Keeps the radio selection and the external-flash widgets in step. Clearing the group first
     * leaves exactly the requested button checked, and both radio handlers and clearChipType rely
     * on this.
     */
    private void enableExtFlashWidget(boolean enable) {
        ((RadioGroup) findViewById(R.id.dfu_v3_cfg_resource_flash_type_rg)).clearCheck();
        if (enable) {
            extFlashRb.setChecked(true);
        } else {
            innerFlashRb.setChecked(true);
        }
        extFlashCfgBtn.setEnabled(enable);
        extFlashTestBtn.setEnabled(enable);
        if (enable) {
            extFlashCfgLayout.setVisibility(View.VISIBLE);
            extFlashCfgBtn.setVisibility(View.VISIBLE);
            extFlashTestBtn.setVisibility(View.VISIBLE);
        } else {
            extFlashCfgLayout.setVisibility(View.GONE);
            extFlashCfgBtn.setVisibility(View.GONE);
            extFlashTestBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is detached before cancel, so callbacks raised by the cancellation no
        // longer reach this screen.
        easyDfu.setListener(null);

        easyDfu.cancel();
    }

    /**
     * Drops the cached chip result so the next external-flash click queries the device again. The
     * flash selection also returns to inner flash.
     */
    public void clearChipType(){
        chipType = null;
        enableExtFlashWidget(false);
        supportExtFlashUpdate = false;
    }

    @Override
    public void onClick(View v) {
        // All three buttons need a ready connection, so the check is made once before dispatching
        // on the view.
        ITransceiver transceiver = txRxProvidor.get();
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        if (v == extFlashTestBtn) {
            // openIndicator returning false means nothing is started. Otherwise the test uses the
            // configuration currently held by the dialog.
            if (openIndicator()) {
                extFlashCfg.setTranceiver(transceiver);
                extFlashCfg.start(extFlashCfgDialog.getExtFlashConfig());
                updateIndicator(100, getString(R.string.dfu_test_flash));
            }
        } else if (v == extFlashCfgBtn) {
            // The configuration dialog is refused until a query has found a supported chip.
            ChipType cfgChipType = this.chipType;
            if (cfgChipType == null || !supportExtFlashUpdate) {
                Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            } else {
                extFlashCfgDialog.setChipType(cfgChipType);
                extFlashCfgDialog.show();
            }

        } else if (v == updateBtn) {
            // An empty field is rejected before getValue is read.
            if (startAddrHolder.valueEd.length() < 1) {
                ToastUtil.dialog(getContext(), getString(R.string.dfu_input_valid_addr))
                        .setTitle(R.string.libuihelper_error).show();
                return;
            }
            // The text is saved before the alignment check, so even a rejected address is restored
            // next time.
            lastUsedResAddr = startAddrHolder.valueEd.getText().toString();
            int startAddress = startAddrHolder.getValue();
            // The low 12 bits must be zero. For example, 0x01001000 passes, while 0x01000800
            // leaves 0x800 and is rejected.
            if ((startAddress & 0x0FFF) != 0){
                ToastUtil.dialog(getContext(), R.string.dfu_tip_not_4k_aligned)
                        .setTitle(R.string.libuihelper_error).show();
                return;
            }

            if (openIndicator()) {
                ToastUtil.info(getContext(), "资源下载模式").show();
                // Without the new OTA version, fast mode is left as easyDfu already has it.
                if (isNewOTAVersion) {
                    easyDfu.setFastMode(isFastMode);
                }
                // Start DFU task
                easyDfu.startUpdateResource(getContext(), bleItem, new ByteArrayInputStream(dfuFile.getFirmware()),
                        extFlashRb.isChecked(), startAddress);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results that belong to this file picker are handled here.
        if (resSelector.onActivityResult(requestCode, resultCode, data)) {
            dfuFile = new DfuFile();
            dfuFile.load(resSelector.getSelectedFileStream());
            // A file that cannot be read is reported instead of loaded.
            if (dfuFile.getFirmware() == null) {
                ToastUtil.error(getContext(), R.string.libuihelper_err_can_not_read_file).show();
                return;
            }
            fileSizeTv.setText(String.valueOf(dfuFile.getFirmware().length));
            updateBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onExtFlashCfgStart() {
        flashIdTv.setText(R.string.dfu_wait);
    }

    @Override
    public void onExtFlashCfgComplete(int flashId) {
        // The flash ID is shown as hex with a 0x prefix, and the indicator opened by the test is
        // closed.
        flashIdTv.setText(new HexStringBuilder(8).Ox().put(flashId, 3));
        closeIndicator();
    }

    @Override
    public void onExtFlashCfgCanceled() {
        flashIdTv.setText(R.string.common_cancel);
        closeIndicator();
    }

    @Override
    public void onExtFlashCfgError(String message, Error error) {
        flashIdTv.setText(message);
        closeIndicator();
    }

    /**
     * The null check allows calls made before onCreate has looked up the views.
     */
    public void clearFlashId(){
        if(flashIdTv != null)
            flashIdTv.setText(R.string.libuihelper_na);
    }

    /**
     * A DfuFragment host has its disconnected display suppressed during the update and turned
     * back on by both onDfuComplete and onDfuError; the power DFU page has none.
     */
    @Override
    public void onDfuStart() {
        if (getHostFragment() instanceof DfuFragment) ((DfuFragment) getHostFragment()).setShowDisconnected(false);
    }

    @Override
    public void onDfuProgress(int percent, int speedB) {
        // The speed in bytes is divided by 1024 and shown with one decimal. For example, 2560
        // becomes "2.5".
        String speedStr = speedFormatter.format(speedB / 1024f);
        updateIndicator(percent, getContext().getString(R.string.dfu_percent_speed, percent, speedStr));
    }

    @Override
    public void onDfuComplete() {
        if (getHostFragment() instanceof DfuFragment) ((DfuFragment) getHostFragment()).setShowDisconnected(true);
        resetUI();
        ToastUtil.success(getContext(), R.string.dfu_upgrade_completed).show();
    }

    @Override
    public void onDfuError(String message, Error error) {
        if (getHostFragment() instanceof DfuFragment) ((DfuFragment) getHostFragment()).setShowDisconnected(true);
        resetUI();
        ErrorInfoDialog.show(getContext(), message);
    }

    /**
     * Every end state (complete or error) only needs the indicator closed.
     */
    private void resetUI() {
        closeIndicator();
    }

    /**
     * Must be set before the update click, because the value is read only when the update starts.
     */
    public void setOTAVersion(boolean ota_version) {
        isNewOTAVersion = ota_version;
    }

    public void setFastMode(boolean fastMode){
        isFastMode = fastMode;
    }
}
