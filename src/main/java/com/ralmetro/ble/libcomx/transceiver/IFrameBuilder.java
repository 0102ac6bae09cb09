/*
 * Frame encoder contract used by Transceiver.send: the size is asked first to allocate the
 * builder, then buildFrame fills it completely.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.util.HexBuilder;

public interface IFrameBuilder {
    /**
     * Total frame length, exactly the bytes buildFrame writes.
     */
    int calcFrameSize(int frameType, IFrameSdu4Tx sdu);

    /**
     * Write the whole frame into a fresh builder of calcFrameSize bytes.
     */
    void buildFrame(HexBuilder frame, int frameType, IFrameSdu4Tx sdu);
}
