/*
 * Reads integers and byte runs in sequence from a window of a byte array. get(int), both
 * get(byte[]) forms and setPos all move or reset one shared position. The byte order set by
 * setEndian applies to every later multi-byte read. Reading past the window never throws; it
 * yields zero bytes.
 */
package com.ralmetro.ble.libcomx.util;

/**
 * Reader over a byte array with a position and a limit; numbers little-endian unless set to
 * big-endian, unsigned below 4 bytes. Bytes past the limit read as 0.
 */
public class HexReader {
    private final byte[] mBuffer;
    private final int mStart;
    private final int mLimit;
    private int mPos;
    private boolean mBigEndian;

    public HexReader(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * A reader over size bytes from offset; getBuffer() still gives the whole array.
     */
    public HexReader(byte[] data, int offset, int size) {
        mBuffer = data;
        mStart = offset;
        mPos = offset;
        mLimit = offset + size;
    }

    public int get(int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // mPos advances only while it is below mLimit, so over-reads leave the position where
            // it was.
            int b = mPos < mLimit ? mBuffer[mPos++] & 0xFF : 0;
            // Example: bytes 12 34 read with get(2) give 0x1234 big-endian and 0x3412
            // little-endian.
            if (mBigEndian) value = (value << 8) | b;
            else value |= b << (8 * i);
        }
        return value;
    }

    public void get(byte[] dst) {
        get(dst, 0, dst.length);
    }

    public void get(byte[] dst, int offset, int length) {
        // Each byte goes through get(1), so bytes beyond the limit are written as 0 and the byte
        // order makes no difference.
        for (int i = 0; i < length; i++) dst[offset + i] = (byte) get(1);
    }

    public int getRemainSize() {
        return mLimit - mPos;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * @param pos relative to the start of the reader
     */
    public void setPos(int pos) {
        // Example: for a reader made with offset 10, setPos(3) puts mPos at 13; the new position
        // is not checked against the limit.
        mPos = mStart + pos;
    }

    public void setEndian(boolean bigEndian) {
        mBigEndian = bigEndian;
    }

    /**
     * Unsigned byte sum.
     */
    public static int calcChecksum(byte[] data, int offset, int size) {
        int sum = 0;
        // The mask keeps bytes unsigned, so 0xFF adds 255 rather than -1, and the sum grows
        // without wrapping to a byte.
        for (int i = 0; i < size; i++) sum += data[offset + i] & 0xFF;
        return sum;
    }
}
