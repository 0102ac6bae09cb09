/*
 * Frame finder contract: detectFrame scans the unconsumed receive bytes and reports frame and SDU
 * positions in a ResultHolder, which the Transceiver then uses to copy out, consume and parse the
 * frame.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.transceiver.buffer.ring.IRingBuffer;

public interface IFrameDetector {
    /**
     * Where a detected frame lies in the buffer.
     */
    class ResultHolder {
        /** offset of the frame's first byte in the buffer */
        public int framePos;
        /** total frame bytes */
        public int frameSize;
        /**
         * Passed to the parser and used as the event type of the posted SDU.
         */
        public int frameType;
        /** SDU offset from the frame start */
        public int sduPos;
        public int sduSize;
    }

    /**
     * Look for the first complete frame in the buffered bytes (index 0 = oldest).
     *
     * @return true with result filled when found, false to wait for more data
     */
    boolean detectFrame(IRingBuffer data, ResultHolder result);
}
