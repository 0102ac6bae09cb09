/*
 * A settings panel that reads the device's efuse data and shows it as rows of hex bytes, with a
 * clear button that empties the view. A read sends one SetEfuse request for offset 0 and length
 * 512. The finish listener runs on the UI executor, closes the indicator and shows either the
 * formatted bytes, a failure code or the error message. runningTask keeps the request so onDestroy
 * can abort it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEfuse;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class CfgRwEfuse extends AbsCfg implements View.OnClickListener {
    private Button readBtn;
    private Button clearBtn;
    private TextView dataViewTv;
    /**
     * Holds the last started request so onDestroy can abort it.
     */
    private ITask runningTask = null;

    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_v3_cfg_rw_efuse);

        readBtn = findViewById(R.id.dfu_read_btn);
        clearBtn = findViewById(R.id.dfu_clear_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);

        dataViewTv.setText(null);

        ClickDebounceHelper clickDebounceHelper = new ClickDebounceHelper(this);
        readBtn.setOnClickListener(clickDebounceHelper);
        clearBtn.setOnClickListener(clickDebounceHelper);
    }

    @Override
    public void onDestroy() {
        if (runningTask  != null)
            runningTask.abort();
    }

    @Override
    public void onClick(final View v) {
        // Clear is handled before the connection check, so it works without a device.
        if (v == clearBtn) {
            dataViewTv.setText(null);
            return;
        }

        ITransceiver transceiver = txRxProvidor.get();
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        if (v == readBtn) {
            if (!openIndicator()) return;
            XEfuse txSdu = Cmd.SetEfuse.getTxSdu();
            // Asks for 512 bytes starting at offset 0.
            txSdu.requestRead(0, 512);

            runningTask = new TransceiverTask()
                    .setTransceiver(transceiver)
                    .setRequest(Cmd.SetEfuse.CODE, txSdu)
                    .setExpectResponseCode(Cmd.SetEfuse.CODE)
                    .setName("ReadEfuse");
            runningTask.evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, type, result) -> {
                closeIndicator();
                // The task comes from the event sender; its listeners are cleared once it has
                // finished.
                TransceiverTask transceiverTask = (TransceiverTask) sender;
                transceiverTask.clearListener(null);
                if (result.getError() == null) {
                    XEfuse response = (XEfuse) transceiverTask.getResponse();
                    HexStringBuilder sb;
                    // 0x01 is the success code; any other code is shown after "Failed, response:
                    // 0x".
                    if (response.getResponse() == 0x01) {
                        sb = new HexStringBuilder(1024);
                        byte[] data = response.getData();
                        // 8 bytes per line, split into two groups of 4
                        for (int i = 0; i < data.length; i += 8) {
                            // Each row opens with its offset, written after Ox() with width 2. For
                            // 12 bytes: row 0 holds bytes 0–3 and 4–7; row 8 holds bytes 8–11, and
                            // next = 12 is not below 12, so that row gets no second group.
                            sb.Ox().put(i, 2).append(" ").put(data, i, 4);
                            int next = i + 4;
                            if (next < data.length) {
                                sb.append(" ").put(data, next, 4);
                            }
                            sb.newLine();
                        }
                    } else {
                        sb = new HexStringBuilder(128);
                        sb.append("Failed, response: 0x").put(response.getResponse(), 1);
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
