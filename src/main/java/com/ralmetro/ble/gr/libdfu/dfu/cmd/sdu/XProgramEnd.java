/*
 * Request body that closes a download. The caller sets checksum and resetFlag, and serialize
 * writes the flag byte before the four checksum bytes, 5 bytes in all.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * End of programming: resetFlag u8 | checksum u32.
 * resetFlag 0x00 no reboot, 0x01 firmware (boot it and reboot), 0x02 resource in internal flash,
 * 0x12 resource in external flash.
 */
public class XProgramEnd implements IFrameSdu4Tx {
    public int checksum;
    public int resetFlag;

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(resetFlag, 1);
        sdu.put(checksum, 4);
    }

    @Override
    public int getSduSize() {
        return 5;
    }
}
