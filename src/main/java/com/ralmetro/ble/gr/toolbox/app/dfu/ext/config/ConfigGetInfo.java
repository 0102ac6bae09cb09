/*
 * Shows firmware and SDK version details read from the device through a single query button. A
 * click sends the info command. onRcvCmd then decodes the reply, derives the memory layout from
 * the stack SVN, and prints all the fields as one text block.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetInfo;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libuihelper.sublayout.ValueGetterHolder;

import java.util.Locale;

public class ConfigGetInfo extends AbsDfuConfigItem implements View.OnClickListener {
    private ValueGetterHolder getterHolder;

    @Override
    protected void onCreate(ViewGroup container) {
        // The layout is the getter sublayout itself, so the holder attaches to the whole content
        // view rather than to a child found by ID.
        setContentView(R.layout.libuihelper_sublayout_value_getter);
        getterHolder = new ValueGetterHolder()
                .attachView(getContentView())
                .setOnClickListener(this);
        getterHolder.captionTv.setText("Firmware Information");

    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        // Reset first, so the previous result is not shown while the reply is pending.
        getterHolder.valueTv.setText(R.string.common_not_available);
        transceiver.send(Cmd.GetInfo.CODE, Cmd.GetInfo.getTxSdu());
    }

    @Override
    protected void onRcvCmd(int cmd, IFrameSdu4Rx rxSdu) {
        if (cmd == Cmd.GetInfo.CODE) {
            XGetInfo xGetInfo = (XGetInfo) rxSdu;
            // The derived layout is stored in the inherited defaultMemoryLayout field as well as
            // displayed, and its name() fills the Chip line.
            defaultMemoryLayout = ChipSelectionTask.stackSvn2Layout(xGetInfo.stackSvn);
            String resultStr = String.format(Locale.US, "stackVersion: %d.%d\n" +
                            "stackBuild: %d\n" +
                            "stackSVN: %d\n" +
                            "sdkVersion: %d.%d\n" +
                            "sdkBuild: %d\n" +
                            "sdkSVN: %d\n" +
                            "Chip: %s",
                    xGetInfo.stackMajor, xGetInfo.stackMinor, xGetInfo.stackBuild,
                    xGetInfo.stackSvn, xGetInfo.sdkMajor, xGetInfo.sdkMinor,
                    xGetInfo.sdkBuild, xGetInfo.sdkSvn, defaultMemoryLayout.name());
            getterHolder.valueTv.setText(resultStr);
        }
    }

    @Override
    public String getName() {
        return "SDK Information";
    }
}
