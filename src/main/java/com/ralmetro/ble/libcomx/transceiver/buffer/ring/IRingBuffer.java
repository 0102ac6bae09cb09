/*
 * Read-only view of the receive buffer given to frame detectors, indexed from the oldest
 * unconsumed byte.
 */
package com.ralmetro.ble.libcomx.transceiver.buffer.ring;

/**
 * Received bytes not consumed yet; index 0 is the oldest.
 */
public interface IRingBuffer {
    int getSize();

    /**
     * Unsigned byte at index, -1 at or beyond getSize().
     */
    int get(int index);

    /**
     * Unsigned value of size bytes at pos; bigEndian = most significant first.
     */
    int getIntValue(int pos, int size, boolean bigEndian);
}
