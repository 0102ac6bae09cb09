/*
 * Gives every GATT operation the same life cycle on top of Task: queueing on the device,
 * connection checks before starting, mapping a status to an error, debounced progress and retries.
 * A failure that is not an abort and has attempts left releases the device slot, restarts the task
 * time-out and arms a timer whose expiry queues the procedure again. The task therefore stays
 * running across attempts. onCleanup releases the device slot whenever the task ends.
 */
package com.ralmetro.ble.libble.v2.gb.procedure;

import android.bluetooth.BluetoothGatt;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;

/**
 * One GATT operation as a task. The device runs its procedures one at a time: doWork() queues the
 * procedure, execute() starts the operation when its turn comes, and the matching GATT callback
 * (onGattResult) finishes it. A procedure may be started again after it finished.
 */
public abstract class GBProcedure extends Task {
    /** default time-out of one procedure, ms */
    public static final int DEFAULT_TIMEOUT = 10000;

    // GATT callbacks routed to the running procedure
    public static final int CB_STATE = 1;
    public static final int CB_DISCOVERED = 2;
    public static final int CB_READ = 3;
    public static final int CB_WRITE = 4;
    public static final int CB_DESC_READ = 5;
    public static final int CB_DESC_WRITE = 6;
    public static final int CB_MTU = 7;
    public static final int CB_PHY = 8;
    public static final int CB_RSSI = 9;

    private static final int TIMER_RETRY = 1;

    protected final GBRemoteDevice mDevice;
    /**
     * Attempts after the first; zero means no retry.
     */
    private int mRetries;
    private int mRetryInterval;
    /**
     * Counts down per failure and is reset by doWork, so a restarted procedure gets its full
     * retries again.
     */
    private int mRetryLeft;
    private boolean mDebounceProgress = true;
    /**
     * -1 so the first progress value, even 0, is always posted.
     */
    private int mLastProgress = -1;

    protected GBProcedure(GBRemoteDevice device) {
        mDevice = device;
    }

    /**
     * Runs the procedure on its own, like start(null, null).
     */
    public void startProcedure() {
        start(null, null);
    }

    /**
     * On failure, run again up to retries more times, intervalMs apart; only the last failure is
     * reported.
     */
    public GBProcedure setRetry(int retries, int intervalMs) {
        mRetries = retries;
        mRetryInterval = intervalMs;
        return this;
    }

    /**
     * true (default): progress is posted only when the percentage changes; false: on every step.
     */
    public GBProcedure setDebounceProgressEvent(boolean debounce) {
        mDebounceProgress = debounce;
        return this;
    }

    @Override
    protected void publishProgress(int percent) {
        // With debounce on, calls with 10, 10, 11 post only 10 and 11.
        if (mDebounceProgress && percent == mLastProgress) return;
        mLastProgress = percent;
        super.publishProgress(percent);
    }

    @Override
    protected int doWork() {
        // Reset on each start so a procedure started again behaves like a new one.
        mRetryLeft = mRetries;
        mLastProgress = -1;
        mDevice.enqueue(this);
        return DEFAULT_TIMEOUT;
    }

    /**
     * Called by the device when this procedure's turn comes.
     */
    public void run(BluetoothGatt gatt) {
        // A procedure that is no longer started, e.g. cancelled while queued, only gives its turn
        // back to the device.
        if (!isStarted()) {
            mDevice.onProcedureEnd(this);
        } else if (needsConnection() && (gatt == null || !mDevice.isConnected())) {
            // gatt can be null before any connection, and the device state covers a BluetoothGatt
            // that still exists but is no longer connected.
            finishedWithError("Device " + mDevice.getAddress() + " is not connected.");
        } else if (!execute(gatt)) {
            finishedWithError("Failed to start " + getName() + ".");
        }
    }

    /**
     * Starts the GATT operation; false fails the procedure.
     */
    protected abstract boolean execute(BluetoothGatt gatt);

    /**
     * False for procedures that run while disconnected.
     */
    protected boolean needsConnection() {
        return true;
    }

    /**
     * A GATT callback that arrived while this procedure runs.
     *
     * @param cb     one of CB_*
     * @param attr   the Android attribute of the callback, or null
     * @param status GATT status
     * @param value  the value of the callback (bytes, MTU, RSSI, ...)
     */
    public void onGattResult(int cb, Object attr, int status, Object value) {
    }

    /**
     * Finishes with a GATT status as the error code; 0 is success.
     */
    public void finishWithStatus(int status, String what) {
        // e.g. status 133 with what "Read" fails with error code 133 and the text "Read failed,
        // status 133.".
        if (status == 0) finishedWithDone();
        else finishedWithError(status, what + " failed, status " + status + ".");
    }

    /**
     * Fails the procedure from outside, e.g. when the link is lost.
     */
    public void fail(int status, String msg) {
        finishedWithError(status, msg);
    }

    @Override
    protected void finished(int code, TaskError error) {
        // -2 is an abort, which is never retried.
        if (error != null && code != CODE_ABORTED && mRetryLeft > 0 && isStarted()) {
            mRetryLeft--;
            // Releases the device slot so other queued procedures can run during the wait.
            mDevice.onProcedureEnd(this);
            refreshTaskTimeout();
            startTimer(TIMER_RETRY, mRetryInterval);
            return;
        }
        super.finished(code, error);
    }

    @Override
    protected void onTimeout(int timerId) {
        // Other timer ids are ignored here.
        if (timerId == TIMER_RETRY) mDevice.enqueue(this);
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        // Runs after every end, including a cancel, so the device slot is never left held.
        mDevice.onProcedureEnd(this);
    }
}
