/*
 * Copies the parts of one platform ScanResult that the scanner list uses: the device, address,
 * signal strength, advertising kind and raw advertising record.
 */
package com.ralmetro.ble.libuihelper.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * One BLE scan result.
 */
public class LeScannerReport {
    public BluetoothDevice device;
    /**
     * EasyLeScannerAdapter uses it as the key that merges reports into one row.
     */
    public String address;
    public int rssi;
    // extended (not legacy) advertising
    public boolean extended;
    // 0: connectable (ADV_IND), 2: not connectable (ADV_NONCONN_IND)
    public int pduType;
    private final byte[] payload;
    // name from the advertising data, or null
    final String advName;

    public LeScannerReport(ScanResult result) {
        device = result.getDevice();
        address = device.getAddress();
        rssi = result.getRssi();
        // isLegacy and isConnectable are ScanResult methods from Android 8.0 (API 26).
        extended = !result.isLegacy();
        pduType = result.isConnectable() ? 0 : 2;
        ScanRecord record = result.getScanRecord();
        // Without a scan record, both payload and advName stay null.
        payload = record != null ? record.getBytes() : null;
        // Package-private, so the adapter in this package can read it as its first choice for the
        // row name.
        advName = record != null ? record.getDeviceName() : null;
    }

    /**
     * The raw advertising bytes, may be null.
     */
    public byte[] getPayload() {
        return payload;
    }
}
