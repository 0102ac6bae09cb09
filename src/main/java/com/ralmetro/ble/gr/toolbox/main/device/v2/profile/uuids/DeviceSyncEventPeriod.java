/*
 * Converts a two-byte period count into time text, scaling by 312.5 microseconds per unit and
 * picking seconds, milliseconds or microseconds by size.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class DeviceSyncEventPeriod extends DefinedUuid {

	public DeviceSyncEventPeriod() {
		super(BleUuid.from("a6ed0a04-d344-460a-8075-b9e8ec90d71b"), "Device Sync Event Period", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		if (value == null || value.length <= 1) {
			return "NULL";
		}

		// period in microseconds, 312.5 us per unit
		double period = HexEndian.fromByte(value, 0, 2, false) * 312.5;

		// The comparisons are strict, so exactly 3200 units (1,000,000 us) prints as "1000.0ms",
		// and 4 units (1250 us) prints as "1.25ms".
		if (period > 1000_000.0) { // in S
			return (period / 1000_000.0) + "s";
		} else if (period > 1000.0) { // in ms
			return (period / 1000.0) + "ms";
		} else {
			return period + "us";
		}
	}
}
