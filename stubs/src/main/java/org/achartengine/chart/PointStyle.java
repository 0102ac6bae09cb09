// Stand-in for the AChartEngine library (not served): the subset the heart-rate chart calls.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
