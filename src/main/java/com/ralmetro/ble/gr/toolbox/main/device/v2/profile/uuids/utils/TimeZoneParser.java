package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils;

import java.util.Locale;

/**
 * This class provides a method to parse the time zone value.
 */
@SuppressWarnings("unused")
public class TimeZoneParser {


	/**
	 * Parses the time zone value into English text. The result will be stored in the given StringBuilder.
	 * @param builder StringBuilder used to append the text.
	 * @param value The value.
	 * @param offset Value offset.
	 */
	public static void parse(StringBuilder builder, byte[] value, int offset) {
		// This byte is left signed, unlike the other parsers, because the zone is a signed count
		// of 15-minute steps. Missing data reads as 0, which prints UTC +00:00.
		byte zone = value == null || offset >= value.length ? 0 : value[offset];
		// -128 is the one value outside the range that has a name.
		if (zone == -128)
			builder.append("Time Zone: Unknown ");
		else if (zone >= -48 && zone <= 56) {
			// The sign is added separately and abs() feeds the format. For example, -22 gives -330
			// minutes, printed as "UTC -05:30".
			int minutes = zone * 15;
			builder.append("Time Zone: UTC ").append((minutes < 0 ? "-" : "+")).append(String.format(Locale.US, "%02d:%02d", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
		} else
			builder.append("RFU(").append(zone).append(")");
	}
}
