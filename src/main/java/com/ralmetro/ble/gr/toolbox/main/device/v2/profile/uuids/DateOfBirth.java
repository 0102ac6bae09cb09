/*
 * Formats a date-of-birth value as year-month-day text from a two-byte year and one byte each for
 * month and day.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.Locale;
import java.util.UUID;

public class DateOfBirth extends DefinedUuid {
	public DateOfBirth() {
		super(BleUuid.from(0x2A85), "Date of Birth", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		// Four bytes are needed for all three fields, so shorter or null input gives "NULL".
		if (value == null || value.length <= 3) {
			return "NULL";
		}

		int year = HexEndian.fromByte(value, 0, 2, false);
		int month = value[2] & 0x00FF;
		int day = value[3] & 0x00FF;
		// There is no range check, so a month of 0 prints as "00".
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);

	}
}
