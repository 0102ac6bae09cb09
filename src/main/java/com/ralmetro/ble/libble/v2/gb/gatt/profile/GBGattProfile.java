/*
 * Each profile attaches its required services and characteristics to a given device through the
 * single entry point bindTo.
 */
package com.ralmetro.ble.libble.v2.gb.gatt.profile;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;

/**
 * A profile binds its services and characteristics to a device with requireService and
 * requireCharacteristic; the placeholders it gets are filled at each service discovery.
 */
public interface GBGattProfile {
    boolean bindTo(GBRemoteDevice device);
}
