// Stand-in for the AChartEngine library (not served): the subset the heart-rate chart calls.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Chart-wide settings; the stand-in draws with the Y range, the colours and the series renderers. */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    /**
     * The y range starts at 0–100 here, while AChartEngine leaves the limits unset and fits them
     * to the data.
     */
    private double mYMin = 0;
    private double mYMax = 100;
    private int mAxesColor = Color.BLACK;
    private int mMarginsColor = Color.WHITE;
    private boolean mShowGrid;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public double getYAxisMax() {
        return mYMax;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public double getYAxisMin() {
        return mYMin;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    /**
     * This and each setter below store nothing, so text, colour, margin, legend, pan and click
     * settings have no effect here, while AChartEngine applies them.
     */
    public void setChartTitleTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setLabelsColor(int color) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setPointSize(float size) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setMargins(int[] margins) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setClickEnabled(boolean enabled) {
    }
}
