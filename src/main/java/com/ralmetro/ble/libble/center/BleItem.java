/*
 * Ties one BleRemoteDevice to the profile objects that screens share for it. requireProfile makes
 * each profile class once per device and binds it, and getModule finds it later.
 */
package com.ralmetro.ble.libble.center;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libble.v2.impl.BleRemoteDevice;
import com.ralmetro.ble.libcomx.logger.RingLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * One device: its connection and the profiles ("modules") bound to it.
 */
public class BleItem {
    private final BleRemoteDevice mGatt;
    /**
     * Holds one instance per class, and the class is the key, so the cast in getModule cannot
     * fail.
     */
    private final Map<Class<?>, Object> mModules = new HashMap<>();
    private RingLogger mLogger;

    public BleItem(BleRemoteDevice gatt) {
        mGatt = gatt;
    }

    public GBRemoteDevice getGatt() {
        return mGatt;
    }

    /**
     * The profile of this class, created and bound on the first call; bindTo's result does not
     * matter. Null only when the class cannot be instantiated.
     */
    public synchronized <T extends GBGattProfile> T requireProfile(Class<T> clazz) {
        T profile = getModule(clazz);
        if (profile == null) {
            try {
                // Needs a no-argument constructor that this code can reach; otherwise the
                // reflective error makes the result null and nothing is stored.
                profile = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            // The profile is bound before it is stored, so if bindTo throws, the map stays
            // unchanged and the next call tries again.
            profile.bindTo(mGatt);
            mModules.put(clazz, profile);
        }
        return profile;
    }

    /**
     * The module of this class, or null when it was never required.
     */
    public synchronized <T> T getModule(Class<T> clazz) {
        // Synchronized like requireProfile, which calls it while holding the same lock.
        return clazz.cast(mModules.get(clazz));
    }

    public RingLogger getLogger() {
        return mLogger;
    }

    /**
     * Also logs the device's GATT traffic there; null turns that off.
     */
    public void setLogger(RingLogger logger) {
        mLogger = logger;
        // Passes the logger on, so GBRemoteDevice.log writes through it.
        mGatt.setLogger(logger);
    }
}
