// Stand-in for the AChartEngine library (not served): a view that draws each series of its
// dataset plainly as a line, x scaled to the points it holds and y to the renderer's range.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        setMinimumHeight(200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(mRenderer.getMarginsColor());
        mPaint.setColor(mRenderer.getAxesColor());
        mPaint.setStrokeWidth(1);
        canvas.drawLine(0, h - 1, w, h - 1, mPaint);
        canvas.drawLine(0, 0, 0, h, mPaint);
        double yMin = mRenderer.getYAxisMin(), ySpan = Math.max(1e-9, mRenderer.getYAxisMax() - yMin);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            int n = series.getItemCount();
            if (n < 2) continue;
            if (s < mRenderer.getSeriesRendererCount()) {
                mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
                mPaint.setStrokeWidth(mRenderer.getSeriesRendererAt(s).getLineWidth());
            }
            double x0 = series.getX(0), xSpan = Math.max(1e-9, series.getX(n - 1) - x0);
            float px = 0, py = 0;
            for (int i = 0; i < n; i++) {
                float x = (float) ((series.getX(i) - x0) / xSpan * w);
                float y = (float) (h - (series.getY(i) - yMin) / ySpan * h);
                if (i > 0) canvas.drawLine(px, py, x, y, mPaint);
                px = x;
                py = y;
            }
        }
    }
}
