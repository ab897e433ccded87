// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. A list of entries and how to draw them. Every mode is drawn as
// plain straight lines here.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { HORIZONTAL_BEZIER }

    private List<Entry> values;
    private final String label;
    /**
     * Null until set here; the library's default mode is LINEAR.
     */
    private Mode mode;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private int highLightColor = Color.rgb(255, 187, 115);
    // Widths and sizes are in dp.
    private float lineWidth = 2.5f;
    private float circleRadius = 4f;
    private float valueTextSize = 17f;
    private boolean drawFilled;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private boolean drawHighlightIndicators = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values != null ? values : new ArrayList<>();
        this.label = label;
    }

    /** Keeps the caller's list itself, so later changes to it show on the next draw. */
    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public void setCircleRadius(float radius) {
        // The radius stays in dp here; the library converts it to pixels.
        if (radius >= 1f) circleRadius = radius;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Entries carry no icons here, so this flag has nothing to show. */
    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setValueTextSize(float size) {
        // The size is kept in dp as given; the library converts it to pixels.
        valueTextSize = size;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    @Override public int getEntryCount() { return values.size(); }
    @Override public Entry getEntryForIndex(int index) { return values.get(index); }
    @Override public String getLabel() { return label; }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public boolean isDrawFilledEnabled() { return drawFilled; }
    @Override public int getFillColor() { return fillColor; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    @Override public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    @Override public float getCircleRadius() { return circleRadius; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public boolean isDrawHighlightIndicatorsEnabled() { return drawHighlightIndicators; }
    @Override public int getHighLightColor() { return highLightColor; }
}
