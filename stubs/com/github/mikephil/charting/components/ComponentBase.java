// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. A chart part that can be turned off and has text.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    // In dp.
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Kept between 6 and 24 dp. */
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    /**
     * Returns dp here; the library's setTextSize stores pixels, so its getter returns pixels.
     */
    public float getTextSize() {
        return textSize;
    }
}
