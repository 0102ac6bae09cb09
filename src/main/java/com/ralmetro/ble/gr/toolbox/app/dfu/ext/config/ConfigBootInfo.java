/*
 * Lets the user query the device's current boot info over the DFU transceiver and shows the
 * decoded reply. A click sends a SystemConfig request for the BOOT_INFO region of the default
 * memory layout and records the send time. Replies arrive through onRcvCmd, which drops any that
 * come more than 500 ms after the last successful send and formats the rest into resultTv, in blue
 * for a response of 1 and in red otherwise.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

/**
 * Help user to get and display current Boot Info in memory.
 */
public class ConfigBootInfo extends AbsDfuConfigItem implements View.OnClickListener {
    private Button getBtn;
    private TextView resultTv;
    /**
     * Time in milliseconds of the last request the transceiver accepted. It stays at 0 until then,
     * so an unsolicited reply is always older than 500 ms and is dropped.
     */
    private long requestTime = 0;

    @Override
    protected void onCreate(ViewGroup rootView) {
        setContentView(R.layout.dfu_cfg_boot_info);

        getBtn = findViewById(R.id.dfu_cfg_boot_info_get_btn);
        resultTv = findViewById(R.id.dfu_cfg_boot_info_result_tv);

        // Clicks pass through the debounce helper before reaching onClick.
        ClickDebounceHelper helper = new ClickDebounceHelper(this);
        getBtn.setOnClickListener(helper);
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        // Clears the previous result before sending, so the text stays at not-available if no
        // reply is accepted.
        resultTv.setText(R.string.common_not_available);

        if (v == getBtn) {
            XSystemConfig txSdu = Cmd.SystemConfig.getTxSdu();
            txSdu.opUdate = false;
            txSdu.address = defaultMemoryLayout.BOOT_INFO.address;
            txSdu.length = defaultMemoryLayout.BOOT_INFO.size;
            // The timestamp is updated only when send returns true, so a failed send leaves the
            // previous window in place.
            if (transceiver.send(Cmd.SystemConfig.CODE, txSdu)) {
                requestTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx rxSdu) {
        if (cmdId == Cmd.SystemConfig.CODE && rxSdu instanceof XSystemConfigResponse) {
            XSystemConfigResponse sdu = (XSystemConfigResponse) rxSdu;

            // receive Boot Info result after timeout. Discard it.
            if (System.currentTimeMillis() - requestTime > 500) {
                return;
            }

            HexStringBuilder hsb = new HexStringBuilder(128);
            hsb.put("Response: ").Ox().put(sdu.response, 2);
            hsb.newLine().put("Update: ").getStringBuilder().append(sdu.opUdated);
            hsb.newLine().put("Encrypt: ").getStringBuilder().append(sdu.opEncrypted);
            if (sdu.response == 1) {
                // Only a reply with opUdated false and at least one image info entry carries the
                // current boot info, and its first entry is decoded. Otherwise only the response
                // and flags are shown.
                if (!sdu.opUdated && !sdu.imgInfos.isEmpty()) { // current bootInfo
                    BootInfo bootInfo = sdu.imgInfos.get(0).getBootInfo();
                    hsb.newLine().put("Size(Bytes): ").append(bootInfo.getAppSize());
                    hsb.newLine().put("CheckSum: ").Ox().put(bootInfo.getChecksum());
                    hsb.newLine().put("Load Addr: ").Ox().put(bootInfo.getLoadAddr());
                    hsb.newLine().put("Run Addr: ").Ox().put(bootInfo.getRunAddr());
                    hsb.newLine().put("SPI Access Mode: ").Ox().put(bootInfo.getSpiAccessMode(), 1);
                    hsb.newLine().put("XQSPI Speed: ").append(bootInfo.getConfig().getXQspiSpeed());
                    hsb.newLine().put("Code Copy Mode: ").append(bootInfo.getConfig().getCodeCopyMode());
                    hsb.newLine().put("System Clock: ").append(bootInfo.getConfig().getSystemClk());
                    hsb.newLine().put("Check Image: ").append(bootInfo.getConfig().getImgChkFlag());
                    hsb.newLine().put("Boot Delay: ").append(bootInfo.getConfig().getBootDelay());
                    hsb.newLine().put("DAP Boot: ").append(bootInfo.getConfig().getDapBoot());
                }

                resultTv.setTextColor(Color.BLUE);
            } else {
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(hsb);
        }
    }

    @Override
    public String getName() {
        return "Current Boot Info";
    }
}
