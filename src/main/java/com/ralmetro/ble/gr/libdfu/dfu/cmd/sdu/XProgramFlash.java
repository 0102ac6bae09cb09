/*
 * Builds the payload of a flash-program command: a one-byte flash type, a four-byte start address,
 * a two-byte data length, then that many bytes taken from a slice of a caller's array. Callers set
 * the type, address and slice before serialization, and getSduSize reports the same total that
 * serialize writes.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XProgramFlash implements IFrameSdu4Tx {
    private static final int FIELD_SIZE_FLASH_TYPE = 1;
    private static final int FIELD_SIZE_START_ADDR = 4;
    private static final int FIELD_SIZE_DATA_LEN = 2;

    /**
     * bit 4: 0:内部flash, 1:外部flash
     * bit 0~bit3: 编址模式
     */
    private int type;

    public int address;

    private int length;

    private int pos;

    private byte[] data;

    public void setType(boolean DUP_ExternalFlash, int DUP_Mode) {
        // Only the low four bits of the mode are kept, so mode 0x13 becomes 0x03; bit 4 then marks
        // external flash, turning 0x03 into 0x13.
        type = DUP_Mode & 0x0F;
        if (DUP_ExternalFlash) {
            type |= 1 << 4;
        }
    }

    public void setData(byte[] dat, int pos, int size) {
        // The array is kept by reference, so its contents must stay unchanged until serialize
        // runs.
        this.data = dat;
        this.pos = pos;
        this.length = size;
    }

    @Override
    public int getSduSize() {
        // Seven header bytes plus the payload, so 256 data bytes give 263.
        return length + FIELD_SIZE_START_ADDR + FIELD_SIZE_FLASH_TYPE + FIELD_SIZE_DATA_LEN;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(type, FIELD_SIZE_FLASH_TYPE);
        sdu.put(address, FIELD_SIZE_START_ADDR);
        sdu.put(length, FIELD_SIZE_DATA_LEN);
        sdu.put(data, pos, length);
    }
}
