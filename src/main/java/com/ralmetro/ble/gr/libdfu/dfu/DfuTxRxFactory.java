/*
 * Each create call returns a new Transceiver with new DFU detector, parser and builder instances,
 * so it shares nothing with earlier ones.
 */
package com.ralmetro.ble.gr.libdfu.dfu;

import com.ralmetro.ble.libcomx.transceiver.Transceiver;

/**
 * Builds a transceiver that speaks the DFU frame format.
 */
public class DfuTxRxFactory {
    public Transceiver create() {
        return new Transceiver(4096, new DfuCmdDetector(), new DfuCmdParser(), new DfuCmdBuilder(), null);
    }
}
