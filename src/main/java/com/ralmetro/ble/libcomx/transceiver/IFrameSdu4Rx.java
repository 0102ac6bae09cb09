package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * Incoming SDU.
 */
public interface IFrameSdu4Rx {
    /**
     * Parse from a reader positioned at the SDU, limited to it; its getBuffer() is the whole frame.
     */
    void deserialize(HexReader sdu);
}
