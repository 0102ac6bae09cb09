/*
 * Reads the link RSSI once per start and finishes on the CB_RSSI callback, keeping the value of
 * the last successful read.
 */
package com.ralmetro.ble.libble.v2.gb.procedure;

import android.bluetooth.BluetoothGatt;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;

/**
 * Reads the RSSI of the link.
 */
public class GBProcedureRssiRead extends GBProcedure {
    private int mRssi;

    public GBProcedureRssiRead(GBRemoteDevice device) {
        super(device);
    }

    /**
     * dBm from the last successful read.
     */
    public int getRssi() {
        return mRssi;
    }

    @Override
    protected boolean execute(BluetoothGatt gatt) {
        return gatt.readRemoteRssi();
    }

    @Override
    public void onGattResult(int cb, Object attr, int status, Object value) {
        if (cb != CB_RSSI) return;
        // A failed read keeps the previous value; getRssi is 0 until a read succeeds.
        if (status == 0) mRssi = (Integer) value;
        finishWithStatus(status, "RSSI read");
    }
}
