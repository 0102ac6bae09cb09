/*
 * Keeps one BleItem per Bluetooth address for the whole process. setContext must run first, since
 * addDevice needs the application context to build each connection and throws without it.
 */
package com.ralmetro.ble.libble.center;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralmetro.ble.libble.v2.impl.BleRemoteDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide list of devices: one BleItem per address, so every screen that opens an
 * address shares its connection.
 */
public class BleCenter {
    private static final BleCenter INSTANCE = new BleCenter();
    /**
     * Static, yet guarded by the INSTANCE monitor, which is the same lock the synchronized
     * addDevice holds.
     */
    private static Context sContext;

    private final Map<String, BleItem> mItems = new HashMap<>();

    public static BleCenter get() {
        return INSTANCE;
    }

    /**
     * Called from Application.onCreate; a new application context starts an empty list.
     */
    public static void setContext(Context ctx) {
        Context app = ctx.getApplicationContext();
        synchronized (INSTANCE) {
            // The same context again keeps the items; a different one drops them.
            if (sContext != app) INSTANCE.mItems.clear();
            sContext = app;
        }
    }

    public synchronized BleItem addDevice(BluetoothDevice device) {
        if (sContext == null) throw new IllegalStateException("BleCenter.setContext was not called.");
        // Keyed by the adapter's address string, so repeated calls return the same item and its
        // BleRemoteDevice.
        BleItem item = mItems.get(device.getAddress());
        if (item == null) {
            BleRemoteDevice gatt = new BleRemoteDevice(sContext);
            gatt.setBluetoothDevice(device);
            item = new BleItem(gatt);
            mItems.put(device.getAddress(), item);
        }
        return item;
    }

    /**
     * The item of an address, e.g. "AA:BB:CC:DD:EE:FF" (any case).
     */
    public BleItem addDevice(String address) {
        // Upper-cased because getRemoteDevice accepts only upper-case addresses; it throws
        // IllegalArgumentException for malformed ones.
        return addDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase()));
    }
}
