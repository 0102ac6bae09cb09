/*
 * Outgoing payload contract: a frame builder asks for its size, then has it write itself.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Outgoing SDU.
 */
public interface IFrameSdu4Tx {
    /**
     * Write exactly getSduSize() bytes at the builder's position.
     */
    void serialize(HexBuilder sdu);

    int getSduSize();
}
