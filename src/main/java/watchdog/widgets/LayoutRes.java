/*
 * Holds the layout resource id that SeekBarPreference inflates as its seek bar.
 */
package watchdog.widgets;

public final class LayoutRes {

    public static final int seekBarLayout = 2131492992;

}
