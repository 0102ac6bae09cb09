// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

/** Holds the zoom/drag matrix of the chart (x scale and x translation in pixels are used). */
public class ViewPortHandler {
    private final Matrix matrixTouch = new Matrix();

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }
}
