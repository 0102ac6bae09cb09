/*
 * Builds the payload of a fast flash-program chunk: one state byte, 1 for the last chunk and 0
 * otherwise, followed directly by a slice of a caller's array with no address or length field.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XProgramFlashFast implements IFrameSdu4Tx {
    private int state = 0;

    private int length;

    private int pos;

    private byte[] data;


    public void setData(byte[] dat, int pos, int size) {
        this.data = dat;
        this.pos = pos;
        this.length = size;
    }

    public void setState(boolean isEndPackage) {
        if (isEndPackage) {
            state = 1;
        } else {
            //a non-final
            state = 0;
        }
    }

    @Override
    public int getSduSize() {
        // One state byte plus the slice length, so a 240-byte slice gives 241.
        return length + 1;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(state, 1);
        sdu.put(data, pos, length);
    }
}
