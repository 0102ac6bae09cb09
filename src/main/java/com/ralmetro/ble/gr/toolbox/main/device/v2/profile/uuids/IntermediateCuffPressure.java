/*
 * Decodes the Intermediate Cuff Pressure characteristic (0x2A36) into text. A flags byte chooses
 * the pressure unit and which optional blocks follow: timestamp, pulse rate, user ID and
 * measurement status. The code reads these blocks in that order at a running offset, so each
 * block's position depends on the blocks present before it.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class IntermediateCuffPressure extends DefinedUuid {

	public IntermediateCuffPressure() {
		super(BleUuid.from(0x2A36), "Intermediate Cuff Pressure", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		StringBuilder text = new StringBuilder();

		final int flags = HexEndian.fromByte(data, 0, 1, false);

		final boolean unitUnitKPa = (flags & 0b1) > 0; // 0 is mmHg, 1 is kPa
		final boolean timeStampPresent = (flags & 0b10) > 0;
		final boolean pulseRatePresent = (flags & 0b100) > 0;
		final boolean userIdPresent = (flags & 0b1000) > 0;
		final boolean measurementStatusPresent = (flags & 0b10000) > 0;

		// Only the two bytes at offset 1 are read and printed as the cuff pressure; offsets 3 to 6
		// are skipped unread, which is why the optional blocks begin at 7.
		final float valueSystolic = BleValueFormat.getFloatValue(data, 1, 2);

		text.append("Cuff pressure: ").append(valueSystolic).append(unitUnitKPa ? "kPa" : "mmHg");

		// index of next value 7
		int i = 7;

		// The timestamp block is seven bytes: a two-byte year, then month (1-12; Calendar counts
		// from 0), day, hour, minute and second at one byte each.
		if (timeStampPresent) {
			// Calendar.getInstance starts from the current time in the default zone, and the
			// fields below overwrite year through second.
			final Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, HexEndian.fromByte(data, i, 2, false));
			calendar.set(Calendar.MONTH, HexEndian.fromByte(data, i + 2, 1, false) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, HexEndian.fromByte(data, i + 3, 1, false));
			calendar.set(Calendar.HOUR_OF_DAY, HexEndian.fromByte(data, i + 4, 1, false));
			calendar.set(Calendar.MINUTE, HexEndian.fromByte(data, i + 5, 1, false));
			calendar.set(Calendar.SECOND, HexEndian.fromByte(data, i + 6, 1, false));

			i += 7;

			// Prints the time as hours:minutes:seconds, then day.month.year, with the day not
			// zero-padded.
			text.append(String.format(Locale.US, "\nTimestamp: %1$tT %1$te.%1$tm.%1$tY", calendar));
		}

		if (pulseRatePresent) {
			// The pulse rate is a two-byte value read as a float.
			final float fpulse = BleValueFormat.getFloatValue(data, i, 2);
			i += 2;

			text.append("\nPulse: ").append(fpulse);
		}

		if (userIdPresent) {
			final int userId = HexEndian.fromByte(data, i, 1, false);
			i += 1;

			text.append("\nUser ID: ").append(userId);
		}

		if (measurementStatusPresent) {
			// The status is a two-byte bit field; each set bit appends its own line, so several
			// messages can appear together.
			final int measurementStatus = HexEndian.fromByte(data, i, 2, false);

			if ((measurementStatus & 0b1) > 0) {
				text.append("\nBody movement detected");
			}
			if ((measurementStatus & 0b10) > 0) {
				text.append("\nCuff too lose");
			}
			if ((measurementStatus & 0b100) > 0) {
				text.append("\nIrregular pulse detected");
			}
			// Bits 3 and 4 form one two-bit field: 01 means above the upper limit, 10 means below
			// the lower limit, 11 is reserved, and 00 prints nothing.
			if ((measurementStatus & (0b11 << 3)) == (0b01 << 3)) {
				text.append("\nPulse rate exceeds upper limit");
			}
			if ((measurementStatus & (0b11 << 3)) == (0b10 << 3)) {
				text.append("\nPulse rate is less than lower limit");
			}
			if ((measurementStatus & (0b11 << 3)) == (0b11 << 3)) {
				text.append("\nPulse rate range: Reserved for future use ");
			}
			if ((measurementStatus & (1 << 5)) > 0) {
				text.append("\nImproper measurement position");
			}
		}

		return text.toString();
	}
}
