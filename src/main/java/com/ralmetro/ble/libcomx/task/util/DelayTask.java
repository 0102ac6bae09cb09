/*
 * Pure timer task: doWork returns the delay as the time-out, and the expiry callback turns that
 * time-out into a successful finish.
 */
package com.ralmetro.ble.libcomx.task.util;

import com.ralmetro.ble.libcomx.task.Task;

/**
 * Finishes with success after a delay.
 */
public class DelayTask extends Task {
    private final int mDelay;

    public DelayTask(int delayMs) {
        mDelay = delayMs;
    }

    @Override
    protected int doWork() {
        // the time-out is the delay
        return mDelay;
    }

    @Override
    protected void onTaskExpired() {
        finishedWithDone();
    }
}
