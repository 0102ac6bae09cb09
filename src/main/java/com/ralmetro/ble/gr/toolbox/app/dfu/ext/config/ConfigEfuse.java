/*
 * Reads and writes the device's eFuse region through SetEfuse commands on the transceiver. Offset
 * and read length are chosen on sliders in units of 4 bytes, and the slider listener keeps their
 * sum within 128 units. The same 512-byte region is also checked in bytes before each send. Reads
 * and writes both start at the slider offset, and every SetEfuse reply is formatted into resultTv,
 * with offset, length and data added for read replies.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEfuse;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueSliderHolder;

/**
 * Manipulate product's EFuse.
 */
public class ConfigEfuse extends AbsDfuConfigItem
        implements ValueSliderHolder.ValueSliderChangedListener, View.OnClickListener {
    private ValueSliderHolder offsetHolder;
    private ValueSliderHolder readLenHolder;
    private ValueEditorHolder writeDataHolder;
    private TextView resultTv;

    @Override
    protected void onCreate(ViewGroup rootView) {
        setContentView(R.layout.dfu_cfg_efuse);
        resultTv = findViewById(R.id.dfu_cfg_efuse_result_tv);

        // Offsets span 0 to 127 units, so at least one 4-byte unit always remains to read.
        offsetHolder = new ValueSliderHolder()
                .attachView(findViewById(R.id.dfu_cfg_efuse_offset))
                .setCaption("Offset (*4bytes)")
                .setRange(0, 127)
                .setValue(0)
                .noButton()
                .setValueChangeListener(uiHandler, this);
        readLenHolder = new ValueSliderHolder()
                .attachView(findViewById(R.id.dfu_cfg_efuse_read_length))
                .setCaption("Data Length to Read (*4bytes)")
                .setRange(1, 128) // offset + size <= 128(512bytes).
                .setValue(4)
                .setValueChangeListener(uiHandler, this)
                .setOnClickListener(this);
        readLenHolder.setBtn.setText("Read");

        // data to write must be aligned to 4 bytes.
        writeDataHolder = new ValueEditorHolder()
                .attachView(findViewById(R.id.dfu_cfg_efuse_write_data))
                .setCaption("Data to Write")
                .enableHexInput(512, false)
                .setOnClickListener(this);
        writeDataHolder.actionBtn.setText("Write");
    }

    @Override
    public void OnValueSliderChanged(ValueSliderHolder slider, int value) {
        // Example: if the offset moves to 100 while the read length is 40, the sum of 140 exceeds
        // 128, so the length is cut to 28 and its range becomes 1 to 28. At offset 127 only a
        // length of 1 is allowed.
        if (slider == offsetHolder) {
            // When offset change, ensure (offset + rdSize) <= 128.
            if (readLenHolder.getValue() + value > 128) {
                readLenHolder.setValue(128 - value);
            }
            readLenHolder.setRange(1, 128 - value);
        }
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        resultTv.setText(R.string.common_not_available);

        // Both reads and writes start at this byte offset; for example, a slider value of 10 gives
        // byte 40.
        int byteOffset = offsetHolder.getValue() * 4;
        if (v == readLenHolder.setBtn) {
            // Example: a length of 4 gives 16 bytes, so a read at byte 40 covers bytes 40 to 55,
            // well inside 512.
            int byteSize = readLenHolder.getValue() * 4;
            if ((byteOffset + byteSize) > 512) {
                ToastUtil.error(getContext(), "Requested data length is too long. (Exceed the Efuse region)").show();
                return;
            }

            XEfuse txSdu = Cmd.SetEfuse.getTxSdu();
            txSdu.requestRead(byteOffset, byteSize);
            transceiver.send(Cmd.SetEfuse.CODE, txSdu);
        }
        if (v == writeDataHolder.actionBtn) {
            byte[] byteData = writeDataHolder.getByteValue();
            // Example: 6 bytes of hex input are rejected, while 8 bytes go on to the region check.
            if ((byteData.length % 4) != 0) {
                ToastUtil.error(getContext(), "Data must align to 4 bytes.").show();
                return;
            }
            // The write length is not tied to the read slider, so it gets its own bound: 8 bytes
            // at offset 127 (byte 508) would end at 516 and are refused.
            if ((byteOffset + byteData.length) > 512) {
                ToastUtil.error(getContext(), "Data length is too long. (Exceed the Efuse region)").show();
                return;
            }

            XEfuse txSdu = Cmd.SetEfuse.getTxSdu();
            txSdu.requestWrite(byteOffset, byteData);
            transceiver.send(Cmd.SetEfuse.CODE, txSdu);
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx rxSdu) {
        if (cmdId == Cmd.SetEfuse.CODE) {
            XEfuse sdu = (XEfuse) rxSdu;
            HexStringBuilder hsb = new HexStringBuilder(2176);
            hsb.append("Response: ").Ox().put(sdu.getResponse(), 1);
            hsb.newLine().append("Operation: ").Ox().put(sdu.getOperation(), 1);
            // Only read replies carry offset, length and data; a write reply shows just the
            // response and operation codes.
            if (sdu.getOperation() == XEfuse.OP_READ) {
                hsb.newLine().append("Offset: ").Ox().put(sdu.getOffset(), 2).comment(String.valueOf(sdu.getOffset()));
                hsb.newLine().append("Length: ").Ox().put(sdu.getData().length, 2).comment(String.valueOf(sdu.getData().length));
                hsb.newLine().dump(sdu.getData(), 8);
            }

            // A response of 1 is shown in blue and any other value in red.
            if (sdu.getResponse() == 1) {
                resultTv.setTextColor(Color.BLUE);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(hsb);
        }
    }

    @Override
    public String getName() {
        return "Efuse Operation";
    }
}
