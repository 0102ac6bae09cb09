/*
 * Parses a register access reply into a response code and, only if at least four bytes follow, a
 * register value; otherwise value stays null.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XRwRegResponse implements IFrameSdu4Rx {
    public int response;
    public Integer value;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        if (sdu.getRemainSize() >= 4) {
            value = sdu.get(4);
        }
    }
}
