/*
 * Decodes a pressure measurement into labelled lines: three fixed pressures in the unit chosen by
 * bit 0 of the flags byte, then optional timestamp, pulse, user id and status fields in that
 * order. Each optional field is read only when its flag is set and enough bytes remain, and offset
 * tracks where the next one starts, moving past each field read.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class BloodPressureMeasurement extends DefinedUuid {
    /**
     * Bit masks tested against the first byte; all lie below 0x80, so testing them against the
     * signed flag byte works the same as an unsigned read.
     */
    private static final byte FLAG_BLOOD_PRESSURE_UNITS = 1 << 0;
    private static final byte FLAG_TIMESTAMP = 1 << 1;
    private static final byte FLAG_PULSE_RATE = 1 << 2;
    private static final byte FLAG_USER_ID = 1 << 3;
    private static final byte FLAG_MEASUREMENT_STATUS = 1 << 4;

    public BloodPressureMeasurement() {
        super(BleUuid.from(0x2A35), "Blood Pressure Measurement", true);
    }


    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        // The fixed part is the flags byte, then systolic, diastolic and mean arterial pressure as
        // two-byte floats at offsets 1, 3 and 5. Optional fields therefore start at 7. A value
        // shorter than that gives "NULL", and an optional field cut off is left out.
        if (value == null || value.length < 7) {
            return "NULL";
        }
        byte flag = value[0];
        float systolic = BleValueFormat.getFloatValue(value, 1, 2);
        float diastolic = BleValueFormat.getFloatValue(value, 3, 2);
        float meanArterialPressure = BleValueFormat.getFloatValue(value, 5, 2);
        final HexStringBuilder b = new HexStringBuilder();
        final String unit = ((flag & FLAG_BLOOD_PRESSURE_UNITS) != 0) ? " kPa" : " mmHg";

        // Each fixed line ends with a break, so the timestamp follows with no newLine of its own,
        // while later optional fields add one before their text.
        b.append("Systolic: ").append(systolic).append(unit).newLine()
                .append("Diastolic: ").append(diastolic).append(unit).newLine()
                .append("Mean Arterial Pressure: ").append(meanArterialPressure).append(unit).newLine();

        int offset = 7;
        // The timestamp takes seven bytes: a two-byte year through HexEndian.fromByte, then one
        // byte each for month, day, hour, minutes and seconds.
        if ((flag & FLAG_TIMESTAMP) != 0 && value.length >= offset + 7) {
            final int year = HexEndian.fromByte(value, offset, 2, false);
            final int month = value[offset + 2];
            final int day = value[offset + 3];
            final int hour = value[offset + 4];
            final int minutes = value[offset + 5];
            final int seconds = value[offset + 6];
            offset += 7;
            b.append("Timestamp: ");
            // The year is appended as is, then the other parts zero-padded to two digits, with
            // dashes between date parts and colons between time parts.
            b.append(year).format("-%02d-%02d %02d:%02d:%02d", month, day, hour, minutes, seconds);
        }
        if ((flag & FLAG_PULSE_RATE) != 0 && value.length >= offset + 2) {
            final float pulse = BleValueFormat.getFloatValue(value, offset, 2);
            offset += 2;
            b.newLine().append("Pulse: ").append(pulse);
        }
        if ((flag & FLAG_USER_ID) != 0 && value.length >= offset + 1) {
            final int id = HexEndian.fromByte(value, offset, 1, false);
            offset += 1;
            b.newLine().append("User ID: ");
            // 0xff is shown as Unknown instead of a number.
            if (id == 0xff) {
                b.append("Unknown");
            } else {
                b.append(id);
            }
        }
        if ((flag & FLAG_MEASUREMENT_STATUS) != 0 && value.length >= offset + 2) {
            final int measurementStatus = HexEndian.fromByte(value, offset, 2, false);
            if ((measurementStatus & 0x1) != 0) {
                b.newLine().append("Body movement detected");
            }
            if ((measurementStatus & 0x2) != 0) {
                b.newLine().append("Cuff too lose");
            }
            if ((measurementStatus & 0x4) != 0) {
                b.newLine().append("Irregular pulse detected");
            }
            // Bits 3 and 4 form one two-bit field: 0x08 means above the upper limit, 0x10 below
            // the lower limit, 0x18 is reported as RFU and 0 adds no line. E.g. status 0x0011
            // gives the body movement line plus the lower-limit line.
            final int pulseRateRange = measurementStatus & 0x18;

            if (pulseRateRange == 0x8) {
                b.newLine().append("Pulse rate exceeds upper limit");
            }
            if (pulseRateRange == 0x10) {
                b.newLine().append("Pulse rate is less than lower limit");
            }
            if (pulseRateRange == 0x18) {
                b.newLine().append("Pulse Rate Range Detection : RFU ");
            }
            if ((measurementStatus & 0x20) != 0) {
                b.newLine().append("Improper measurement position");
            }
        }

        return b.toString();
    }
}
