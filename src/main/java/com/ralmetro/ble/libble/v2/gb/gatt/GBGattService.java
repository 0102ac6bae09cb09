/*
 * Keeps one GATT service of a remote device as a stable object whose characteristics can be
 * requested before any discovery and are rebound on every discovery. requireCharacteristic hands
 * out placeholders kept in mRequired. bind attaches them to the discovered Android characteristics
 * with the same UUID, adds new objects for the rest and unbinds placeholders that were not found.
 * The discovered list is swapped whole, so a reader always sees the result of one complete
 * discovery.
 */
package com.ralmetro.ble.libble.v2.gb.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.impl.BleCharacteristicX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GATT service of a remote device: a placeholder that profiles require, bound to the Android
 * service found by the last discovery.
 */
public class GBGattService {
    private final GBRemoteDevice mDevice;
    private final UUID mUuid;
    private boolean mMandatory;
    /**
     * Written by bind and read without a lock, so volatile makes a new binding visible to other
     * threads.
     */
    private volatile BluetoothGattService mService;
    /**
     * Copy-on-write lets bind iterate while requireCharacteristic adds; additions are serialized
     * by synchronizing on this list.
     */
    private final List<GBGattCharacteristic> mRequired = new CopyOnWriteArrayList<>();
    private volatile List<GBGattCharacteristic> mCharacteristics = Collections.emptyList();

    public GBGattService(GBRemoteDevice device, UUID uuid) {
        mDevice = device;
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public boolean isPrimaryService() {
        BluetoothGattService s = mService;
        // An unbound service counts as primary.
        return s == null || s.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY;
    }

    public GBRemoteDevice getRemoteDevice() {
        return mDevice;
    }

    /**
     * The bound Android service, null while unbound.
     */
    public BluetoothGattService getGattService() {
        return mService;
    }

    public boolean isMandatory() {
        return mMandatory;
    }

    public void setMandatory(boolean mandatory) {
        mMandatory = mandatory;
    }

    /**
     * The characteristics found by the last discovery.
     */
    public List<GBGattCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }

    public List<GBGattCharacteristic> getCharacteristic(UUID uuid) {
        // Every discovered characteristic with the UUID goes in, in a new list each call, which is
        // empty when none match.
        List<GBGattCharacteristic> list = new ArrayList<>();
        for (GBGattCharacteristic c : mCharacteristics) {
            if (c.getUuid().equals(uuid)) list.add(c);
        }
        return list;
    }

    /**
     * The stable object for this UUID: the one required before, else the discovered one, else a
     * placeholder until discovery binds it.
     *
     * @param indicate turn indications on after each discovery
     * @param notify   turn notifications on after each discovery
     */
    public GBGattCharacteristic requireCharacteristic(UUID uuid, boolean mandatory, boolean indicate, boolean notify) {
        synchronized (mRequired) {
            // Looking in mRequired first makes repeated calls for one UUID return the same object;
            // setRequired is applied on every call with the latest flags.
            GBGattCharacteristic c = find(mRequired, uuid);
            if (c == null) {
                c = find(mCharacteristics, uuid);
                if (c == null) c = new BleCharacteristicX(this, uuid);
                mRequired.add(c);
            }
            c.setRequired(mandatory, indicate, notify);
            return c;
        }
    }

    private static GBGattCharacteristic find(List<GBGattCharacteristic> list, UUID uuid) {
        for (GBGattCharacteristic c : list) {
            if (c.getUuid().equals(uuid)) return c;
        }
        return null;
    }

    public List<GBGattCharacteristic> getRequiredCharacteristics() {
        return mRequired;
    }

    /**
     * Binds to a discovered service (null unbinds), reusing the required placeholders.
     *
     * @param used objects already bound in this discovery
     */
    public void bind(BluetoothGattService service, Set<Object> used) {
        mService = service;
        List<GBGattCharacteristic> list = new ArrayList<>();
        if (service != null) {
            for (BluetoothGattCharacteristic bc : service.getCharacteristics()) {
                GBGattCharacteristic c = null;
                for (GBGattCharacteristic e : mRequired) {
                    // The used set is shared by the whole discovery, so with one required X and
                    // two discovered X the first takes the placeholder and the second gets a new
                    // object.
                    if (c == null && e.getUuid().equals(bc.getUuid()) && !used.contains(e)) c = e;
                }
                if (c == null) c = new BleCharacteristicX(this, bc.getUuid());
                used.add(c);
                c.bind(bc);
                list.add(c);
            }
        }
        // Placeholders not matched in this discovery, or all of them when service is null, are
        // bound to null so they stop referring to an earlier attribute.
        for (GBGattCharacteristic e : mRequired) {
            if (!used.contains(e)) e.bind(null);
        }
        // Assigned last so a reader never sees a half-built list.
        mCharacteristics = Collections.unmodifiableList(list);
    }
}
