/*
 * Decodes the RSC Measurement characteristic (0x2A53) into speed, cadence, optional stride length
 * and total distance, and a walking or running status. Fields are read at a running index whose
 * position depends on which optional flags are set. Everything is formatted together at the end
 * with Locale.US, so decimals use a dot.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.Locale;
import java.util.UUID;

public class RSCMeasurement extends DefinedUuid {

	private static final byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 0x01;
	private static final byte TOTAL_DISTANCE_PRESENT = 0x02;
	private static final byte WALKING_OR_RUNNING_STATUS_BITS = 0x04;

	public RSCMeasurement() {
		super(BleUuid.from(0x2A53), "RSC Measurement", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		// 1) on 8bit the flags:
		final int flags = data[0];
		// data[0] is sign-extended when widened to int, but only bits 0 to 2 are tested, so the
		// sign has no effect.
		final boolean strideLengthPresent = (flags & INSTANTANEOUS_STRIDE_LENGTH_PRESENT) > 0;
		final boolean totalDistancePresent = (flags & TOTAL_DISTANCE_PRESENT) > 0;
		final boolean running = (flags & WALKING_OR_RUNNING_STATUS_BITS) > 0;

		// 2) Instantaneous Speed [1/256 m/s] (16bits)
		final float speed = (float) HexEndian.fromByte(data, 1, 2, false) / 256.0f;
		// Speed is divided by 256, so a raw 768 gives 3.00 m/s; cadence then sits at offset 3.
		int dataIndex = 3;

		// 3) Instantaneous Cadence [1/min. = RPM] (8bits)
		final int cadence = HexEndian.fromByte(data, dataIndex, 1, false);
		dataIndex += 1;

		// 4) [Options] Instantaneous stride length in [1/100 m] (16bits)
		float strideLength = 0;
		if (strideLengthPresent) {
			// A raw 150 gives a stride length of 1.50 m.
			strideLength = (float) HexEndian.fromByte(data, dataIndex, 2, false) / 100.0f;
			dataIndex += 2;
		}

		// 5) [Options] Total Distance in [1/10m] (32bits)
		float totalDistance = 0;
		if (totalDistancePresent) {
			// Read as a long over four bytes so the full unsigned 32-bit range fits; a raw 12345
			// prints as 1234.5 m. The index is not advanced because nothing is read after this
			// field.
			totalDistance = (float) HexEndian.fromByteLong(data, dataIndex, 4, false) / 10.0f;
		}

		StringBuilder sb = new StringBuilder();

		sb.append(String.format(Locale.US, "Speed: %.2f m/s, Cadence: %d RPM,\n", speed, cadence));
		if (strideLengthPresent)
			sb.append(String.format(Locale.US, "Instantaneous Stride Length: %.2f m,\n", strideLength));
		if (totalDistancePresent)
			sb.append(String.format(Locale.US, "Total Distance: %.1f m,\n", totalDistance));
		// Bit 2 set means running and clear means walking; no other state is shown.
		if (running)
			sb.append("Status: RUNNING");
		else
			sb.append("Status: WALKING");
		return sb.toString();
	}
}
