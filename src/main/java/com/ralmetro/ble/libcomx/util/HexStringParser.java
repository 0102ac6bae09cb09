/*
 * Turns hex text such as "0x12:AB" into a number.
 */
package com.ralmetro.ble.libcomx.util;

public class HexStringParser {
    /**
     * Hex digits as one number; a "0x" prefix, ':' and spaces are passed over. Empty gives 0.
     */
    public static long parseLong(CharSequence text) {
        String s = text.toString().trim();
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        long value = 0;
        for (int i = 0; i < s.length(); i++) {
            int d = Character.digit(s.charAt(i), 16);
            // Character.digit gives -1 for any non-hex character, so every such character is
            // skipped, not only ':' and spaces; "0x12:AB" gives 0x12AB.
            if (d >= 0) value = (value << 4) | d;
        }
        return value;
    }
}
