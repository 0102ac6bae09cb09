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
		// Bits 0 to 4 each flag one capability; any higher bits are not shown.
		final int featureFlag = HexEndian.fromByte(data, 0, 2, false);

		HexStringBuilder sb = new HexStringBuilder();
		sb.a("Instantaneous Stride Length Measurement");
		sb.a((featureFlag & 1) != 0 ? " Supported" : " Not Supported").a(", ");
		sb.a("Total Distance Measurement");
		sb.a((featureFlag & (1 << 1)) != 0 ? " Supported" : " Not Supported").a(", ");
		sb.a("Walking or Running Status");
		sb.a((featureFlag & (1 << 2)) != 0 ? " Supported" : " Not Supported").a(", ");
		sb.a("Calibration Procedure");
		sb.a((featureFlag & (1 << 3)) != 0 ? " Supported" : " Not Supported").a(", ");
		sb.a("Multiple Sensor Locations");
		sb.a((featureFlag & (1 << 4)) != 0 ? " Supported" : " Not Supported").a(", ");

		// Every entry ends with ", ", so the last two characters are cut to drop the trailing
		// separator.
		sb.getStringBuilder().setLength(sb.length() - 2);

		return sb.toString();
	}
}
