// Stands in for ScLinearGauge of the sc-widgets gauge library (com.sccomponents.widgets), which
// the package registry does not serve.
package com.sccomponents.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A gauge whose track is a horizontal bar, filled from left to right.
 */
public class ScLinearGauge extends ScGauge {

    public ScLinearGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawTrack(Canvas canvas, float from, float to) {
        float y = getHeight() / 2f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        canvas.drawLine(getPaddingLeft() + width * from, y, getPaddingLeft() + width * to, y, paint);
    }

    @Override
    protected void drawNotch(Canvas canvas, float at, float length, boolean inside) {
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * at;
        float y = getHeight() / 2f;
        canvas.drawLine(x, inside ? y : y - length / 2, x, inside ? y + length : y + length / 2, paint);
    }
}
