/*
 * start resets the counters and schedules tick on the default TaskExecutor. Each tick drains the
 * period byte counter, updates the last-period and average rates, reschedules itself, and posts
 * the last-period rate unless the meter has been idle too long. Bytes arrive from any thread
 * through addDataLength or as byte-array events via an atomic counter, while the rest of the state
 * is guarded by the object's monitor.
 */
package com.ralmetro.ble.libcomx.util;

import android.os.SystemClock;

import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskExecutor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures a byte rate: counts the bytes added and once a second computes the rate of that second
 * and the average since start(), posting evtUpdated.
 */
public class DataRateMeter implements IEventListener<byte[]> {
    private volatile int mPeriodMs = 1000;

    private final Event<Float> mEvtUpdated = new Event<>(this, 0);
    private final AtomicLong mPeriodBytes = new AtomicLong();
    private long mTotalBytes;
    private long mStartTime;
    private volatile float mSpeed;
    private volatile float mSpeedAvg;
    private int mMaxIdleCnt = Integer.MAX_VALUE;
    private int mIdleCnt;
    private boolean mRunning;
    /**
     * A single Runnable instance lets cancel in stop find and remove the pending post.
     */
    private final Runnable mTick = this::tick;

    public synchronized void start() {
        // Cancels any tick still pending, so a restart never runs two tick chains.
        stop();
        mPeriodBytes.set(0);
        mTotalBytes = 0;
        mSpeed = 0;
        mSpeedAvg = 0;
        mIdleCnt = 0;
        mStartTime = SystemClock.elapsedRealtime();
        mRunning = true;
        TaskExecutor.getDefault().postDelayed(mTick, mPeriodMs);
    }

    public synchronized void stop() {
        mRunning = false;
        TaskExecutor.getDefault().cancel(mTick);
    }

    @Override
    public void onEvent(Object sender, int evtType, byte[] data) {
        addDataLength(data.length);
    }

    public void addDataLength(int bytes) {
        mPeriodBytes.addAndGet(bytes);
    }

    /**
     * Bytes per second in the last period.
     */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Bytes per second since start().
     */
    public float getSpeedAvg() {
        return mSpeedAvg;
    }

    /**
     * The period of the rate computation (and of evtUpdated), in ms.
     */
    public void setUpdatePeriod(int ms) {
        mPeriodMs = ms;
    }

    /**
     * Updates stop being posted after this many periods in a row without data.
     */
    public void setMaxIdleCnt(int count) {
        mMaxIdleCnt = count;
    }

    public Event<Float> evtUpdated() {
        return mEvtUpdated;
    }

    private void tick() {
        float speed;
        boolean post;
        synchronized (this) {
            if (!mRunning) return;
            long bytes = mPeriodBytes.getAndSet(0);
            mTotalBytes += bytes;
            // Example: 2500 bytes in a 500 ms period give 5000 bytes per second.
            mSpeed = bytes * 1000f / mPeriodMs;
            // At least 1 ms, so a tick right after start cannot divide by zero.
            long elapsed = Math.max(1, SystemClock.elapsedRealtime() - mStartTime);
            mSpeedAvg = mTotalBytes * 1000f / elapsed;
            mIdleCnt = bytes == 0 ? mIdleCnt + 1 : 0;
            // Example with a max idle count of 2: the first two empty periods still post, the
            // third and later do not; ticks keep being scheduled, and the next data resumes
            // posting.
            post = mIdleCnt <= mMaxIdleCnt;
            speed = mSpeed;
            TaskExecutor.getDefault().postDelayed(mTick, mPeriodMs);
        }
        if (post) mEvtUpdated.postEvent(speed);
    }
}
