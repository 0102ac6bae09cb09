/*
 * One object carries an NVDS request out and its reply back. A request method picks the operation,
 * serialize writes either the config layout or the tag layout, and deserialize replaces status,
 * operation, tag and data with the device's answer. The getters return whatever the last of these
 * left.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * NVDS access, one class for both directions.
 * Request: op u8 (1 read, 2 write, 4 delete) | tag u16 | length u16 | data (write only),
 * or op 3 (config) | area address u32 | page size u16.
 * Reply: status u8 | op u8 | (op != 3: tag u16 | length u16 | data).
 */
public class XNvds implements IFrameSdu4Tx, IFrameSdu4Rx {
    public static final int OP_READ = 1;
    public static final int OP_WRITE = 2;
    public static final int OP_CONFIG = 3;
    public static final int OP_DELETE = 4;

    private int response;
    private int operation;
    private int tagId;
    private int address;
    private int pageSize;
    private byte[] data = new byte[0];

    public void requestRead(int tagId) {
        request(OP_READ, tagId, new byte[0]);
    }

    public void requestWrite(int tagId, byte[] data) {
        request(OP_WRITE, tagId, data);
    }

    public void requestDelete(int tagId) {
        request(OP_DELETE, tagId, new byte[0]);
    }

    /**
     * Only address and pageSize change here; tagId and data keep their earlier values, but
     * serialize skips them for this operation.
     */
    public void requestConfig(int nvdsAddress, int pageSize) {
        operation = OP_CONFIG;
        address = nvdsAddress;
        this.pageSize = pageSize;
    }

    private void request(int op, int tagId, byte[] data) {
        operation = op;
        this.tagId = tagId;
        this.data = data;
    }

    public int getResponse() {
        return response;
    }

    public int getOpration() {
        return operation;
    }

    public int getTagId() {
        return tagId;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(operation, 1);
        if (operation == OP_CONFIG) {
            sdu.put(address, 4);
            sdu.put(pageSize, 2);
        } else {
            sdu.put(tagId, 2);
            sdu.put(data.length, 2);
            sdu.put(data);
        }
    }

    @Override
    public int getSduSize() {
        // Config is 1 + 4 + 2 = 7 bytes. Every other operation is op, tag and length (5 bytes)
        // plus the payload, so a 3-byte write gives 8.
        return operation == OP_CONFIG ? 7 : 5 + data.length;
    }

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        // The reply's op replaces the request's, so getOpration reports what the device answered.
        operation = sdu.get(1);
        // Tag and length need 4 bytes. With fewer bytes, or for a config reply, tagId and data
        // keep what they held before; otherwise the data length is clamped to the bytes left.
        if (operation != OP_CONFIG && sdu.getRemainSize() >= 4) {
            tagId = sdu.get(2);
            data = new byte[Math.min(sdu.get(2), sdu.getRemainSize())];
            sdu.get(data);
        }
    }
}
