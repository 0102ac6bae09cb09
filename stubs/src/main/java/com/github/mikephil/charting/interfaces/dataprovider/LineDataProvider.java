// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.interfaces.dataprovider;

/**
 * Empty here, while MPAndroidChart's interface declares getLineData and getAxis.
 */
public interface LineDataProvider {
}
