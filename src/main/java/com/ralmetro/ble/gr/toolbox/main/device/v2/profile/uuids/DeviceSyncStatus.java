/*
 * Maps the first byte of the sync status value to one of four state names for codes 0 to 3. Any
 * other code is shown as Unknown with its decimal number, and null or empty input returns "NULL".
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class DeviceSyncStatus extends DefinedUuid {
	public DeviceSyncStatus() {
		super(BleUuid.from("a6ed0a05-d344-460a-8075-b9e8ec90d71b"), "Device Sync Status", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		if (value == null || value.length <= 0) {
			return "NULL";
		}

		int status = value[0] & 0xFF;
		switch (status) {
			case 0:
				return "Config Ready";

			case 1:
				return "In Adv";

			case 2:
				return "In Scan";

			case 3:
				return "In Initiating";

			default:
				return "Unknown(" + status + ')';
		}
	}
}
