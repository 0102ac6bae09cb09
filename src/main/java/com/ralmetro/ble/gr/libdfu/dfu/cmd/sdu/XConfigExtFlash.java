/*
 * Holds the external flash interface settings and writes them as one fixed 20-byte request body.
 * The setters fill the fields in any order, and serialize reads them as they stand.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * External flash set-up: spiType u8 (0 SPI, 1 QSPI) | qspiModule u8 | 6 x (type u8, gpio u8,
 * mux u8). Pin slots: 0 CS, 1 CLK, 2 MOSI/IO0, 3 MISO/IO1, 4 IO2, 5 IO3.
 */
public class XConfigExtFlash implements IFrameSdu4Tx {
    public static final int PIN_COUNT = 6;

    private int spiType;
    private int qspiModule;
    // Slots not set again keep the values of an earlier confirmation.
    private final int[][] pins = new int[PIN_COUNT][3];

    public void setSpiType(boolean isQspi) {
        spiType = isQspi ? 1 : 0;
    }

    public void setQspiModule(int module) {
        qspiModule = module;
    }

    /**
     * slot must be 0 to PIN_COUNT - 1, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void setPin(int slot, int type, int gpio, int mux) {
        pins[slot][0] = type;
        pins[slot][1] = gpio;
        pins[slot][2] = mux;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(spiType, 1);
        sdu.put(qspiModule, 1);
        for (int[] pin : pins) {
            sdu.put(pin[0], 1);
            sdu.put(pin[1], 1);
            sdu.put(pin[2], 1);
        }
    }

    @Override
    public int getSduSize() {
        // 2 header bytes plus 3 bytes for each of the 6 pin slots gives 20, which matches what
        // serialize writes.
        return 2 + PIN_COUNT * 3;
    }
}
