package com.ralmetro.ble.gr.toolbox.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;

/**
 * A row of dots where one dot after the other lights up while work is in progress.
 */
public class DottedProgressBar extends View {
    private static final int DOTS = 5;
    private static final int STEP_MS = 250;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mActiveDot = -1;
    private boolean mRunning = false;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            mActiveDot = (mActiveDot + 1) % DOTS;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public DottedProgressBar(Context context) {
        super(context);
    }

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DottedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startProgress() {
        if (!mRunning) {
            mRunning = true;
            post(mStep);
        }
    }

    public void stopProgress() {
        mRunning = false;
        removeCallbacks(mStep);
        mActiveDot = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 4f));
        float gap = getWidth() / (float) DOTS;
        int accent = AppUtils.getThemeAccentColor(getContext());
        for (int i = 0; i < DOTS; i++) {
            mPaint.setColor(i == mActiveDot ? accent : 0xFFCCCCCC);
            canvas.drawCircle(gap * i + gap / 2, getHeight() / 2f, radius, mPaint);
        }
    }
}
