/*
 * Wraps one discovered BluetoothGattDescriptor of a characteristic together with its read and
 * written events. Reads and writes are built as GattProcedure objects for the device reached
 * through the characteristic, its service and that service's remote device.
 */
package com.ralmetro.ble.libble.v2.gb.gatt;

import android.bluetooth.BluetoothGattDescriptor;

import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libble.v2.impl.procedure.GattProcedure;
import com.ralmetro.ble.libcomx.event.Event;

import java.util.UUID;

/**
 * A descriptor of a discovered characteristic.
 */
public class GBGattDescriptor {
    /**
     * These ids are kept apart from the characteristic ids (33 to 66) and the device ids (101 to
     * 106).
     */
    public static final int EVT_READ = 0x1101;
    public static final int EVT_WRITTEN = 0x1102;

    private final Event<byte[]> mEvtRead = new Event<>(this, EVT_READ);
    private final Event<byte[]> mEvtWritten = new Event<>(this, EVT_WRITTEN);
    private final GBGattCharacteristic mCharacteristic;
    private final BluetoothGattDescriptor mDescriptor;

    public GBGattDescriptor(GBGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        mCharacteristic = characteristic;
        mDescriptor = descriptor;
    }

    public UUID getUuid() {
        return mDescriptor.getUuid();
    }

    public GBGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public BluetoothGattDescriptor getGattDescriptor() {
        return mDescriptor;
    }

    public GBProcedure read() {
        // Each call makes a new procedure; a read passes a null value, and the DESC_READ code
        // selects the operation.
        return new GattProcedure(mCharacteristic.getService().getRemoteDevice(), GattProcedure.DESC_READ, this, null, 0);
    }

    public GBProcedure write(byte[] value) {
        // Each call makes a new procedure with this descriptor and the given value, so repeated
        // writes are separate operations.
        return new GattProcedure(mCharacteristic.getService().getRemoteDevice(), GattProcedure.DESC_WRITE, this, value, 0);
    }

    public Event<byte[]> evtRead() {
        return mEvtRead;
    }

    public Event<byte[]> evtWritten() {
        return mEvtWritten;
    }

    public void clearEventListener(Object tag) {
        mEvtRead.clear(tag);
        mEvtWritten.clear(tag);
    }
}
