// Stand-in for the AChartEngine library (not served): the subset the heart-rate chart calls.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn; only colour and line width are used by the stand-in. */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * These four store nothing here, while AChartEngine draws value labels and point markers from
     * them.
     */
    public void setChartValuesTextSize(float size) {
    }

    public void setChartValuesSpacing(float spacing) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }
}
