/*
 * Formats bytes and integers as upper-case hex text into one wrapped StringBuilder, mixed with
 * plain appends, so a whole line can be built in one chained expression. Every method writes to
 * the same buffer and returns this. The separator set by setSeparator or useSeparator is kept and
 * read by later byte-array and put(long, ..) writes. put(int, int), dump and the plain appends
 * ignore it. Being a CharSequence, the builder can be handed straight to text APIs, and clear
 * empties it for reuse.
 */
package com.ralmetro.ble.libcomx.util;

import java.util.Locale;

/**
 * Fluent text builder for hex values: numbers are written most significant digit first, in upper
 * case; the separator (when set) goes between the bytes of byte arrays and of put(long, ..).
 */
public class HexStringBuilder implements CharSequence {
    /**
     * Indexed by one 4-bit nibble in putByte.
     */
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private final StringBuilder mSb;
    /**
     * null means no separator; once set, it stays in force until changed.
     */
    private String mSeparator;

    public HexStringBuilder() {
        mSb = new StringBuilder();
    }

    public HexStringBuilder(int capacity) {
        mSb = new StringBuilder(capacity);
    }

    public HexStringBuilder put(String text) {
        return append(text);
    }

    public HexStringBuilder Ox() {
        return append("0x");
    }

    /**
     * 2*size hex digits of value.
     */
    public HexStringBuilder put(int value, int size) {
        // Byte positions 4 and up print as 00 because an int has only four bytes; put(0x1234, 3)
        // writes 001234, and size 0 writes nothing.
        for (int i = size - 1; i >= 0; i--) putByte(i < 4 ? value >> (8 * i) : 0);
        return this;
    }

    public HexStringBuilder put(int value) {
        return put(value, 4);
    }

    public HexStringBuilder put(byte value) {
        // The byte is sign-extended to int, but only its low byte is printed, so (byte) -1 gives
        // FF.
        return put(value, 1);
    }

    /**
     * size bytes of value, separated; bigEndian = most significant byte first.
     */
    public HexStringBuilder put(long value, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            if (i > 0 && mSeparator != null) mSb.append(mSeparator);
            // Example: value 0x0102, size 2, separator " " gives "01 02" big-endian and "02 01"
            // little-endian.
            putByte((int) (value >> (8 * (bigEndian ? size - 1 - i : i))));
        }
        return this;
    }

    public HexStringBuilder put(byte[] data) {
        return put(data, 0, data.length);
    }

    /**
     * Hex of length bytes from offset, clipped at the end of data.
     */
    public HexStringBuilder put(byte[] data, int offset, int length) {
        // A length running past the array prints only the bytes that exist, and an offset at or
        // past the end prints nothing.
        int end = Math.min(data.length, offset + length);
        for (int i = offset; i < end; i++) {
            // The separator goes only between bytes, never before the first or after the last.
            if (i > offset && mSeparator != null) mSb.append(mSeparator);
            putByte(data[i]);
        }
        return this;
    }

    private void putByte(int b) {
        // Only the low 8 bits are used, high nibble first, so sign-extended bytes still print as
        // two digits.
        mSb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
    }

    public HexStringBuilder setSeparator(String separator) {
        mSeparator = separator;
        return this;
    }

    public HexStringBuilder useSeparator() {
        return setSeparator(" ");
    }

    public HexStringBuilder newLine() {
        mSb.append('\n');
        return this;
    }

    /**
     * Hex dump, bytesPerLine bytes a row.
     */
    public HexStringBuilder dump(byte[] data, int bytesPerLine) {
        for (int i = 0; i < data.length; i++) {
            // Rows break every bytesPerLine bytes, with a space inside a row, whatever mSeparator
            // is; bytes AA BB CC DD EE with 2 per line give "AA BB\nCC DD\nEE".
            if (i > 0) mSb.append(i % bytesPerLine == 0 ? '\n' : ' ');
            putByte(data[i]);
        }
        return this;
    }

    /**
     * Bytes as ASCII, non-printable ones as '.'.
     */
    public HexStringBuilder dumpAsAscii(byte[] data) {
        // Only 0x20 to 0x7E print as themselves; bytes 0x80 and up are negative in Java, so they
        // fail the first test and print as '.'.
        for (byte b : data) mSb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        return this;
    }

    public HexStringBuilder comment(String text) {
        mSb.append(" (").append(text).append(')');
        return this;
    }

    public HexStringBuilder format(String format, Object... args) {
        // Locale.US keeps digits and the decimal point the same whatever the device locale is.
        mSb.append(String.format(Locale.US, format, args));
        return this;
    }

    public HexStringBuilder append(String text) {
        mSb.append(text);
        return this;
    }

    public HexStringBuilder append(CharSequence text) {
        mSb.append(text);
        return this;
    }

    public HexStringBuilder append(Object obj) {
        mSb.append(obj);
        return this;
    }

    public HexStringBuilder append(char c) {
        mSb.append(c);
        return this;
    }

    public HexStringBuilder append(int value) {
        mSb.append(value);
        return this;
    }

    public HexStringBuilder append(long value) {
        mSb.append(value);
        return this;
    }

    public HexStringBuilder append(float value) {
        mSb.append(value);
        return this;
    }

    public HexStringBuilder append(double value) {
        mSb.append(value);
        return this;
    }

    public HexStringBuilder append(boolean value) {
        mSb.append(value);
        return this;
    }

    public HexStringBuilder clear() {
        // setLength(0) empties the text but keeps the separator setting.
        mSb.setLength(0);
        return this;
    }

    public StringBuilder getStringBuilder() {
        // This is the live buffer, so anything written through it shows up in this builder.
        return mSb;
    }

    @Override
    public int length() {
        return mSb.length();
    }

    @Override
    public char charAt(int index) {
        return mSb.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return mSb.subSequence(start, end);
    }

    @Override
    public String toString() {
        return mSb.toString();
    }
}
