/*
 * One object carries an eFuse request out and its reply back. requestRead or requestWrite sets the
 * fields that serialize sends, and deserialize overwrites the same fields with the device's
 * answer, which the getters then report.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * eFuse access, one class for both directions.
 * Request: op u8 (1 read, 2 write) | offset u16 | length u16 | data (write only).
 * Reply: status u8 | op u8 | offset u16 | length u16 | data (read only).
 */
public class XEfuse implements IFrameSdu4Tx, IFrameSdu4Rx {
    public static final int OP_READ = 1;
    public static final int OP_WRITE = 2;

    private int response;
    private int operation;
    private int offset;
    private int length;
    private byte[] data = new byte[0];

    public void requestRead(int byteOffset, int byteSize) {
        operation = OP_READ;
        offset = byteOffset;
        length = byteSize;
        // A read carries no payload, so clearing data keeps the frame at 5 bytes even after an
        // earlier write.
        data = new byte[0];
    }

    public void requestWrite(int byteOffset, byte[] data) {
        operation = OP_WRITE;
        offset = byteOffset;
        // On a write the length field always equals the payload size.
        length = data.length;
        this.data = data;
    }

    public int getResponse() {
        return response;
    }

    public int getOperation() {
        return operation;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(operation, 1);
        sdu.put(offset, 2);
        sdu.put(length, 2);
        sdu.put(data);
    }

    @Override
    public int getSduSize() {
        return 5 + data.length;
    }

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        operation = sdu.get(1);
        offset = sdu.get(2);
        // The declared length is clamped to the bytes left, so a short reply cannot overrun: a
        // reply claiming 16 bytes with 8 left yields 8 bytes of data.
        length = Math.min(sdu.get(2), sdu.getRemainSize());
        data = new byte[length];
        sdu.get(data);
    }
}
