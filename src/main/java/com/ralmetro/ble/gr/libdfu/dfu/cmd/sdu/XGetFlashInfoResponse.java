/*
 * Parses a flash info reply: one status byte, then a 4-byte id and a 4-byte size, read in that
 * order with no status check.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XGetFlashInfoResponse implements IFrameSdu4Rx {
    public int response;
    public int id;
    public int size;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        id = sdu.get(4);
        size = sdu.get(4);
    }
}
