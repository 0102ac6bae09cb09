/*
 * Holds the bytes a write procedure sends; subclasses read mValue when they execute, so setValue
 * affects only starts that come later.
 */
package com.ralmetro.ble.libble.v2.gb.procedure;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;

/**
 * A characteristic write. The value is kept by reference and read when the write starts.
 */
public abstract class GBGattProcedureWrite extends GBProcedure {
    protected byte[] mValue;

    protected GBGattProcedureWrite(GBRemoteDevice device, byte[] value) {
        super(device);
        mValue = value;
    }

    public void setValue(byte[] value) {
        mValue = value;
    }
}
