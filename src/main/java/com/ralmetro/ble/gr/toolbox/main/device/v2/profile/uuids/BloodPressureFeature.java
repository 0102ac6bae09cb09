/*
 * Turns two-byte feature flags into one line per set bit among the lowest nine, in bit order;
 * higher bits are ignored and flags of zero give an empty string.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class BloodPressureFeature  extends DefinedUuid {
    public BloodPressureFeature() {
        super(BleUuid.from(0x2A49), "Blood Pressure Feature", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        int flags = HexEndian.fromByte(value, 0, 2, false);

        HexStringBuilder builder = new HexStringBuilder();
        // Only this first entry has no newLine before it; every later entry adds its own break
        // first. E.g. flags 0x0005 give the body movement line, a break, then the irregular pulse
        // line.
        if ((flags & 0x01) != 0) {
            builder.append("Body Movement Detection feature supported");
        }
        if ((flags & 0x02) != 0) {
            builder.newLine().append("Cuff Fit Detection feature supported");
        }
        if ((flags & 0x04) != 0) {
            builder.newLine().append("Irregular Pulse Detection feature supported");
        }
        if ((flags & 0x08) != 0) {
            builder.newLine().append("Pulse Rate Range Detection feature supported");
        }
        if ((flags & 0x10) != 0) {
            builder.newLine().append("Measurement Position Detection feature supported");
        }
        if ((flags & 0x20) != 0) {
            builder.newLine().append("Multiple Bonds supported");
        }
        if ((flags & 0x40) != 0) {
            builder.newLine().append("E2E-CRC supported");
        }
        if ((flags & 0x80) != 0) {
            builder.newLine().append("User Data Service supported");
        }
        if ((flags & 0x100) != 0) {
            builder.newLine().append("User Facing Time supported");
        }
        return builder.toString();
    }
}
