/*
 * Request body for erasing one 4 KiB sector, with the public fields set by the caller. page times
 * PAGE_SIZE gives the byte offset, so page 3 starts at 0x3000.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Sector erase: flashType u8 | page u16. A page is a 4 KiB sector counted from the start of the
 * selected flash (internal: the boot info address, external: 0).
 */
public class XEraseFlash implements IFrameSdu4Tx {
    public static final int PAGE_SIZE = 0x1000;

    public boolean extFlash;
    public int page;

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(extFlash ? 1 : 0, 1);
        sdu.put(page, 2);
    }

    @Override
    public int getSduSize() {
        return 3;
    }
}
