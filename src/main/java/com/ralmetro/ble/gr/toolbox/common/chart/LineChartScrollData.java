/*
 * A fixed-capacity list of chart entries whose x values always follow their index.
 */
package com.ralmetro.ble.gr.toolbox.common.chart;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

/**
 * A scrolling window of chart points. The chart keeps this list itself, so it is changed in
 * place: once full, the oldest point is dropped and the x values are numbered again.
 */
public class LineChartScrollData extends ArrayList<Entry> {
    private final int maxCount;
    private float xStart = 0;
    private float xStep = 1;

    public LineChartScrollData(int maxCount) {
        // Sets the initial capacity only; the cap itself is applied in add(float).
        super(maxCount);
        this.maxCount = maxCount;
    }

    /**
     * Point i gets x = xStart + i * xStep.
     */
    public LineChartScrollData setOffset(float xStart, float xStep) {
        this.xStart = xStart;
        this.xStep = xStep;
        for (int i = 0; i < size(); i++) {
            get(i).setX(xStart + i * xStep);
        }
        return this;
    }

    /**
     * At capacity the oldest entry is removed and the rest move down one slot. For example, with
     * maxCount 3, start 0 and step 1, points at x 0, 1, 2 become 0, 1, and the new point lands at
     * 2.
     */
    public void add(float y) {
        if (size() >= maxCount) {
            remove(0);
            for (int i = 0; i < size(); i++) {
                get(i).setX(xStart + i * xStep);
            }
        }
        add(new Entry(xStart + size() * xStep, y));
    }
}
