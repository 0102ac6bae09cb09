package com.ralmetro.ble.libble.v2.gb.pojo;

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
        return phy == 3 ? 4 : phy;
    }
}
