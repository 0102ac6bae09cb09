/*
 * Holds one scanned device's latest report and flags, plus a running RSSI average.
 */
package com.ralmetro.ble.libuihelper.ble.scanner;

public class ScannedDeviceItem {
    public LeScannerReport report;
    public String name;
    private int rssiSum;
    private int rssiCnt;
    private int rssiAvg;
    public long lastUpdate;
    public boolean isConnected;
    public boolean isBonded;

    public void addRssi(int rssi) {
        rssiSum += rssi;
        rssiCnt++;

        // Integer division truncates toward zero: readings -60 and -65 sum to -125, which averages
        // to -62.
        rssiAvg = rssiSum / rssiCnt;
    }

    public int getRssiAvg() {
        return rssiAvg;
    }

    /**
     * Until the next addRssi call, getRssiAvg returns 0.
     */
    public void clearRssiCnt() {
        rssiSum = 0;
        rssiCnt = 0;
        rssiAvg = 0;
    }

}
