/*
 * Circular byte store: mHead marks the oldest byte and mSize the count, so logical index i lives
 * at (mHead + i) modulo capacity.
 */
package com.ralmetro.ble.libcomx.transceiver.buffer.ring;

/**
 * Fixed-size ring of bytes; when full the oldest bytes are dropped.
 */
public class RingBuffer implements IRingBuffer {
    private final byte[] mData;
    private int mHead;
    private int mSize;

    public RingBuffer(int capacity) {
        mData = new byte[capacity];
    }

    public void write(byte[] data) {
        for (byte b : data) {
            // When the ring is full, the oldest byte is dropped to make room; for example, a
            // capacity-4 ring holding 4 bytes loses index 0 before each new byte.
            if (mSize == mData.length) consume(1);
            mData[(mHead + mSize) % mData.length] = b;
            mSize++;
        }
    }

    /**
     * Drop the n oldest bytes.
     */
    public void consume(int n) {
        // Clamped so that consuming more than is held simply empties the ring.
        n = Math.min(n, mSize);
        mHead = (mHead + n) % mData.length;
        mSize -= n;
    }

    public byte[] copy(int pos, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) out[i] = mData[(mHead + pos + i) % mData.length];
        return out;
    }

    public void clear() {
        mHead = 0;
        mSize = 0;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public int get(int index) {
        if (index < 0 || index >= mSize) return -1;
        return mData[(mHead + index) % mData.length] & 0xFF;
    }

    @Override
    public int getIntValue(int pos, int size, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Example: bytes 01 02 at pos give 0x0102 big-endian and 0x0201 little-endian.
            int b = get(pos + (bigEndian ? i : size - 1 - i)) & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
