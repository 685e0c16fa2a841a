// Stand-in for the achartengine class of the same name: a View that draws its chart from the live
// series and renderer on every repaint and remembers the last touch to tell which slice it hit.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private boolean touched;
    private float touchX, touchY;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        chart.draw(canvas, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    public void repaint() {
        invalidate();
    }

    /** The series and point under the last touch, or null if there was none or it missed. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return touched ? chart.getSeriesAndPointAt(touchX, touchY, getWidth(), getHeight()) : null;
    }
}
