/*
 * Lists which of five Running Speed and Cadence features the sensor reports, using the low five
 * bits of the two-byte RSC Feature value (0x2A54).
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class  RSCFeature extends DefinedUuid {

	public RSCFeature() {
		super(BleUuid.from(0x2A54), "RSC Feature", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		final int featureFlag = HexEndian.fromByte(data, 0, 2, false);

		HexStringBuilder sb = new HexStringBuilder();
		sb.append("Instantaneous Stride Length Measurement");
		// Each bit yields "Supported" or "Not Supported"; a value of 0x0003 prints the first two
		// features as supported and the other three as not, and bits above bit 4 are ignored.
		sb.append((featureFlag & 1) != 0 ? " Supported" : " Not Supported").append(", ");
		sb.append("Total Distance Measurement");
		sb.append((featureFlag & (1 << 1)) != 0 ? " Supported" : " Not Supported").append(", ");
		sb.append("Walking or Running Status");
		sb.append((featureFlag & (1 << 2)) != 0 ? " Supported" : " Not Supported").append(", ");
		sb.append("Calibration Procedure");
		sb.append((featureFlag & (1 << 3)) != 0 ? " Supported" : " Not Supported").append(", ");
		sb.append("Multiple Sensor Locations");
		sb.append((featureFlag & (1 << 4)) != 0 ? " Supported" : " Not Supported").append(", ");

		// Every entry ends in ", ", so cutting the last two characters removes the trailing
		// separator.
		sb.getStringBuilder().setLength(sb.length() - 2);

		return sb.toString();
	}
}
