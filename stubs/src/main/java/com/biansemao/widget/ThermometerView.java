// Stand-in for com.biansemao.widget.ThermometerView (not served): a view inflated from XML that
// draws the °C reading it holds as a filled tube, with the °C and °F readings as text. The same
// text is its content description, so a text dump of the screen shows it.
package com.biansemao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class ThermometerView extends View {
    private static final float MIN_C = 30f, MAX_C = 45f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCurValue;
    private float mCurFValue;

    public ThermometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(300);
        mPaint.setTextSize(32);
    }

    public void setCurValue(float value) {
        mCurValue = value;
        update();
    }

    public void setCurFValue(float value) {
        mCurFValue = value;
        update();
    }

    private void update() {
        setContentDescription(String.format(Locale.US, "%.2f\u2103 / %.2f\u2109", mCurValue, mCurFValue));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float left = w / 2f - 20, right = w / 2f + 20, top = 10, bottom = h - 10;
        float level = Math.max(0f, Math.min(1f, (mCurValue - MIN_C) / (MAX_C - MIN_C)));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, right, bottom, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
        canvas.drawRect(left, bottom - level * (bottom - top), right, bottom, mPaint);
        mPaint.setColor(Color.BLACK);
        canvas.drawText(String.format(Locale.US, "%.2f\u2103", mCurValue), 10, h / 2f, mPaint);
        canvas.drawText(String.format(Locale.US, "%.2f\u2109", mCurFValue), right + 10, h / 2f, mPaint);
    }
}
