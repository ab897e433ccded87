// Stands in for ScArcGauge of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve.
package com.sccomponents.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A gauge whose track is an arc, from the start angle over the sweep (degrees, clockwise from
 * three o'clock; a negative sweep runs the other way).
 */
public class ScArcGauge extends ScGauge {

    private float angleStart = 135;
    private float angleSweep = 270;
    private final RectF oval = new RectF();

    public ScArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngleStart(float angleStart) {
        this.angleStart = angleStart;
        invalidate();
    }

    public void setAngleSweep(float angleSweep) {
        this.angleSweep = angleSweep;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
    }

    @Override
    protected void drawTrack(Canvas canvas, float from, float to) {
        float r = radius();
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawArc(oval, angleStart + angleSweep * from, angleSweep * (to - from), false, paint);
    }

    @Override
    protected void drawNotch(Canvas canvas, float at, float length, boolean inside) {
        double angle = Math.toRadians(angleStart + angleSweep * at);
        float outer = radius();
        float inner = inside ? outer - length : outer + length;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, paint);
    }
}
