/*
 * Turns the feature bitmask into a comma-separated list of supported capability names, or into a
 * fallback text when no named bit is set.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class CSCFeature extends DefinedUuid {
	public CSCFeature() {
		super(BleUuid.from(0x2A5C), "CSC Feature", true);
	}
	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] value) {
		// Only the three lowest bits of the two-byte value are named, and other set bits are
		// ignored whenever a named bit is present.
		final int cscFeature = HexEndian.fromByte(value, 0, 2, false);
		final HexStringBuilder builder = new HexStringBuilder();

		if ((cscFeature & 0x01) != 0) builder.append("Wheel Revolution Data Supported, ");
		if ((cscFeature & 0x02) != 0) builder.append("Crank Revolution Data Supported, ");
		if ((cscFeature & 0x04) != 0) builder.append("Multiple Sensor Locations Supported, ");

		// drop the trailing ", " separator
		final int builderLen = builder.length();
		// Example: 0x05 gives "Wheel Revolution Data Supported, Multiple Sensor Locations
		// Supported", while 0x08 sets no named bit and so falls through to the Unknown text with
		// the raw value in hex.
		if (builderLen > 0) builder.getStringBuilder().setLength(builderLen - 2);
		else if (cscFeature == 0) builder.append("Nothing Supported");
		else builder.append("Unknown(").Ox().put(cscFeature, 2).append(")");

		return builder.toString();
	}
}
