// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

/** Only LineDataSet implements it here; the chart casts to it. */
public interface ILineDataSet {
}
