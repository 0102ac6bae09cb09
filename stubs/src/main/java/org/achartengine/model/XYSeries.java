// Stand-in for the AChartEngine library (not served): the subset the heart-rate chart calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points. */
public class XYSeries {
    private final List<double[]> mPoints = new ArrayList<>();

    /**
     * The title is dropped here, while AChartEngine keeps it.
     */
    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public synchronized void clear() {
        mPoints.clear();
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }
}
