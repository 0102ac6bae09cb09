/*
 * Represents one characteristic that profiles can hold before the device is connected. Subclasses
 * bind it to a discovered BluetoothGattCharacteristic and build its read, write and CCCD
 * procedures. Values sent by the device go through onValueChanged, which picks the notify or
 * indicate event from the remembered CCCD bits, and setCccdValue keeps those bits in step. The
 * flags from setRequired tell service discovery whether the characteristic must exist and which of
 * notification and indication to turn on.
 */
package com.ralmetro.ble.libble.v2.gb.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libcomx.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A characteristic of a remote device with its value events; a placeholder until discovery
 * binds it.
 */
public abstract class GBGattCharacteristic {
    /**
     * Ids for the four value events, distinct from the device ids (101 to 106) and the descriptor
     * ids (0x1101, 0x1102).
     */
    public static final int EVT_READ = 33;
    public static final int EVT_WRITTEN = 44;
    public static final int EVT_NOTIFY = 55;
    public static final int EVT_INDICATE = 66;

    private final Event<byte[]> mEvtRead = new Event<>(this, EVT_READ);
    private final Event<byte[]> mEvtWritten = new Event<>(this, EVT_WRITTEN);
    private final Event<byte[]> mEvtNotify = new Event<>(this, EVT_NOTIFY);
    private final Event<byte[]> mEvtIndicate = new Event<>(this, EVT_INDICATE);

    protected final GBGattService mService;
    protected final UUID mUuid;
    /**
     * These three flags are set together by setRequired and are used when discovery fills this
     * placeholder.
     */
    private boolean mMandatory;
    private boolean mAutoIndicate;
    private boolean mAutoNotify;
    /** CCCD bits as last written or read; null when unknown */
    private volatile Integer mCccd;
    /**
     * Starts as the immutable empty list; because the field is volatile, a list assigned later is
     * seen by readers at once.
     */
    protected volatile List<GBGattDescriptor> mDescriptors = Collections.emptyList();

    protected GBGattCharacteristic(GBGattService service, UUID uuid) {
        mService = service;
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public GBGattService getService() {
        return mService;
    }

    /**
     * BluetoothGattCharacteristic.PROPERTY_* bits, 0 while unbound.
     */
    public abstract int getProperty();

    public List<GBGattDescriptor> getDescriptors() {
        return mDescriptors;
    }

    public List<GBGattDescriptor> getDescriptor(UUID uuid) {
        // A characteristic can carry several descriptors with one UUID, so all matches are
        // returned; the list is empty while no descriptors are known.
        List<GBGattDescriptor> list = new ArrayList<>();
        for (GBGattDescriptor d : mDescriptors) {
            if (d.getUuid().equals(uuid)) list.add(d);
        }
        return list;
    }

    public abstract GBProcedure read();

    /**
     * Write without response (signed: a signed write); value may be set later.
     */
    public abstract GBGattProcedureWrite writeByCommand(byte[] value, boolean signed);

    /**
     * Write with response; value may be set later.
     */
    public abstract GBGattProcedureWrite writeByRequest(byte[] value);

    public abstract GBProcedure setEnableNotify(boolean enable);

    public abstract GBProcedure setEnableIndicate(boolean enable);

    /**
     * Binds to a discovered characteristic; null unbinds.
     */
    public abstract void bind(BluetoothGattCharacteristic characteristic);

    public boolean isNotifyEnabled() {
        Integer v = mCccd;
        // Bit 0 of the CCCD is notification, and an unknown state counts as off.
        return v != null && (v & 1) != 0;
    }

    public boolean isIndicateEnabled() {
        Integer v = mCccd;
        // Bit 1 is indication; the value 3 has both on.
        return v != null && (v & 2) != 0;
    }

    /**
     * Updates the CCCD state from a CCCD value; null makes it unknown.
     */
    public void setCccdValue(byte[] value) {
        // Only the low two bits of the first byte matter. {0x02, 0x00} stores 2 (indicate on),
        // while null or an empty array stores null (unknown).
        mCccd = value == null || value.length == 0 ? null : (value[0] & 0x03);
    }

    public void setRequired(boolean mandatory, boolean indicate, boolean notify) {
        // Overwrites all three flags at once, so a second call replaces the first.
        mMandatory = mandatory;
        mAutoIndicate = indicate;
        mAutoNotify = notify;
    }

    public boolean isMandatory() {
        return mMandatory;
    }

    public boolean isAutoIndicate() {
        return mAutoIndicate;
    }

    public boolean isAutoNotify() {
        return mAutoNotify;
    }

    /**
     * Posts a value the device sent: as indication when the CCCD has indication on and
     * notification off (by properties when the CCCD state is unknown), else as notification.
     */
    public void onValueChanged(byte[] value) {
        Integer v = mCccd;
        // A known CCCD of 2 means indication; 0, 1 or 3 means notification. When the CCCD is
        // unknown, properties with INDICATE (0x20) but not NOTIFY (0x10) give indication, since
        // 0x22 masks to 0x20. Properties with both bits, or neither, give notification.
        boolean indication = v != null ? v == 2
                : (getProperty() & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                == BluetoothGattCharacteristic.PROPERTY_INDICATE;
        (indication ? mEvtIndicate : mEvtNotify).postEvent(value);
    }

    public Event<byte[]> evtRead() {
        return mEvtRead;
    }

    public Event<byte[]> evtWritten() {
        return mEvtWritten;
    }

    public Event<byte[]> evtNotify() {
        return mEvtNotify;
    }

    public Event<byte[]> evtIndicate() {
        return mEvtIndicate;
    }

    /**
     * Removes the tag's listeners from the four events.
     */
    public void clearEventListener(Object tag) {
        mEvtRead.clear(tag);
        mEvtWritten.clear(tag);
        mEvtNotify.clear(tag);
        mEvtIndicate.clear(tag);
    }
}
