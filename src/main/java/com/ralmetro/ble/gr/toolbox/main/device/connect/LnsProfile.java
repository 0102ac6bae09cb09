/*
 * Describes the log service for GATT profile binding: bindTo looks up the service and its log
 * characteristic on the device and keeps the characteristic for getLog. getLog returns null until
 * bindTo has run.
 */
package com.ralmetro.ble.gr.toolbox.main.device.connect;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;

import java.util.UUID;

/**
 * Log service of the device. Reading the log characteristic gives the latest part of the log the
 * device holds (UTF-8 text); with notifications on, each new line is sent as it is logged.
 */
public class LnsProfile implements GBGattProfile {
    public static final UUID LNS_SERVICE_UUID = BleUuid.from("a6ed0f01-d344-460a-8075-b9e8ec90d71b");
    public static final UUID LNS_LOG_CHARACTERISTIC_UUID = BleUuid.from("a6ed0f02-d344-460a-8075-b9e8ec90d71b");

    private GBGattCharacteristic chrLog;

    public GBGattCharacteristic getLog() {
        return chrLog;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        GBGattService service = device.requireService(LNS_SERVICE_UUID, true);
        // Notifications are turned on by the log dialog, not at bind.
        chrLog = service.requireCharacteristic(LNS_LOG_CHARACTERISTIC_UUID, true, false, false);
        // Always reports success, whatever the lookups above did.
        return true;
    }
}
