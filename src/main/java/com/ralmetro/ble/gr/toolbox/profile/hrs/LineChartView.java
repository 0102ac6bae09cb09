package com.ralmetro.ble.gr.toolbox.profile.hrs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Scrolling line chart of the last 50 values; getShowChart must run before updateChart, which
 * invalidates the view it creates.
 */
public class LineChartView {
    private Context mContext;

    private String title; // chart title
    private XYSeries series; // datas
    private XYMultipleSeriesDataset mDataset; // datas collection
    private GraphicalView chart;
    private XYMultipleSeriesRenderer renderer; // view
    private int maxValue = 10000;
    private int minValue = 0;
    private int addX = 0;
    private static final int xLength = 50;
    private int[] xv = new int[xLength];
    private int[] yv = new int[xLength];
    private int LineColor;

    public LineChartView(Context context, int maxValue, int minValue, String title) {
        mContext = context;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.title = title;
        // Read before setRenderer, which colors the line with it.
        LineColor = AppUtils.getThemeAccentColor(mContext);
        this.setRenderer(this.title);
        this.setDataset();
    }

    /**
     * Creates a new view on each call; updateChart refreshes only the latest one.
     */
    public GraphicalView getShowChart() {
        chart = ChartFactory.getLineChartView(mContext, mDataset, renderer);
        return chart;
    }

    private void setRenderer(String yTitile) {
        renderer = new XYMultipleSeriesRenderer();

        renderer.setChartTitleTextSize(30); // set chart title textsize
        renderer.setAxisTitleTextSize(16); // set axis title textsize

        renderer.setAxesColor(Color.BLACK); // set axes color
        renderer.setLabelsTextSize(10); // set lable textsize
        renderer.setLabelsColor(Color.BLACK);
        renderer.setLegendTextSize(25);
        renderer.setPointSize(4);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(5);
        renderer.setShowLegend(true);
        renderer.setMargins(new int[]{15, 30, 15, 5}); // set margin

        // set line
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(LineColor);
        r.setLineWidth(2);
        r.setChartValuesTextSize(15f);
        r.setChartValuesSpacing(3f);
        r.setPointStyle(PointStyle.CIRCLE);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);
        renderer.setMarginsColor(Color.WHITE);
        renderer.setPanEnabled(false, false);
        renderer.setShowGrid(true);
        renderer.setYAxisMax(maxValue);
        renderer.setYAxisMin(minValue);
        renderer.setInScroll(true);
        renderer.setClickEnabled(true);
    }

    private void setDataset() {
        mDataset = new XYMultipleSeriesDataset();
        series = new XYSeries(title);
        for (int i = 0; i < xLength; i++) {
            // Starts with 50 zero points at x 0..49 so the axis is full before data arrives; the x
            // buffer holds the same x, so the first updates keep that axis.
            series.add(i, 0);
            xv[i] = i;
        }
        mDataset.addSeries(series);
    }

    public void updateChart(int addY) {
        if (addX < xLength) {// at most xLength points are displayed; until then fill the buffers in order
            // The chart must reload all data on each dynamic update,
            // so the buffers are rebuilt and the series is refilled below.
            yv[addX] = addY;
            xv[addX] = addX;
            series.clear();
        } else {
            // Shifts the window: x becomes addX-49..addX and each y moves one slot left from the
            // current series; e.g. addX 60 gives x 11..60.
            for (int i = 0; i < xLength - 1; i++) {
                xv[i] = addX - xLength + 1 + i;
                yv[i] = (int) series.getY(i + 1);
            }
            xv[xLength - 1] = addX;
            yv[xLength - 1] = addY;
            series.clear();
        }
        for (int k = 0; k < xLength; k++) {
            series.add(xv[k], yv[k]);
        }
        mDataset.removeSeries(series);
        mDataset.addSeries(series);
        chart.invalidate(); // update chart
        // After the wrap the next window is labeled x 1..50 again.
        if (++addX > 1000) {
            addX = xLength; // if addX exceeds 1000, wrap it back to xLength
        }
    }
}
