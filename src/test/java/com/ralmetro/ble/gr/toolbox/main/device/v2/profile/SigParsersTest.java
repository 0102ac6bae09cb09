/*
 * Checks the SIG value parsers looked up in DefinedUuidDatabase by 16-bit UUID. Each case builds a
 * little-endian payload from int literals and compares the parser's text, whole or by prefix and
 * suffix. The cases cover flag bits that add fields, scaled integers, SFLOAT and FLOAT values,
 * date-time fields, reserved enum values and wrong payload lengths. One case checks a descriptor
 * that borrows the parser of another characteristic.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmetro.ble.libble.BleUuid;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

/**
 * The SIG value parsers as the GATT browser finds them in DefinedUuidDatabase.
 */
public class SigParsersTest {
    /**
     * Each int is narrowed to a byte, so 0xFF becomes -1; the entry must be translatable, because
     * only such entries are expected to parse.
     */
    private static String parse(int uuid16, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        DefinedUuid du = DefinedUuidDatabase.get(BleUuid.from(uuid16));
        assertTrue(du.translatable);
        return du.parse(du.uuid, data);
    }

    @Test
    public void databaseNamesServicesAndLeavesUnknownOut() {
        DefinedUuid hrs = DefinedUuidDatabase.get(BleUuid.from(0x180D));
        assertEquals("Heart Rate", hrs.name);
        assertFalse(hrs.translatable);
        assertEquals("Client Characteristic Configuration", DefinedUuidDatabase.get(BleUuid.CCCD).name);
        assertNull(DefinedUuidDatabase.get(UUID.fromString("12345678-0000-1000-8000-00805f9b34fc")));
    }

    @Test
    public void temperatureFlagsAddUnitTimeAndType() {
        // FLOAT: the mantissa bytes 6D 01 00 read as 365 and the exponent byte 0xFF as -1, giving
        // 36.50, and flag 0x00 keeps Celsius. Flag 0x07 turns the unit to Fahrenheit and adds
        // seven date-time bytes (0x07E8 = 2024) and one type byte.
        assertEquals("36.50°C", parse(0x2A1C, 0x00, 0x6D, 0x01, 0x00, 0xFF));
        assertEquals("36.50°F\nTime: 2024-05-15 10:30:00\nType: Ear (usually ear lobe)",
                parse(0x2A1C, 0x07, 0x6D, 0x01, 0x00, 0xFF, 0xE8, 0x07, 0x05, 0x0F, 0x0A, 0x1E, 0x00, 0x03));
        assertEquals("Reserved value (10)", parse(0x2A1D, 10));
        assertEquals("2024-05-15 10:30:00", parse(0x2A08, 0xE8, 0x07, 0x05, 0x0F, 0x0A, 0x1E, 0x00));
    }

    @Test
    public void rscFlagsAddOrDropStrideAndDistance() {
        // Speed 0x0200 = 512 in 1/256 m/s gives 2.00 m/s, and cadence 0x50 is 80. Flags 0x07 add
        // stride 0x0096 = 150 cm, total distance 0x000004D2 = 1234 tenths of a metre, and the
        // running status.
        assertEquals("Speed: 2.00 m/s, Cadence: 80 RPM,\nStatus: WALKING", parse(0x2A53, 0x00, 0x00, 0x02, 0x50));
        assertEquals("Speed: 2.00 m/s, Cadence: 80 RPM,\nInstantaneous Stride Length: 1.50 m,\n"
                        + "Total Distance: 123.4 m,\nStatus: RUNNING",
                parse(0x2A53, 0x07, 0x00, 0x02, 0x50, 0x96, 0x00, 0xD2, 0x04, 0x00, 0x00));
    }

    /**
     * Weight 0x36B0 = 14000 × 0.005 gives 70.000 kg, BMI 0x00EB = 235 gives 23.5, and height
     * 0x06D6 = 1750 × 0.001 gives 1.750 m.
     */
    @Test
    public void healthMeasurementsReadTheirOptionalFields() {
        // Weight scale: user ID, BMI and height without a time stamp.
        assertEquals("Weight: 70.000 kilograms\nUser ID: 5\nBMI: 23.5\nHeight: 1.750 meters",
                parse(0x2A9D, 0x0C, 0xB0, 0x36, 0x05, 0xEB, 0x00, 0xD6, 0x06));
        // Cuff pressure 0x0079 = 121 is an SFLOAT with exponent 0. Flag 0x02 adds the time-stamp
        // bytes after the three pressures, here 2024, month 12, day 24.
        assertEquals("Cuff pressure: 121.0mmHg\nTimestamp: 10:30:00 24.12.2024",
                parse(0x2A36, 0x02, 0x79, 0x00, 0x50, 0x00, 0x5D, 0x00, 0xE8, 0x07, 0x0C, 0x18, 0x0A, 0x1E, 0x00));
        // Flag 0x01 adds the carbohydrate fields after sequence number 1: ID 0x01 reads as
        // Breakfast and the SFLOAT 0x0032 as 50.0.
        assertEquals("Sequence number: 1\nCarbohydrate: Breakfast (50.0kg)", parse(0x2A34, 0x01, 0x01, 0x00, 0x01, 0x32, 0x00));
    }

    @Test
    public void invalidLengthsAreMarked() {
        // One byte is too short for the height and yields NULL. The two bytes AF 00 = 175
        // hundredths give 1.75m.
        assertEquals("NULL", parse(0x2A8E, 0xAF));
        // Three bytes hold only the flags and one SFLOAT, so the result is NULL; the seven-byte
        // payload reads 121, 80 and 93.
        assertEquals("NULL", parse(0x2A35, 0x00, 0x79, 0x00));
        assertEquals("Systolic: 121.0 mmHg\nDiastolic: 80.0 mmHg\nMean Arterial Pressure: 93.0 mmHg\n",
                parse(0x2A35, 0x04, 0x79, 0x00, 0x50, 0x00, 0x5D, 0x00));
        assertEquals("1.75m", parse(0x2A8E, 0xAF, 0x00));
        // The trailing zero byte is dropped from the name. A 249-byte name, one past the 0-248
        // range, still returns text but ends with the error suffix.
        assertEquals("abc", parse(0x2A00, 'a', 'b', 'c', 0));
        byte[] longName = new byte[249];
        Arrays.fill(longName, (byte) 'x');
        assertTrue(DefinedUuidDatabase.get(BleUuid.from(0x2A00)).parse(null, longName)
                .endsWith(" (ERROR! Required Size: 0-248)"));
    }

    @Test
    public void validRangeUsesTheCharacteristicsParser() {
        DefinedUuid range = DefinedUuidDatabase.get(BleUuid.from(0x2906));
        // The first argument selects the 0x2A8E parser, so lower 0x0064 = 100 and upper 0x00FA =
        // 250 read as 1.00m and 2.50m.
        String text = range.parse(BleUuid.from(0x2A8E), new byte[]{0x64, 0x00, (byte) 0xFA, 0x00});
        assertTrue(text, text.startsWith("Lower inclusive value: 1.00m") && text.endsWith("Upper inclusive value: 2.50m"));
    }
}
