/*
 * Parses a RAM read reply into a response code, an address, a declared length and the data bytes
 * that follow.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XReadRamResponse implements IFrameSdu4Rx {
    public int response;
    public int address;
    public int length;
    public byte[] data;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        address = sdu.get(4);
        length = sdu.get(2);
        // Clamps the declared length to the bytes left, so a reply claiming 100 bytes with 40
        // remaining yields a 40-byte array.
        if (length > sdu.getRemainSize()) {
            length = sdu.getRemainSize();
        }
        // This keeps the array allocation from failing on a negative size.
        if (length < 0) {
            length = 0;
        }
        data = new byte[length];
        sdu.get(data, 0, length);
    }

}
