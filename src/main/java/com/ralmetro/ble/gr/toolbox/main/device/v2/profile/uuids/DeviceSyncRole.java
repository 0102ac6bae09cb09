/*
 * Maps the first byte of the sync role value to a role name. Code 0 is shown as the default
 * invalid role, any code above 2 is shown as Unknown with its number, and null or empty input
 * gives "NULL".
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class DeviceSyncRole extends DefinedUuid {
	public DeviceSyncRole() {
		super(BleUuid.from("a6ed0a02-d344-460a-8075-b9e8ec90d71b"), "Device Sync Role", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		if (value == null || value.length <= 0) {
			return "NULL";
		}

		int role = value[0] & 0xFF;
		switch (role) {
			case 0:
				return "Invalid Role (default)";

			case 1:
				return "Sync Source Role";

			case 2:
				return "Sync Device Role";

			default:
				return "Unknown(" + role + ')';
		}
	}
}
