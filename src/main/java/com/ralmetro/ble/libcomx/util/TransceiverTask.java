/*
 * Sends one request frame through an ITransceiver and waits for the matching reply. doWork clears
 * the last response, registers this task for the transceiver's received-frame event on the task's
 * executor, and then sends. onEvent ends the task with the first frame whose event type equals the
 * expected code while the task is running. onCleanup unregisters the listener.
 */
package com.ralmetro.ble.libcomx.util;

import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

/**
 * One request/response exchange: sends the request and finishes with the first received frame
 * of the expected type.
 */
public class TransceiverTask extends Task implements IEventListener<IFrameSdu4Rx> {
    /**
     * Returned from doWork on every path that reaches the send.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    @TaskParameter
    private ITransceiver mTransceiver;
    private int mCode;
    private IFrameSdu4Tx mSdu;
    private int mExpectCode;
    /**
     * volatile so that getResponse, called from another thread, sees the frame stored by onEvent.
     */
    private volatile IFrameSdu4Rx mResponse;

    public TransceiverTask setTransceiver(ITransceiver transceiver) {
        mTransceiver = transceiver;
        return this;
    }

    /**
     * The same SDU object is sent on every start.
     */
    public TransceiverTask setRequest(int code, IFrameSdu4Tx sdu) {
        mCode = code;
        mSdu = sdu;
        return this;
    }

    public TransceiverTask setExpectResponseCode(int code) {
        mExpectCode = code;
        return this;
    }

    /**
     * The reply of the last run.
     */
    public IFrameSdu4Rx getResponse() {
        return mResponse;
    }

    @Override
    protected int doWork() {
        // Cleared first, so a run that fails or gets no reply does not report the previous run's
        // frame.
        mResponse = null;
        if (mTransceiver == null) {
            finishedWithError("No transceiver");
            return 0;
        }
        // The listener is registered before send so that a reply arriving at once is not missed.
        mTransceiver.evtRcvFrame().subEvent(this).setExecutor(getExecutor()).register(this);
        if (!mTransceiver.send(mCode, mSdu)) finishedWithError("Failed to send command");
        return DEFAULT_TIMEOUT;
    }

    @Override
    public void onEvent(Object sender, int evtType, IFrameSdu4Rx evtData) {
        // Frames with other codes, and any arriving after the task has left the running state, are
        // ignored, so only the first match is kept.
        if (taskState != STATE_RUNNING || evtType != mExpectCode) return;
        mResponse = evtData;
        finishedWithDone();
    }

    @Override
    protected void onCleanup() {
        // Removes the listener registered in doWork.
        if (mTransceiver != null) mTransceiver.evtRcvFrame().clear(this);
        super.onCleanup();
    }
}
