/*
 * Shows the sync event count as a decimal number read from the first four bytes through HexEndian,
 * or "NULL" for a null or empty value.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class DeviceSyncEventCount extends DefinedUuid {
	public DeviceSyncEventCount() {
		super(BleUuid.from("a6ed0a03-d344-460a-8075-b9e8ec90d71b"), "Device Sync Event Count", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		if (value == null || value.length <= 0) {
			return "NULL";
		}

		return String.valueOf(HexEndian.fromByte(value, 0, 4, false));
	}
}
