/*
 * Plain request body for reading a range of internal or external flash. The caller sets the public
 * fields, and serialize writes them in declaration order.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Flash read request: flashType u8 (0 internal, 1 external) | address u32 | length u16.
 * The reply is an XReadRamResponse.
 */
public class XDumpFlash implements IFrameSdu4Tx {
    public boolean extFlash;
    public int address;
    public int length;

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(extFlash ? 1 : 0, 1);
        sdu.put(address, 4);
        sdu.put(length, 2);
    }

    @Override
    public int getSduSize() {
        // 1 + 4 + 2 bytes.
        return 7;
    }
}
