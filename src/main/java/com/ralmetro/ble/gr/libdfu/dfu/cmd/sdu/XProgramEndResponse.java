/*
 * Parses the reply to a program-end command into a one-byte response code and a four-byte
 * checksum, which keeps its default of zero when the frame has any other length.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XProgramEndResponse extends XEmptyResponse {
    public int checksum = 0;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        if (sdu.getBuffer().length == 13) {
            // Only a 13-byte frame carries the checksum.
            checksum = sdu.get(4);
        }
    }
}
