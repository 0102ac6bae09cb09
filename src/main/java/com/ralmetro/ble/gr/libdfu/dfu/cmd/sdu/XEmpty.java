/*
 * Request SDU with no payload: serialize writes nothing and the size is 0.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XEmpty implements IFrameSdu4Tx {

    @Override
    public void serialize(HexBuilder sdu) {

    }

    @Override
    public int getSduSize() {
        return 0;
    }
}
