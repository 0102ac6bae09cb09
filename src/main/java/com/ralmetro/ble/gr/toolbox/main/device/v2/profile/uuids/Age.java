/*
 * Formats a value as an age in years from its first byte, read through HexEndian.fromByte, and
 * gives "NULL" for a null or empty array.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class Age extends DefinedUuid {

    public Age() {
        super(BleUuid.from(0x2a80), "Age", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        if (value == null || value.length <= 0) {
            return "NULL";
        }
        return HexEndian.fromByte(value, 0, 1, false) + " years";
    }
}
