/*
 * A settings panel that reads the boot info record from a connected device and lists its fields in
 * a text view, and can also send a reset command. A read runs a one-shot TaskQueue of three steps:
 * chip selection, a small step that points the shared request at that chip's boot info region, and
 * the request itself. Its finish event is delivered on the UI executor, which closes the progress
 * indicator and renders the reply through showBootInfo. runningTask holds the last started queue
 * so onDestroy can abort it. Reset sends a single command and waits for no reply.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReset;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.SimpleTask;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class CfgRwBootInfo extends AbsCfg implements View.OnClickListener, View.OnLongClickListener {
    private Button readBtn;
    private Button deleteBtn;
    private Button resetBtn;
    private TextView dataViewTv;
    /**
     * Reused for every render; showBootInfo clears it first, so each call shows only the latest
     * record.
     */
    private final HexStringBuilder dataViewStr = new HexStringBuilder(1024);
    /**
     * Replaced on each read; only the most recent queue can be aborted from onDestroy.
     */
    private ITask runningTask = null;

    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_v3_cfg_rw_boot_info);

        readBtn = findViewById(R.id.dfu_read_btn);
        deleteBtn = findViewById(R.id.dfu_delete_btn);
        resetBtn = findViewById(R.id.dfu_reset_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);

        // Read and delete share one debouncer.
        ClickDebounceHelper clickDebounceHelper = new ClickDebounceHelper(this);
        readBtn.setOnClickListener(clickDebounceHelper);
        deleteBtn.setOnClickListener(clickDebounceHelper);
        // Reset gets its own helper with a 5000 ms interval and its disable-state option, so its
        // throttling is separate from read and delete.
        resetBtn.setOnClickListener(new ClickDebounceHelper(this).enableUseDisableState().setInterval(5000));

        // The view starts with every field shown as the not-available string.
        showBootInfo(null, false);
    }

    @Override
    public void onDestroy() {
        if (runningTask != null) runningTask.abort();
    }

    @Override
    public boolean onLongClick(View v) {
        if (deleteBtn.getVisibility() == View.VISIBLE) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onClick(final View v) {
        // The connection check comes before the button dispatch, so delete and reset also need a
        // ready transceiver.
        ITransceiver transceiver = txRxProvidor.get();
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        if (v == readBtn) {
            // If the indicator cannot be opened, nothing is queued or sent.
            if (!openIndicator()) return;
            XSystemConfig txSdu = Cmd.SystemConfig.getTxSdu();
            TaskQueue taskQueue = new TaskQueue();
            taskQueue.setAbortOnException(true);
            taskQueue.setOneshot(true);
            // readTask is not given a transceiver directly; the queue carries it keyed by
            // ITransceiver.class.
            taskQueue.set(ITransceiver.class, transceiver);
            runningTask = taskQueue;
            ChipSelectionTask chipTask = new ChipSelectionTask();
            // fill in the boot info region of the selected chip before reading
            SimpleTask.Work work = (correlation, resultSet) -> {
                MemoryLayout memoryLayout = chipTask.getChipLayout();
                txSdu.opUdate = false;
                txSdu.address = memoryLayout.BOOT_INFO.address;
                txSdu.length = memoryLayout.BOOT_INFO.size;
            };
            ITask readTask = new TransceiverTask()
                    .setRequest(Cmd.SystemConfig.CODE, txSdu)
                    .setExpectResponseCode(Cmd.SystemConfig.CODE)
                    .setName("ReadBootInfo");
            taskQueue
                    .addTask(chipTask)
                    .addTask(new SimpleTask(work))
                    .addTask(readTask);

            // A null error means the whole queue finished, so readTask's response can be read.
            runningTask.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, type, result) -> {
                closeIndicator();
                TransceiverTask transceiverTask = (TransceiverTask) readTask;
                if (result.getError() == null) {
                    XSystemConfigResponse response = (XSystemConfigResponse) transceiverTask.getResponse();
                    // Only response code 0x01 counts as success; any other code is printed after
                    // "Failed, response: 0x".
                    if (response.response == 0x01) {
                        // Only the first image info entry is shown; an empty list falls back to
                        // the not-available view.
                        if (response.imgInfos.size() > 0) {
                            showBootInfo(response.imgInfos.get(0).getBootInfo(), response.opEncrypted);
                        } else {
                            showBootInfo(null, false);
                        }
                    } else {
                        HexStringBuilder sb = new HexStringBuilder(64);
                        sb.append("Failed, response: 0x").put(response.response, 1);
                        dataViewTv.setText(sb);
                    }
                } else {
                    dataViewTv.setText(result.getError().getMessage());
                }
            });
            runningTask.start(null, null);
        } else if (v == deleteBtn) {
            deleteBootInfo();
        } else if (v == resetBtn) {
            XReset cmdData = Cmd.Reset.getTxSdu();
            // send returning false shows the connect-device string as an error toast.
            if (!transceiver.send(Cmd.Reset.CODE, cmdData)) {
                ToastUtil.error(v.getContext(), R.string.common_please_connect_device).show();
            }
        }
    }

    void deleteBootInfo() {
        // Only clears the text view; no command goes to the device.
        dataViewTv.setText(null);
    }

    /**
     * Each of the twelve lines begins with newLine, so the text opens with a line break. With a
     * null record, every value is the not-available string. The checksum appears twice, after Ox()
     * and again through append, and the encrypted flag comes from the response rather than from
     * the record.
     */
    private void showBootInfo(BootInfo bi, boolean opEncrypted) {
        dataViewStr.clear();
        if (bi == null) {
            String na = getString(R.string.libuihelper_na);
            dataViewStr.newLine().put("Encrypted   : ").append(na);
            dataViewStr.newLine().put("Size(Bytes) : ").append(na);
            dataViewStr.newLine().put("CheckSum    : ").append(na);
            dataViewStr.newLine().put("Load Address: ").append(na);
            dataViewStr.newLine().put("Run Address : ").append(na);
            dataViewStr.newLine().put("XQSPI Speed : ").append(na);
            dataViewStr.newLine().put("System Clock: ").append(na);
            dataViewStr.newLine().put("Check Image : ").append(na);
            dataViewStr.newLine().put("Boot Delay  : ").append(na);
            dataViewStr.newLine().put("DAP Boot    : ").append(na);
            dataViewStr.newLine().put("SPI Access Mode: ").append(na);
            dataViewStr.newLine().put("Code Copy Mode : ").append(na);
        } else {
            dataViewStr.newLine().put("Encrypted   : ").append(opEncrypted);
            dataViewStr.newLine().put("Size(Bytes) : ").append(bi.getAppSize());
            dataViewStr.newLine().put("CheckSum    : ").Ox().put(bi.getChecksum()).append("(").append(bi.getChecksum()).append(")");
            dataViewStr.newLine().put("Load Address: ").Ox().put(bi.getLoadAddr());
            dataViewStr.newLine().put("Run Address : ").Ox().put(bi.getRunAddr());
            dataViewStr.newLine().put("XQSPI Speed : ").append(bi.getConfig().getXQspiSpeed());
            dataViewStr.newLine().put("System Clock: ").append(bi.getConfig().getSystemClk());
            dataViewStr.newLine().put("Check Image : ").append(bi.getConfig().getImgChkFlag());
            dataViewStr.newLine().put("Boot Delay  : ").append(bi.getConfig().getBootDelay());
            dataViewStr.newLine().put("DAP Boot    : ").append(bi.getConfig().getDapBoot());
            dataViewStr.newLine().put("SPI Access Mode: ").Ox().put(bi.getSpiAccessMode(), 1);
            dataViewStr.newLine().put("Code Copy Mode : ").append(bi.getConfig().getCodeCopyMode());
        }
        dataViewTv.setText(dataViewStr);
    }
}
