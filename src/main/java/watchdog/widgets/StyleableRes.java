/*
 * Holds the styleable attribute array and the step attribute's index used by SeekBarPreference.
 */
package watchdog.widgets;

public final class StyleableRes {

    public static final int stepIndex = 0x00000000;
    public static final int[] styleableAttrs = {2130968796};

}
