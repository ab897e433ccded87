// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. A chart with x and y axes: draws the grid, limit lines, axes and
// the data sets as plain straight lines, selects the nearest value on a tap, and zooms with two
// fingers and pans with one while zoomed.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends ILineDataSet>> extends Chart<T> {
    /**
     * Grid lines and labels always fall at six even steps of the visible range in this stub.
     * MPAndroidChart instead rounds its axis steps to even intervals.
     */
    private static final int LABEL_COUNT = 6;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean pinchZoom;
    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Zoom factor (1 shows everything) and the visible window's start as a share of each range.
    private float scale = 1f, panX, panY;
    private float downX, downY, lastX, lastY, startSpan, startScale;
    private boolean moved;
    private Highlight lastHighlighted;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** With pinch zoom on, both axes zoom together. */
    public void setPinchZoom(boolean enabled) {
        // With this off, two fingers do not zoom at all in this stub, whereas MPAndroidChart then
        // scales the x and y axes separately.
        pinchZoom = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        if (data == null) return;
        data.notifyDataChanged();
        calculateOffsets();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateOffsets();
    }

    /** Leaves room left of the data for the widest y label and below it for the x labels. */
    private void calculateOffsets() {
        textPaint.setTextSize(dp(axisLeft.getTextSize()));
        float labelWidth = 0;
        if (data != null) {
            float[] y = visibleY();
            for (int i = 0; i < LABEL_COUNT; i++)
                labelWidth = Math.max(labelWidth, textPaint.measureText(label(y[0] + (y[1] - y[0]) * i / (LABEL_COUNT - 1), y[1] - y[0])));
        }
        content.set(getPaddingLeft() + labelWidth + dp(8), getPaddingTop() + dp(10),
                getWidth() - getPaddingRight() - dp(10), getHeight() - getPaddingBottom() - dp(xAxis.getTextSize()) - dp(8));
    }

    private static String label(float value, float range) {
        return range < 10 ? String.valueOf(Math.round(value * 10) / 10f) : String.valueOf(Math.round(value));
    }

    private float[] range(float min, float max) {
        return max > min ? new float[]{min, max} : new float[]{min, min + 1};
    }

    private float[] visibleX() {
        float[] r = range(xAxis.getAxisMinimum(data.getXMin()), xAxis.getAxisMaximum(data.getXMax()));
        float w = (r[1] - r[0]) / scale, start = r[0] + (r[1] - r[0]) * panX;
        return new float[]{start, start + w};
    }

    private float[] visibleY() {
        float[] r = range(axisLeft.getAxisMinimum(data.getYMin()), axisLeft.getAxisMaximum(data.getYMax()));
        float h = (r[1] - r[0]) / scale, start = r[0] + (r[1] - r[0]) * panY;
        return new float[]{start, start + h};
    }

    private float pixelX(float x, float[] vx) {
        return content.left + (x - vx[0]) / (vx[1] - vx[0]) * content.width();
    }

    private float pixelY(float y, float[] vy) {
        return content.bottom - (y - vy[0]) / (vy[1] - vy[0]) * content.height();
    }

    @Override
    public float[] getMarkerPosition(Highlight h) {
        return new float[]{pixelX(h.getX(), visibleX()), pixelY(h.getY(), visibleY())};
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calculateOffsets();
        float[] vx = visibleX(), vy = visibleY();
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));

        // Grid lines and labels at the label steps.
        for (int i = 0; i < LABEL_COUNT; i++) {
            float x = vx[0] + (vx[1] - vx[0]) * i / (LABEL_COUNT - 1), px = pixelX(x, vx);
            float y = vy[0] + (vy[1] - vy[0]) * i / (LABEL_COUNT - 1), py = pixelY(y, vy);
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(xAxis.getGridDashPathEffect());
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
            if (xAxis.isEnabled()) {
                textPaint.setColor(xAxis.getTextColor());
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(x, vx[1] - vx[0]), px, content.bottom + dp(4) + dp(xAxis.getTextSize()), textPaint);
            }
            if (axisLeft.isEnabled()) {
                textPaint.setColor(axisLeft.getTextColor());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(y, vy[1] - vy[0]), content.left - dp(4), py, textPaint);
            }
        }
        paint.setPathEffect(null);

        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, vy);
        if (axisLeft.isDrawZeroLineEnabled() && vy[0] < 0 && vy[1] > 0) {
            paint.setColor(axisLeft.getZeroLineColor());
            canvas.drawLine(content.left, pixelY(0, vy), content.right, pixelY(0, vy), paint);
        }

        int save = canvas.save();
        canvas.clipRect(content);
        for (int s = 0; s < data.getDataSetCount(); s++) drawDataSet(canvas, data.getDataSetByIndex(s), vx, vy);
        canvas.restoreToCount(save);

        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, vy);

        paint.setStrokeWidth(dp(1f));
        paint.setColor(xAxis.getAxisLineColor());
        if (xAxis.isEnabled()) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setColor(axisLeft.getAxisLineColor());
        if (axisLeft.isEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        paint.setColor(axisRight.getAxisLineColor());
        // The right axis gets only its line here, with no labels or grid lines, both of which
        // MPAndroidChart draws for an enabled right axis by default.
        if (axisRight.isEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);

        if (valuesToHighlight()) {
            for (Highlight h : getHighlighted()) {
                ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
                if (set == null || !set.isDrawHighlightIndicatorsEnabled()) continue;
                float[] pos = getMarkerPosition(h);
                paint.setColor(set.getHighLightColor());
                canvas.drawLine(pos[0], content.top, pos[0], content.bottom, paint);
                canvas.drawLine(content.left, pos[1], content.right, pos[1], paint);
            }
        }

        if (getLegend().isEnabled()) {
            textPaint.setColor(getLegend().getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            float x = content.left;
            paint.setStyle(Paint.Style.FILL);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                ILineDataSet set = data.getDataSetByIndex(s);
                if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
                paint.setColor(set.getColor());
                canvas.drawRect(x, getHeight() - dp(10), x + dp(8), getHeight() - dp(2), paint);
                canvas.drawText(set.getLabel(), x + dp(10), getHeight() - dp(2), textPaint);
                x += dp(18) + textPaint.measureText(set.getLabel());
            }
        }
    }

    private void drawLimitLines(Canvas canvas, float[] vy) {
        for (LimitLine line : axisLeft.getLimitLines()) {
            float py = pixelY(line.getLimit(), vy);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(content.left, py, content.right, py, paint);
            paint.setPathEffect(null);
            // RIGHT_TOP, the only label position, puts the label right-aligned above the line.
            textPaint.setColor(line.getTextColor());
            textPaint.setTextSize(dp(line.getTextSize()));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), content.right - dp(4), py - dp(4), textPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float[] vx, float[] vy) {
        if (set.getEntryCount() == 0) return;
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) path.moveTo(pixelX(e.getX(), vx), pixelY(e.getY(), vy));
            else path.lineTo(pixelX(e.getX(), vx), pixelY(e.getY(), vy));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(pixelX(set.getEntryForIndex(set.getEntryCount() - 1).getX(), vx), content.bottom);
            fill.lineTo(pixelX(set.getEntryForIndex(0).getX(), vx), content.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            // The fill alpha is fixed at 85 in this stub. MPAndroidChart also starts at 85 but
            // lets a data set change it.
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);

        textPaint.setColor(set.getColor());
        textPaint.setTextSize(dp(set.getValueTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float px = pixelX(e.getX(), vx), py = pixelY(e.getY(), vy);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawCircle(px, py, dp(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, dp(set.getCircleRadius()) / 2, paint);
                }
            }
            if (set.isDrawValuesEnabled())
                canvas.drawText(label(e.getY(), vy[1] - vy[0]), px, py - dp(5), textPaint);
        }
    }

    /** The value of the data sets whose x lies nearest the touch, or null without any. */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        float[] vx = visibleX(), vy = visibleY();
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(pixelX(e.getX(), vx) - x), dy = Math.abs(pixelY(e.getY(), vy) - y);
                float distance = dx * 10000 + dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                startSpan = span(event);
                startScale = scale;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && pinchZoom && startSpan > 0) {
                    scale = Math.max(1f, Math.min(20f, startScale * span(event) / startSpan));
                } else if (event.getPointerCount() == 1) {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) moved = true;
                    if (moved && scale > 1f) {
                        panX -= (event.getX() - lastX) / content.width() / scale;
                        panY += (event.getY() - lastY) / content.height() / scale;
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                panX = Math.max(0f, Math.min(1f - 1f / scale, panX));
                panY = Math.max(0f, Math.min(1f - 1f / scale, panY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // A second tap on the selected value clears the selection.
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h == null || h.equalTo(lastHighlighted)) h = null;
                    lastHighlighted = h;
                    highlightValue(h, true);
                }
                return true;
            default:
                return true;
        }
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
