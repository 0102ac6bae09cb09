/*
 * Static decoders of unsigned integers from a byte array, in either byte order.
 */
package com.ralmetro.ble.libcomx.util;

public class HexEndian {
    /**
     * Unsigned value of size bytes (the low 32 bits when more); bigEndian = most significant first.
     */
    public static int fromByte(byte[] data, int offset, int size, boolean bigEndian) {
        return (int) fromByteLong(data, offset, size, bigEndian);
    }

    public static long fromByteLong(byte[] data, int offset, int size, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = data[offset + (bigEndian ? i : size - 1 - i)] & 0xFF;
            // Each step shifts the earlier bytes up, so a little-endian read starts at the last
            // byte; for example, 34 12 gives 0x1234.
            value = (value << 8) | b;
        }
        return value;
    }
}
