package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils;

/**
 * This class provides a method to parse the time accuracy value.
 */
@SuppressWarnings("unused")
public class TimeAccuracyParser {

	/**
	 * Parses the time accuracy value into s or a info text.
	 * The result will be stored in the given StringBuilder.
	 * @param builder StringBuilder used to append the text.
	 * @param value The value.
	 * @param offset Value offset.
	 */
	public static void parse(StringBuilder builder, byte[] value, int offset) {
		// A null array or an offset past the end reads as 0 and prints "0.0s".
		final int accuracy = value == null || offset >= value.length ? 0 : value[offset] & 0xff;
		builder.append("Time Accuracy: ");
		// The two top codes are markers. Every other value counts eighths of a second, so 0x10
		// gives 16 / 8.0 = 2.0s and 0xfd, the largest, gives 31.625s.
		if (accuracy == 0xff)
			builder.append("Unknown");
		else if (accuracy == 0xfe)
			builder.append(">31.625s");
		else
			builder.append(accuracy / 8.0).append("s");
	}
}
