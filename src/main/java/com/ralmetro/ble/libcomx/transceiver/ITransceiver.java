/*
 * Frame-level link interface: send typed SDUs out, check readiness, and subscribe to parsed
 * incoming SDUs keyed by frame type.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.event.Event;

public interface ITransceiver {
    /**
     * Build a frame and hand it to the sender; false when there is none or it refuses.
     */
    boolean send(int frameType, IFrameSdu4Tx sdu);

    boolean isReady();

    /**
     * One post per parsed frame; evtType is the frame type.
     */
    Event<IFrameSdu4Rx> evtRcvFrame();
}
