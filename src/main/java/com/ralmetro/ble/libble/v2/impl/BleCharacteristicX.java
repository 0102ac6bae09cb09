/*
 * Adapts one Android characteristic to the library's characteristic type and builds the procedures
 * that act on it. bind can swap the Android object at any time; it also clears the cached CCCD
 * value and rewraps the descriptors. A placeholder made before discovery therefore becomes usable
 * once bound, and reports no properties while unbound. Each read, write and notify method returns
 * a new, unstarted procedure for the caller to start.
 */
package com.ralmetro.ble.libble.v2.impl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libble.v2.impl.procedure.CharacteristicWrite;
import com.ralmetro.ble.libble.v2.impl.procedure.GattProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * GBGattCharacteristic over a BluetoothGattCharacteristic.
 */
public class BleCharacteristicX extends GBGattCharacteristic {
    /**
     * Volatile because bind runs on discovery while procedures and callbacks read it from other
     * threads.
     */
    private volatile BluetoothGattCharacteristic mCharacteristic;

    public BleCharacteristicX(GBGattService service, UUID uuid) {
        super(service, uuid);
    }

    /**
     * The bound Android characteristic, null while this is a placeholder.
     */
    public BluetoothGattCharacteristic getGattCharacteristic() {
        return mCharacteristic;
    }

    @Override
    public void bind(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
        // After a rebind the descriptor state on the device is unknown, so the cached CCCD value
        // is cleared.
        setCccdValue(null);
        List<GBGattDescriptor> list = new ArrayList<>();
        if (characteristic != null) {
            for (BluetoothGattDescriptor d : characteristic.getDescriptors()) list.add(new GBGattDescriptor(this, d));
        }
        // Replaced whole, so a reader sees either the old or the new descriptor list.
        mDescriptors = Collections.unmodifiableList(list);
    }

    @Override
    public int getProperty() {
        BluetoothGattCharacteristic c = mCharacteristic;
        return c != null ? c.getProperties() : 0;
    }

    @Override
    public GBProcedure read() {
        return new GattProcedure(mService.getRemoteDevice(), GattProcedure.READ, this, null);
    }

    @Override
    public GBGattProcedureWrite writeByCommand(byte[] value, boolean signed) {
        // signed selects a signed write; otherwise the write is sent without response.
        return new CharacteristicWrite(this, value, signed ? BluetoothGattCharacteristic.WRITE_TYPE_SIGNED
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @Override
    public GBGattProcedureWrite writeByRequest(byte[] value) {
        return new CharacteristicWrite(this, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public GBProcedure setEnableNotify(boolean enable) {
        return new GattProcedure(mService.getRemoteDevice(), GattProcedure.CCCD, this, enable
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    @Override
    public GBProcedure setEnableIndicate(boolean enable) {
        // Disabling writes the same all-zero CCCD value as for notifications, which turns both
        // off.
        return new GattProcedure(mService.getRemoteDevice(), GattProcedure.CCCD, this, enable
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
}
