/*
 * Translates the one-byte Temperature Type characteristic to text; the static parse does the
 * lookup and takes an offset into a larger buffer.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class TemperatureType extends DefinedUuid {
    public TemperatureType() {
        super(BleUuid.from(0x2A1D), "Temperature Type", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        // Null or empty values give "NULL" instead of an index error.
        if (value == null || value.length < 1) {
            return "NULL";
        }
        return parse(value, 0);
    }

    /**
     * Text of the one-byte type at offset: 1 Armpit to 9 Tympanum, anything else reserved.
     */
    public static String parse(byte[] data, int offset) {
        // No length check here: data must hold a byte at offset.
        int type = data[offset] & 0xFF;
        // Index 0 is null so codes index the table directly: 3 gives "Ear (usually ear lobe)",
        // while 0 and 10 give "Reserved value (0)" and "Reserved value (10)".
        if (type >= 1 && type < TYPE_ITEMS.length) {
            return TYPE_ITEMS[type];
        }
        return "Reserved value (" + type + ")";
    }

    private static final String[] TYPE_ITEMS = {null, "Armpit", "Body (general)", "Ear (usually ear lobe)",
            "Finger", "Gastro-intestinal Tract", "Mouth", "Rectum", "Toe", "Tympanum (ear drum)"};
}
