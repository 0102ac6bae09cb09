/*
 * Range arithmetic for unsigned 32-bit memory addresses.
 */
package com.ralmetro.ble.libcomx.util;

public class IntUtil {
    /**
     * True when [base1, base1+size1) and [base2, base2+size2) intersect (addresses unsigned).
     */
    public static boolean memoryOverlap(int base1, int size1, int base2, int size2) {
        if (size1 <= 0 || size2 <= 0) return false;
        // Widening to long reads the base as unsigned and keeps base + size from wrapping; base
        // 0xFFFFFFF0 with size 0x20 ends at 0x100000010.
        long b1 = base1 & 0xFFFFFFFFL;
        long b2 = base2 & 0xFFFFFFFFL;
        return b1 < b2 + size2 && b2 < b1 + size1;
    }
}
