/*
 * Wraps the picked platform device for the scanner's callback; only device is read from it.
 */
package com.ralmetro.ble.gr.toolbox.common.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A device picked in the scanner.
 */
public class ExtendedBluetoothDevice {
    public final BluetoothDevice device;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }
}
