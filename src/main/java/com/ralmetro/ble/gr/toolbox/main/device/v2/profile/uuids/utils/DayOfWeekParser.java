package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils;

/**
 * This class provides a method to parse the day of week value.
 */
public class DayOfWeekParser {

	/**
	 * The raw byte is the array index, so 0 must stay "Unknown" and 1 to 7 must stay Monday to
	 * Sunday in this order.
	 */
	private static final String WEEKS[] = {"Unknown", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};


	/**
	 * Parses the day of week value into English text. The result will be stored in the given StringBuilder.
	 * @param builder StringBuilder used to append the text.
	 * @param value The value.
	 * @param offset Value offset.
	 */
	public static void parse(StringBuilder builder, byte[] value, int offset) {
		// A null array or an offset past the end reads as 0 and prints "Unknown". The 0xff mask
		// keeps bytes above 127 positive, so 200 prints RFU(200).
		int day = value == null || offset >= value.length ? 0 : value[offset] & 0xff;
		if (day < WEEKS.length)
			builder.append(WEEKS[day]);
		else
			builder.append("RFU(").append(day).append(")");
	}
}
