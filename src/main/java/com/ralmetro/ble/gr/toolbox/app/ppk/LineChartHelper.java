/*
 * Keeps a fixed window of maxPoints samples in an MPAndroidChart line chart and scrolls new
 * samples in from the right. The constructor sets up the chart and creates every Entry once.
 * clearData, putData and getAllData then reuse those same entries: they change only each entry's y
 * value and its attached PPKPoint, then redraw the chart. getAllData reads the attached points
 * back in window order.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class LineChartHelper {

    private LineChart lineChart;
    private int maxPoints;
    /**
     * Always holds exactly maxPoints entries, and entry i keeps x = i; only y and the attached
     * data change.
     */
    private final ArrayList<Entry> values;
    /**
     * A scratch array reused by getAllData, so a full window returns this same array on every
     * call.
     */
    private PPKPoint[] rawDatas;

    public LineChartHelper(LineChart lineChart, int maxPoints) {
        super();
        this.lineChart = lineChart;
        this.maxPoints = maxPoints;

        initLineChart();

        rawDatas = new PPKPoint[maxPoints];
        values = new ArrayList<>(maxPoints);
        for (int i = 0; i < maxPoints; i++) {
            values.add(new Entry(i, 0));
        }

        LineDataSet linedataset = new LineDataSet(values, "DataSet 1");
        linedataset.setColor(AppUtils.getThemeAccentColor(this.lineChart.getContext()));
        linedataset.setLineWidth(1f);
        linedataset.setDrawValues(true);
        linedataset.setDrawCircles(false);
        linedataset.setMode(LineDataSet.Mode.LINEAR);
        linedataset.setDrawFilled(false);

        LineData data = new LineData(linedataset);
        this.lineChart.setData(data);
        this.lineChart.getLegend().setEnabled(false);

        this.lineChart.invalidate();
    }

    /**
     * Also detaches every point, so getAllData returns an empty array until new data arrives.
     */
    public void clearData() {
        for (int i = 0; i < maxPoints; i++) {
            Entry entry = values.get(i);
            entry.setX(i);
            entry.setY(0);
            entry.setData(null);
        }
        this.lineChart.invalidate();
    }

    public void putData(PPKPoint[] recevieData) {
        if (recevieData == null || recevieData.length < 1) {
            return;
        }

        int rSize = recevieData.length;
        int endPos = 0;
        // Only the last maxPoints received points are kept. For example, with maxPoints 5 and 7
        // points, points 2 to 6 go into entries 0 to 4.
        if (rSize >= maxPoints) {
            for (int i = rSize - maxPoints; i < rSize; i++) {
                Entry entry = values.get(endPos++);
                // A null point is drawn as 0 and leaves no data on its entry, so getAllData skips
                // it.
                entry.setY(recevieData[i] != null ? recevieData[i].yValue : 0);
                entry.setData(recevieData[i]);
            }
        } else {
            // Shifts the window left by rSize. With maxPoints 5 and 2 new points, entries 2, 3 and
            // 4 move to 0, 1 and 2, and the new points fill 3 and 4. Going upward is correct
            // because each entry is read before it is overwritten.
            for (int i = 0; i < maxPoints - rSize; i++) {
                Entry entryCurr = values.get(i);
                Entry entryRight = values.get(i + rSize);
                entryCurr.setY(entryRight.getY());
                entryCurr.setData(entryRight.getData());
            }

            for (int i = maxPoints - rSize; i < maxPoints; i++) {
                Entry entry = values.get(i);
                entry.setY(recevieData[endPos] != null ? recevieData[endPos].yValue : 0);
                entry.setData(recevieData[endPos]);
                endPos++;
            }
        }
        this.lineChart.invalidate();

    }

    public PPKPoint[] getAllData() {
        int count = 0;
        for (int i = 0; i < maxPoints; i++) {
            PPKPoint point = (PPKPoint) values.get(i).getData();
            if (point != null) {
                rawDatas[count] = point;
                count++;
            }
        }

        // A partial window returns a trimmed copy. A full window returns rawDatas itself, which
        // the next call overwrites.
        return count < maxPoints ? Arrays.copyOf(rawDatas, count) : rawDatas;
    }

    /**
     * Called from the constructor before any data is set; it configures only the view and the
     * axes.
     */
    public void initLineChart() {
        //设置图表的背景颜
        lineChart.setDrawGridBackground(false);

        lineChart.getDescription().setEnabled(true);
        lineChart.getDescription().setText(lineChart.getContext().getString(R.string.ppk_unit_sample));
        //打开或关闭缩放
        lineChart.setTouchEnabled(true);
        //打开或关闭拖动
        lineChart.setDragEnabled(true);
        // Only horizontal zoom is allowed; vertical scaling stays off.
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);

        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setPinchZoom(false);

        //是否显示网格
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setDrawGridLines(true);
        lineChart.getXAxis().setDrawAxisLine(true);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // The left axis is fixed to the range 0 to 10.
        lineChart.getAxisLeft().setAxisMinValue(0);
        lineChart.getAxisLeft().setAxisMaxValue(10);
        lineChart.getAxisLeft().setStartAtZero(true);

        lineChart.getXAxis().setTextSize(5);

        lineChart.getAxisLeft().setTextSize(5);

        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.getMatrix().postScale(2.0f, 1.0f);
    }

}
