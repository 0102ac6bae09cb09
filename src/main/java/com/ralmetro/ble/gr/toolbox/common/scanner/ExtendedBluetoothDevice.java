package com.ralmetro.ble.gr.toolbox.common.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scanner with its advertised name and signal strength.
 */
public class ExtendedBluetoothDevice {
    public final BluetoothDevice device;
    public final String name;
    public final int rssi;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }
}
