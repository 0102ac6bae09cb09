/*
 * Builds the payload of a RAM write: a four-byte address, a two-byte length and the data bytes. A
 * null array is sent as a zero length with no data, and getSduSize follows the same rule, so a
 * 10-byte array gives 16 bytes.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XWriteRam implements IFrameSdu4Tx {
    private static final int FIELD_SIZE_START_ADDR = 4;
    private static final int FIELD_SIZE_DATA_LEN = 2;

    public int address;
    public byte[] data;

    @Override
    public int getSduSize() {
        if (data == null) {
            return FIELD_SIZE_START_ADDR + FIELD_SIZE_DATA_LEN;
        }
        return data.length + FIELD_SIZE_START_ADDR + FIELD_SIZE_DATA_LEN;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(address, FIELD_SIZE_START_ADDR);
        if (data != null) {
            // The length comes from the array itself, so it matches the bytes written.
            sdu.put(data.length, FIELD_SIZE_DATA_LEN);
            sdu.put(data);
        } else {
            sdu.put(0, FIELD_SIZE_DATA_LEN);
        }
    }
}
