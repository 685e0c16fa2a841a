// Stand-in for the achartengine class of the same name: a chart that draws itself on a canvas from
// its live series and renderer.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int width, int height, Paint paint);

    /** The series and point drawn at (x, y) in a view of the given size, or null. */
    public SeriesSelection getSeriesAndPointAt(float x, float y, int width, int height) {
        return null;
    }

    /** Whole numbers without ".0". */
    static String format(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Fills the background, draws the title centred at the top, and returns the height it took. */
    static float drawBackgroundAndTitle(Canvas canvas, DefaultRenderer renderer, int width, Paint paint) {
        canvas.drawColor(renderer.getBackgroundColor());
        float size = renderer.getChartTitleTextSize();
        String title = renderer.getChartTitle();
        if (title == null || title.isEmpty())
            return 0;
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, width / 2f, size * 1.2f, paint);
        return size * 1.5f;
    }
}
