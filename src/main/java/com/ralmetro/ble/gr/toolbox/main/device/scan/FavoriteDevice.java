/*
 * Keeps favourite device addresses as one list under a single Hawk key. Every call loads the list
 * afresh and writes the whole list back only when it changed, so separate instances share the
 * stored set.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import android.bluetooth.BluetoothDevice;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/**
 * The addresses of the devices marked as favourites, kept in Hawk across starts.
 */
public class FavoriteDevice {
    private static final String KEY = "favorite_devices";

    public FavoriteDevice() {
    }

    private ArrayList<String> load() {
        // An empty list is returned when nothing has been stored yet.
        return Hawk.get(KEY, new ArrayList<>());
    }

    public boolean isFavorite(BluetoothDevice d) {
        return load().contains(d.getAddress());
    }

    public void addDevice(BluetoothDevice d) {
        ArrayList<String> list = load();
        // Duplicates are skipped, so each address is stored once.
        if (!list.contains(d.getAddress())) {
            list.add(d.getAddress());
            Hawk.put(KEY, list);
        }
    }

    public void removeDevice(BluetoothDevice d) {
        ArrayList<String> list = load();
        if (list.remove(d.getAddress())) {
            Hawk.put(KEY, list);
        }
    }
}
