/*
 * Lets the user erase a flash page, dump a range of bytes, or write hex data, on either the inner
 * or extended flash chosen by a radio group. Each button click in onClick fills the matching
 * command SDU from the shared page, address, length and data holders and sends it through the
 * transceiver. The device's reply later reaches onRcvCmd, which checks both the command code and
 * the SDU type before rendering. All three operations report into one result text view, and dump
 * replies are laid out by dumpHex as a hex and character table.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XDumpFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEraseFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XUpdateFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueRadioHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueSliderHolder;

import java.util.Locale;

/**
 * Write/Read/Erase Flash
 */
public class ConfigFlash extends AbsDfuConfigItem implements View.OnClickListener {
    private TextView resultTv;
    private ValueRadioHolder flashTypeHolder;
    private ValueSliderHolder pageHolder;
    private ValueEditorHolder addrHolder;
    private ValueEditorHolder lenHolder;
    private Button readBtn;
    private ValueEditorHolder datHolder;
    private Button writeBtn;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_cfg_flash);
        ClickDebounceHelper clickHelper = new ClickDebounceHelper(this);
        resultTv = findViewById(R.id.dfu_cfg_flash_result_tv);
        // Option values 0 and 1 match the positions tested in onClick, where any position other
        // than 0 sets extFlash.
        flashTypeHolder = new ValueRadioHolder().attachView(findViewById(R.id.dfu_cfg_flash_type))
                .setCaption("Flash Type")
                .addOption("Inner Flash", 0)
                .addOption("Extend Flash", 1)
                .setSelection(0)
                .noButton();
        pageHolder = new ValueSliderHolder().attachView(findViewById(R.id.dfu_cfg_flash_erase))
                .setCaption("Erase Page")
                .setRange(0, 65535)
                .setOnClickListener(clickHelper);
        // The slider's set button is relabelled and used as the erase trigger, and onClick
        // identifies it by reference.
        pageHolder.setBtn.setText("Erase");

        // The address field is shared by the dump and update commands, so changing it moves both.
        addrHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_flash_addr))
                .enableHexInput(4, true)
                .noButton()
                .setCaption("Address");
        addrHolder.valueEd.setText("01080000");
        lenHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_flash_len))
                .enableNumInput()
                .setCaption("Length");
        lenHolder.valueEd.setText("16");
        // The length holder's action button becomes Dump and the data holder's becomes Update, so
        // onClick compares against these stored references.
        readBtn = lenHolder.actionBtn;
        readBtn.setText("Dump");
        readBtn.setOnClickListener(clickHelper);

        datHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_flash_data))
                .enableHexInput(1024, false)
                .setCaption("Flash Data");
        datHolder.valueEd.setText("00");
        writeBtn = datHolder.actionBtn;
        writeBtn.setText("Update");
        writeBtn.setOnClickListener(clickHelper);
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        // Reset before any send, so a missing reply leaves the not-available text rather than the
        // previous result.
        resultTv.setText(R.string.common_not_available);
        if (v == pageHolder.setBtn) {
            XEraseFlash txSdu = Cmd.EraseFlash.getTxSdu();
            // extFlash is true for Extend Flash (position 1) and false for Inner Flash (position
            // 0).
            txSdu.extFlash = flashTypeHolder.getSelectedPosition() != 0;
            txSdu.page = pageHolder.getValue();
            transceiver.send(Cmd.EraseFlash.CODE, txSdu);
        }
        if (v == readBtn) {
            XDumpFlash txSdu = Cmd.DumpFlash.getTxSdu();
            txSdu.extFlash = flashTypeHolder.getSelectedPosition() != 0;
            txSdu.address = addrHolder.getValue();
            // Length is entered as a plain number, so the default text 16 is read as sixteen.
            txSdu.length = lenHolder.getValue();
            transceiver.send(Cmd.DumpFlash.CODE, txSdu);
        }

        if (v == writeBtn) {
            XUpdateFlash txSdu = Cmd.UpdateFlash.getTxSdu();
            txSdu.extFlash = flashTypeHolder.getSelectedPosition() != 0;
            txSdu.address = addrHolder.getValue();
            // The data field's hex text is sent as bytes written starting at the address.
            txSdu.data = datHolder.getByteValue();
            transceiver.send(Cmd.UpdateFlash.CODE, txSdu);
        }
    }

    @Override
    protected void onRcvCmd(int cmd, IFrameSdu4Rx rxSdu) {
        // The instanceof guard lets a reply of another SDU type under this code fall through
        // without a cast.
        if (cmd == Cmd.DumpFlash.CODE && rxSdu instanceof XReadRamResponse) {
            XReadRamResponse response = (XReadRamResponse) rxSdu;
            StringBuilder resultStr = new StringBuilder(1024);
            // The header is always written, but the hex table is appended only when the response
            // is 1.
            resultStr.append(String.format(Locale.US, "Response: 0x%02X\nAddress: 0x%08X\nLength: %d",
                    response.response, response.address, response.length));
            if (response.response == 1) {
                resultTv.setTextColor(Color.BLUE);
                dumpHex(response.data, resultStr, 8);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(resultStr);

        }
        // Erase and update share one handler because both reply with only a response byte.
        if ((cmd == Cmd.UpdateFlash.CODE || cmd == Cmd.EraseFlash.CODE) && rxSdu instanceof XEmptyResponse) {
            XEmptyResponse response = (XEmptyResponse) rxSdu;
            String resultStr = String.format(Locale.US, "Response: 0x%02X", response.response);
            if (response.response == 1) {
                resultTv.setTextColor(Color.BLUE);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(resultStr);
        }
    }

    /**
     * Appends one line per wrapByte bytes: the hex values first, then the same bytes as
     * characters. The last line is padded so its character column lines up. For example, 10 bytes
     * with wrapByte 8 give one full line, then a line with two hex values, six three-space gaps,
     * two characters and six spaces.
     */
    private void dumpHex(byte[] data, StringBuilder builder, int wrapByte) {
        for (int i = 0; i < data.length; i += wrapByte) {
            builder.append("\n");
            for (int j = 0; j < wrapByte; j++) {
                if (i + j < data.length) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, so (byte) 0x80 prints
                    // as 80 rather than a negative value.
                    builder.append(String.format(Locale.US, "%02X ", data[i + j] & 0xFF));
                } else {
                    builder.append("   ");
                }
            }
            for (int j = 0; j < wrapByte; j++) {
                if (i + j < data.length) {
                    int value = data[i + j] & 0xFF;
                    // Only printable ASCII 0x20 to 0x7E is shown as itself, and control or high
                    // bytes become a dot.
                    if (value > 0x7E || value < 0x20) {
                        builder.append(".");
                    } else {
                        builder.append((char) value);
                    }
                } else {
                    builder.append(" ");
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Flash Operation";
    }
}
