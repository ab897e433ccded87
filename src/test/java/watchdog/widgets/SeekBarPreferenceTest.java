/*
 * Checks SeekBarPreference against the app's resources and inside a live ConfigActivity. One test
 * pins the layout and attribute ids and checks that the step attribute scales the shown value; the
 * other checks that cancelling the first dialog stores the XML default.
 */
package watchdog.widgets;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phev.watchdog.R;
import phev.watchdog.activity.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {

    @Test
    public void pinnedIdsStayAndTheStepScalesTheShownValue() {
        // The widget's own id holders must equal the generated R ids, so a renamed or reordered
        // resource fails here.
        assertEquals(R.layout.seekbar_preference, LayoutRes.seekBarLayout);
        assertEquals(R.attr.step, StyleableRes.styleableAttrs[StyleableRes.stepIndex]);

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.step, "0.25")
                .addAttribute(android.R.attr.text, " V")
                .build();
        SeekBarPreference preference = new SeekBarPreference(RuntimeEnvironment.getApplication(), attrs);
        ViewGroup layout = (ViewGroup) preference.onCreateDialogView();
        // The test relies on the child order: index 1 is the value text and index 2 the seek bar.
        SeekBar seekBar = (SeekBar) layout.getChildAt(2);
        seekBar.setProgress(3);
        // Progress 3 times step 0.25 gives 0.75, followed by the text attribute " V".
        assertEquals("0.75 V", ((TextView) layout.getChildAt(1)).getText().toString());
        seekBar.setProgress(0);
        // Progress 0 shows OFF instead of "0 V".
        assertEquals("OFF", ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void cancelOnTheFirstOpenKeepsTheXmlDefault() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "seek_test")
                .addAttribute(android.R.attr.defaultValue, "250")
                .build();
        SeekBarPreference preference = new SeekBarPreference(activity, attrs);
        // Added to the screen so it is attached to the activity's preferences before the dialog
        // opens.
        activity.getPreferenceScreen().addPreference(preference);
        preference.showDialog(null);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // -1 is only the fallback; the stored value must be the defaultValue 250.
        assertEquals(250, PreferenceManager.getDefaultSharedPreferences(activity).getInt("seek_test", -1));
    }
}
