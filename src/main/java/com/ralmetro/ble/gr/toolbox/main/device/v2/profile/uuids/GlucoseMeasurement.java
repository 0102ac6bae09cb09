/*
 * Decodes a glucose measurement record into multi-line text. The flags byte decides which optional
 * fields are present, and parse walks a running index through them in a fixed order: time offset,
 * then concentration with its type-and-location byte, then status. Sequence number and base time
 * always sit at fixed positions, and each optional block advances the index only when its flag is
 * set, so every later field is read at the right offset. The helpers then turn the decoded codes
 * into labels.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class GlucoseMeasurement extends DefinedUuid {
	private static final int UNIT_kgpl = 0;
	private static final int UNIT_molpl = 1;

	private static final int STATUS_DEVICE_BATTERY_LOW = 0x01;
	private static final int STATUS_SENSOR_MALFUNCTION = 0x02;
	private static final int STATUS_SAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT = 0x04;
	private static final int STATUS_STRIP_INSERTION_ERROR = 0x08;
	private static final int STATUS_STRIP_TYPE_INCORRECT_FOR_DEVICE = 0x10;
	private static final int STATUS_SENSOR_RESULT_TOO_HIGH = 0x20;
	private static final int STATUS_SENSOR_RESULT_TOO_LOW = 0x40;
	private static final int STATUS_SENSOR_TEMPERATURE_TOO_HIGH = 0x80;
	private static final int STATUS_SENSOR_TEMPERATURE_TOO_LOW = 0x100;
	private static final int STATUS_SENSOR_READ_INTERRUPTED = 0x200;
	private static final int STATUS_GENERAL_DEVICE_FAULT = 0x400;
	private static final int STATUS_TIME_FAULT = 0x800;

	public GlucoseMeasurement() {
		super(BleUuid.from(0x2A18), "Glucose Measurement", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] value) {
		final StringBuilder builder = new StringBuilder();

		// Bit 0 marks a time offset, bit 1 a concentration block, bit 2 selects mol/l over kg/l,
		// bit 3 a status word, and bit 4 that context information follows.
		final int flags = HexEndian.fromByte(value, 0, 1, false);
		final boolean hasTimeOffset = (flags & 0x01) > 0;
		final boolean hasConcentration = (flags & 0x02) > 0;
		final boolean concentrationTypeIsMolpl = (flags & 0x04) > 0;
		final boolean hasStatus = (flags & 0x08) > 0;
		final boolean contextInfoFollows = (flags & 0x10) > 0;

		final int sequenceNumber = HexEndian.fromByte(value, 1, 2, false);
		builder.append("Sequence Number: ").append(sequenceNumber);
		// Base time takes the seven bytes from offset 3 up to 9, which is why the optional fields
		// begin at index 10.
		builder.append("\nBase Time: ").append(DateTimeParser.parse(value, 3));

		float concentration = 0;
		int type = 0;
		int location = 0;
		int statusId = 0;

		int index = 10;
		if (hasTimeOffset) {
			// The cast to short shows the offset as a signed count of minutes, so a raw 0xFFFE
			// prints as -2.
			final short timeOffset = (short) HexEndian.fromByte(value, 10, 2, false);
			builder.append("\nTime Offset: ").append(timeOffset).append(" min");
			index += 2;
		}
		if (hasConcentration) {
			// The concentration is a two-byte float decoded by BleValueFormat. The next byte packs
			// the sample type in its high nibble and the location in its low nibble, so 0x11 gives
			// Capillary Whole blood from a Finger.
			concentration = BleValueFormat.getFloatValue(value, index, 2);
			final int concentrationTypeAndLocation = HexEndian.fromByte(value, index + 2, 1, false);
			type = (concentrationTypeAndLocation & 0xF0) >> 4;
			location = concentrationTypeAndLocation & 0x0F;
			index += 3;
		}
		// Status follows whichever optional blocks came before it: it is at index 10 with neither,
		// 12 after a time offset only, 13 after concentration only, and 15 after both.
		if (hasStatus) {
			statusId = HexEndian.fromByte(value, index, 2, false);
		}

		if (hasConcentration) {
			// The unit label comes from bit 2 of the flags rather than from anything stored with
			// the value.
			builder.append("\nGlucose Concentration: ").append(concentration).append(!concentrationTypeIsMolpl ? " kg/l" : " mol/l");
			builder.append("\nSample Type: ").append(getType(type));
			builder.append("\nSample Location: ").append(getLocation(location));
		}

		if (hasStatus) {
			// Each set status bit adds its own line after the "Status:" label, and a zero word
			// adds nothing.
			builder.append("\nStatus:").append(getStatusAnnunciation(statusId));
		}

		builder.append("\nContext information follows: ").append(contextInfoFollows);

		return builder.toString();
	}

	/**
	 * The type is a 4-bit value, so codes 1 to 10 have names and 0 and 11 to 15 fall back to the
	 * reserved text.
	 */
	private static String getType(final int value) {
		switch (value) {
			case 1:
				return "Capillary Whole blood";
			case 2:
				return "Capillary Plasma";
			case 3:
				return "Venous Whole blood";
			case 4:
				return "Venous Plasma";
			case 5:
				return "Arterial Whole blood";
			case 6:
				return "Arterial Plasma";
			case 7:
				return "Undetermined Whole blood";
			case 8:
				return "Undetermined Plasma";
			case 9:
				return "Interstitial Fluid (ISF)";
			case 10:
				return "Control Solution";
		}

		return "Reserved for future use (" + value + ")";
	}

	/**
	 * Location codes 1 to 4 and 15 have names, and any other nibble value gets the reserved text.
	 */
	private static String getLocation(final int value) {
		switch (value) {
			case 1:
				return "Finger";
			case 2:
				return "Alternate Site Test (AST)";
			case 3:
				return "Earlobe";
			case 4:
				return "Control solution";
			case 15:
				return "Value not available";
		}
		return "Reserved for future use (" + value + ")";
	}

	/**
	 * Tests the twelve defined bits independently and adds a newline-prefixed line for each one
	 * set, so combined faults all appear, while bits above 0x800 are ignored.
	 */
	private static String getStatusAnnunciation(final int flags) {
		final StringBuilder builder = new StringBuilder();
		if ((flags & STATUS_DEVICE_BATTERY_LOW) > 0) {
			builder.append("\nDevice battery low at time of measurement");
		}
		if ((flags & STATUS_SENSOR_MALFUNCTION) > 0) {
			builder.append("\nSensor malfunction or faulting at time of measurement");
		}
		if ((flags & STATUS_SAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT) > 0) {
			builder.append("\nSample size for blood or control solution insufficient at time of measurement");
		}
		if ((flags & STATUS_STRIP_INSERTION_ERROR) > 0) {
			builder.append("\nStrip insertion error");
		}
		if ((flags & STATUS_STRIP_TYPE_INCORRECT_FOR_DEVICE) > 0) {
			builder.append("\nStrip type incorrect for device");
		}
		if ((flags & STATUS_SENSOR_RESULT_TOO_HIGH) > 0) {
			builder.append("\nSensor result higher than the device can process");
		}
		if ((flags & STATUS_SENSOR_RESULT_TOO_LOW) > 0) {
			builder.append("\nSensor result lower than the device can process");
		}
		if ((flags & STATUS_SENSOR_TEMPERATURE_TOO_HIGH) > 0) {
			builder.append("\nSensor temperature too high for valid test/result at time of measurement");
		}
		if ((flags & STATUS_SENSOR_TEMPERATURE_TOO_LOW) > 0) {
			builder.append("\nSensor temperature too low for valid test/result at time of measurement");
		}
		if ((flags & STATUS_SENSOR_READ_INTERRUPTED) > 0) {
			builder.append("\nSensor read interrupted because strip was pulled too soon at time of measurement");
		}
		if ((flags & STATUS_GENERAL_DEVICE_FAULT) > 0) {
			builder.append("\nGeneral device fault has occurred in the sensor");
		}
		if ((flags & STATUS_TIME_FAULT) > 0) {
			builder.append("\nTime fault has occurred in the sensor and time may be inaccurate");
		}
		return builder.toString();
	}
}
