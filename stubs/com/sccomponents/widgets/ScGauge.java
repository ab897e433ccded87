// Stands in for ScGauge of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve. Only the members the app calls, written from its callers.
package com.sccomponents.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A gauge that shows a low and a high value, as percentages of its track. It draws its features in
 * order: the base track ("ScGauge_Base"), the progress between the low and high values
 * ("ScGauge_Progress") and the notches ("ScGauge_Notches"). Subclasses give the track's shape.
 */
public abstract class ScGauge extends View {

    public interface OnDrawListener {
        void onBeforeDrawCopy(ScCopier.CopyInfo copyInfo);

        void onBeforeDrawNotch(ScNotches.NotchInfo notchInfo);

        void onBeforeDrawPointer(ScPointer.PointerInfo pointerInfo);

        void onBeforeDrawToken(ScWriter.TokenInfo tokenInfo);
    }

    private final List<ScFeature> features = new ArrayList<ScFeature>();
    private float lowValue = 0;
    private float highValue = 0;
    private int[] strokeColors = {Color.LTGRAY};
    private int[] progressColors = {Color.rgb(0x2E, 0x7D, 0x32)};
    private OnDrawListener onDrawListener;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        addFeature(ScCopier.class).setTag("ScGauge_Base");
        addFeature(ScCopier.class).setTag("ScGauge_Progress");
        addFeature(ScNotches.class).setTag("ScGauge_Notches");
    }

    /** Percentage of value between startRange and endRange, kept within 0..100; 0 for an empty range. */
    private static float percentage(float value, float startRange, float endRange) {
        if (endRange == startRange) {
            return 0;
        }
        return limit((value - startRange) / (endRange - startRange) * 100);
    }

    private static float limit(float percentage) {
        return Float.isNaN(percentage) ? 0 : Math.max(0, Math.min(100, percentage));
    }

    public void setHighValue(float percentage) {
        highValue = limit(percentage);
        invalidate();
    }

    public void setHighValue(float value, float startRange, float endRange) {
        setHighValue(percentage(value, startRange, endRange));
    }

    public float getHighValue() {
        return highValue;
    }

    public void setLowValue(float percentage) {
        lowValue = limit(percentage);
        invalidate();
    }

    public float getLowValue() {
        return lowValue;
    }

    public void setStrokeColors(int[] colors) {
        strokeColors = colors;
        invalidate();
    }

    public void setProgressColors(int[] colors) {
        progressColors = colors;
        invalidate();
    }

    public ScFeature addFeature(Class<? extends ScFeature> type) {
        ScFeature feature;
        try {
            feature = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
        features.add(feature);
        invalidate();
        return feature;
    }

    public void removeAllFeatures() {
        features.clear();
        invalidate();
    }

    /** Draws the features with this tag last, so they lie above the others. */
    public void bringOnTop(String tag) {
        List<ScFeature> tagged = new ArrayList<ScFeature>();
        for (ScFeature feature : features) {
            if (tag.equals(feature.getTag())) {
                tagged.add(feature);
            }
        }
        features.removeAll(tagged);
        features.addAll(tagged);
        invalidate();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        onDrawListener = listener;
    }

    public float dipToPixel(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /** Strokes the track from one fraction (0..1) of its length to another. */
    protected abstract void drawTrack(Canvas canvas, float from, float to);

    /** Draws a notch across the track at a fraction of its length. */
    protected abstract void drawNotch(Canvas canvas, float at, float length, boolean inside);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is fixed at 6 dp on every draw here, while the library lets the gauge
        // and its features set their own widths.
        paint.setStrokeWidth(dipToPixel(6));
        for (ScFeature feature : features) {
            boolean progress = "ScGauge_Progress".equals(feature.getTag());
            // Only the first colour of each array is used here; the library can spread several
            // stroke or progress colours along the track.
            paint.setColor(progress ? progressColors[0] : strokeColors[0]);
            if (feature instanceof ScNotches) {
                ScNotches notches = (ScNotches) feature;
                for (int i = 0; i < notches.getCount(); i++) {
                    float at = notches.getCount() > 1 ? (float) i / (notches.getCount() - 1) : 0;
                    if (progress && (at * 100 < lowValue || at * 100 > highValue)) {
                        continue;
                    }
                    ScNotches.NotchInfo info = new ScNotches.NotchInfo();
                    info.index = i;
                    info.length = dipToPixel(6);
                    // The listener hears only of notches here: onBeforeDrawCopy,
                    // onBeforeDrawPointer and onBeforeDrawToken are never called, while the
                    // library calls them before drawing each copy, pointer and token.
                    if (onDrawListener != null) {
                        onDrawListener.onBeforeDrawNotch(info);
                    }
                    drawNotch(canvas, at, info.length, notches.getPosition() == ScNotches.NotchPositions.INSIDE);
                }
            } else if (progress) {
                drawTrack(canvas, lowValue / 100, highValue / 100);
            } else {
                drawTrack(canvas, 0, 1);
            }
        }
    }
}
