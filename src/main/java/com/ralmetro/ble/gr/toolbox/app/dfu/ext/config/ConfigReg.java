/*
 * Reads or writes a single 32-bit device register through the RwReg command. It reuses the RAM
 * layout: the length row is hidden, the address row's button becomes Read and the data row's
 * button becomes Write. onRcvCmd shows the reply code, in blue for 1 and red otherwise. On success
 * it adds the register value when the reply carries one.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwReg;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwRegResponse;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;

public class ConfigReg extends AbsDfuConfigItem implements View.OnClickListener {

    private ValueEditorHolder addrHolder;
    private ValueEditorHolder datHolder;
    private TextView resultTv;
    private Button readBtn;
    private Button writeBtn;

    @Override
    public String getName() {
        return "REG Operation";
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        // Same layout as the RAM item, so the view ids keep their RAM names.
        setContentView(R.layout.dfu_cfg_ram);

        ClickDebounceHelper debounceHelper = new ClickDebounceHelper(this);
        resultTv = findViewById(R.id.dfu_cfg_ram_result_tv);

        // Find views
        View ramAddr = findViewById(R.id.dfu_cfg_ram_addr);
        addrHolder = new ValueEditorHolder().attachView(ramAddr)
                .enableHexInput(4, true)
                .setCaption("Address");
        addrHolder.valueEd.setText("A000C508");

        View ramLen = findViewById(R.id.dfu_cfg_ram_len);
        // Register access has no length, so the row is hidden. Unlike the RAM item, its holder is
        // never created.
        ramLen.setVisibility(View.GONE);

        View ramData = findViewById(R.id.dfu_cfg_ram_data);
        datHolder = new ValueEditorHolder().attachView(ramData)
                .enableHexInput(4, true)
                .setCaption("REG Data(32bits)");

        // The address row keeps its button here, and that button acts as Read.
        readBtn = addrHolder.actionBtn;
        writeBtn = datHolder.actionBtn;

        readBtn.setText("Read");
        readBtn.setOnClickListener(debounceHelper);
        writeBtn.setText("Write");
        writeBtn.setOnClickListener(debounceHelper);
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        resultTv.setText(R.string.common_not_available);
        if (v == readBtn) {             // Send Read Command.
            XRwReg xCmdRwReg = Cmd.RwReg.getTxSdu();
            xCmdRwReg.readReg(addrHolder.getValue());
            transceiver.send(Cmd.RwReg.CODE, xCmdRwReg);
        }
        if (v == writeBtn) {            // Send Write Command.
            XRwReg xCmdRwReg = Cmd.RwReg.getTxSdu();
            // A write sends both fields. A read sends only the address.
            xCmdRwReg.writeReg(addrHolder.getValue(), datHolder.getValue());
            transceiver.send(Cmd.RwReg.CODE, xCmdRwReg);
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx sdu) {
        if (cmdId == Cmd.RwReg.CODE && sdu instanceof XRwRegResponse) {
            XRwRegResponse response = (XRwRegResponse) sdu;
            HexStringBuilder stringBuilder = new HexStringBuilder(1024);
            stringBuilder.append("Response: 0x").put(response.response, 1).newLine();
            if (response.response == 1) {
                resultTv.setTextColor(Color.BLUE);
                // The value can be absent even on success. In that case only the response line is
                // shown.
                if (response.value != null)
                    stringBuilder.append("Value: 0x").put(response.value.intValue(), 4);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(stringBuilder);
        }
    }
}
