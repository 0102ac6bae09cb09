/*
 * Reply SDU holding only a one-byte status in response; any later bytes stay unread.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XEmptyResponse implements IFrameSdu4Rx {
    public int response;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
    }
}
