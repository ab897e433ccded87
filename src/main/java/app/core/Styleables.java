/*
 * Collects the styleable attribute arrays that the custom views read, so every view indexes them
 * through one place. The class cannot be instantiated.
 */
package app.core;

import phev.watchdog.R;

/**
 * The attribute sets that the app's own views read from their layouts.
 */
public final class Styleables {

    /** CustomTextView: 0 size to fit (boolean), 1 font asset path (string), 2 minimum text size (dimension). */
    public static final int[] CUSTOM_TEXT_VIEW_ATTRS = R.styleable.CustomTextView;

    private Styleables() {
    }
}
