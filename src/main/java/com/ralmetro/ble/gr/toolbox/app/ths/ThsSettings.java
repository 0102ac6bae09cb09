/*
 * Holds the throughput test's link parameters as public ints with defaults; copy takes every field
 * from another instance and returns this, and reset sets each field to -1 except txPower, which
 * becomes 127.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

public class ThsSettings {

    public int ci = 6;
    public int mtu = 247;
    public int pdu = 251;
    public int phy = 1;
    public int mode = 0;
    public int txPower = 0;

    public ThsSettings copy(ThsSettings settings) {
        ci = settings.ci;
        mtu = settings.mtu;
        pdu = settings.pdu;
        phy = settings.phy;
        mode = settings.mode;
        txPower = settings.txPower;
        return this;
    }

    public void reset() {
        ci = -1;
        mtu = -1;
        pdu = -1;
        phy = -1;
        mode = -1;
        txPower = 127;
    }
}
