/*
 * Request body that writes data to internal or external flash at address. data must be set before
 * serialize, and its length fills the u16 length field.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Flash update (erase the sectors involved, keep the other bytes, write the data):
 * flashType u8 | address u32 | length u16 | data.
 */
public class XUpdateFlash implements IFrameSdu4Tx {
    public boolean extFlash;
    public int address;
    public byte[] data;

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(extFlash ? 1 : 0, 1);
        sdu.put(address, 4);
        sdu.put(data.length, 2);
        sdu.put(data);
    }

    @Override
    public int getSduSize() {
        // 1 + 4 + 2 header bytes plus the payload.
        return 7 + data.length;
    }
}
