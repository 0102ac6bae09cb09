/*
 * Receive and reset share the object's monitor, so only one thread touches the ring buffer at a
 * time, while send takes no lock and reads the sender field once. Each detected frame is copied
 * out and consumed before parsing, and events are posted only after the lock is released.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.transceiver.buffer.ring.RingBuffer;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.util.ArrayList;

/**
 * Frame codec between a byte link and typed SDUs: send() builds a frame and hands it to the
 * sender; onRcvData() buffers received bytes, cuts frames out with the detector, parses them and
 * posts each SDU on evtRcvFrame with the frame type as event type.
 */
public class Transceiver implements ITransceiver {
    private static final String TAG = "Transceiver";

    private final RingBuffer mRxBuffer;
    private final IFrameDetector mDetector;
    private final IFrameParser mParser;
    private final IFrameBuilder mBuilder;
    private volatile IFrameSender mSender;
    private ILogger mLogger;
    private final Event<IFrameSdu4Rx> mEvtRcvFrame = new Event<>(this, 0);

    public Transceiver(int rxBufferSize, IFrameDetector detector, IFrameParser parser,
                       IFrameBuilder builder, IFrameSender sender) {
        mRxBuffer = new RingBuffer(rxBufferSize);
        mDetector = detector;
        mParser = parser;
        mBuilder = builder;
        mSender = sender;
    }

    public Transceiver setSender(IFrameSender sender) {
        mSender = sender;
        return this;
    }

    public Transceiver setLogger(ILogger logger) {
        mLogger = logger;
        return this;
    }

    @Override
    public boolean send(int frameType, IFrameSdu4Tx sdu) {
        // Read into a local once so a concurrent setSender cannot swap the sender between the
        // ready check and the send.
        IFrameSender sender = mSender;
        if (sender == null || !sender.isReady()) return false;
        // The builder is sized by calcFrameSize, and HexBuilder drops any bytes that buildFrame
        // writes beyond that size.
        HexBuilder frame = new HexBuilder(mBuilder.calcFrameSize(frameType, sdu));
        mBuilder.buildFrame(frame, frameType, sdu);
        return sender.sendFrame(frame.getBuffer());
    }

    @Override
    public boolean isReady() {
        IFrameSender sender = mSender;
        return sender != null && sender.isReady();
    }

    @Override
    public Event<IFrameSdu4Rx> evtRcvFrame() {
        return mEvtRcvFrame;
    }

    /**
     * Drop buffered bytes and partial frames.
     */
    public synchronized void reset() {
        mRxBuffer.clear();
    }

    /**
     * Received bytes; they may hold part of a frame or several frames.
     */
    public void onRcvData(byte[] data) {
        ArrayList<Object[]> frames = new ArrayList<>();
        synchronized (this) {
            mRxBuffer.write(data);
            IFrameDetector.ResultHolder r = new IFrameDetector.ResultHolder();
            while (mDetector.detectFrame(mRxBuffer, r)) {
                // If a reported frame extends past the buffered bytes, the loop stops and the
                // bytes stay buffered for the next call.
                if (r.framePos + r.frameSize > mRxBuffer.getSize()) break;
                // Copied before consume because consuming moves the head, and later writes may
                // reuse those slots.
                byte[] frame = mRxBuffer.copy(r.framePos, r.frameSize);
                // Drops any bytes before the frame plus the frame itself, and always at least one
                // byte, so a zero-size result cannot loop forever; example: framePos 3 and
                // frameSize 10 consume 13 bytes.
                mRxBuffer.consume(Math.max(1, r.framePos + r.frameSize));
                IFrameSdu4Rx sdu = null;
                try {
                    sdu = mParser.parseSdu(r.frameType, new HexReader(frame, r.sduPos, r.sduSize));
                } catch (RuntimeException e) {
                    ILogger logger = mLogger;
                    if (logger != null) logger.e(TAG, "Bad frame " + r.frameType + ": " + e);
                }
                if (sdu != null) frames.add(new Object[]{r.frameType, sdu});
                // A fresh holder each round keeps fields of the previous frame out of the next
                // detection.
                r = new IFrameDetector.ResultHolder();
            }
        }
        // Posted outside the lock, so a listener that calls reset or feeds more data does not run
        // while this thread holds the monitor.
        for (Object[] f : frames) mEvtRcvFrame.postEvent((Integer) f[0], (IFrameSdu4Rx) f[1]);
    }
}
