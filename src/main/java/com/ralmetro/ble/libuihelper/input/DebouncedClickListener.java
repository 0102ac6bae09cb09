/*
 * Uses the uptime clock to drop clicks that arrive within INTERVAL_MS of the last one it
 * forwarded. It disables the given views for the same time.
 */
package com.ralmetro.ble.libuihelper.input;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Forwards a click, then ignores further clicks for a short while. The views given to
 * enableUseDisableStates are disabled during that time.
 */
public class DebouncedClickListener implements View.OnClickListener {
    private static final int INTERVAL_MS = 500;
    private final View.OnClickListener listener;
    private View[] views;
    /**
     * Starting one interval in the past lets the very first click through.
     */
    private long lastClick = -INTERVAL_MS;

    public DebouncedClickListener(View.OnClickListener l) {
        listener = l;
    }

    /**
     * Null entries are skipped.
     */
    public DebouncedClickListener enableUseDisableStates(View... views) {
        this.views = views;
        return this;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // A dropped click does not move lastClick, so the block ends 500 ms after the forwarded
        // click.
        if (now - lastClick < INTERVAL_MS) return;
        lastClick = now;
        setEnabled(false);
        // A new main-looper handler per click re-enables the views after the interval, whichever
        // thread delivered the click.
        new Handler(Looper.getMainLooper()).postDelayed(() -> setEnabled(true), INTERVAL_MS);
        listener.onClick(v);
    }

    private void setEnabled(boolean enabled) {
        if (views == null) return;
        for (View view : views) {
            if (view != null) view.setEnabled(enabled);
        }
    }
}
