/*
 * Outbound byte link; the Transceiver checks isReady before each build and returns sendFrame's
 * result to its caller.
 */
package com.ralmetro.ble.libcomx.transceiver;

/**
 * Byte link a Transceiver sends its frames through.
 */
public interface IFrameSender {
    /**
     * Queue the bytes for transmission; false when refused.
     */
    boolean sendFrame(byte[] frame);

    /**
     * Frames can be sent now.
     */
    default boolean isReady() {
        return true;
    }
}
