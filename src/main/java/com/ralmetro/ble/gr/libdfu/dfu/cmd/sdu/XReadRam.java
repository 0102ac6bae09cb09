/*
 * Builds the payload of a RAM read request: a four-byte start address and a two-byte length,
 * always six bytes because no data is sent.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XReadRam implements IFrameSdu4Tx {
    private static final int FIELD_SIZE_START_ADDR = 4;
    private static final int FIELD_SIZE_DATA_LEN = 2;
    public int address;
    public int length;

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(address, FIELD_SIZE_START_ADDR);
        // The two-byte field can only express lengths from 0 to 65535.
        sdu.put(length, FIELD_SIZE_DATA_LEN);
    }

    @Override
    public int getSduSize() {
        return FIELD_SIZE_START_ADDR + FIELD_SIZE_DATA_LEN;
    }
}
