/*
 * Maps the first byte of the gender value to a name by indexing GENDER_ITEMS, showing codes past
 * the table as RFU with the number, so 3 gives "RFU(3)".
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class Gender extends DefinedUuid {
	public Gender() {
		super(BleUuid.from(0x2A8C), "Gender", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] value) {
		if (value == null || value.length <= 0) {
			return "NULL";
		}

		final int gender = value[0] & 0xFF;
		// The byte is masked to 0..255, so only the upper bound needs checking before indexing.
		if (gender < GENDER_ITEMS.length) {
			return GENDER_ITEMS[gender];
		} else {
			return "RFU(" + gender + ')';
		}
	}

	private static final String[] GENDER_ITEMS = { "Male", "Female", "Unspecified" };
}
