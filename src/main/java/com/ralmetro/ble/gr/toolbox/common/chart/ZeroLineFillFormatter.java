package com.ralmetro.ble.gr.toolbox.common.chart;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Fill formatter that fills the area between the line and y = 0.
 */
public class ZeroLineFillFormatter implements IFillFormatter {

    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        // Constant 0 whatever the data set or axis range, so lines below zero fill upward to it.
        return 0f;
    }
}
