/*
 * Renders a seven-byte date-time field found at a given offset as "YYYY-MM-DD hh:mm:ss" text. The
 * characteristic and byte-array overloads both delegate to the StringBuilder variant, which lets
 * callers append the result into text they are already building.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralmetro.ble.libcomx.util.HexEndian;

public class DateTimeParser {
	public static String parse(final BluetoothGattCharacteristic c, final int offset) {
		return parse(c.getValue(), offset);
	}

	public static String parse(final byte[] data, final int offset) {
		final StringBuilder builder = new StringBuilder(20);
		parse(builder, data, offset);
		return builder.toString();
	}

	public static void parse(StringBuilder builder, final byte[] data, int offset) {
		int year;
		int month;
		int day;
		int hours;
		int minutes;
		int seconds;

		// Each field is read only when enough bytes remain after offset and is 0 otherwise, and a
		// null array makes every field 0, which prints as NA for the date parts and 00 for the
		// time parts.
		if (data != null) {
			int length = data.length - offset;
			year = length > 1 ? HexEndian.fromByte(data, offset, 2, false) : 0;
			month = length > 2 ? data[offset + 2] & 0xFF : 0;
			day = length > 3 ? data[offset + 3] & 0xFF : 0;
			hours = length > 4 ? data[offset + 4] & 0xFF : 0;
			minutes = length > 5 ? data[offset + 5] & 0xFF : 0;
			seconds = length > 6 ? data[offset + 6] & 0xFF : 0;
		} else {
			year = month = day = hours = minutes = seconds = 0;
		}

		valToString(year, 1582, 9999, true, builder);
		builder.append("-");
		valToString(month, 1, 12, true, builder);
		builder.append("-");
		valToString(day, 1, 31, true, builder);
		builder.append(" ");
		valToString(hours, 0, 23, false, builder);
		builder.append(":");
		valToString(minutes, 0, 59, false, builder);
		builder.append(":");
		valToString(seconds, 0, 59, false, builder);
	}

	/**
	 * Zero means unknown only for date fields, so a month of 0 prints "NA" while an hour of 0
	 * prints "00". Values outside min to max print as RFU with the raw number, for example month
	 * 13 gives "RFU(13)", and in-range values below 10 get a leading zero.
	 */
	private static void valToString(int val, int min, int max, boolean unknownAtZero, StringBuilder builder) {
		if (val == 0 && unknownAtZero) {
			builder.append("NA");
		} else if (val < min || val > max) {
			builder.append("RFU(").append(val).append(")");
		} else {
			if (val < 10) builder.append("0");
			builder.append(val);
		}
	}
}
