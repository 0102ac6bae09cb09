/*
 * Decodes the Reference Time Information characteristic (0x2A14): time source, time accuracy, then
 * days and hours since the last update, one per line. Each part is printed only when the value is
 * long enough, so short values give partial text instead of failing.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils.TimeAccuracyParser;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils.TimeSourceParser;
import com.ralmetro.ble.libble.BleUuid;

import java.util.UUID;

public class ReferenceTimeInformation extends DefinedUuid {

	public ReferenceTimeInformation() {
		super(BleUuid.from(0x2A14), "Reference Time Information", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		if (data == null)
			return "NULL";

		StringBuilder sb = new StringBuilder(64);
		if (data.length > 0) {
			TimeSourceParser.parse(sb, data, 0);
		}

		if (data.length > 1) {
			sb.append("\n");
			TimeAccuracyParser.parse(sb, data, 1);
		}

		// Days and hours are shown only when both bytes are present, so a three-byte value stops
		// after the accuracy line.
		if (data.length > 3) {
			sb.append("\n");
			final int days = data[2] & 0xff;// unsigned byte
			final int hours = data[3] & 0xff;
			sb.append("Days Since Update: ");
			// Both bytes at 255 mean at least 255 days; days of 255 with any other hours value
			// prints nothing after the days label, and hours of 24 or more appear as RFU with the
			// raw number.
			if (days == 255 && hours == 255)
				sb.append(">=255");
			else {

				if (days < 255) {
					sb.append(days);
				}

				sb.append("\nHours Since Update: ");
				if (hours < 24) {
					sb.append(hours);
				} else {
					sb.append("RFU(").append(hours).append(")");
				}
			}

		}

		return sb.toString();
	}
}
