// Stand-in for the AChartEngine library (not served): the subset the heart-rate chart calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series a chart draws. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
