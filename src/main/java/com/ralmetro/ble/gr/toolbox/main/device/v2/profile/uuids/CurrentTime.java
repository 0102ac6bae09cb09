/*
 * Formats a current-time value as readable lines: date and time, day of week, fractions and adjust
 * reasons, each shown only when the value is long enough to hold it. A value whose first byte is
 * ':' is first turned from dash-separated decimal text into the same 10-byte layout by
 * strData2ByteData, so text and binary input share one formatting path through DateTimeParser and
 * DayOfWeekParser.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils.DayOfWeekParser;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexBuilder;

import java.nio.charset.Charset;
import java.util.UUID;

public class CurrentTime extends DefinedUuid {
	public CurrentTime() {
		super(BleUuid.from(0x2A2B), "Current Time", true);
	}

	/**
	 * Needs exactly nine dash-separated decimal fields and packs them into 10 bytes, two for the
	 * year and one for each other field; it returns null for a null string, a wrong field count or
	 * a non-numeric field.
	 */
	private byte[] strData2ByteData(String data) {
		if(data == null) {
			return null;
		}
		String[] strList = data.split("-");

		if(strList.length != 9) {
			return null;
		}

		HexBuilder hexBuilder = new HexBuilder(10);
		try {
			int year = Integer.parseInt(strList[0]);
			int month = Integer.parseInt(strList[1]);
			int day = Integer.parseInt(strList[2]);
			int hour = Integer.parseInt(strList[3]);
			int minutes = Integer.parseInt(strList[4]);
			int seconds = Integer.parseInt(strList[5]);
			int dayOfWeek = Integer.parseInt(strList[6]);
			int fractions256 = Integer.parseInt(strList[7]);
			int adjustReason = Integer.parseInt(strList[8]);

			hexBuilder.put(year, 2);
			hexBuilder.put(month, 1);
			hexBuilder.put(day, 1);
			hexBuilder.put(hour, 1);
			hexBuilder.put(minutes, 1);
			hexBuilder.put(seconds, 1);
			hexBuilder.put(dayOfWeek, 1);
			hexBuilder.put(fractions256, 1);
			hexBuilder.put(adjustReason, 1);

		} catch (NumberFormatException e) {
			return null;
		}

		return hexBuilder.getBuffer();
	}


	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] value) {
		String transStr = "NULL";
		if(value != null) {
			StringBuilder result = new StringBuilder(64);
			// a value starting with ':' carries the time as dash-separated text
			if(value.length > 0 && value[0] == ':') {
				// A failed text conversion gives the "NULL" text rather than a partly formatted
				// value.
				value = strData2ByteData(new String(value, 1, value.length - 1, Charset.defaultCharset()));
				if(value == null) {
					return transStr;
				}
			}

			// Bytes 0 to 6 hold year, month, day, hours, minutes and seconds, so the date line is
			// shown only when all seven are present.
			if(value.length > 6) {
				DateTimeParser.parse(result, value, 0);
			}

			if(value.length > 7) {
				result.append("\n");
				DayOfWeekParser.parse(result, value, 7);
			}

			if(value.length > 8) {
				result.append("\n");
				result.append("Fractions256: ");
				result.append(value[8] & 0x00ff);
			}

			// A zero reason byte prints no line at all.
			if(value.length > 9 && value[9] != 0) {
				result.append("\n");
				result.append("Adjust Reason: ");
				int adjustReason = value[9] & 0x00ff;
				if ((adjustReason & 0x01) != 0) result.append("Manual Time Update,");
				if ((adjustReason & 0x02) != 0) result.append("External Reference Time Update,");
				if ((adjustReason & 0x04) != 0) result.append("Change of Time Zone,");
				if ((adjustReason & 0x08) != 0) result.append("Change of DST,");
				// Strips the comma left by the last matched flag, so 0x05 yields "Manual Time
				// Update,Change of Time Zone".
				if ((adjustReason & 0x0F) != 0) result.deleteCharAt(result.length() - 1);
			}

			transStr = result.toString();
		}

		return transStr;
	}
}
