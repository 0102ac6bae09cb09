/*
 * Builds the one-byte payload that selects the update mode: 1 for copy mode, which is the default,
 * and 2 otherwise.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XSetDfuMode implements IFrameSdu4Tx {

    private boolean isCopyMode = true;

    /**
     * Needed before serialize only when switching away from the default copy mode.
     */
    public void CfgDfuMode(boolean IsCopyMode) {
        this.isCopyMode = IsCopyMode;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        if (isCopyMode) {
            sdu.put(0x01, 1);
        } else {
            sdu.put(0x02, 1);
        }
    }

    @Override
    public int getSduSize() {
        return 1;
    }
}
