/*
 * Resets the device, optionally passing the boot information of an image chosen from those found
 * in the system config. The select button opens a dialog over systemConfig's image list. This
 * class formats each list entry and stores the picked one in selectedImgInfo. The Reset button
 * sends Reset with that boot information, if any. The Reset reply is shown in blue for 1 and red
 * otherwise.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReset;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.sublayout.GenericSelectHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueGetterHolder;

import java.util.List;
import java.util.Locale;

public class ConfigReset extends AbsDfuConfigItem implements View.OnClickListener, EasySelectDialog.Converter<ImgInfo>, EasySelectDialog.Listener<ImgInfo> {

    private ValueGetterHolder getterHolder;
    private GenericSelectHolder selectHolder;
    /**
     * Its image list exists only after the system config has been read. Until then the selector
     * shows a toast.
     */
    private ConfigSystemConfig systemConfig;

    public ConfigReset(ConfigSystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    @Override
    public String getName() {
        return "Reset Device";
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_cfg_reset);

        // Find views
        View viewSublayout = findViewById(R.id.sublayout_value_getter);
        // Its button is relabelled as Reset, and its value view shows the reply.
        getterHolder = new ValueGetterHolder().attachView(viewSublayout).setOnClickListener(this);
        getterHolder.captionTv.setText("Result");
        getterHolder.getBtn.setText("Reset");

        View selectLayout = findViewById(R.id.sublayout_generic_selector);
        selectHolder = new GenericSelectHolder().attachView(selectLayout).setOnClickListener(this);
        selectHolder.captionTv.setText("Boot Information");
        // Only the select button is used in this row, so the action button is hidden.
        selectHolder.actionBtn.setVisibility(View.GONE);
    }

    /**
     * Stays null until an item is picked. After that it is never cleared, so every later Reset
     * sends the same boot information.
     */
    private ImgInfo selectedImgInfo;

    @Override
    public void onClick(View v) {
        // Handled before the readiness check, so images can be chosen while the link is not ready.
        if (v == selectHolder.selectBtn) {
            List<ImgInfo> list = systemConfig.getAvalidImgInfo();
            if (list != null) {
                EasySelectDialog dialog = new EasySelectDialog<>(v);
                dialog.setItemList(list);
                dialog.setConverter(this);
                dialog.setListener(this);
                dialog.setTitle("Select A Boot Information");
                dialog.show();
            } else {
                ToastUtil.info(getContext(), "Please read System Config to continue.").show();
            }
            return;
        }
        if (isUnready()) return;
        getterHolder.valueTv.setText(R.string.common_not_available);
        if (v == getterHolder.getBtn) {             // Send Reset Command.
            getterHolder.valueTv.setText(R.string.common_not_available);
            XReset sdu = Cmd.Reset.getTxSdu();
            // With no selection, the info field is left as getTxSdu provides it.
            if (selectedImgInfo != null) sdu.info = selectedImgInfo.getBootInfo();
            transceiver.send(Cmd.Reset.CODE, sdu);
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx sdu) {
        if (cmdId == Cmd.Reset.CODE) {
            // This cast has no type check, unlike the RAM and register items. Any Reset reply must
            // be an XEmptyResponse.
            XEmptyResponse response = (XEmptyResponse) sdu;
            String text = String.format(Locale.US, "Response: 0x%02X", response.response);
            if (response.response == 1) {
                getterHolder.valueTv.setTextColor(Color.BLUE);
            } else {
                getterHolder.valueTv.setTextColor(Color.RED);
            }
            getterHolder.valueTv.setText(text);
        }
    }

    /**
     * Each dialog row shows the image comment as its caption. Its two description lines show the
     * load and run addresses in hex, then the size and version in decimal.
     */
    @Override
    public void onItemToString(int pos, ImgInfo item, HexStringBuilder caption, HexStringBuilder desc) {
        caption.append(item.getComment());
        desc.append(String.format(Locale.US, "Load: 0x%08X    Run: 0x%08X", item.getBootInfo().getLoadAddr(), item.getBootInfo().getRunAddr()));
        desc.append("\n");
        desc.append(String.format(Locale.US, "Size: %d    Version: %d", item.getBootInfo().getAppSize(), item.getVersion()));
    }

    /**
     * Shows the choice in the selector row and keeps it for the next Reset.
     */
    @Override
    public void onItemSelected(int pos, ImgInfo item) {
        selectHolder.setNameValue(item.getComment(), String.format(Locale.US, "Load: 0x%08X  Run: 0x%08X", item.getBootInfo().getLoadAddr(), item.getBootInfo().getRunAddr()));
        selectedImgInfo = item;
    }
}
