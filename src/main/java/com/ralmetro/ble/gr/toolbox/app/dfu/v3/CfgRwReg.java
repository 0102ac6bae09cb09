/*
 * Provides a screen that reads or writes one 32-bit device register at a 4-byte hex address. Both
 * buttons need a ready transceiver and a successful openIndicator call. They then fill the XRwReg
 * request from Cmd.RwReg, send it through a TransceiverTask expecting the same command code, and
 * show the result in one text view on the UI executor. A read shows the value in hex and, through
 * showBit, in binary, and runningTask keeps the latest request so onDestroy can abort it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwReg;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwRegResponse;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class CfgRwReg extends AbsCfg implements View.OnClickListener {
    private ValueEditorHolder startAddressHolder;
    private ValueEditorHolder dataHolder;
    private Button readBtn;
    private Button writeBtn;
    private TextView dataViewTv;

    /**
     * Overwritten by each click, so only the latest request is aborted in onDestroy.
     */
    private ITask runningTask = null;

    @Override
    protected void onCreate(ViewGroup view) {
        setContentView(R.layout.dfu_v3_cfg_rw_reg);

        startAddressHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_start_address_ed)).enableHexInput(4, false);
        // Both editors are limited to 4 hex bytes, which is one register address and one register
        // value.
        dataHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_data_ed)).enableHexInput(4, false);
        readBtn = findViewById(R.id.dfu_read_btn);
        writeBtn = findViewById(R.id.dfu_write_btn);
        dataViewTv = findViewById(R.id.dfu_data_view_tv);
        dataViewTv.setText(null);

        ClickDebounceHelper clicker = new ClickDebounceHelper(this);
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
        // Both buttons need a ready transceiver; without one a toast asks to connect and nothing
        // is sent.
        ITransceiver txRx = txRxProvidor.get();
        if (txRx == null || !txRx.isReady()) {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            return;
        }

        if (v == readBtn) {
            if (openIndicator()) {
                XRwReg sdu = Cmd.RwReg.getTxSdu();
                sdu.readReg(startAddressHolder.getValue());
                (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.RwReg.CODE, sdu).setExpectResponseCode(Cmd.RwReg.CODE).setName("ReadReg"))
                    .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                        closeIndicator();
                        TransceiverTask task = (TransceiverTask) sender;
                        task.clearListener(null);
                        if (result.getError() == null) {
                            XRwRegResponse rsp = (XRwRegResponse) task.getResponse();

                            HexStringBuilder hex;
                            // Response 1 shows 0x plus the 4-byte value, then a new line with its
                            // bits from showBit; any other code is shown as Failed with the code
                            // as one hex byte.
                            if (rsp.response == 1) {
                                hex = new HexStringBuilder(1024);
                                hex.Ox().put(rsp.value, 4);
                                showBit(hex.newLine(), rsp.value);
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
        } else if (v == writeBtn) {
            // Returns early when the indicator cannot open, so no write request is built.
            if (!openIndicator()) return;
            XRwReg sdu = Cmd.RwReg.getTxSdu();
            sdu.writeReg(startAddressHolder.getValue(), dataHolder.getValue());
            (runningTask = new TransceiverTask().setTransceiver(txRx).setRequest(Cmd.RwReg.CODE, sdu).setExpectResponseCode(Cmd.RwReg.CODE).setName("WriteReg"))
                    .evtFinished().setExecutor(UiExecutor.getDefault()).register2((sender, code, result) -> {
                        closeIndicator();
                        TransceiverTask task = (TransceiverTask) sender;
                        task.clearListener(null);
                        if (result.getError() == null) {
                            XRwRegResponse rsp = (XRwRegResponse) task.getResponse();

                            HexStringBuilder hex;
                            // The write reply is checked only for response 1; the register is not
                            // read back.
                            if (rsp.response == 1) {
                                dataViewTv.setText(R.string.libuihelper_success);
                            } else {
                                hex = new HexStringBuilder(128);
                                hex.append("Failed, response: 0x").put(rsp.response, 1);
                                dataViewTv.setText(hex);
                            }
                        } else {
                            dataViewTv.setText(result.getError().getMessage());
                        }
            });
            runningTask.start(null, null);
        }
    }

    // Prints the 32 bits MSB first, in groups like "0000_0000 " per byte.
    private void showBit(HexStringBuilder hex, int value) {
        // Works on an unsigned 32-bit copy, and bit starts at bit 31 and shifts right once per
        // digit, 32 shifts in all. For example, 0x0000000A gives 0000_0000 0000_0000 0000_0000
        // 0000_1010 with a trailing space.
        long val = value & 0xFFFFFFFFL;
        long bit = 0x80000000L;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 2; ++j) {
                for (int k = 0; k < 4; ++k) {
                    if ((val & bit) != 0) {
                        hex.append("1");
                    } else {
                        hex.append("0");
                    }
                    bit >>= 1;
                }
                // The underscore goes only between the two nibbles of a byte, and a space follows
                // each of the four bytes.
                if (j == 0) {
                    hex.append("_");
                }
            }
            hex.append(" ");
        }
    }
}
