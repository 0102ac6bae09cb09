// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.components;

/** Range and look of one axis; NaN limits follow the data. */
public class AxisBase {
    protected boolean enabled = true;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected float textSize = 10f;
    protected float min = Float.NaN;
    protected float max = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    /**
     * Unset limits read back as NaN here, while MPAndroidChart returns the limits it computes from
     * the data.
     */
    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }
}
