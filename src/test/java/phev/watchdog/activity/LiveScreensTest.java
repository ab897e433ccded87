/*
 * Tests the launcher's live pages in two ways: by posting StringArrayResult, OptionFlag and
 * FlagHolder events on the default EventBus, and by running MockGatewayService on a copied replay
 * log. Each test then reads the views that every page exposes by tag. show() builds MainActivity
 * on first use and turns its pager to the page of the requested type. relaunch() tears the
 * launcher down, so unit choices and listener registration can be checked again in a new launcher,
 * and @After always calls it. Preferences are written before show(), so each page reads them when
 * it is built.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sccomponents.widgets.ScGauge;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.battery.LogDbReset;
import app.battery.TripLogStore;
import app.model.FlagHolder;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import phev.watchdog.R;
import phev.watchdog.io.MockGatewayService;

/** The live screens (Dashboard, Battery, Battery status, Motors, Trip) in the launcher's pager, fed with the gateway's events. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    /**
     * The running launcher, or null between relaunches; show creates it when needed.
     */
    private ActivityController<MainActivity> host;

    @After
    public void closeTheLauncher() {
        relaunch();
    }

    /** Closes the launcher, so the next screen shown comes up in a new one. */
    private void relaunch() {
        if (host != null) {
            // Runs pause and stop before destroy, as Android would, so the pages go through their
            // own teardown.
            host.pause().stop().destroy();
            host = null;
        }
    }

    /** Turns the launcher's pager (starting the launcher if none runs) to the screen of this type. */
    private <T extends Fragment> T show(Class<T> type) {
        if (host == null) {
            host = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewPager pager = host.get().findViewById(R.id.vpgMain);
        // Finds the page by type rather than by index. getItem must return the very instance the
        // pager shows, because callers read its view.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            if (type.isInstance(page)) {
                // Without smooth scrolling, one idle is enough for the page to be attached and
                // resumed.
                pager.setCurrentItem(i, false);
                shadowOf(Looper.getMainLooper()).idle();
                return type.cast(page);
            }
        }
        // Reached only when no item of the adapter is of the requested type.
        throw new AssertionError(type + " is not in the pager");
    }

    private static void post(String name, String... items) {
        // The idle after each post lets main-thread subscribers update their views before the
        // caller reads them.
        EventBus.getDefault().post(new StringArrayResult(name, items, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Fragment fragment, String tag) {
        // A value's key is also the tag of its view; the unit and label views are tagged
        // "<key>_unit" and "<key>_label".
        return ((TextView) fragment.getView().findViewWithTag(tag)).getText().toString();
    }

    private static void setPreference(String key, Object value) {
        // Booleans and strings go through different editor calls; any other type fails the String
        // cast.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
        }
    }

    private static float gauge(Fragment fragment, int id) {
        // The gauge's high value is its filled level, which the tests compare as a percentage.
        return ((ScGauge) fragment.getView().findViewById(id)).getHighValue();
    }

    private static void waitForText(Fragment fragment, String tag, String expected) throws InterruptedException {
        // Polls for up to 20 s of real time, because the gateway service works off the main
        // thread; each round also moves the main looper on by 500 ms so posted and delayed updates
        // run. The final assert reports the last text if time runs out.
        long end = System.currentTimeMillis() + 20000;
        while (!text(fragment, tag).equals(expected) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(expected, text(fragment, tag));
    }

    @Test
    public void valuesReplayedThroughTheMockGatewayShowOnTheScreens() throws Exception {
        // Empties the log databases, so the count of saved battery checks below starts at zero.
        LogDbReset.reset();
        // Copies the bundled replay into Downloads/<logging dir>/obd2, giving the gateway a known
        // input.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                RuntimeEnvironment.getApplication().getString(R.string.default_dirname_logging) + "/obd2/obd2_log.csv");
        log.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/obd2/obd2_log.csv").toPath(), log.toPath());
        // mph is chosen before the launcher starts, so the speed awaited below is the converted
        // figure 19.
        setPreference("view_speed_key", "mph");
        DashboardFragment dashboard = show(DashboardFragment.class);
        // create, then startCommand with flags 0 and start id 1, runs the gateway as a started
        // service.
        ServiceController<MockGatewayService> gateway = Robolectric.buildService(MockGatewayService.class).create().startCommand(0, 1);
        try {
            waitForText(dashboard, "view_speed_key", "19");
            // The replay has no coolant reading: the view keeps its dash.
            assertEquals("-", text(dashboard, "view_engine_coolant_temp_key"));
            BatteryFragment battery = show(BatteryFragment.class);
            // The battery page is shown mid-replay and still receives the later values.
            waitForText(battery, "view_battery_soc_key", "75");
            // Power into the battery shows as a negative figure.
            waitForText(battery, "view_battery_max_power_in_key", "-50");
        } finally {
            // destroy runs in finally, so the gateway stops even when a wait fails.
            gateway.destroy();
        }
        try {
            // The battery check saved from the replay has a charge a car can have.
            List<BatteryData> checks = BatteryLogStore.getInstance(RuntimeEnvironment.getApplication()).readRecords2(null, null, null, null, null, null);
            // Exactly one check comes out of one replay.
            assertEquals(1, checks.size());
            assertTrue(String.valueOf(checks.get(0).getStateOfCharge()), checks.get(0).getStateOfCharge() <= 100);
        } finally {
            LogDbReset.reset();
        }
    }

    @Test
    public void theLauncherOpenedAgainInTheSameProcessShowsLiveValuesAgain() throws Exception {
        LogDbReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        // With the connect option at "1" the launcher starts and binds the gateway itself, which
        // is the path this test repeats across launches.
        setPreference(app.getString(R.string.pref_connect_gateway_option_key), "1");
        try {
            // Two launches in one process: the second shows that a new launcher and a new service
            // still deliver values after the first pair was torn down.
            for (int launch = 1; launch <= 2; launch++) {
                // Android makes the service the launcher starts and binds; here the test makes it.
                ServiceController<MockGatewayService> gateway = Robolectric.buildService(MockGatewayService.class).create();
                // Robolectric performs no real binding, so bindService for this component is
                // answered with the binder of the service the test made.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MockGatewayService.class), gateway.get().onBind(null));
                DashboardFragment dashboard = show(DashboardFragment.class);
                // The start id follows the launch number, 1 then 2.
                gateway.startCommand(0, launch);
                try {
                    waitForText(dashboard, "view_speed_key", "30");
                } finally {
                    // The launcher closes before the service is destroyed, and both happen even
                    // when the wait fails, so the next round starts with neither running.
                    relaunch();
                    gateway.destroy();
                }
            }
        } finally {
            LogDbReset.reset();
        }
    }

    @Test
    public void eachScreenShowsTheFedValuesInTheChosenUnits() {
        // Units are stored before the launcher starts, so each page reads them when it builds its
        // views.
        setPreference("view_speed_key", "mph");
        setPreference("view_engine_coolant_temp_key", "°F");
        setPreference("view_battery_capacity_key", "kWh");
        setPreference("view_front_motor_torque_key", "kW(W)");
        setPreference("view_average_electricity_consumption_key", "km/kWh");
        DashboardFragment dashboard = show(DashboardFragment.class);
        post("view_speed_key", "87");
        post("view_engine_coolant_temp_key", "90");
        post("view_mileage_key", "12345", "40", "500");
        // 87 km/h becomes 54 mph and 90 °C becomes 194 °F, both shown as whole numbers.
        assertEquals("54", text(dashboard, "view_speed_key"));
        assertEquals("mph", text(dashboard, "view_speed_key_unit"));
        assertEquals("194", text(dashboard, "view_engine_coolant_temp_key"));
        // The mileage key carries three items; by default the first, 12345, is shown under the
        // "Odometer" label.
        assertEquals("12345", text(dashboard, "view_mileage_key"));
        assertEquals("Odometer", text(dashboard, "view_mileage_key_label"));

        BatteryFragment battery = show(BatteryFragment.class);
        post("view_battery_capacity_key", "40", "300");
        assertEquals("12", text(battery, "view_battery_capacity_key"));

        BatteryStatusFragment status = show(BatteryStatusFragment.class);
        post("view_max_cell_voltage_id_key", "17");
        post("view_battery_charged_acdc_key", "12345", "300", "1000");
        // The cell id is shown with a "#" prefix, and the charged figure is shown with one
        // decimal.
        assertEquals("#17", text(status, "view_max_cell_voltage_id_key"));
        assertEquals("12.3", text(status, "view_battery_charged_acdc_key"));

        // kW at the wheels: 200 Nm, 100 km/h, both wheels.
        MotorsFragment motors = show(MotorsFragment.class);
        post("view_front_motor_torque_key", "200", "3000", "100", "2");
        assertEquals("16", text(motors, "view_front_motor_torque_key"));

        TripFragment trip = show(TripFragment.class);
        post("view_average_electricity_consumption_key", "20");
        post("view_instant_consumption_key", "25", "6", "1.5");
        post("TRIP_GLIDE_PERCENT", "31");
        // The 20 that was fed shows as 5 once km/kWh is chosen, and the instant consumption's unit
        // label also reads km/kWh.
        assertEquals("5", text(trip, "view_average_electricity_consumption_key"));
        assertEquals("4", text(trip, "view_instant_consumption_key"));
        assertEquals("km/kWh", text(trip, "view_instant_consumption_key_unit"));
        // TRIP_GLIDE_PERCENT is shown as posted.
        assertEquals("31", text(trip, "TRIP_GLIDE_PERCENT"));
    }

    @Test
    public void tappingAValueCyclesItsUnitAndTheChoiceIsKept() {
        DashboardFragment dashboard = show(DashboardFragment.class);
        // Speed starts in km/h here, so one tap switches it to mph and 100 becomes 62.
        post("view_speed_key", "100");
        dashboard.getView().findViewWithTag("view_speed_key").performClick();
        assertEquals("62", text(dashboard, "view_speed_key"));
        // Two taps move the mileage view past its first two choices to "EV range", which shows the
        // second item, 40.
        dashboard.getView().findViewWithTag("view_mileage_key").performClick();
        dashboard.getView().findViewWithTag("view_mileage_key").performClick();
        // After a relaunch the new pages read the tapped choices back, which shows they were
        // stored and not only held by the old views.
        relaunch();
        dashboard = show(DashboardFragment.class);
        post("view_speed_key", "100");
        post("view_mileage_key", "12345", "40", "500");
        assertEquals("mph", text(dashboard, "view_speed_key_unit"));
        assertEquals("EV range", text(dashboard, "view_mileage_key_label"));
        assertEquals("40", text(dashboard, "view_mileage_key"));

        // The two ratio views move together and come back together.
        MotorsFragment motors = show(MotorsFragment.class);
        // One tap on the front ratio also switches the rear one; both then show their second item,
        // 40 and 30, under "Wheel ratio %".
        motors.getView().findViewWithTag("view_front_ratio_key").performClick();
        relaunch();
        motors = show(MotorsFragment.class);
        post("view_front_ratio_key", "60", "40");
        post("view_rear_ratio_key", "70", "30");
        assertEquals("Wheel ratio %", text(motors, "view_front_ratio_key_label"));
        assertEquals("40", text(motors, "view_front_ratio_key"));
        assertEquals("30", text(motors, "view_rear_ratio_key"));

        BatteryStatusFragment status = show(BatteryStatusFragment.class);
        status.getView().findViewWithTag("view_min_module_temperature_key").performClick();
        relaunch();
        status = show(BatteryStatusFragment.class);
        post("view_min_module_temperature_key", "25");
        // One tap switched the module temperature to °F, so 25 shows as 77 after the relaunch.
        assertEquals("77", text(status, "view_min_module_temperature_key"));
    }

    @Test
    public void theScreenDimsWhileTheAdapterIsDisconnectedAndListensOnlyWhileTheLauncherIsShown() {
        // Every live page is checked in turn on the same launcher, each through one of its value
        // views.
        Class<?>[] screens = {DashboardFragment.class, BatteryFragment.class, BatteryStatusFragment.class,
                MotorsFragment.class, TripFragment.class};
        for (Class<?> type : screens) {
            Fragment screen = show(type.asSubclass(Fragment.class));
            // Picks, by page type, a tagged view that the page is known to have.
            View value = screen.getView().findViewWithTag(screen instanceof MotorsFragment ? "view_front_motor_rpm_key" : screen instanceof TripFragment ? "view_climb_key" : screen instanceof BatteryStatusFragment ? "view_cell_avg_voltage_key" : screen instanceof BatteryFragment ? "view_battery_soc_key" : "view_speed_key");
            // OptionFlag with false dims the value view to alpha 0.4, and true brings it back to
            // 1.0.
            EventBus.getDefault().post(new OptionFlag("", false));
            assertEquals(0.4f, value.getAlpha(), 0.001f);
            EventBus.getDefault().post(new OptionFlag("", true));
            assertEquals(1.0f, value.getAlpha(), 0.001f);
            // With the launcher in the background, the screen no longer listens.
            host.pause();
            EventBus.getDefault().post(new OptionFlag("", false));
            assertEquals(1.0f, value.getAlpha(), 0.001f);
            host.resume();
        }
    }

    @Test
    public void withShowWidgetsTheGaugesShowTheValues() {
        // With widgets on, the pages fill gauges as well as text.
        setPreference("pref_other_show_widgets_option_key", true);
        BatteryFragment battery = show(BatteryFragment.class);
        post("view_battery_soc_key", "87.4");
        // The SOC gauge takes the percentage as it is, 87.4, and the text keeps the one decimal.
        assertEquals(87.4f, gauge(battery, R.id.wagBatterySOC), 0.01f);
        assertEquals("87.4", text(battery, "view_battery_soc_key"));

        // The cell-voltage arcs run from 2.5 V up to the highest average seen.
        BatteryStatusFragment status = show(BatteryStatusFragment.class);
        post("view_cell_avg_voltage_key", "3.65");
        post("view_cell_avg_voltage_key", "3.50");
        // (3.50 − 2.5) / (3.6 − 2.5) × 100 ≈ 90.9.
        assertEquals(100f * (35 - 25) / (36 - 25), gauge(status, R.id.wagCellAvgVoltage), 0.01f);

        MotorsFragment motors = show(MotorsFragment.class);
        post("view_front_motor_rpm_key", "3000");
        post("view_front_motor_rpm_key", "1500");
        // The RPM arc scales to the highest reading so far, so 1500 after a peak of 3000 fills 50.
        assertEquals(50f, gauge(motors, R.id.wagFrontMotorRPM), 0.01f);

        DashboardFragment dashboard = show(DashboardFragment.class);
        // 110 km/h fills half the speed gauge, and with widgets on the mileage label is shortened
        // to "Odo".
        post("SPEED", "110 km/h");
        post("view_mileage_key", "12345", "40", "500");
        assertEquals(50f, gauge(dashboard, R.id.wagSpeed), 0.01f);
        assertEquals("Odo", text(dashboard, "view_mileage_key_label"));

        TripFragment trip = show(TripFragment.class);
        post("TRIP_ECO_SCORE", "3.46");
        // An eco score of 3.46 sets the leaf gauge to 70.
        assertEquals(70f, gauge(trip, R.id.wlgTripEcoScore), 0.01f);
    }

    @Test
    public void aNewTripResetsTheMaxima() {
        setPreference("pref_other_show_widgets_option_key", true);
        DashboardFragment dashboard = show(DashboardFragment.class);
        // 3000 and then 1500 gives 50; after FlagHolder(true, null) starts a new trip, 1500
        // becomes the new peak and fills 100.
        post("ENGINE_RPM", "3000");
        post("ENGINE_RPM", "1500");
        assertEquals(50f, gauge(dashboard, R.id.wagEngineRPM), 0.01f);
        EventBus.getDefault().post(new FlagHolder(true, null));
        post("ENGINE_RPM", "1500");
        assertEquals(100f, gauge(dashboard, R.id.wagEngineRPM), 0.01f);

        MotorsFragment motors = show(MotorsFragment.class);
        post("view_front_motor_rpm_key", "3000");
        EventBus.getDefault().post(new FlagHolder(true, null));
        post("view_front_motor_rpm_key", "1500");
        // The new-trip reset clears the motor RPM peak in the same way.
        assertEquals(100f, gauge(motors, R.id.wagFrontMotorRPM), 0.01f);
    }

    @Test
    public void theDashboardPowerFlowFollowsTheOperatingMode() {
        // OPERATING_MODE is posted as a bit set in decimal; each case checks alpha 1 for active
        // parts, 0.4 for idle ones and 0 for hidden arrows, and which drawable each image uses.
        DashboardFragment dashboard = show(DashboardFragment.class);
        View root = dashboard.getView();
        // Engine driving the generator while moving: engine → battery, the wheel turns.
        post("OPERATING_MODE", String.valueOf(8 | 64 | 4));
        assertEquals(1f, root.findViewById(R.id.ivwEngine).getAlpha(), 0);
        assertEquals(1f, root.findViewById(R.id.ivwArrow1).getAlpha(), 0);
        assertEquals(R.drawable.im_right_blue_arrow, shadowOf(((ImageView) root.findViewById(R.id.ivwArrow1)).getDrawable()).getCreatedFromResId());
        assertEquals(0f, root.findViewById(R.id.ivwArrow2).getAlpha(), 0);
        assertEquals(1f, root.findViewById(R.id.ivwWheel).getAlpha(), 0);
        // Regenerating while moving: the arrow points from the wheel to the battery; the engine is off.
        post("OPERATING_MODE", String.valueOf(4 | 32));
        assertEquals(0.4f, root.findViewById(R.id.ivwEngine).getAlpha(), 0);
        assertEquals(0f, root.findViewById(R.id.ivwArrow1).getAlpha(), 0);
        assertEquals(R.drawable.im_left_blue_arrow, shadowOf(((ImageView) root.findViewById(R.id.ivwArrow2)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, root.findViewById(R.id.ivwArrow2).getAlpha(), 0);
        // Parked and charging: the engine becomes the plug, which feeds the battery.
        post("OPERATING_MODE", String.valueOf(1 | 2));
        // In this mode the engine image is swapped for the plug drawable.
        assertEquals(R.drawable.im_plug, shadowOf(((ImageView) root.findViewById(R.id.ivwEngine)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, root.findViewById(R.id.ivwArrow1).getAlpha(), 0);
        assertEquals(0.4f, root.findViewById(R.id.ivwWheel).getAlpha(), 0);
        // The battery icon shows the SOC.
        ImageView battery = root.findViewById(R.id.ivwBattery);
        Drawable icon = battery.getDrawable();
        post("BATTERY_DISPLAYED_SOC", "57");
        // A new SOC puts a different drawable object on the battery image, so the check compares
        // identity.
        assertNotSame(icon, battery.getDrawable());
    }

    @Test
    public void theTripScreenShowsTheEcoScoreAsLeaves() {
        TripFragment trip = show(TripFragment.class);
        // 3.7 fills three leaves fully, shows the fourth at 0.6 and the fifth at 0.2.
        post("TRIP_ECO_SCORE", "3.7");
        int[] leaves = {R.id.ivwTripLeaf1, R.id.ivwTripLeaf2, R.id.ivwTripLeaf3, R.id.ivwTripLeaf4, R.id.ivwTripLeaf5};
        float[] alphas = {1f, 1f, 1f, 0.6f, 0.2f};
        for (int i = 0; i < leaves.length; i++) {
            assertEquals(alphas[i], trip.getView().findViewById(leaves[i]).getAlpha(), 0.001f);
        }
    }

    @Test
    public void theDashboardPowerGaugesEachScaleToTheirOwnPeak() {
        setPreference("pref_other_show_widgets_option_key", true);
        DashboardFragment dashboard = show(DashboardFragment.class);
        // 90 kW at the motors (torque × rpm), then 60 kW from the battery and 10 kW from the engine.
        post("view_motors_comb_power_key", "100", "859437");
        post("view_battery_current_key", "150", "60");
        post("view_engine_power_key", "100", "95493");
        // Each gauge has had a single reading, which is its own peak, so all three fill 100 even
        // though the figures differ.
        assertEquals(100f, gauge(dashboard, R.id.wlgMotorsCombinedPower), 0.01f);
        assertEquals(100f, gauge(dashboard, R.id.wlgBatteryCurrent), 0.01f);
        assertEquals(100f, gauge(dashboard, R.id.wlgEnginePower), 0.01f);
    }
}
