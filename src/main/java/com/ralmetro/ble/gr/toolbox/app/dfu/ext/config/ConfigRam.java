/*
 * Reads and writes device RAM. Reading sends an address and a decimal length. Writing sends an
 * address and hex bytes. The debounced Read and Write buttons send ReadRam or WriteRam. onRcvCmd
 * shows the reply code in blue for 1 and red otherwise. A successful read also gets a hex and
 * ASCII dump of the returned bytes, eight bytes per line.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRam;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XWriteRam;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;

import java.util.Locale;

public class ConfigRam extends AbsDfuConfigItem implements View.OnClickListener {

    private ValueEditorHolder addrHolder;
    private ValueEditorHolder lenHolder;
    private ValueEditorHolder datHolder;
    private TextView resultTv;
    private Button readBtn;
    private Button writeBtn;

    @Override
    public String getName() {
        return "RAM Operation";
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_cfg_ram);

        ClickDebounceHelper debounceHelper = new ClickDebounceHelper(this);
        resultTv = findViewById(R.id.dfu_cfg_ram_result_tv);

        // Find views
        View ramAddr = findViewById(R.id.dfu_cfg_ram_addr);
        // The address is entered as four hex bytes and has no button of its own. Both Read and
        // Write take it.
        addrHolder = new ValueEditorHolder().attachView(ramAddr)
                .enableHexInput(4, true).noButton()
                .setCaption("Address");
        addrHolder.valueEd.setText("30010000");

        View ramLen = findViewById(R.id.dfu_cfg_ram_len);
        // The length is entered in decimal. Its action button serves as Read, so only reads use
        // the length. Writes send whatever bytes the data field holds.
        lenHolder = new ValueEditorHolder().attachView(ramLen)
                .enableNumInput().setCaption("Length");
        lenHolder.valueEd.setText("16");

        View ramData = findViewById(R.id.dfu_cfg_ram_data);
        // The data field takes up to 1024 hex bytes. Its action button serves as Write.
        datHolder = new ValueEditorHolder().attachView(ramData)
                .enableHexInput(1024, false)
                .setCaption("RAM Data");

        readBtn = lenHolder.actionBtn;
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
            XReadRam sdu = Cmd.ReadRam.getTxSdu();
            sdu.address = addrHolder.getValue();
            sdu.length = lenHolder.getValue();
            transceiver.send(Cmd.ReadRam.CODE, sdu);
        }
        if (v == writeBtn) {            // Send Write Command.
            XWriteRam sdu = Cmd.WriteRam.getTxSdu();
            sdu.address = addrHolder.getValue();
            sdu.data = datHolder.getByteValue();
            transceiver.send(Cmd.WriteRam.CODE, sdu);
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx sdu) {
        // The reply is matched on both the command code and the SDU type, so a reply of an
        // unexpected type is ignored rather than cast.
        if (cmdId == Cmd.ReadRam.CODE && sdu instanceof XReadRamResponse) {
            XReadRamResponse response = (XReadRamResponse) sdu;
            StringBuilder stringBuilder = new StringBuilder(1024);
            stringBuilder.append(String.format(Locale.US, "Response: 0x%02X\nAddress: 0x%08X\nLength: %d", response.response, response.address, response.length));
            if (response.response == 1) {
                resultTv.setTextColor(Color.BLUE);
                // The dump is added only on success. A failed read shows just the response,
                // address and length.
                dumpHex(response.data, stringBuilder, 8);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(stringBuilder);
        }

        if (cmdId == Cmd.WriteRam.CODE && sdu instanceof XEmptyResponse) {
            XEmptyResponse response = (XEmptyResponse) sdu;
            String text = String.format(Locale.US, "Response: 0x%02X", response.response);
            if (response.response == 1) {
                resultTv.setTextColor(Color.BLUE);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(text);
        }
    }

    /**
     * Appends data as rows of lineSize hex bytes followed by the same bytes as characters. A short
     * last row is padded so its character column lines up. With 10 bytes and lineSize 8, the
     * second row holds two hex pairs and 18 spaces, then two characters and six spaces. Empty data
     * appends nothing.
     */
    private void dumpHex(byte[] data, StringBuilder stringBuilder, int lineSize) {
        for (int i = 0; i < data.length; i += lineSize) {
            stringBuilder.append("\n");

            // print hex string.
            for (int j = 0; j < lineSize; j++) {
                int idx = i + j;
                if (idx < data.length) {
                    stringBuilder.append(String.format(Locale.US, "%02X ", 0xFF & data[idx]));
                } else {
                    // Three spaces match the width of one "%02X " entry.
                    stringBuilder.append("   ");
                }
            }

            // print string.
            for (int j = 0; j < lineSize; j++) {
                int idx = i + j;
                if (idx < data.length) {
                    int value = 0xFF & data[idx];
                    // Only printable ASCII from 0x20 to 0x7E is shown as itself. Every other byte
                    // is shown as a dot.
                    if (value <= 0x7E && value >= 0x20) stringBuilder.append((char) value);
                    else stringBuilder.append(".");
                } else {
                    stringBuilder.append(" ");
                }
            }
        }
    }
}
