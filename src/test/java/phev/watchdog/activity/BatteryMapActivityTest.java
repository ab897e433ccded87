/*
 * Drives the battery map screen under Robolectric, first with the mock gateway feeding it live,
 * then with voltage and temperature maps posted by hand on the EventBus. Each test opens the
 * activity through an Intent carrying a VIN, posts comma-separated readings and idles the main
 * looper so the pages redraw. The checks then read legends, cell colours and tap tooltips from the
 * fragment views. The test also subscribes to StringPair events to catch what the activity sends
 * back out when pages turn. The vehicle configuration in VehicleCommands is shared static state,
 * so every test resets it on the way out.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.battery.BatteryLogStore;
import app.battery.LogDbReset;
import app.battery.TripLogStore;
import app.model.StringArrayResult;
import app.model.StringPair;
import app.model2.QueryResult;
import app.model2.VehicleCommands;
import app.vehicle.model.BatteryType;
import phev.watchdog.R;
import phev.watchdog.io.MockGatewayService;

@RunWith(RobolectricTestRunner.class)
public class BatteryMapActivityTest {
    private static final String OUTLANDER = "JMAXJGF6WFZ012345";
    private static final String NIRO = "KNACM81DXKA012345";

    private ActivityController<BatteryMapActivity> controller;
    private final List<StringPair> reposts = new ArrayList<>();

    @After
    public void close() {
        // The controller is null when a test has already destroyed the activity, so it is not torn
        // down twice.
        if (controller != null) controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        // Later tests start from no known car, as the app does.
        VehicleCommands.configureForVehicle(BatteryType.UNKNOWN, 101);
    }

    @Subscribe
    public void onEvent(StringPair pair) {
        // Collects only while registered, which one test does after opening the screen so that
        // earlier events are not counted.
        reposts.add(pair);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BatteryMapActivity open(String vin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatteryMapActivity.class);
        if (vin != null) intent.putExtra("VIN", vin);
        controller = Robolectric.buildActivity(BatteryMapActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Each map arrives as a single string in the array, and idling lets the subscribers on the
     * main thread run before the caller checks anything.
     */
    private static void post(String name, String csv) {
        EventBus.getDefault().post(new StringArrayResult(name, new String[]{csv}, true));
        idle();
    }

    /** count values from first, each step higher, with three decimals. */
    private static String values(int count, float first, float step, int repeat) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++)
            out.append(i == 0 ? "" : ",").append(String.format(Locale.US, "%.3f", first + step * (i / repeat)));
        return out.toString();
    }

    private static boolean cellGroupsOn() {
        for (QueryResult r : VehicleCommands.filterCommands(1))
            if (r.getSource().getClass().getSimpleName().equals("CellVoltagesReader")) return true;
        return false;
    }

    private static View page(BatteryMapActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int colour(View page, int cellId) {
        return ((GradientDrawable) ((ImageView) page.findViewById(cellId)).getDrawable()).getColor().getDefaultColor();
    }

    private static String tooltipAfterTap(View page, int moduleId) {
        page.findViewById(moduleId).performClick();
        // A tap is expected to open a popup, and it is dismissed afterwards so the next tap's
        // popup is the latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(R.id.tooltip_text)).getText().toString();
        popup.dismiss();
        return text;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows 30 seconds of real time. Each round moves the looper's clock 500 ms forward and
        // sleeps 20 ms so the service's own threads can progress; the last check fails with "timed
        // out".
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void openedFromTheLauncherTheReplayedFeedFillsTheMaps() throws Exception {
        // Clears stored logs before and after, so the replayed feed starts from an empty store and
        // leaves none behind.
        LogDbReset.reset();
        // No car known yet: the gateway polls for the VIN first.
        VehicleCommands.configureForVehicle(BatteryType.UNKNOWN, 101);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<MockGatewayService> gateway = Robolectric.buildService(MockGatewayService.class).create().startCommand(0, 1);
        try {
            // The launcher keeps the VIN the gateway reports and hands it to the map.
            Intent[] started = new Intent[1];
            // Keeps opening the menu item until the launcher passes on a VIN, because the VIN is
            // only known once the gateway has reported it; each try takes the started Intent off
            // the queue.
            waitFor(() -> {
                shadowOf(main.get()).clickMenuItem(R.id.itemMainBatteryMap);
                started[0] = shadowOf(main.get()).getNextStartedActivity();
                return !started[0].getStringExtra("VIN").isEmpty();
            });
            assertEquals(BatteryMapActivity.class.getName(), started[0].getComponent().getClassName());
            controller = Robolectric.buildActivity(BatteryMapActivity.class, started[0]).setup();
            BatteryMapActivity activity = controller.get();
            // The newest dialog is the loading dialog that the map opens while it waits for data.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.message_fetching_cells_data),
                    ((TextView) loading.findViewById(R.id.tvwDialogMessage)).getText().toString());
            assertEquals(3, ((ViewPager) activity.findViewById(R.id.vpgBatteryMap)).getAdapter().getCount());

            // The dialog only closes once both maps have arrived, so after this every page has
            // been filled.
            waitFor(() -> !loading.isShowing());
            View voltages = page(activity, ModuleMapFragment.class);
            View modules = page(activity, TemperatureMapFragment.class);
            // Live values vary, so only their shape is checked: a 3 or 4 volt reading, or a whole
            // Celsius number that may be negative.
            assertTrue(text(page(activity, MapCellsVoltageChartFragment.class), R.id.tvwMinVoltage).matches("[34]\\.\\d+V"));
            assertTrue(text(voltages, R.id.tvwLowLegend).matches("[34]\\.\\d+V"));
            assertTrue(text(modules, R.id.tvwLowLegend).matches("-?\\d+ºC"));
        } finally {
            gateway.destroy();
            main.pause().stop().destroy();
            LogDbReset.reset();
        }
    }

    @Test
    public void anOutlanderGetsThreeMapsFromTheCellDataAndTheCellGroupsOnlyWhileOpen() {
        VehicleCommands.configureForVehicle(BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013, 101);
        BatteryMapActivity activity = open(OUTLANDER);
        // Registered after opening, so only the StringPair events sent from here on are caught.
        EventBus.getDefault().register(this);
        Dialog loading = ShadowDialog.getLatestDialog();
        ViewPager pager = activity.findViewById(R.id.vpgBatteryMap);
        assertTrue(loading.isShowing());
        assertTrue(cellGroupsOn());
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on its middle page.
        assertEquals(1, pager.getCurrentItem());

        // Turning pages before any data arrived posts nothing.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        idle();
        assertEquals(0, reposts.size());

        // Eighty cells from 3.6V rising 0.002V each, so the highest is 3.6 + 79 × 0.002 = 3.758V;
        // fifty temperatures in ten steps of five, from 20 to 29ºC.
        String cells = values(80, 3.6f, 0.002f, 1);
        String temperatures = values(50, 20f, 1f, 5);
        post("CELLS_VOLTAGE_MAP", cells);
        post("MODULES_TEMPERATURE_MAP", temperatures);
        // The voltage map is sent a second time, and the checks below still expect the same
        // minimum, maximum and colours.
        post("CELLS_VOLTAGE_MAP", cells);
        assertFalse(loading.isShowing());

        View chart = page(activity, MapCellsVoltageChartFragment.class);
        assertEquals("3.6V", text(chart, R.id.tvwMinVoltage));
        assertEquals("3.758V", text(chart, R.id.tvwMaxVoltage));
        assertEquals("3.6V", ((TextView) chart.findViewWithTag("cellVoltage1")).getText().toString());

        View voltages = page(activity, ModuleMapFragment.class);
        assertEquals("3.6V", text(voltages, R.id.tvwLowLegend));
        // The lowest cell shows the darkest cyan and the highest, cell 8 of module 10, shows full
        // cyan.
        assertEquals(Color.rgb(0, 96, 96), colour(voltages, R.id.ivwCellMap1_1));
        assertEquals(Color.rgb(0, 255, 255), colour(voltages, R.id.ivwCellMap10_8));
        // Module 1 holds the first eight cells, 3.6 to 3.6 + 7 × 0.002 = 3.614V.
        assertEquals("#1 = 3.6 ... 3.614V", tooltipAfterTap(voltages, R.id.llyModuleMap1));

        View modules = page(activity, TemperatureMapFragment.class);
        assertEquals("20ºC", text(modules, R.id.tvwLowLegend));
        assertEquals("29ºC", text(modules, R.id.tvwHighLegend));
        assertEquals("#1 = 20ºC", tooltipAfterTap(modules, R.id.llyModuleMap1));

        // The temperature page is sent the temperatures again when it is turned to.
        reposts.clear();
        // Moving away and back to the temperature page makes the activity send the last
        // temperature map again as a StringPair.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        idle();
        StringPair last = reposts.get(reposts.size() - 1);
        assertEquals("MODULES_TEMPERATURE_MAP", last.getFirst());
        assertEquals(temperatures, last.getSecond());

        controller.pause().stop().destroy();
        controller = null;
        // Cell group polling is switched off once the screen is destroyed, and the controller is
        // cleared so close does not destroy it again.
        assertFalse(cellGroupsOn());
    }

    @Test
    public void aNiroHasNoTemperaturePageAndAnUnknownCarNoVoltageMap() {
        BatteryMapActivity niro = open(NIRO);
        // Only two pages exist for this car.
        assertEquals(2, ((ViewPager) niro.findViewById(R.id.vpgBatteryMap)).getAdapter().getCount());
        post("CELLS_VOLTAGE_MAP", values(96, 3.7f, 0.001f, 1));
        View voltages = page(niro, ModuleMapFragment.class);
        // Ninety-six cells from 3.7V in 0.001V steps peak at 3.7 + 95 × 0.001 = 3.795V, shown on
        // cell 4 of module 24.
        assertEquals("3.795V", text(voltages, R.id.tvwHighLegend));
        assertEquals(Color.rgb(0, 255, 255), colour(voltages, R.id.ivwCellMap24_4));
        controller.pause().stop().destroy();

        // Without a known model there is no map layout; the data must not crash the screen.
        BatteryMapActivity unknown = open(null);
        assertEquals(null, page(unknown, ModuleMapFragment.class));
        // The test passes if posting the map throws nothing.
        post("CELLS_VOLTAGE_MAP", values(80, 3.6f, 0.002f, 1));
    }

    @Test
    public void theLoadingDialogGoesWhenTheSecondMapArrives() {
        open(OUTLANDER);
        Dialog loading = ShadowDialog.getLatestDialog();
        post("CELLS_VOLTAGE_MAP", values(80, 3.6f, 0.002f, 1));
        // One map alone keeps the dialog open; it closes only after the temperature map also
        // arrives.
        assertTrue(loading.isShowing());
        post("MODULES_TEMPERATURE_MAP", values(50, 20f, 1f, 5));
        assertFalse(loading.isShowing());
    }
}
