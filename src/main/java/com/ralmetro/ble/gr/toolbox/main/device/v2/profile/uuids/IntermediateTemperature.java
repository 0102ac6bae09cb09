/*
 * Decodes the Intermediate Temperature characteristic (0x2A1E) by passing the whole value, from
 * offset 0, to the static parser in TemperatureMeasurement, so both characteristics print the same
 * way.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class IntermediateTemperature extends DefinedUuid {

	public IntermediateTemperature() {
		super(BleUuid.from(0x2A1E), "Intermediate Temperature", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		return TemperatureMeasurement.parse(data, 0);
	}
}
