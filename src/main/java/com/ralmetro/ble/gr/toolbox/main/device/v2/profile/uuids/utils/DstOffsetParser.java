package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils;

/**
 * This class provides a method to parse the daylight saving time offset value.
 */
@SuppressWarnings("unused")
public class DstOffsetParser {
	/**
	 * Parses the daylight saving time offset value into English text. The result will be stored in the given StringBuilder.
	 * @param builder StringBuilder used to append the text.
	 * @param value The value.
	 * @param offset Value offset.
	 */
	public static void parse(StringBuilder builder, byte[] value, int offset) {
		// A null array or an offset past the end reads as 0 and prints "Standard Time". The 0xff
		// mask is what lets case 0xFF match a byte that Java reads as -1.
		int dst = value == null || offset >= value.length ? 0 : value[offset] & 0xff;
		builder.append("DST Offset: ");
		// Only these four offsets and 0xFF have names. Any other byte, such as 0x01 or 0x06,
		// prints as RFU(n).
		switch (dst) {
			case 0x00: builder.append("Standard Time"); break;
			case 0x02: builder.append("+0.5h"); break;
			case 0x04: builder.append("+1h"); break;
			case 0x08: builder.append("+2h"); break;
			case 0xFF: builder.append("Unknown"); break;
			default: builder.append("RFU(").append(dst).append(")"); break;
		}
	}
}
