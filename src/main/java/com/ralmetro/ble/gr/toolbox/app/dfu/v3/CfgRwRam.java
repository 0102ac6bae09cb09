/*
 * Provides a screen that reads, writes or dumps device RAM starting at a 4-byte hex address. Read
 * and write each send a single request (Cmd.ReadRam or Cmd.WriteRam) through a TransceiverTask and
 * show the reply in one text view. Dump chains a file picker and a DumpRamTask in a TaskQueue that
 * writes the region to the chosen file with progress updates. Every action needs a ready
 * transceiver and a successful openIndicator call, and each finish path closes the indicator;
 * getReadDataLength combines the length editor with the unit spinner, and runningTask keeps the
 * latest task or queue for onDestroy to abort.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRam;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XWriteRam;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ErrorInfoDialog;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.logger.Logger;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.misc.FileSelectorTask;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.Date;

public class CfgRwRam extends AbsCfg implements View.OnClickListener {
    private ValueEditorHolder startAddressHolder;
    private ValueEditorHolder lengthHolder;
    private Spinner dataLengthUnitSpinner;
    private ValueEditorHolder dataHolder;
    private Button readBtn;
    private Button dumpBtn;
    private Button writeBtn;
    private TextView dataViewTv;

    /**
     * Built once and reused for each dump; its host is set in onCreate and its default file name
     * is reset on every dump click.
     */
    private final FileSelectorHolder dumpFileSelector = new FileSelectorHolder();

    private ITask runningTask = null;

    @Override
    protected void onCreate(ViewGroup view) {
        setContentView(R.layout.dfu_v3_cfg_rw_ram);

        // The address editor takes 4 hex bytes and the data editor up to 1024 hex bytes, while the
        // length editor is a plain number scaled later by the unit spinner.
        startAddressHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_start_address_ed)).enableHexInput(4, false);
        lengthHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_length_ed)).enableNumInput();
        dataLengthUnitSpinner =  findViewById(R.id.dfu_length_unit_spinner);
        dataHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_data_ed)).enableHexInput(1024, false);
        readBtn = findViewById(R.id.dfu_read_btn);
        dumpBtn = findViewById(R.id.dfu_dump_btn);
        writeBtn = findViewById(R.id.dfu_write_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);
        dataViewTv.setText(null);

        ClickDebounceHelper clicker = new ClickDebounceHelper(this);
        readBtn.setOnClickListener(clicker);
        dumpBtn.setOnClickListener(clicker);
        writeBtn.setOnClickListener(clicker);

        // The selector needs a fragment or FragmentActivity host; without a host fragment the host
        // activity is cast, and the cast fails if it is not a FragmentActivity.
        if (getHostFragment() != null) {
            dumpFileSelector.setHost(getHostFragment());
        } else {
            dumpFileSelector.setHost((FragmentActivity) getHostActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (runningTask != null)
            runningTask.abort();
    }

    @Override
    public void onClick(View v) {
        // The connection check covers all three buttons, so none of them sends anything while
        // disconnected.
        ITransceiver txRx = txRxProvidor.get();
        if (txRx == null || !txRx.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        // The keyboard is hidden and focus is cleared from all three editors before their values
        // are read below.
        AppUtils.hideSoftInputFromWindow(lengthHolder.valueEd);
        startAddressHolder.valueEd.clearFocus();
        lengthHolder.valueEd.clearFocus();
        dataHolder.valueEd.clearFocus();

        if (v == readBtn) {
            // Only the single-request read is capped: e.g. 1 with the unit at position 1 gives
            // 1024 and passes, while 2 gives 2048 and is refused. A zero or negative length is
            // sent as 1 byte.
            int len = getReadDataLength();
            if (len > 1024) {
                ToastUtil.info(getContext(), R.string.dfu_tip_read_limit).show();
                return;
            }
            if (len <= 0) {
                len = 1;
            }
            if (openIndicator()) {
                XReadRam sdu = Cmd.ReadRam.getTxSdu();
                sdu.address = startAddressHolder.getValue();
                sdu.length = len;
                (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.ReadRam.CODE, sdu).setExpectResponseCode(Cmd.ReadRam.CODE))
                        .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                            closeIndicator();
                            TransceiverTask task = (TransceiverTask) sender;
                            task.clearListener(null);
                            if (result.getError() == null) {
                                XReadRamResponse rsp = (XReadRamResponse) task.getResponse();

                                HexStringBuilder hex;
                                // Response 1 shows the bytes in rsp.data through dump with 8 as
                                // its second argument; any other code is shown as Failed with the
                                // code as one hex byte.
                                if (rsp.response == 1) {
                                    hex = new HexStringBuilder(1024);
                                    hex.dump(rsp.data, 8);
                                } else {
                                    hex = new HexStringBuilder(128);
                                    hex.append("Failed, response: 0x").put(rsp.response, 1);
                                }
                                dataViewTv.setText(hex);
                            } else {
                                dataViewTv.setText(result.getError().getMessage());
                            }
                });
                runningTask.start(null, null);
            }
        } else if (v == dumpBtn) {
            // The dump length is not capped at 1024, so larger regions given in the second or
            // third spinner unit go through DumpRamTask instead of a single read.
            if (openIndicator()) {
                int address = startAddressHolder.getValue();
                // The default file name is 0x plus the start address in hex, a dash, the current
                // time in the log-file date format, and .bin.
                dumpFileSelector.setWriteFile(true)
                        .setDefaultName(new HexStringBuilder(128).Ox()
                                .put(address).append("-")
                                .append(Logger.DATE_FORMAT_LOG_FILE.format(new Date()))
                                .append(".bin")
                                .toString());
                TaskQueue queue = new TaskQueue();
                // Abort on exception lets a failed picker stop the queue before the dump task
                // runs, since cancelling is turned into an error and the picker times out after
                // 120000 ms (two minutes). The selector task is added first so the dump has a file
                // to write.
                queue.setAbortOnException(true);
                queue.setOneshot(true);
                queue.addTask2(new FileSelectorTask()).setFileSelector(dumpFileSelector).setErrorOnCancel(true)
                        .setTimeout(120000);

                DumpRamTask dumpTask = queue.addTask2(new DumpRamTask())
                        .set(dumpFileSelector, txRx, address,  getReadDataLength());
                // Progress arrives on the UI executor, and the task's average rate is divided by
                // 1024.0 and formatted with RATE_FORMATTER for the indicator text beside the
                // percentage.
                dumpTask.evtProgress().setExecutor(UiExecutor.getDefault()).register2((sender, code, progress) -> {
                    String speed = DumpRamTask.RATE_FORMATTER.format(dumpTask.dataRateMeter.getSpeedAvg() / 1024.0);
                    updateIndicator(progress,
                            getContext().getString(R.string.dfu_percent_speed, progress, speed));
                });
                // The progress listener is cleared before the indicator closes. An aborted queue
                // shows nothing, other errors open ErrorInfoDialog, and success shows a toast.
                queue.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                    dumpTask.evtProgress().clear();
                    closeIndicator();
                    if (result.getError() != null) {
                        if (result.getCode() != Task.CODE_ABORTED)
                            ErrorInfoDialog.show(getContext(), result.getError().getMessage());
                    } else {
                        ToastUtil.success(getContext(), R.string.libuihelper_success).show();
                    }
                });
                // The queue, not the inner dump task, is stored, so onDestroy aborts the whole
                // chain.
                runningTask = queue;
                queue.start(null, null);
            }
        } else if (v == writeBtn) {
            // Applies the same 1024-byte and empty-input checks as the NVDS write, and both run
            // before the indicator opens.
            int byteSize = dataHolder.getByteSize();
            if (byteSize > 1024) {
                ToastUtil.info(getContext(), R.string.dfu_tip_write_limit).show();
                return;
            }
            if (byteSize <= 0) {
                ToastUtil.info(getContext(), R.string.dfu_please_input_data).show();
                return;
            }

            if (openIndicator()) {
                // The data array is captured here so the success branch can dump exactly the bytes
                // that were sent, since the reply is read only for its response code.
                byte[] data = dataHolder.getByteValue();
                XWriteRam sdu = Cmd.WriteRam.getTxSdu();
                sdu.address = startAddressHolder.getValue();
                sdu.data = data;
                (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.WriteRam.CODE, sdu).setExpectResponseCode(Cmd.WriteRam.CODE))
                        .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                            closeIndicator();
                            TransceiverTask task = (TransceiverTask) sender;
                            task.clearListener(null);
                            if (result.getError() == null) {
                                XEmptyResponse rsp = (XEmptyResponse) task.getResponse();

                                HexStringBuilder hex;
                                if (rsp.response == 1) {
                                    hex = new HexStringBuilder(1024);
                                    hex.dump(data, 8);
                                } else {
                                    hex = new HexStringBuilder(128);
                                    hex.append("Failed, response: 0x").put(rsp.response, 1);
                                }
                                dataViewTv.setText(hex);
                            } else {
                                dataViewTv.setText(result.getError().getMessage());
                            }
                });
                runningTask.start(null, null);
            }
        }
    }

    /**
     * Multiplies the raw length by the spinner unit: position 1 multiplies by 1024 and position 2
     * by 1024*1024, so 3 at position 2 gives 3145728. Position 0 and any other position leave the
     * value as bytes.
     */
    private int getReadDataLength() {
        int len = lengthHolder.getValue();
        switch (dataLengthUnitSpinner.getSelectedItemPosition()) {
            case 1:
                len *= 1024;
                break;
            case 2:
                len *= 1024 * 1024;
                break;
        }
        return len;
    }
}
