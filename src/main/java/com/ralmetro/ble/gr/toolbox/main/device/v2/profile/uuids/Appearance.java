/*
 * Reads the first two bytes of a value as an integer id through HexEndian.fromByte and returns the
 * name AppearanceValues gives for that id.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.common.sig.AppearanceValues;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class Appearance extends DefinedUuid {
    public Appearance() {
        super(BleUuid.from(0x2A01), "Appearance", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        int id = HexEndian.fromByte(value, 0, 2, false);
        return AppearanceValues.get(id);
    }
}
