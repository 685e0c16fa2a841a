// Stand-in for the achartengine class of the same name: axis ranges, axis titles and text labels
// of an XY chart. Numeric x labels, margin colour, pan and zoom settings are only stored.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private int xLabels = 5;
    private String xTitle = "";
    private String yTitle = "";
    private int yLabelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int marginsColor;
    private boolean panXEnabled = true, panYEnabled = true;
    private boolean zoomXEnabled = true, zoomYEnabled = true;
    private double[] panLimits;
    private double xAxisMin, xAxisMax = 1, yAxisMin, yAxisMax = 1;
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private double barSpacing;

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    /** There is a single y scale here, so scale is not used. */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setXAxisMin(double v) {
        xAxisMin = v;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double v) {
        xAxisMax = v;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double v) {
        yAxisMin = v;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double v) {
        yAxisMax = v;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** The text labels by x value, in x order. */
    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    /** Gap between bars as a share of the bar width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }
}
