/*
 * Each level method stores an entry, then forwards it to the next logger if one is set. add()
 * appends under the lock, drops the oldest entry at capacity, and schedules one delayed update at
 * a time on the default TaskExecutor.
 */
package com.ralmetro.ble.libcomx.logger;

import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.task.TaskExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last entries in memory (for a log viewer) and hands every entry on to another logger.
 * evtUpdated is posted at most once per update delay.
 */
public class RingLogger implements ILogger {
    public static class Entry {
        public final char level;
        public final long time;
        public final String tag;
        public final String msg;

        Entry(char level, String tag, String msg) {
            this.level = level;
            // Time stamp taken when the entry is created, in ms since the epoch.
            this.time = System.currentTimeMillis();
            this.tag = tag;
            this.msg = msg;
        }
    }

    private final int mCapacity;
    private final ArrayDeque<Entry> mEntries = new ArrayDeque<>();
    private final Event<Void> mEvtUpdated = new Event<>(this, 0);
    private ILogger mNext;
    /**
     * Delay in ms before evtUpdated is posted; 0 unless set.
     */
    private int mUpdateDelay;
    private boolean mUpdatePending;

    public RingLogger(int capacity) {
        mCapacity = capacity;
    }

    public RingLogger setUpdateDelay(int ms) {
        mUpdateDelay = ms;
        return this;
    }

    public RingLogger setLogger(ILogger next) {
        mNext = next;
        return this;
    }

    /**
     * A copy of the kept entries, oldest first.
     */
    public synchronized List<Entry> getEntries() {
        return new ArrayList<>(mEntries);
    }

    public void clear() {
        synchronized (this) {
            mEntries.clear();
        }
        // Clearing posts at once, outside the throttle.
        mEvtUpdated.postEvent(null);
    }

    public Event<Void> evtUpdated() {
        return mEvtUpdated;
    }

    private void add(char level, String tag, String msg) {
        synchronized (this) {
            // E.g. with capacity 3 holding A, B, C, adding D leaves B, C, D.
            if (mEntries.size() >= mCapacity) mEntries.removeFirst();
            mEntries.addLast(new Entry(level, tag, msg));
            // An update already scheduled will report this entry too, so no new one is added.
            if (mUpdatePending) return;
            mUpdatePending = true;
        }
        TaskExecutor.getDefault().postDelayed(() -> {
            synchronized (this) {
                // Reset before posting, so entries logged during delivery schedule a new update;
                // e.g. with delay 200, 50 lines inside 200 ms give one post.
                mUpdatePending = false;
            }
            mEvtUpdated.postEvent(null);
        }, mUpdateDelay);
    }

    @Override
    public void v(String tag, String msg) {
        add('V', tag, msg);
        if (mNext != null) mNext.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        add('D', tag, msg);
        if (mNext != null) mNext.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        add('I', tag, msg);
        if (mNext != null) mNext.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        add('W', tag, msg);
        if (mNext != null) mNext.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        add('E', tag, msg);
        if (mNext != null) mNext.e(tag, msg);
    }
}
