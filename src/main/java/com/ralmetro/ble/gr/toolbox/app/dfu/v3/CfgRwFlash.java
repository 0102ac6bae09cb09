/*
 * A settings panel for internal flash (extFlash is false in every request) with three actions:
 * read, dump to a file and write. Read sends one DumpFlash request of up to 1024 bytes and shows a
 * hex dump. Dump runs a one-shot TaskQueue in which a file selection task runs first, followed by
 * DumpFlashTask, which is given the same selector, the transceiver, the address and the length;
 * progress and speed update the indicator. Write sends the hex bytes from the data field with
 * UpdateFlash and shows them on success. All actions use the address field, and read and dump
 * scale the length field by the unit spinner through getReadDataLength. runningTask holds the
 * latest request or queue so onDestroy can abort it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XDumpFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XUpdateFlash;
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

public class CfgRwFlash extends AbsCfg implements View.OnClickListener {
    private ValueEditorHolder startAddressHolder;
    private ValueEditorHolder lengthHolder;
    private Spinner dataLengthUnitSpinner;
    private ValueEditorHolder dataHolder;
    private Button readBtn;
    private Button dumpBtn;
    private Button writeBtn;
    private TextView dataViewTv;

    /**
     * One selector is reused for every dump; onCreate gives it its host, and each dump sets a new
     * default name.
     */
    private final FileSelectorHolder dumpFileSelector = new FileSelectorHolder();
    /**
     * Replaced by each action; only the latest request or queue is aborted in onDestroy.
     */
    private ITask runningTask = null;


    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_v3_cfg_rw_flash);

        // The address field takes hex input limited to 4 bytes.
        startAddressHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_start_address_ed)).enableHexInput(4, false);
        lengthHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_length_ed)).enableNumInput();
        dataLengthUnitSpinner = findViewById(R.id.dfu_length_unit_spinner);
        // The data field takes up to 1024 hex bytes, matching the write limit checked in onClick.
        dataHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_data_ed)).enableHexInput(1024, false);
        readBtn = findViewById(R.id.dfu_read_btn);
        dumpBtn = findViewById(R.id.dfu_dump_btn);
        writeBtn = findViewById(R.id.dfu_write_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);

        dataViewTv.setText(null);

        ClickDebounceHelper clickDebounceHelper = new ClickDebounceHelper(this);
        readBtn.setOnClickListener(clickDebounceHelper);
        dumpBtn.setOnClickListener(clickDebounceHelper);
        writeBtn.setOnClickListener(clickDebounceHelper);


        // Without a host fragment, the host activity is cast to FragmentActivity, so it must be
        // one or this cast throws.
        if (getHostFragment() != null) {
            dumpFileSelector.setHost(getHostFragment());
        } else {
            dumpFileSelector.setHost((FragmentActivity) getHostActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (runningTask  != null)
            runningTask.abort();
    }

    @Override
    public void onClick(final View v) {

        ITransceiver transceiver = txRxProvidor.get();
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        // The keyboard is hidden and focus cleared only after the connection check passes.
        AppUtils.hideSoftInputFromWindow(lengthHolder.valueEd);
        startAddressHolder.valueEd.clearFocus();
        lengthHolder.valueEd.clearFocus();
        dataHolder.valueEd.clearFocus();

        if (v == readBtn) {
            int dataLength = getReadDataLength();

            // The check uses the unit-scaled length. For example, 2 with the second unit gives
            // 2048 and is rejected, while 0 or a negative value becomes 1.
            if (dataLength > 1024) {
                ToastUtil.info(getContext(), R.string.dfu_tip_read_limit).show();
                return;
            }
            if (dataLength <= 0) dataLength = 1;

            if (openIndicator()) {
                XDumpFlash txSdu = Cmd.DumpFlash.getTxSdu();
                txSdu.extFlash = false;
                txSdu.address = startAddressHolder.getValue();
                txSdu.length = dataLength;

                runningTask = new TransceiverTask()
                        .setTransceiver(transceiver)
                        .setRequest(Cmd.DumpFlash.CODE, txSdu)
                        .setExpectResponseCode(Cmd.DumpFlash.CODE);
                runningTask.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, type, result) -> {
                    closeIndicator();
                    TransceiverTask transceiverTask = (TransceiverTask) sender;
                    transceiverTask.clearListener(null);
                    if (result.getError() == null) {
                        XReadRamResponse response = (XReadRamResponse) transceiverTask.getResponse();
                        HexStringBuilder sb;
                        // 0x01 is the success code; the returned bytes are dumped 8 per group.
                        if (response.response == 0x01) {
                            sb = new HexStringBuilder(1024);
                            sb.dump(response.data, 8);
                        } else {
                            sb = new HexStringBuilder(128);
                            sb.append("Failed, response: 0x").put(response.response, 1);
                        }
                        dataViewTv.setText(sb);
                    } else {
                        dataViewTv.setText(result.getError().getMessage());
                    }
                });
                runningTask.start(null, null);
            }
        } else if (v == dumpBtn) {
            // The dump path has no 1024 limit and no clamp for values of zero or below; the scaled
            // length goes straight to DumpFlashTask.
            if (!openIndicator()) return;

            int address = startAddressHolder.getValue();
            int length = getReadDataLength();
            // The default file name is "0x" and the address, a dash, the current time in the log
            // file date format, and ".bin".
            dumpFileSelector
                    .setWriteFile(true)
                    .setDefaultName(new HexStringBuilder(128)
                            .Ox().put(address).append("-")
                            .append(Logger.DATE_FORMAT_LOG_FILE.format(new Date()))
                            .append(".bin")
                            .toString());


            TaskQueue taskQueue = new TaskQueue();
            taskQueue.setAbortOnException(true);
            taskQueue.setOneshot(true);
            // File selection runs first with a 120 * 1000 = 120000 ms timeout, and the dump task
            // is added after it.
            taskQueue.addTask2(new FileSelectorTask())
                    .setFileSelector(dumpFileSelector)
                    .setErrorOnCancel(true)
                    .setTimeout(120 * 1000);

            DumpFlashTask dumpFlashTask = taskQueue.addTask2(new DumpFlashTask());
            dumpFlashTask.set(dumpFileSelector, transceiver, address, length);
            dumpFlashTask.evtProgress().setExecutor(UiExecutor.getDefault()).register2((sender, type, progressValue) -> {
                // The average rate is divided by 1024.0 before formatting; an average of 20480
                // becomes 20.0.
                String speedStr = DumpRamTask.RATE_FORMATTER.format(dumpFlashTask.dataRateMeter.getSpeedAvg() / 1024.0);
                updateIndicator(progressValue, getContext().getString(R.string.dfu_percent_speed, progressValue, speedStr));
            });

            taskQueue.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, type, result) -> {
                // Progress listeners are dropped before the indicator closes.
                dumpFlashTask.evtProgress().clear();
                closeIndicator();
                if (result.getError() != null) {
                    // no error dialog for result code -2
                    if (result.getCode() != Task.CODE_ABORTED) {
                        ErrorInfoDialog.show(getContext(), result.getError().getMessage());
                    }
                } else {
                    ToastUtil.success(getContext(), R.string.libuihelper_success).show();
                }
            });

            // runningTask is set before start so onDestroy can abort the queue while it runs.
            runningTask = taskQueue;
            taskQueue.start(null, null);

        } else if (v == writeBtn) {
            // Length is the byte count parsed from the hex field. Over 1024 is refused with the
            // write-limit tip, and an empty field asks for data.
            int dataLength = dataHolder.getByteSize();

            if (dataLength > 1024) {
                ToastUtil.info(getContext(), R.string.dfu_tip_write_limit).show();
                return;
            }
            if (dataLength <= 0) {
                ToastUtil.info(getContext(), R.string.dfu_please_input_data).show();
                return;
            }
            if (openIndicator()) {
                // These bytes are captured here, so on success the view shows what was sent;
                // nothing is read back from flash.
                byte[] data = dataHolder.getByteValue();

                XUpdateFlash txSdu = Cmd.UpdateFlash.getTxSdu();
                txSdu.extFlash = false;
                txSdu.address = startAddressHolder.getValue();
                txSdu.data = data;

                runningTask = new TransceiverTask()
                        .setTransceiver(transceiver)
                        .setRequest(Cmd.UpdateFlash.CODE, txSdu)
                        .setExpectResponseCode(Cmd.UpdateFlash.CODE);
                runningTask.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, type, result) -> {
                    closeIndicator();
                    TransceiverTask transceiverTask = (TransceiverTask) sender;
                    transceiverTask.clearListener(null);
                    if (result.getError() == null) {
                        XEmptyResponse response = (XEmptyResponse) transceiverTask.getResponse();
                        HexStringBuilder sb;
                        // 0x01 is the success code; any other code is shown after "Failed,
                        // response: 0x".
                        if (response.response == 0x01) {
                            sb = new HexStringBuilder(1024);
                            sb.dump(data, 8);
                        } else {
                            sb = new HexStringBuilder(128);
                            sb.append("Failed, response: 0x").put(response.response, 1);
                        }
                        dataViewTv.setText(sb);
                    } else {
                        dataViewTv.setText(result.getError().getMessage());
                    }
                });
                runningTask.start(null, null);
            }
        }
    }

    /**
     * Scales the length field by the selected unit. Index 0 keeps the value, index 1 multiplies by
     * 1024 and index 2 by 1048576. For example, 2 at index 1 gives 2048. A product past the int
     * range gives Integer.MAX_VALUE.
     */
    private int getReadDataLength() {
        int value = lengthHolder.getValue();
        // The length is widened to long before scaling; the 1024L literal makes each product long,
        // so 4096 at index 2 gives 4294967296 instead of wrapping, and the min then clamps it.
        long length = value;
        int unitIdx = dataLengthUnitSpinner.getSelectedItemPosition();
        if (unitIdx == 1) {
            length = value * 1024L;
        } else if (unitIdx == 2) {
            length = value * 1024L * 1024;
        }

        return (int) Math.min(length, Integer.MAX_VALUE);
    }
}
