// Stand-in for the achartengine class of the same name: a bar chart of an XYMultipleSeriesDataset
// with the y axis from the renderer's y min to y max, text labels under the bars and values on
// them. Only HEAPED is used by the app: every type is drawn heaped (each series on top of the
// ones before it at the same x).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.HashMap;
import java.util.Map;

public class BarChart extends AbstractChart {
    public enum Type { DEFAULT, STACKED, HEAPED }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /**
     * Stored but never read: draw heaps the bars whatever type is given. In achartengine, DEFAULT
     * puts the series side by side at each x, and STACKED draws each bar up from the axis over the
     * ones drawn before it.
     */
    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    /**
     * Draws no legend, whatever showLegend says. In achartengine, an XY chart draws one along the
     * bottom while that setting is on, as it is by default.
     */
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        float titleHeight = drawBackgroundAndTitle(canvas, renderer, width, paint);
        int[] m = renderer.getMargins();
        float ls = renderer.getLabelsTextSize(), ts = renderer.getAxisTitleTextSize();
        double yMin = renderer.getYAxisMin(), yMax = Math.max(renderer.getYAxisMax(), yMin + 1);
        double xMin = renderer.getXAxisMin(), xMax = Math.max(renderer.getXAxisMax(), xMin + 1);
        double range = yMax - yMin;
        double step = range == Math.rint(range) ? Math.max(1, Math.ceil(range / 5)) : range / 5;

        paint.setTextSize(ls);
        float labelWidth = 0;
        for (double v = yMin; v <= yMax + 1e-9; v += step)
            labelWidth = Math.max(labelWidth, paint.measureText(format(v)));
        boolean hasYTitle = !renderer.getYTitle().isEmpty(), hasXTitle = !renderer.getXTitle().isEmpty();
        float left = m[1] + (hasYTitle ? ts * 1.5f : 0) + labelWidth + ls / 2;
        float top = m[0] + titleHeight + ls;
        float right = width - m[3] - ls;
        float bottom = height - m[2] - ls * 2 - (hasXTitle ? ts * 1.5f : 0);
        if (right <= left || bottom <= top)
            return;
        float xScale = (float) ((right - left) / (xMax - xMin)), yScale = (float) ((bottom - top) / range);

        // axes, y labels and titles
        paint.setColor(renderer.getLabelsColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(renderer.getYLabelsColor());
        Paint.Align yAlign = renderer.getYLabelsAlign();
        paint.setTextAlign(yAlign);
        float yLabelX = left - ls / 2 - (yAlign == Paint.Align.RIGHT ? 0 : yAlign == Paint.Align.CENTER ? labelWidth / 2 : labelWidth);
        for (double v = yMin; v <= yMax + 1e-9; v += step)
            canvas.drawText(format(v), yLabelX, bottom - (float) (v - yMin) * yScale + ls / 3, paint);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(ts);
        paint.setTextAlign(Paint.Align.CENTER);
        if (hasYTitle) {
            float tx = m[1] + ts, ty = (top + bottom) / 2;
            canvas.save();
            canvas.rotate(-90, tx, ty);
            canvas.drawText(renderer.getYTitle(), tx, ty, paint);
            canvas.restore();
        }
        if (hasXTitle)
            canvas.drawText(renderer.getXTitle(), (left + right) / 2, height - m[2] - ts / 2, paint);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextSize(ls);
        paint.setTextAlign(renderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet())
            canvas.drawText(label.getValue(), left + (float) (label.getKey() - xMin) * xScale, bottom + ls * 1.5f, paint);

        // bars, heaped; then their values, so that no later bar covers a value
        float half = (float) (xScale / (1 + renderer.getBarSpacing()) / 2);
        for (int pass = 0; pass < 2; pass++) {
            Map<Double, Double> heaps = new HashMap<>();
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                XYSeries series = dataset.getSeriesAt(s);
                SimpleSeriesRenderer r = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : null;
                for (int i = 0; i < series.getItemCount(); i++) {
                    double x = series.getX(i), y = series.getY(i);
                    double base = heaps.containsKey(x) ? heaps.get(x) : 0;
                    heaps.put(x, base + y);
                    float sx = left + (float) (x - xMin) * xScale;
                    float yTop = bottom - (float) (base + y - yMin) * yScale;
                    if (pass == 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(r != null ? r.getColor() : Color.GRAY);
                        canvas.drawRect(sx - half, yTop, sx + half, bottom - (float) (base - yMin) * yScale, paint);
                    } else if (r != null && r.isDisplayChartValues() && y != 0) { // a zero has no bar to label
                        paint.setColor(renderer.getLabelsColor());
                        paint.setTextSize(r.getChartValuesTextSize());
                        paint.setTextAlign(r.getChartValuesTextAlign());
                        canvas.drawText(format(y), sx, yTop - r.getChartValuesSpacing(), paint);
                    }
                }
            }
        }
    }
}
