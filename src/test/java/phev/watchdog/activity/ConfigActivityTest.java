/*
 * Checks that ConfigActivity's static getters and price parsers follow both its preference screen
 * and labels handed to them directly. The getters read settings that ConfigActivity holds
 * statically. Each test therefore ends by clearing the default shared preferences and calling
 * loadSettings again, which puts every getter back to its default before the next test runs.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @After
    public void backToDefaults() {
        // commit writes synchronously, so loadSettings on the next line already reads the emptied
        // store.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ConfigActivity.loadSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSettingChangedOnTheScreenIsWhatItsGetterReturns() {
        // setup runs create, start and resume, so the preference screen exists before
        // findPreference is called on it.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ConfigActivity activity = controller.get();

        ((ListPreference) activity.findPreference(activity.getString(R.string.pref_other_units_option_key))).setValue("1");
        ((ListPreference) activity.findPreference(activity.getString(R.string.pref_other_temperature_unit_option_key))).setValue("1");
        ((ListPreference) activity.findPreference(activity.getString(R.string.pref_other_screen_orientation_option_key))).setValue("1");
        ((EditTextPreference) activity.findPreference(activity.getString(R.string.pref_cost_kwh_option_key))).setText("€ 0.25");
        ((EditTextPreference) activity.findPreference(activity.getString(R.string.pref_cost_lt_option_key))).setText("1.6$");

        // Setting a value on the preference widget is enough for the static getter to return it,
        // without leaving the screen.
        assertEquals(1, ConfigActivity.getUnitSystem());
        assertEquals(1, ConfigActivity.getTemperatureUnit());
        assertEquals(1, ConfigActivity.getScreenOrientation());
        // A null label stands for the configured price.
        assertEquals(0.25f, ConfigActivity.parseChargePrice(null), 0f);
        // "€ 0.25" splits into 0.25 and the prefix "€" with the space dropped, while "1.6$" below
        // gives 1.6 with the suffix "$" and an empty prefix.
        assertEquals("€", ConfigActivity.getChargePricePrefix(null));
        assertEquals("", ConfigActivity.getChargePriceSuffix(null));
        assertEquals(1.6f, ConfigActivity.parseFuelPrice(null), 0f);
        assertEquals("", ConfigActivity.getFuelPricePrefix(null));
        assertEquals("$", ConfigActivity.getFuelPriceSuffix(null));
        controller.pause().stop().destroy();
    }

    @Test
    public void aStoredLabelIsReadAsItIsAndAnEmptyOneGivesNoPrice() {
        // Reloads from the empty store first. A label passed in is parsed as given: "0.30GBP"
        // gives 0.3 and the suffix "GBP", and "" gives an empty prefix and a price of 0.
        ConfigActivity.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals(0.3f, ConfigActivity.parseChargePrice("0.30GBP"), 0f);
        assertEquals("GBP", ConfigActivity.getChargePriceSuffix("0.30GBP"));
        assertEquals("", ConfigActivity.getFuelPricePrefix(""));
        assertEquals(0f, ConfigActivity.parseFuelPrice(""), 0f);
    }
}
