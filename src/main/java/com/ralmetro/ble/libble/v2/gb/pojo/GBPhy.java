/*
 * A mutable holder of the current transmit and receive PHY masks, with a conversion from Android's
 * PHY numbers.
 */
package com.ralmetro.ble.libble.v2.gb.pojo;

import android.bluetooth.BluetoothDevice;

/**
 * Current PHYs as masks: 1 = LE 1M, 2 = LE 2M, 4 = LE Coded, 0 = unknown.
 */
public class GBPhy {
    public int txPhy;
    public int rxPhy;

    /**
     * Android's PHY value (1 1M, 2 2M, 3 Coded) to the mask.
     */
    public static int fromAndroidPhy(int phy) {
        // 1 and 2 already equal their masks and pass through; 3 becomes mask 4.
        return phy == BluetoothDevice.PHY_LE_CODED ? BluetoothDevice.PHY_LE_CODED_MASK : phy;
    }
}
