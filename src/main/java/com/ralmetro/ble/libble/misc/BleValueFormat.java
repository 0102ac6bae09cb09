/*
 * Turns raw bytes of GATT characteristic values into numbers; getFloatValue handles the IEEE 11073
 * SFLOAT and FLOAT formats, chosen by byte length.
 */
package com.ralmetro.ble.libble.misc;

/**
 * Decoders of GATT value formats.
 */
public class BleValueFormat {
    /**
     * Decodes an IEEE-11073 little-endian SFLOAT (length 2: 4-bit exponent, 12-bit mantissa) or
     * FLOAT (length 4: 8-bit exponent, 24-bit mantissa). NaN, NRes and the infinities map to
     * Float.NaN and the infinities.
     */
    public static float getFloatValue(byte[] value, int offset, int length) {
        int mantissa;
        int exponent;
        if (length == 2) {
            // Little-endian: {0x72, 0xF1} gives raw 0xF172, so the mantissa is 0x172 = 370 and the
            // exponent is 0xF.
            int raw = (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
            mantissa = raw & 0x0FFF;
            exponent = raw >> 12;
            switch (mantissa) {
                case 0x07FE: return Float.POSITIVE_INFINITY;
                case 0x0802: return Float.NEGATIVE_INFINITY;
                case 0x07FF:
                case 0x0800:
                case 0x0801: return Float.NaN;
            }
            // Shifting up and back sign-extends the 12-bit and 4-bit fields. Exponent 0xF becomes
            // -1, so the example yields 370 × 10^-1 = 37.0.
            mantissa = (mantissa << 20) >> 20;
            exponent = (exponent << 28) >> 28;
        } else if (length == 4) {
            mantissa = (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8 | (value[offset + 2] & 0xFF) << 16;
            // The fourth byte is a signed Java byte, so the 8-bit exponent is already
            // sign-extended.
            exponent = value[offset + 3];
            switch (mantissa) {
                case 0x7FFFFE: return Float.POSITIVE_INFINITY;
                case 0x800002: return Float.NEGATIVE_INFINITY;
                case 0x7FFFFF:
                case 0x800000:
                case 0x800001: return Float.NaN;
            }
            // Sign-extends the 24-bit mantissa after the special values were matched on its
            // unsigned form; for example 0xFFFFFF becomes -1.
            mantissa = (mantissa << 8) >> 8;
        } else {
            return Float.NaN;
        }
        return (float) (mantissa * Math.pow(10, exponent));
    }
}
