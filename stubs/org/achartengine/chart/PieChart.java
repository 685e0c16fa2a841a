// Stand-in for the achartengine class of the same name: a pie with one slice per value of a
// CategorySeries, coloured by the renderer at the same index; a highlighted slice is pulled out.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final RectF oval = new RectF();

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    private float titleHeight() {
        String title = renderer.getChartTitle();
        return title == null || title.isEmpty() ? 0 : renderer.getChartTitleTextSize() * 1.5f;
    }

    private float radius(int width, int height) {
        float r = Math.min(width * 0.35f, (height - titleHeight()) / 2 - renderer.getLabelsTextSize() * 2);
        return Math.max(r, 0);
    }

    private double total() {
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++)
            total += series.getValue(i);
        return total;
    }

    /**
     * Draws no legend, whatever showLegend says. In achartengine, a pie chart draws one along the
     * bottom while that setting is on, as it is by default.
     */
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        float top = drawBackgroundAndTitle(canvas, renderer, width, paint);
        double total = total();
        float radius = radius(width, height);
        if (total <= 0 || radius <= 0)
            return;
        float cx = width / 2f, cy = top + (height - top) / 2f;
        float labelSize = renderer.getLabelsTextSize();
        float angle = renderer.getStartAngle();
        for (int i = 0; i < series.getItemCount(); i++) {
            double value = series.getValue(i);
            float sweep = (float) (value / total * 360);
            if (sweep <= 0)
                continue; // an empty slice has nowhere to draw its label
            SimpleSeriesRenderer r = i < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(i) : null;
            double mid = Math.toRadians(angle + sweep / 2);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            float shift = r != null && r.isHighlighted() ? radius * 0.1f : 0;
            float ox = cx + cos * shift, oy = cy + sin * shift;
            oval.set(ox - radius, oy - radius, ox + radius, oy + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r != null ? r.getColor() : Color.GRAY);
            canvas.drawArc(oval, angle, sweep, true, paint);

            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(labelSize);
            paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(series.getCategory(i), ox + cos * (radius + labelSize / 2), oy + sin * (radius + labelSize / 2) + labelSize / 3, paint);
            if (renderer.isDisplayValues()) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format(value), ox + cos * radius * 0.6f, oy + sin * radius * 0.6f + labelSize / 3, paint);
            }
            angle += sweep;
        }
    }

    /** The slice under (x, y), found by its angle from the centre, or null outside the pie. */
    @Override
    public SeriesSelection getSeriesAndPointAt(float x, float y, int width, int height) {
        double total = total();
        float radius = radius(width, height);
        float top = titleHeight();
        float dx = x - width / 2f, dy = y - (top + (height - top) / 2f);
        if (total <= 0 || radius <= 0 || Math.hypot(dx, dy) > radius)
            return null;
        double angle = Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle();
        angle = (angle % 360 + 360) % 360;
        double end = 0;
        int last = -1;
        for (int i = 0; i < series.getItemCount(); i++) {
            if (series.getValue(i) <= 0)
                continue;
            last = i;
            end += series.getValue(i) / total * 360;
            if (angle < end)
                return new SeriesSelection(0, i);
        }
        return last < 0 ? null : new SeriesSelection(0, last);
    }
}
