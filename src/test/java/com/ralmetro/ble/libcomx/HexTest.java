/*
 * Writes numbers with HexBuilder and reads them back with HexReader. Both default to little-endian
 * and take true as big-endian, so 0x4744 goes out as 44 47 and then as 47 44. A 3-byte 0xFFFE01 is
 * 01 FE FF, and -2 in two bytes is FE FF, which reads back unsigned as 0xFFFE.
 */
package com.ralmetro.ble.libcomx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexReader;

import org.junit.Test;

public class HexTest {
    @Test
    public void byteOrderBothWays() {
        HexBuilder b = new HexBuilder(9);
        b.put(0x4744, 2).put(0x4744, 2, true).put(0xFFFE01, 3).put(-2, 2);
        assertArrayEquals(new byte[]{0x44, 0x47, 0x47, 0x44, 0x01, (byte) 0xFE, (byte) 0xFF,
                (byte) 0xFE, (byte) 0xFF}, b.getBuffer());

        HexReader r = new HexReader(b.getBuffer());
        assertEquals(0x4744, r.get(2));
        r.setEndian(true);
        assertEquals(0x4744, r.get(2));
        r.setEndian(false);
        assertEquals(0xFFFE01, r.get(3));
        assertEquals(0xFFFE, r.get(2));
        assertEquals(0, r.getRemainSize());

        // Bytes 44 47 at offset 0, read big-endian, give 0x4447.
        assertEquals(0x4447, HexEndian.fromByte(b.getBuffer(), 0, 2, true));
        assertEquals(0x4744, HexEndian.fromByte(b.getBuffer(), 0, 2, false));
    }
}
