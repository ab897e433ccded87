/*
 * Settings screen that fills the Bluetooth device list from the paired devices and mirrors the
 * stored preferences into static fields. loadSettings copies every setting at once. onCreate calls
 * it, and so does every change made while the screen is in front; the static getters read those
 * copies. The price helpers split a cost label into currency prefix, number and suffix. When no
 * label is given, they use the configured price text instead.
 */
package phev.watchdog.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.stats.NumberUtils;
import phev.watchdog.R;

/**
 * The settings screen. Its static getters give the other screens the settings without a Context:
 * they hold what loadSettings last read from the default SharedPreferences, which the launcher
 * does on start and this screen does on every change.
 */
public class ConfigActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Same form as the cost labels a trip stores: a currency sign or letters before or after the
    // number, spaces stripped.
    private static final Pattern PRICE_PATTERN =
            Pattern.compile("([\\p{Sc}|[a-zA-Z]]*)(\\d+\\.?\\d*)([\\p{Sc}|[a-zA-Z]]*)");

    /**
     * These defaults match the fallbacks in loadSettings, so the getters give the same values
     * before it first runs.
     */
    private static int unitSystem = 0;
    private static int temperatureUnit = 0;
    private static int screenOrientation = 0;
    private static String chargePrice = "";
    private static String fuelPrice = "";
    private static boolean gpsEnabled = true;
    private static boolean locationTrackingEnabled = false;

    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // List preferences store their choice as a string, so it is parsed here. A value
        // parseIntOr cannot read gets the 0 passed as fallback.
        unitSystem = NumberUtils.parseIntOr(prefs.getString(context.getString(R.string.pref_other_units_option_key), "0"), 0);
        temperatureUnit = NumberUtils.parseIntOr(prefs.getString(context.getString(R.string.pref_other_temperature_unit_option_key), "0"), 0);
        screenOrientation = NumberUtils.parseIntOr(prefs.getString(context.getString(R.string.pref_other_screen_orientation_option_key), "0"), 0);
        // Prices are kept as the raw label text; splitPrice takes them apart on each call.
        chargePrice = prefs.getString(context.getString(R.string.pref_cost_kwh_option_key), "");
        fuelPrice = prefs.getString(context.getString(R.string.pref_cost_lt_option_key), "");
        gpsEnabled = prefs.getBoolean(context.getString(R.string.pref_location_gps_option_key), true);
        locationTrackingEnabled = prefs.getBoolean(context.getString(R.string.pref_location_tracking_option_key), false);
    }

    /** 0 metric; otherwise miles, with 1 UK gallons and any other value US gallons. */
    public static int getUnitSystem() {
        return unitSystem;
    }

    /** 0 Celsius, otherwise Fahrenheit. */
    public static int getTemperatureUnit() {
        return temperatureUnit;
    }

    /** 0 portrait, otherwise landscape. */
    public static int getScreenOrientation() {
        return screenOrientation;
    }

    public static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public static boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    /** Prefix, number and suffix of a cost label; a null label means the configured one. */
    private static String[] splitPrice(String label, String configured) {
        // Spaces are removed first, so "€ 0.25" matches as "€0.25": prefix "€", number "0.25" and
        // an empty suffix. "0.20EUR" gives the suffix "EUR".
        Matcher matcher = PRICE_PATTERN.matcher((label == null ? configured : label).replace(" ", ""));
        if (matcher.find()) {
            return new String[]{matcher.group(1), matcher.group(2), matcher.group(3)};
        }
        // A label with no digits, such as an empty one, gives three empty parts. The price parsers
        // then pass "" with 0 as the fallback.
        return new String[]{"", "", ""};
    }

    public static float parseChargePrice(String label) {
        return NumberUtils.parseFloatOr(splitPrice(label, chargePrice)[1], 0f);
    }

    public static String getChargePricePrefix(String label) {
        return splitPrice(label, chargePrice)[0];
    }

    public static String getChargePriceSuffix(String label) {
        return splitPrice(label, chargePrice)[2];
    }

    public static float parseFuelPrice(String label) {
        return NumberUtils.parseFloatOr(splitPrice(label, fuelPrice)[1], 0f);
    }

    public static String getFuelPricePrefix(String label) {
        return splitPrice(label, fuelPrice)[0];
    }

    public static String getFuelPriceSuffix(String label) {
        return splitPrice(label, fuelPrice)[2];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_config);

        // The device list holds the paired devices: their names shown, their addresses stored.
        ListPreference devices = (ListPreference) findPreference(getString(R.string.pref_connect_bt_list_devices_option_key));
        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter, which leaves both lists empty rather than
        // failing.
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                // Names and addresses are added in the same order, so entry i shows the device
                // whose address is stored as value i.
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        devices.setEntries(names.toArray(new CharSequence[0]));
        devices.setEntryValues(addresses.toArray(new CharSequence[0]));

        // Runs after the preferences are set up, so the static copies match what the screen shows.
        loadSettings(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front, and paired with the unregister in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads every setting whatever key changed, so all the statics stay in step.
        loadSettings(this);
    }
}
