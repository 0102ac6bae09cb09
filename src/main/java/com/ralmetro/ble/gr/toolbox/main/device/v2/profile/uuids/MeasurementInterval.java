/*
 * Formats the Measurement Interval characteristic (0x2A21), a two-byte number of seconds, as text.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class MeasurementInterval extends DefinedUuid {

	public MeasurementInterval() {
		super(BleUuid.from(0x2A21), "Measurement Interval", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		return parse(HexEndian.fromByte(data, 0, 2, false));
	}

	/**
	 * Public and static, so callers that already hold a decoded value can reuse it: 0 gives "No
	 * periodic measurement", 1 gives the singular "1 second", and 60 gives "60 seconds".
	 */
	public static String parse(final int value) {
		if (value == 0)
			return "No periodic measurement";
		else if (value == 1)
			return "1 second";
		return value + " seconds";
	}
}
