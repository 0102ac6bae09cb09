/*
 * Parses a device info reply: a status byte, then, only for status 0x01, the stack and SDK
 * versions, each as fields of 1, 1, 2 and 4 bytes.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XGetInfoResponse extends XGetInfo {
    public int dfuVersion;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        if (response != 0x01) {
            return;
        }

        stackMajor = sdu.get(1);
        stackMinor = sdu.get(1);
        stackBuild = sdu.get(2);
        stackSvn = sdu.get(4);

        sdkMajor = sdu.get(1);
        sdkMinor = sdu.get(1);
        sdkBuild = sdu.get(2);
        sdkSvn = sdu.get(4);

        // dfuVersion is read only when the whole buffer is exactly 26 bytes long; for any other
        // length it is set to 0.
        if (sdu.getBuffer().length == 26) {
            dfuVersion = sdu.get(1);
        } else {
            dfuVersion = 0;
        }
    }
}
