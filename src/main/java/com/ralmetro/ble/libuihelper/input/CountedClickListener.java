/*
 * Counts clicks in a window that begins at the first click of a series.
 */
package com.ralmetro.ble.libuihelper.input;

import android.os.SystemClock;
import android.view.View;

/**
 * Fires the wrapped listener when `count` clicks arrive within `periodMs` (hidden "tap N times"
 * triggers), then starts counting again.
 */
public class CountedClickListener implements View.OnClickListener {
    private int periodMs = 3000;
    private int count = 5;
    private View.OnClickListener listener;
    private int clicks = 0;
    private long firstClick = 0;

    public CountedClickListener() {
    }

    public CountedClickListener(int periodMs, int count, View.OnClickListener l) {
        setTrigger(periodMs, count);
        listener = l;
    }

    public CountedClickListener setTrigger(int periodMs, int count) {
        this.periodMs = periodMs;
        this.count = count;
        return this;
    }

    public CountedClickListener setListener(View.OnClickListener l) {
        listener = l;
        return this;
    }

    /**
     * v may be null (a menu item without an action view).
     */
    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // Example with count 5 and periodMs 3000: clicks at 0, 1000, 2000 and 2500 ms, then a
        // fifth at 2900, fire the listener. If the fifth came at 3100 instead, the window would
        // restart and that click would count as the first.
        if (clicks == 0 || now - firstClick > periodMs) {
            clicks = 0;
            firstClick = now;
        }
        // The count is reset before the listener is called, so the next click starts a new series.
        if (++clicks >= count) {
            clicks = 0;
            if (listener != null) listener.onClick(v);
        }
    }
}
