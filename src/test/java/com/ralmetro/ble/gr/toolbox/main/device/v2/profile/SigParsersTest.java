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
        assertEquals("36.50°C", parse(0x2A1C, 0x00, 0x6D, 0x01, 0x00, 0xFF));
        assertEquals("36.50°F\nTime: 2024-05-15 10:30:00\nType: Ear (usually ear lobe)",
                parse(0x2A1C, 0x07, 0x6D, 0x01, 0x00, 0xFF, 0xE8, 0x07, 0x05, 0x0F, 0x0A, 0x1E, 0x00, 0x03));
        assertEquals("Reserved value (10)", parse(0x2A1D, 10));
        assertEquals("2024-05-15 10:30:00", parse(0x2A08, 0xE8, 0x07, 0x05, 0x0F, 0x0A, 0x1E, 0x00));
    }

    @Test
    public void rscFlagsAddOrDropStrideAndDistance() {
        assertEquals("Speed: 2.00 m/s, Cadence: 80 RPM,\nStatus: WALKING", parse(0x2A53, 0x00, 0x00, 0x02, 0x50));
        assertEquals("Speed: 2.00 m/s, Cadence: 80 RPM,\nInstantaneous Stride Length: 1.50 m,\n"
                        + "Total Distance: 123.4 m,\nStatus: RUNNING",
                parse(0x2A53, 0x07, 0x00, 0x02, 0x50, 0x96, 0x00, 0xD2, 0x04, 0x00, 0x00));
    }

    @Test
    public void invalidLengthsAreMarked() {
        assertEquals("NULL", parse(0x2A8E, 0xAF));
        assertEquals("1.75m", parse(0x2A8E, 0xAF, 0x00));
        assertEquals("abc", parse(0x2A00, 'a', 'b', 'c', 0));
        byte[] longName = new byte[249];
        Arrays.fill(longName, (byte) 'x');
        assertTrue(DefinedUuidDatabase.get(BleUuid.from(0x2A00)).parse(null, longName)
                .endsWith(" (ERROR! Required Size: 0-248)"));
    }

    @Test
    public void validRangeUsesTheCharacteristicsParser() {
        DefinedUuid range = DefinedUuidDatabase.get(BleUuid.from(0x2906));
        String text = range.parse(BleUuid.from(0x2A8E), new byte[]{0x64, 0x00, (byte) 0xFA, 0x00});
        assertTrue(text, text.startsWith("Lower inclusive value: 1.00m") && text.endsWith("Upper inclusive value: 2.50m"));
    }
}
