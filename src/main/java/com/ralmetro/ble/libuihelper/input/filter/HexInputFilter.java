/*
 * An InputFilter that removes every character of the inserted text except ASCII hex digits and the
 * characters set through setSpecialChars.
 */
package com.ralmetro.ble.libuihelper.input.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only hex digits and the configured special characters of the typed text.
 */
public class HexInputFilter implements InputFilter {
    private char[] specialChars = new char[0];

    public HexInputFilter setSpecialChars(char... chars) {
        specialChars = chars;
        return this;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted range from start to end is checked, so text already in the field is
        // left alone.
        StringBuilder sb = new StringBuilder(end - start);
        boolean dropped = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) sb.append(c);
            else dropped = true;
        }
        // null keeps the source unchanged
        return dropped ? sb : null;
    }

    private boolean isAllowed(char c) {
        // Character.digit also accepts some non-ASCII digits and letters, so the c < 128 test
        // keeps only 0-9, a-f and A-F.
        if (Character.digit(c, 16) >= 0 && c < 128) return true;
        for (char s : specialChars) {
            if (s == c) return true;
        }
        return false;
    }
}
