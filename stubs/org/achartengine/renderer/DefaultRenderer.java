// Stand-in for the achartengine class of the same name: chart-wide settings and the series
// renderers, by series (or pie slice) index. Pan, zoom, click and legend settings are only stored.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private float startAngle;
    private int labelsColor = Color.LTGRAY;
    private String chartTitle = "";
    private float labelsTextSize = 10;
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private boolean clickEnabled;
    /**
     * Stored only; nothing here reads it. In achartengine, charts draw a legend along their bottom
     * while this is true.
     */
    private boolean showLegend = true;
    /**
     * Stored only, as is zoomEnabled below. In achartengine, the chart view pans and zooms the
     * chart on touch while these are on.
     */
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private boolean displayValues;
    private int backgroundColor = Color.TRANSPARENT;
    private int[] margins = { 20, 30, 10, 20 };
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    /** Degrees, clockwise from 3 o'clock, where the first pie slice starts. */
    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setDisplayValues(boolean display) {
        displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }
}
