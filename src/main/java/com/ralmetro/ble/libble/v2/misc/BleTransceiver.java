/*
 * Bridges a characteristic and a Transceiver both ways. bindTransceiver subscribes sub-events
 * tagged with this object to notifications and indications, and onEvent hands each value to the
 * bound transceiver. The sender from getBufferedFrameSender queues frames in a fixed buffer and
 * drains it with one reused write procedure, one chunk at a time, each finish event starting the
 * next. unbind detaches both directions.
 */
package com.ralmetro.ble.libble.v2.misc;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.transceiver.IFrameSender;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

import java.util.Arrays;

/**
 * Links a characteristic to a libcomx Transceiver: its notifications and indications feed the
 * transceiver, and a buffered sender writes frames to it without response in chunks of MTU - 3.
 */
public class BleTransceiver implements IEventListener<byte[]> {
    private final GBGattCharacteristic mCharacteristic;
    /**
     * Volatile because unbind clears it while values may arrive on another thread.
     */
    private volatile Transceiver mTransceiver;
    private BufferedSender mSender;

    public BleTransceiver(GBGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Received values go to txrx, which is returned for chaining.
     */
    public Transceiver bindTransceiver(Transceiver txrx) {
        mTransceiver = txrx;
        mCharacteristic.evtNotify().subEvent(this).register2(this);
        mCharacteristic.evtIndicate().subEvent(this).register2(this);
        return txrx;
    }

    @Override
    public void onEvent(Object sender, int evtType, byte[] data) {
        Transceiver txrx = mTransceiver;
        // Read once, so an unbind between the check and the call cannot null it.
        if (txrx != null) txrx.onRcvData(data);
    }

    public IFrameSender getBufferedFrameSender(int bufferSize) {
        // Each call replaces mSender; unbind drops only the latest one.
        mSender = new BufferedSender(bufferSize);
        return mSender;
    }

    /**
     * Detaches the receive path and the sender and drops queued data.
     */
    public void unbind() {
        mCharacteristic.clearEventListener(this);
        mTransceiver = null;
        if (mSender != null) mSender.drop();
    }

    private class BufferedSender implements IFrameSender, IEventListener<ITaskResult> {
        private final byte[] mBuffer;
        private int mCount;
        private final GBGattProcedureWrite mWrite;

        BufferedSender(int size) {
            mBuffer = new byte[size];
            mWrite = mCharacteristic.writeByCommand(null, false);
            mWrite.evtFinished().subEvent(BleTransceiver.this).register2(this);
        }

        @Override
        public boolean sendFrame(byte[] frame) {
            synchronized (this) {
                // A frame that does not fit is refused whole; e.g. with size 512 and 500 bytes
                // queued, a 20-byte frame is refused.
                if (mCount + frame.length > mBuffer.length) return false;
                System.arraycopy(frame, 0, mBuffer, mCount, frame.length);
                mCount += frame.length;
            }
            sendNext();
            return true;
        }

        @Override
        public boolean isReady() {
            return mCharacteristic.getService().getRemoteDevice().isReady();
        }

        /**
         * Writes the next chunk when no write is running.
         */
        private void sendNext() {
            synchronized (this) {
                // One write at a time: while a write runs, the data waits for its finish event.
                if (mWrite.isStarted() || mCount == 0) return;
                // Chunks are the MTU minus the 3-byte ATT header; e.g. with MTU 23 and 50 bytes
                // queued, 20 are sent and the other 30 are shifted to the front.
                int n = Math.min(mCount, mCharacteristic.getService().getRemoteDevice().getMtu() - 3);
                mWrite.setValue(Arrays.copyOf(mBuffer, n));
                System.arraycopy(mBuffer, n, mBuffer, 0, mCount - n);
                mCount -= n;
                mWrite.start(null, null);
            }
        }

        @Override
        public void onEvent(Object sender, int evtType, ITaskResult result) {
            // Any finish, success or failure, starts the next chunk; a failed chunk is not sent
            // again.
            sendNext();
        }

        /**
         * After this, the running write's finish no longer starts more chunks.
         */
        synchronized void drop() {
            mCount = 0;
            mWrite.evtFinished().clear(BleTransceiver.this);
        }
    }
}
