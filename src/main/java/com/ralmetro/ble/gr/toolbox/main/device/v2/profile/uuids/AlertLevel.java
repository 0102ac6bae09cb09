/*
 * Maps the first byte of a value to an alert level name, giving "NULL" for a null or empty array.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class AlertLevel extends DefinedUuid {
    public AlertLevel() {
        super(BleUuid.from(0x2A06), "Alert Level", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        if (value == null || value.length < 1) {
            return "NULL";
        }

        // Masking reads the byte unsigned, so 0xFF shows as Reserved value (255) and not as -1.
        int alertValue = value[0] & 0xFF;
        switch (alertValue) {
            case 0:
                return "No Alert";
            case 1:
                return "Mild Alert";
            case 2:
                return "High Alert";
        }
        return "Reserved value (" + alertValue + ")";
    }
}
