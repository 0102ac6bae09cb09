/*
 * Decodes the Bluetooth Glucose Measurement Context characteristic (0x2A34) into multi-line text.
 * parse reads a flags byte and a sequence number. It then walks the optional fields in a fixed
 * order, reading each only when its flag bit is set and moving a running offset past every field
 * it consumes. The static lookup methods turn one-byte or one-nibble codes into labels. Any code
 * they do not list falls back to a reserved text that shows the raw number.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class GlucoseMeasurementContext extends DefinedUuid {

	final private static int UNIT_kg = 0x00;
	final private static int UNIT_l = 0x01;

	public GlucoseMeasurementContext() {
		super(BleUuid.from(0x2A34), "Glucose Measurement Context", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		StringBuilder text = new StringBuilder();

		// Bits 0 to 7 of this byte each control one part of the layout below; bit 5 changes only
		// the unit label printed for medication, and bit 7 shifts where the optional fields start.
		final int flags = HexEndian.fromByte(data, 0, 1, false);

		final boolean carbohydratePresent = (flags & (1 << 0)) > 0;
		final boolean mealPresent = (flags & (1 << 1)) > 0;
		final boolean testerHealthPresent = (flags & (1 << 2)) > 0;
		final boolean exercisePresent = (flags & (1 << 3)) > 0;
		final boolean medicationPresent = (flags & (1 << 4)) > 0;
		final boolean medicationUnitUnitLitre = (flags & (1 << 5)) > 0; // 0 is kg, 1 is l
		final boolean hba1c = (flags & (1 << 6)) > 0;
		final boolean extendedFlag = (flags & (1 << 7)) > 0;

		int sequenceNumber = HexEndian.fromByte(data, 1, 2, false);

		text.append("Sequence number: ").append(sequenceNumber);

		// Optional fields follow the flags byte and the two-byte sequence number, so they start at
		// offset 3, or at offset 4 when bit 7 is set.
		int i = extendedFlag ? 4 : 3; // extended flags are not handled

		// The blocks must be read in this order, since each block's offset depends on the sizes of
		// all present blocks before it; a carbohydrate block is 3 bytes (a one-byte id, then a
		// two-byte float), so with bits 0 and 1 set and no extended flag the meal byte sits at
		// offset 6.
		if (carbohydratePresent) {
			final int carbohydrateId = HexEndian.fromByte(data, i, 1, false);
			final float carbohydrateValue = BleValueFormat.getFloatValue(data, i + 1, 2);
			i += 3;
			text.append("\nCarbohydrate: ").append(getCarbohydrate(carbohydrateId)).append(" (").append(carbohydrateValue)
					.append("kg").append(")");
		}

		if (mealPresent) {
			final int mealId = HexEndian.fromByte(data, i, 1, false);
			text.append("\nMeal: ").append(getMeal(mealId));

			i += 1;
		}

		if (testerHealthPresent) {
			final int testerHealth = HexEndian.fromByte(data, i, 1, false);
			// The high nibble is the tester code and the low nibble the health code: a byte of
			// 0x15 gives tester 1, "Self", and health 5, "No health issues".
			final int testerId = (testerHealth & 0xF0) >> 4;
			final int healthId = testerHealth & 0x0F;
			i += 1;

			text.append("\nTester: ").append(getTester(testerId)).append("\nHealth: ").append(getHealth(healthId));
		}

		if (exercisePresent) {
			// A two-byte duration printed as seconds, then a one-byte intensity printed as a
			// percentage, making a 3-byte block.
			final int duration = HexEndian.fromByte(data, i, 2, false);
			final int intensity = HexEndian.fromByte(data, i + 2, 1, false);
			i += 3;

			text.append("\nExercise duration: ").append(duration).append("s (intensity ").append(intensity).append("%)");
		}

		if (medicationPresent) {
			final int medicationId = HexEndian.fromByte(data, i, 1, false);
			final float medicationValue = BleValueFormat.getFloatValue(data, i + 1, 2);
			i += 3;

			// The unit label comes from flag bit 5: set gives "l", clear gives "kg".
			text.append("\nMedication: ").append(getMedicationId(medicationId)).append(" (").append(medicationValue).append(medicationUnitUnitLitre ? "l" : "kg").append(")");
		}

		if (hba1c) {
			// HbA1c is the last block read, so the offset is not advanced after it.
			final float hba1cValue = BleValueFormat.getFloatValue(data, i, 2);
			text.append("\nHbA1c: ").append(hba1cValue).append("%");
		}

		return text.toString();
	}

	/**
	 * Maps the carbohydrate id byte to a meal name; 0 and any value above 7 give the reserved text
	 * with the number.
	 */
	private static String getCarbohydrate(final int id) {
		switch (id) {
		case 1 /* 0x01 */:
			return "Breakfast";
		case 2 /* 0x02 */:
			return "Lunch";
		case 3 /* 0x03 */:
			return "Dinner";
		case 4 /* 0x04 */:
			return "Snack";
		case 5 /* 0x05 */:
			return "Drink";
		case 6 /* 0x06 */:
			return "Supper";
		case 7 /* 0x07 */:
			return "Brunch";
		default:
			return "Reserved for future use (" + id + ")";
		}
	}
	private static String getMeal(final int id) {
		switch (id) {
		case 1 /* 0x01 */:
			return "Preprandial (before meal)";
		case 2 /* 0x02 */:
			return "Postprandial (after meal)";
		case 3 /* 0x03 */:
			return "Fasting";
		case 4 /* 0x04 */:
			return "Casual (snacks, drinks, etc.)";
		case 5 /* 0x05 */:
			return "Bedtime";
		default:
			return "Reserved for future use (" + id + ")";
		}
	}
	/**
	 * The tester code comes from a 4-bit nibble, so it ranges from 0 to 15, and 15 marks the value
	 * as not available.
	 */
	private static String getTester(final int id) {
		switch (id) {
		case 1 /* 0x01 */:
			return "Self";
		case 2 /* 0x02 */:
			return "Health Care Professional";
		case 3 /* 0x03 */:
			return "Lab test";
		case 15 /* 0x0F */:
			return "Tester value not available";
		default:
			return "Reserved for future use (" + id + ")";
		}
	}
	private static String getHealth(final int id) {
		switch (id) {
		case 1 /* 0x01 */:
			return "Minor health issues";
		case 2 /* 0x02 */:
			return "Major health issues";
		case 3 /* 0x03 */:
			return "During menses";
		case 4 /* 0x04 */:
			return "Under stress";
		case 5 /* 0x05 */:
			return "No health issues";
		case 15 /* 0x0F */:
			return "Health value not available";
		default:
			return "Reserved for future use (" + id + ")";
		}
	}
	private static String getMedicationId(final int id) {
		switch (id) {
		case 1 /* 0x01 */:
			return "Rapid acting insulin";
		case 2 /* 0x02 */:
			return "Short acting insulin";
		case 3 /* 0x03 */:
			return "Intermediate acting insulin";
		case 4 /* 0x04 */:
			return "Long acting insulin";
		case 5 /* 0x05 */:
			return "Pre-mixed insulin";
		default:
			return "Reserved for future use (" + id + ")";
		}
	}
}
