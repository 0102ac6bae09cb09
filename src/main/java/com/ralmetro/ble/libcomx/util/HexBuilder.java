/*
 * Callers write values through put, which feeds single bytes to write; write places each one at
 * mStart + mPos and stops advancing once mEnd is reached. setRange narrows the window and resets
 * the position, so framing code can fill a sub-section with positions counted from its start.
 */
package com.ralmetro.ble.libcomx.util;

/**
 * Writer over a fixed byte array; numbers little-endian unless bigEndian is true. Writes are
 * limited to the range (the whole array by default); bytes beyond its end are dropped.
 */
public class HexBuilder {
    private final byte[] mBuffer;
    private int mStart;
    private int mEnd;
    private int mPos;

    public HexBuilder(int capacity) {
        mBuffer = new byte[capacity];
        mEnd = capacity;
    }

    public HexBuilder put(int value, int size) {
        return put(value, size, false);
    }

    public HexBuilder put(int value, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            // Example: put(0x1234, 2) writes 34 12, and with bigEndian it writes 12 34.
            int shift = 8 * (bigEndian ? size - 1 - i : i);
            // Bytes beyond the int's four are filled by sign, so put(-1, 6) writes six 0xFF bytes.
            write((byte) (shift < 32 ? value >> shift : (value < 0 ? -1 : 0)));
        }
        return this;
    }

    public HexBuilder put(byte[] data) {
        return put(data, 0, data.length);
    }

    public HexBuilder put(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) write(data[offset + i]);
        return this;
    }

    private void write(byte b) {
        if (mStart + mPos >= mEnd) return;
        mBuffer[mStart + mPos] = b;
        mPos++;
    }

    /**
     * @param pos relative to the start of the range
     */
    public void setPos(int pos) {
        mPos = pos;
    }

    /**
     * Bytes written since the start of the range.
     */
    public int getPos() {
        return mPos;
    }

    /**
     * Limit writes to [offset, offset+size) of the buffer; the position goes to its start.
     */
    public void setRange(int offset, int size) {
        mStart = offset;
        // The end is clamped to the array, so a range running past it just stops writes early.
        mEnd = Math.min(offset + size, mBuffer.length);
        mPos = 0;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
