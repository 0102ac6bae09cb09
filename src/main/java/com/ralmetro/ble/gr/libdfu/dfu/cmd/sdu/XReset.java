/*
 * Builds the payload of a reset command from the boot info when one is set, and sends nothing
 * otherwise. Both methods make the same null check, so the reported size matches the bytes
 * written.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XReset implements IFrameSdu4Tx {
    public BootInfo info;

    @Override
    public int getSduSize() {
        return info != null ? info.getSerializeSize() : 0;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        if (info != null) {
            info.serialize(sdu);
        }
    }
}
