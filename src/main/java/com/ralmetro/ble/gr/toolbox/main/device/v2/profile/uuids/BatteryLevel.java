/*
 * Shows the first byte of a value as a percentage, or "NULL" when the array is null or empty.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class BatteryLevel extends DefinedUuid {
    public BatteryLevel() {
        super(BleUuid.from(0x2a19), "Battery Level", true);
    }

    @Override
    public String parse(UUID childUuid, byte[] value) {
        if (value == null || value.length < 1) {
            return "NULL";
        }
        // The read is unsigned: byte 0x64 gives 100%, and 0xC8 gives 200% rather than a negative
        // number.
        return (value[0] & 0xff) + "%";
    }
}
