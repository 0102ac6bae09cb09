/*
 * Reads, writes and deletes NVDS entries by tag ID, and configures the NVDS area's address and
 * page size, all through the one SetNvds command with a request per operation. The select button
 * opens a list that fills the tag ID field with a preset. The other buttons build an XNvds SDU
 * from the tag, data, address and page size fields and send it. The reply comes back as an XNvds
 * to onRcvCmd, which prints the response and operation, the tag except for configuration, and the
 * data for reads.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XNvds;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Read/Write/Delete/Config nvds
 */
public class ConfigNvds extends AbsDfuConfigItem implements View.OnClickListener {
    private Button selectBtn;
    private Button readBtn;
    private ValueEditorHolder dataHolder;
    private ValueEditorHolder addrHolder;
    private ValueEditorHolder pageSizeHolder;
    private ValueEditorHolder tagIdHolder;
    private Button delBtn;
    private TextView resultTv;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_cfg_nvds);
        ClickDebounceHelper clickHelper = new ClickDebounceHelper(this);

        // The tag ID is shared by read, write and delete, and the select dialog writes into this
        // field.
        tagIdHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_nvds_tag_id))
                .setCaption("Tag ID")
                .enableHexInput(2, true)
                .noButton();

        dataHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_nvds_data))
                .setCaption("Data")
                .enableHexInput(512, true)
                .setOnClickListener(clickHelper);
        // The data holder's action button is the Write trigger, and onClick matches it by
        // reference.
        dataHolder.actionBtn.setText("Write");

        addrHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_nvds_address))
                .setCaption("NVDS Address")
                .enableHexInput(4, true)
                .noButton();
        // Address and page size are used together only by the Config button, and both defaults are
        // hex text.
        addrHolder.valueEd.setText("010FF000");
        pageSizeHolder = new ValueEditorHolder().attachView(findViewById(R.id.dfu_cfg_nvds_page_size))
                .setCaption("NVDS Page Size")
                .enableHexInput(2, true)
                .setOnClickListener(clickHelper);
        pageSizeHolder.actionBtn.setText("Config");
        pageSizeHolder.valueEd.setText("1000");
        selectBtn = findViewById(R.id.dfu_cfg_nvds_select_btn);
        readBtn = findViewById(R.id.dfu_cfg_nvds_read_btn);
        delBtn = findViewById(R.id.dfu_cfg_nvds_del_btn);
        selectBtn.setOnClickListener(clickHelper);
        readBtn.setOnClickListener(clickHelper);
        delBtn.setOnClickListener(clickHelper);
        resultTv = findViewById(R.id.dfu_cfg_nvds_result_tv);
    }

    @Override
    public void onClick(View v) {
        // The tag picker is handled before the readiness check and returns early, so a tag can be
        // chosen while the device is not ready and no command is sent.
        if (v == selectBtn) {
            List<String> list = new ArrayList<>();
            list.add("BD ADDRESS");
            list.add("DEVICE NAME");
            list.add("RF XO OFFSET");
            new EasySelectDialog<>(getContext())
                    .setItemList(list)
                    .setListener((position, item) -> {
                        // List positions map to fixed tag IDs: 0 to C001, 1 to C002 and 2 to C0B1,
                        // and any other position leaves the field unchanged.
                        switch (position) {
                            case 0:
                                tagIdHolder.valueEd.setText("C001");
                                break;
                            case 1:
                                tagIdHolder.valueEd.setText("C002");
                                break;
                            case 2:
                                tagIdHolder.valueEd.setText("C0B1");
                                break;
                        }
                    })
                    .setTitle("Select Tag ID")
                    .show();
            return;
        }
        if (isUnready()) return;
        // Reset before sending, so the view does not keep showing the previous operation's reply
        // while the new one is pending.
        resultTv.setText(R.string.common_not_available);
        if (v == readBtn) {
            // Every action takes its SDU from Cmd.SetNvds.getTxSdu() and selects the operation
            // with a request method, so only the arguments differ.
            XNvds txSdu = Cmd.SetNvds.getTxSdu();
            txSdu.requestRead(tagIdHolder.getValue());
            transceiver.send(Cmd.SetNvds.CODE, txSdu);
        }

        if (v == delBtn) {
            XNvds txSdu = Cmd.SetNvds.getTxSdu();
            txSdu.requestDelete(tagIdHolder.getValue());
            transceiver.send(Cmd.SetNvds.CODE, txSdu);
        }

        if (v == dataHolder.actionBtn) {
            XNvds txSdu = Cmd.SetNvds.getTxSdu();
            txSdu.requestWrite(tagIdHolder.getValue(), dataHolder.getByteValue());
            transceiver.send(Cmd.SetNvds.CODE, txSdu);
        }

        if (v == pageSizeHolder.actionBtn) {
            XNvds txSdu = Cmd.SetNvds.getTxSdu();
            // Config sends the NVDS address and page size in place of a tag ID.
            txSdu.requestConfig(addrHolder.getValue(), pageSizeHolder.getValue());
            transceiver.send(Cmd.SetNvds.CODE, txSdu);
        }
    }

    @Override
    protected void onRcvCmd(int cmd, IFrameSdu4Rx rxSdu) {
        if (cmd == Cmd.SetNvds.CODE) {
            XNvds response = (XNvds) rxSdu;
            HexStringBuilder resultStr = new HexStringBuilder(128);
            resultStr.append("Response: ").Ox().put(response.getResponse());
            resultStr.newLine().append("Operation: ").Ox().put(response.getOpration());
            // Config replies are printed without a tag line, and for other operations the tag is
            // printed as two bytes.
            if (response.getOpration() != XNvds.OP_CONFIG) {
                resultStr.newLine().append("Tag ID: ").Ox().put(response.getTagId(), 2);
                if (response.getOpration() == XNvds.OP_READ) {
                    byte[] datas = response.getData();
                    // Data longer than four bytes is dumped eight bytes per line. Data of up to
                    // four bytes is shown as separated hex plus a decimal value that
                    // HexEndian.fromByte builds from all of them.
                    if (datas.length > 4) {
                        resultStr.newLine().append("Hex: ").newLine().dump(datas, 8);
                    } else {
                        resultStr.newLine().append("Hex: ").useSeparator().put(datas);
                        resultStr.newLine().append("Dec: ").getStringBuilder()
                                .append(HexEndian.fromByte(datas, 0, datas.length, false));
                    }
                }
            }
            resultTv.setText(resultStr);
        }
    }

    @Override
    public String getName() {
        return "NVDS Operation";
    }
}
