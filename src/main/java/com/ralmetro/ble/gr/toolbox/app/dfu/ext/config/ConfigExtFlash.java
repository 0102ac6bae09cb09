/*
 * Builds a panel for external flash settings and a flash ID query, sends the query over the shared
 * transceiver, and shows the device's reply. onCreate wires the holders to the layout and routes
 * button clicks through a debounce helper to onClick. onClick sends commands, and replies come
 * back later to onRcvCmd, which matches them by command code. Replies to the ID query and to the
 * configure command both render into the flash ID holder's value text, blue when the response byte
 * is 1 and red otherwise.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFlashInfoResponse;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libuihelper.sublayout.ValueGetterHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueSliderHolder;

import java.util.Locale;

public class ConfigExtFlash extends AbsDfuConfigItem implements View.OnClickListener {
    private ValueSliderHolder csPinHolder;
    private ValueSliderHolder csMuxHolder;
    private ValueSliderHolder spiGroupHolder;
    private ValueGetterHolder flashIdHolder;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_cfg_ext_flash);
        // Clicks reach onClick through this helper rather than directly, and each clickable holder
        // below is registered with it.
        ClickDebounceHelper clickHelper = new ClickDebounceHelper(this);

        csPinHolder = new ValueSliderHolder().attachView(findViewById(R.id.dfu_cfg_ext_flash_cs_pin))
                .setCaption("CS PIN")
                .setRange(0, 29)
                .noButton();
        csMuxHolder = new ValueSliderHolder().attachView(findViewById(R.id.dfu_cfg_ext_flash_cs_mux))
                .setCaption("CS MUX")
                .enableHexInput(1)
                .noButton()
                .setRange(0, 6);
        spiGroupHolder = new ValueSliderHolder().attachView(findViewById(R.id.dfu_cfg_ext_flash_spi_group))
                .setCaption("SPI Group")
                .enableHexInput(1)
                .setOnClickListener(clickHelper)
                .setRange(0, 4);
        flashIdHolder = new ValueGetterHolder().attachView(findViewById(R.id.dfu_cfg_ext_flash_id))
                .setCaption("Flash ID")
                .setOnClickListener(clickHelper);
    }

    @Override
    public void onClick(View v) {
        // Returns before any branch while the base reports it is not ready, so no command is sent.
        if (isUnready()) return;
        if (v == spiGroupHolder.setBtn) {
            ToastUtil.info(getContext(), "未开发").show();
        }

        if (v == flashIdHolder.getBtn) {
            // The query SDU is sent with setFlashType(true), and nothing is shown until the reply
            // reaches onRcvCmd.
            transceiver.send(Cmd.GetExtFlashId.CODE, Cmd.GetExtFlashId.getTxSdu().setFlashType(true));
        }
    }

    @Override
    protected void onRcvCmd(int cmd, IFrameSdu4Rx rxSdu) {
        if (cmd == Cmd.GetExtFlashId.CODE) {
            XGetFlashInfoResponse response = (XGetFlashInfoResponse) rxSdu;
            // %04X pads the ID to at least four hex digits, so response 1 and id 0x1234 render as
            // "Response: 0x01" and "ID: 0x1234".
            String resultStr = String.format(Locale.US, "Response: 0x%02X\nID: 0x%04X", response.response, response.id);
            // Only a response value of 1 counts as success, and any other value is shown in red.
            if (response.response == 1) {
                flashIdHolder.valueTv.setTextColor(Color.BLUE);
            } else {
                flashIdHolder.valueTv.setTextColor(Color.RED);
            }
            flashIdHolder.valueTv.setText(resultStr);
        }
        // Replies to the configure command carry only a response byte, which is shown in the same
        // flash ID text view and also reported by a toast.
        if (cmd == Cmd.ConfigExtFlash.CODE) {
            XEmptyResponse response = (XEmptyResponse) rxSdu;
            String resultStr = String.format(Locale.US, "Response: 0x%02X", response.response);
            if (response.response == 1) {
                flashIdHolder.valueTv.setTextColor(Color.BLUE);
                toastOk();
            } else {
                flashIdHolder.valueTv.setTextColor(Color.RED);
                toastFailed();
            }
            flashIdHolder.valueTv.setText(resultStr);
        }
    }

    @Override
    public String getName() {
        return "Ext Flash Configuration";
    }
}
