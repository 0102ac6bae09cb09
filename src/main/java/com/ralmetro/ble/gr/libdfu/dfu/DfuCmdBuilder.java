/*
 * Builds outgoing DFU frames: a 6-byte header of code 0x4744, frame type and SDU size, then the
 * SDU the caller serializes, then a 2-byte checksum, with buildFrame narrowing the HexBuilder's
 * writable range to each part in turn.
 */
package com.ralmetro.ble.gr.libdfu.dfu;

import com.ralmetro.ble.libcomx.transceiver.IFrameBuilder;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Create data for send to device, in DFU command format
 */
public class DfuCmdBuilder implements IFrameBuilder {
    @Override
    public int calcFrameSize(int frameType, IFrameSdu4Tx sdu) {
        // A 6-byte header plus a 2-byte checksum, so a 10-byte SDU gives an 18-byte frame.
        return sdu.getSduSize() + 8;
    }

    @Override
    public void buildFrame(HexBuilder frame, int frameType, IFrameSdu4Tx sdu) {
        frame.put(0x4744, 2);
        frame.put(frameType, 2);

        // limit writing to the SDU area after the 6-byte header
        int size = sdu.getSduSize();
        frame.put(size, 2);
        frame.setRange(6, size);
        frame.setPos(0);

        sdu.serialize(frame);

        // Now calculate checksum
        int value = calcChecksum(frame.getBuffer(), 2, size + 4);

        // The checksum sums the type, size and SDU bytes, and goes in the two bytes right after
        // the SDU.
        frame.setRange(size + 6, 2);
        frame.setPos(0);
        frame.put(value, 2);
    }

    /**
     * Sums unsigned bytes, clamping size to the array end: length 10, offset 2, size 12 sums 8
     * bytes; a size of zero or less returns 0.
     */
    public static int calcChecksum(byte[] data, int offset, int size) {
        if ((offset + size) > data.length) size = data.length - offset;
        int sum = 0;
        for (; size > 0; size--) sum += (data[offset++] & 0xFF);
        return sum;
    }
}
