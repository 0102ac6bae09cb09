/*
 * Formats the Height characteristic (0x2A8E) as metres, with two decimals, from a two-byte count
 * of centimetres.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.Locale;
import java.util.UUID;

public class Height extends DefinedUuid {


	public Height() {
		super(BleUuid.from(0x2A8E), "Height", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		// Null or fewer than two bytes returns the literal "NULL" instead of reading.
		if (data == null || data.length <= 1)
			return "NULL";
		final int height = HexEndian.fromByte(data, 0, 2, false); // unsigned integer in cm
		// Locale.US keeps the decimal point a dot; a raw 175 prints "1.75m".
		return String.format(Locale.US, "%.2fm", height * 0.01);
	}
}
