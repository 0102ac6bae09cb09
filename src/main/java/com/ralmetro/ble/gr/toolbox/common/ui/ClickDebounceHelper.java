package com.ralmetro.ble.gr.toolbox.common.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Forwards a click to its target only when the previous one is older than the interval. One
 * instance may serve several views; the quiet period is shared.
 */
public class ClickDebounceHelper implements View.OnClickListener {
    private final View.OnClickListener mTarget;
    private int mInterval;
    private boolean mAntiBruteClick = false;
    private boolean mUseDisableState = false;
    private long mLastClickTime = 0;

    public ClickDebounceHelper(View.OnClickListener target) {
        this(target, 500);
    }

    public ClickDebounceHelper(View.OnClickListener target, int intervalMs) {
        mTarget = target;
        mInterval = intervalMs;
    }

    /**
     * Each ignored click starts the quiet period again.
     */
    public ClickDebounceHelper enableAntiBruteClick() {
        mAntiBruteClick = true;
        return this;
    }

    /**
     * The clicked view is disabled for the interval.
     */
    public ClickDebounceHelper enableUseDisableState() {
        mUseDisableState = true;
        return this;
    }

    public ClickDebounceHelper setInterval(int ms) {
        mInterval = ms;
        return this;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClickTime != 0 && now - mLastClickTime < mInterval) {
            if (mAntiBruteClick) {
                mLastClickTime = now;
            }
            return;
        }
        mLastClickTime = now;
        if (mUseDisableState) {
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), mInterval);
        }
        mTarget.onClick(v);
    }
}
