// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls. It draws each data
// set as a plain polyline inside the axis ranges, and a drag moves the view port.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float[] matrixValues = new float[9];
    private LineData data;
    private OnChartGestureListener gestureListener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private float lastTouchX;
    private boolean dragged;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * These seven setters ignore their argument, and this chart never zooms, draws a grid
     * background or highlights; in MPAndroidChart they turn x and y scaling, double-tap and pinch
     * zoom, the grid background and highlighting on and off.
     */
    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Drops any zoom and drag. */
    public void fitScreen() {
        viewPortHandler.getMatrixTouch().reset();
        invalidate();
    }

    /**
     * Does nothing here, since each draw reads the axis ranges from the data anew; MPAndroidChart
     * recomputes its ranges, legend and offsets in this call.
     */
    public void notifyDataSetChanged() {
    }

    public float getLowestVisibleX() {
        return xAtPixel(0);
    }

    public float getHighestVisibleX() {
        return xAtPixel(getWidth());
    }

    /** Data x shown at a horizontal pixel, through the view port matrix. */
    private float xAtPixel(float px) {
        float[] r = range(xAxis, null);
        viewPortHandler.getMatrixTouch().getValues(matrixValues);
        float w = Math.max(getWidth(), 1);
        float x = r[0] + (px - matrixValues[2]) / matrixValues[0] / w * (r[1] - r[0]);
        return Math.max(r[0], Math.min(r[1], x));
    }

    /** Min and max of an axis: its own limits, else the data's (x when dependency is null). */
    private float[] range(AxisBase axis, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        if (data != null) {
            for (ILineDataSet s : data.getDataSets()) {
                LineDataSet set = (LineDataSet) s;
                if (dependency != null && set.getAxisDependency() != dependency) continue;
                for (Entry e : set.getValues()) {
                    float v = dependency == null ? e.getX() : e.getY();
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (!Float.isNaN(axis.getAxisMinimum())) min = axis.getAxisMinimum();
        if (!Float.isNaN(axis.getAxisMaximum())) max = axis.getAxisMaximum();
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (min == max) max = min + 1;
        return new float[]{min, max};
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (!touchEnabled) return false;
        OnChartGestureListener l = gestureListener;
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = me.getX();
                dragged = false;
                if (l != null) l.onChartGestureStart(me, ChartTouchListener.ChartGesture.NONE);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = me.getX() - lastTouchX;
                if (dragEnabled && dx != 0) {
                    lastTouchX = me.getX();
                    dragged = true;
                    viewPortHandler.getMatrixTouch().postTranslate(dx, 0);
                    if (l != null) l.onChartTranslate(me, dx, 0);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (l != null) {
                    if (!dragged) l.onChartSingleTapped(me);
                    l.onChartGestureEnd(me, dragged ? ChartTouchListener.ChartGesture.DRAG
                            : ChartTouchListener.ChartGesture.SINGLE_TAP);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, w - 1, h - 1, paint);
        if (data != null) {
            float[] xr = range(xAxis, null);
            viewPortHandler.getMatrixTouch().getValues(matrixValues);
            for (ILineDataSet s : data.getDataSets()) {
                LineDataSet set = (LineDataSet) s;
                YAxis.AxisDependency dep = set.getAxisDependency();
                float[] yr = range(dep == YAxis.AxisDependency.LEFT ? axisLeft : axisRight, dep);
                path.reset();
                boolean first = true;
                for (Entry e : set.getValues()) {
                    float px = (e.getX() - xr[0]) / (xr[1] - xr[0]) * w * matrixValues[0] + matrixValues[2];
                    float py = h - (e.getY() - yr[0]) / (yr[1] - yr[0]) * h;
                    if (first) path.moveTo(px, py);
                    else path.lineTo(px, py);
                    first = false;
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, set.getLineWidth()));
                paint.setColor(set.getColor());
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(24f);
        // Only a custom legend is drawn; MPAndroidChart otherwise builds legend entries from the
        // data sets' labels and colors.
        if (legend.isEnabled() && legend.getCustom() != null) {
            float y = 26;
            for (LegendEntry e : legend.getCustom()) {
                paint.setColor(e.formColor);
                canvas.drawText(e.label, 6, y, paint);
                y += 26;
            }
        }
        if (description.isEnabled() && description.getText() != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(description.getText(), w - paint.measureText(description.getText()) - 6, h - 6, paint);
        }
    }
}
