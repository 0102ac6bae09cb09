/*
 * Decodes the Local Time Information characteristic (0x2A0F), a time-zone byte followed by a
 * DST-offset byte, into two lines through TimeZoneParser and DstOffsetParser. Besides raw bytes,
 * it accepts an ASCII form beginning with ':', which is first turned into the same two bytes.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils.DstOffsetParser;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.utils.TimeZoneParser;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexBuilder;

import java.util.UUID;

public class LocalTimeInformation extends DefinedUuid {

	public LocalTimeInformation() {
		super(BleUuid.from(0x2A0F), "Local Time Information", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, byte[] data) {
		if (data == null)
			return "NULL";

		StringBuilder sb = new StringBuilder(64);

		if (data.length < 2)
			return "NULL";

		// The text form needs at least 4 bytes; a 2-byte value starting with ':' is still read as
		// raw data, and a 3-byte one ends as "NULL".
		if (data[0] == ':' && data.length >= (4)) {// check the :HH-MM type

			int[] hhmm = { 0, 0 };
			int i = 1;
			int n = 0;
			boolean isNegative = false;
			// Trace for ":-05-04": the leading '-' sets isNegative, the digits give 5, and the
			// next '-' moves to the second slot and negates the first, so hhmm becomes {-5, 4};
			// any character other than a digit or '-' returns "NULL".
			while (i < data.length) {
				if (data[i] <= '9' && data[i] >= '0') {
					hhmm[n] = hhmm[n] * 10 + data[i] - '0';
					i++;
					continue;
				}

				// day light saving time offset should have '-'
				if ('-' != data[i])
					return "NULL";

				// DST offset will start with '-' such as "-00"
				// time zone offset will start with "-NN-"
				if (i == 1) {
					isNegative = true;
				} else {
					n++;
					if (isNegative) {
						hhmm[0] = -hhmm[0];
					}
				}

				i++;
			}

			// Each value is packed into one byte, so the text form continues through the same
			// two-byte check below.
			HexBuilder builder = new HexBuilder(2);
			builder.put(hhmm[0], 1);
			builder.put(hhmm[1], 1);
			data = builder.getBuffer();
		}

		// Only exactly two bytes are accepted: byte 0 goes to the time-zone parser and byte 1 to
		// the DST-offset parser.
		if (data.length == 2) { // spec data

			TimeZoneParser.parse(sb, data, 0);
			sb.append("\n");
			DstOffsetParser.parse(sb, data, 1);

			return sb.toString();
		}

		// error data
		return "NULL";

	}

}
