/*
 * Provides a screen that reads, writes and deletes one NVDS entry on the connected device, keyed
 * by a two-byte hex tag. Each action fills the XNvds request from Cmd.SetNvds.getTxSdu with a
 * read, write or delete. It wraps that request in a TransceiverTask that expects a reply with the
 * same command code, and shows the outcome in one text view on the UI executor. The select button
 * only fills the tag editor and needs no connection. The other buttons first need a ready
 * transceiver and a successful openIndicator call, and every reply path calls closeIndicator;
 * runningTask keeps the latest task so onDestroy can abort it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XNvds;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.ArrayList;

public class CfgRwNvds extends AbsCfg implements View.OnClickListener {
    private ValueEditorHolder tagIdHolder;
    private ValueEditorHolder dataHolder;
    private Button selectBtn;
    private Button deleteBtn;
    private Button readBtn;
    private Button writeBtn;
    private TextView dataViewTv;

    /**
     * Holds the latest task started by any button; each new request overwrites it, so onDestroy
     * only aborts the most recent one.
     */
    private ITask runningTask = null;

    @Override
    protected void onCreate(ViewGroup view) {
        setContentView(R.layout.dfu_v3_cfg_rw_nvds);

        // The tag editor takes 2 hex bytes and the data editor up to 1024, which matches the write
        // limit checked in onClick.
        tagIdHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_tag_id_ed)).enableHexInput(2, false);
        dataHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_data_ed)).enableHexInput(1024, false);
        selectBtn = findViewById(R.id.dfu_select_btn);
        deleteBtn = findViewById(R.id.dfu_delete_btn);
        readBtn = findViewById(R.id.dfu_read_btn);
        writeBtn = findViewById(R.id.dfu_write_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);
        dataViewTv.setText(null);

        // All four buttons route through one ClickDebounceHelper that wraps this listener, so
        // onClick receives the clicked view through it.
        ClickDebounceHelper clicker = new ClickDebounceHelper(this);
        selectBtn.setOnClickListener(clicker);
        deleteBtn.setOnClickListener(clicker);
        readBtn.setOnClickListener(clicker);
        writeBtn.setOnClickListener(clicker);
    }

    @Override
    public void onDestroy() {
        if (runningTask != null)
            runningTask.abort();
    }

    @Override
    public void onClick(View v) {
        // This is handled before the connection check, so a tag can be picked while disconnected.
        if (v == selectBtn) {
            ArrayList<String> itemList = new ArrayList<>();
            itemList.add("BD ADDRESS");
            itemList.add("DEVICE NAME");
            itemList.add("RF XO OFFSET");
            new EasySelectDialog<String>(getContext())
                    .setItemList(itemList)
                    .setListener((position, item) -> {
                        String hex;
                        // The list position picks a fixed hex tag, e.g. position 1 (DEVICE NAME)
                        // writes C002 into the tag editor; any other position would give 0000.
                        switch (position) {
                            case 0: hex = "C001"; break;
                            case 1: hex = "C002"; break;
                            case 2: hex = "C0B1"; break;
                            default: hex = "0000";
                        }
                        tagIdHolder.valueEd.setText(hex);
                    })
                    .setTitle(R.string.libuihelper_please_select)
                    .show();
            return;
        }


        // Every button past this point needs a ready transceiver; without one a toast asks to
        // connect and nothing is sent.
        ITransceiver txRx = txRxProvidor.get();
        if (txRx == null || !txRx.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        // Delete asks for confirmation first; the request itself is built in deleteNvds only after
        // the positive button is pressed.
        if (v == deleteBtn) {
            ToastUtil
                    .dialog(getContext(), R.string.libuihelper_confirm_delete)
                    .setPositiveButton(R.string.libuihelper_delete, (dialog, which) -> deleteNvds())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (v == readBtn) {
            // When openIndicator returns false, no request is built or sent.
            if (openIndicator()) {
                XNvds sdu = Cmd.SetNvds.getTxSdu();
                sdu.requestRead(tagIdHolder.getValue());
                (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.SetNvds.CODE, sdu).setExpectResponseCode(Cmd.SetNvds.CODE).setName("ReadNvds"))
                    .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                        // This runs on the UI executor, and the indicator is closed first so it
                        // goes away on success, on a device-reported failure and on a transport
                        // error alike.
                        closeIndicator();
                        TransceiverTask task = (TransceiverTask) sender;
                        task.clearListener(null);
                        // A non-null error means the exchange itself failed, and its message is
                        // shown instead of any response code.
                        if (result.getError() == null) {
                            XNvds rsp = (XNvds) task.getResponse();

                            HexStringBuilder hex;
                            // Response value 1 counts as success, and the entry's bytes are shown
                            // as hex followed by their ASCII form in parentheses; any other value
                            // is shown as Failed with the code written as one hex byte.
                            if (rsp.getResponse() == 1) {
                                hex = new HexStringBuilder(1024);
                                byte[] data = rsp.getData();
                                hex.put(data).append(" (").dumpAsAscii(data).append(")");
                                dataViewTv.setText(R.string.libuihelper_success);
                            } else {
                                hex = new HexStringBuilder(128);
                                hex.append("Failed, response: 0x").put(rsp.getResponse(), 1);
                            }
                            dataViewTv.setText(hex);
                        } else {
                            dataViewTv.setText(result.getError().getMessage());
                        }
                    });
                runningTask.start(null, null);
            }
        } else if (v == writeBtn) {
            // The write is refused above 1024 bytes or when the editor holds no bytes, and both
            // checks run before any indicator opens.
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
                XNvds sdu = Cmd.SetNvds.getTxSdu();
                sdu.requestWrite(tagIdHolder.getValue(), dataHolder.getByteValue());
                (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.SetNvds.CODE, sdu).setExpectResponseCode(Cmd.SetNvds.CODE).setName("WriteNvds"))
                    .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                        closeIndicator();
                        TransceiverTask task = (TransceiverTask) sender;
                        task.clearListener(null);
                        if (result.getError() == null) {
                            XNvds rsp = (XNvds) task.getResponse();

                            HexStringBuilder hex;
                            if (rsp.getResponse() == 1) {
                                dataViewTv.setText(R.string.libuihelper_success);
                            } else {
                                hex = new HexStringBuilder(128);
                                hex.append("Failed, response: 0x").put(rsp.getResponse(), 1);
                                dataViewTv.setText(hex);
                            }
                        } else {
                            dataViewTv.setText(result.getError().getMessage());
                        }
                    });
                runningTask.start(null, null);
            }
        }
    }

    /**
     * Checks the connection again because it can drop while the confirm dialog is open, then sends
     * a delete for the current tag and reports Success or the failure code the same way as a
     * write.
     */
    private void deleteNvds() {
        ITransceiver txRx = txRxProvidor.get();
        if (txRx == null || !txRx.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }
        if (!openIndicator()) return;

        XNvds sdu = Cmd.SetNvds.getTxSdu();
        sdu.requestDelete(tagIdHolder.getValue());
        (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.SetNvds.CODE, sdu).setExpectResponseCode(Cmd.SetNvds.CODE).setName("DeleteNvds"))
            .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                closeIndicator();
                TransceiverTask task = (TransceiverTask) sender;
                task.clearListener(null);
                if (result.getError() == null) {
                    XNvds rsp = (XNvds) task.getResponse();

                    HexStringBuilder hex;
                    if (rsp.getResponse() == 1) {
                        dataViewTv.setText(R.string.libuihelper_success);
                    } else {
                        hex = new HexStringBuilder(128);
                        hex.append("Failed, response: 0x").put(rsp.getResponse(), 1);
                        dataViewTv.setText(hex);
                    }
                } else {
                    dataViewTv.setText(result.getError().getMessage());
                }
            });
        runningTask.start(null, null);
    }
}
