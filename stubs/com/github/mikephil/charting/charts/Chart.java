// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. The base of a chart view: its data, x axis, selection and the
// listener told of taps.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private String noDataText = "No chart data available.";
    protected boolean touchEnabled = true;
    protected Highlight[] indicesToHighlight;
    protected OnChartValueSelectedListener selectionListener;
    protected final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(dp(12f));
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Takes new data, drops the selection and recomputes the layout; call invalidate to redraw. */
    public void setData(T data) {
        this.data = data;
        indicesToHighlight = null;
        if (data != null) notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    /** Recomputes what depends on the data, after the data changed. */
    public abstract void notifyDataSetChanged();

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public boolean valuesToHighlight() {
        return indicesToHighlight != null && indicesToHighlight.length > 0 && indicesToHighlight[0] != null;
    }

    /** Selects the value (null clears the selection) without telling the listener. */
    public void highlightValue(Highlight h) {
        highlightValue(h, false);
    }

    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null || data == null ? null : data.getEntryForHighlight(h);
        indicesToHighlight = e == null ? null : new Highlight[]{h};
        if (callListener && selectionListener != null) {
            if (valuesToHighlight()) selectionListener.onValueSelected(e, h);
            else selectionListener.onNothingSelected();
        }
        invalidate();
    }

    /** The selected values, or null. */
    public Highlight[] getHighlighted() {
        return indicesToHighlight;
    }

    /** Where on the view the highlighted value sits, in pixels. */
    public abstract float[] getMarkerPosition(Highlight h);

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        drawChart(canvas);
        // drawMarkers is empty in this stub, so a plain Chart draws no marker here, while the
        // library's Chart draws the marker given to setMarker at each highlighted value.
        if (valuesToHighlight()) drawMarkers(canvas);
    }

    protected abstract void drawChart(Canvas canvas);

    /** Draws markers over the selected values. This chart has no marker of its own; subclasses add theirs. */
    protected void drawMarkers(Canvas canvas) {
    }
}
