/*
 * Register read or write request. readReg or writeReg fills op, address and value, and serialize
 * always sends all three as a 9-byte body (1 + 4 + 4).
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Register access: op u8 (0 read, 1 write) | address u32 | value u32 (0 on a read).
 */
public class XRwReg implements IFrameSdu4Tx {
    public static final int OP_READ = 0;
    public static final int OP_WRITE = 1;

    private int op;
    private int address;
    private int value;

    public void readReg(int address) {
        op = OP_READ;
        this.address = address;
        // A read still sends the value field, so zeroing it keeps a value from an earlier write
        // out of the frame.
        value = 0;
    }

    public void writeReg(int address, int value) {
        op = OP_WRITE;
        this.address = address;
        this.value = value;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(op, 1);
        sdu.put(address, 4);
        sdu.put(value, 4);
    }

    @Override
    public int getSduSize() {
        return 9;
    }
}
