package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils;

/**
 * This class provides a method to parse the time source value.
 */
@SuppressWarnings("unused")
public class TimeSourceParser {
	/**
	 * The raw byte is the array index, so these entries must keep their order, with 0 meaning
	 * "Unknown".
	 */
	private static final String[] TIME_SOURCES = {"Unknown", "Network Time Protocol", "GPS", "Radio Time Signal",
			"Manual", "Atomic Clock", "Cellular Network"};


	/**
	 * Parses the time source value into English text.
	 * The result will be stored in the given StringBuilder.
	 * @param builder StringBuilder used to append the text.
	 * @param value The value.
	 * @param offset Value offset.
	 */
	public static void parse(StringBuilder builder, byte[] value, int offset) {
		// A null array or an offset past the end reads as 0 and prints "Unknown". Values from 7 up
		// print as RFU(n).
		final int timeSource = value == null || offset >= value.length ? 0 : value[offset] & 0xff;
		builder.append("Time Source: ");
		if (timeSource < TIME_SOURCES.length)
			builder.append(TIME_SOURCES[timeSource]);
		else
			builder.append("RFU(").append(timeSource).append(")");
	}
}
