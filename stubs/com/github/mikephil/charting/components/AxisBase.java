// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. An axis: its range, line, grid and limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected float axisMinimum, axisMaximum;
    protected boolean customAxisMin, customAxisMax;
    protected int axisLineColor = Color.GRAY;
    protected boolean drawGridLines = true;
    protected DashPathEffect gridDashPathEffect;
    protected boolean drawLimitLinesBehindData;
    protected final List<LimitLine> limitLines = new ArrayList<>();

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    /** The set minimum, or the given data minimum when none was set. */
    public float getAxisMinimum(float dataMin) {
        // The library's getAxisMinimum takes no argument and returns the minimum it worked out
        // from the data; this stub instead picks between the set value and the value the caller
        // passes in.
        return customAxisMin ? axisMinimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return customAxisMax ? axisMaximum : dataMax;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Grid lines drawn dashed: lineLength on, spaceLength off, both in pixels. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
