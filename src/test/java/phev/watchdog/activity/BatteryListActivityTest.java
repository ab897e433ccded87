/*
 * Drives BatteryListActivity under Robolectric against a seeded battery log. setUp resets the
 * database singletons and stores three records, two for one VIN and one for the other. tearDown
 * clears the shared preferences, reloads the settings and resets again, so no state carries
 * between tests. Helpers read row text from the adapter, open the long-press menu and pick an
 * entry, and answer the managed confirm dialog by hand. The tests cover the VIN filter and order,
 * the charge-record switch and its saved preference, the record dialog with units and tooltips,
 * delete and delete-all, resync and the screenshot button.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.battery.LogDbReset;
import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.obd.core.data.TripColumn;
import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
public class BatteryListActivityTest {

    // an Outlander (80 cells, temperature offset -20) and a Kia
    private static final String VIN_A = "JA4J24A58KZ000001";
    private static final String VIN_B = "KNAGV41FBJ5000001";

    private Application app;
    private BatteryLogStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before getInstance so the store is bound to this test's application and
        // data folder.
        resetStores();
        store = BatteryLogStore.getInstance(app);
        // a capacity check and a newer charge record of car A, a capacity check of car B
        add(VIN_A, 1, 10000, 1_000L, false);
        BatteryData charge = record(VIN_A, 2, 12000, 3_000L, false);
        // The charge record carries what the dialog test reads: 300 V, a lowest cell of 3.7 V and
        // module 3 at raw 45.
        charge.putFloat(TripColumn.BATTERY_VOLTAGE.name(), 300f);
        charge.putFloat(TripColumn.CELL_MIN_VOLTAGE.name(), 3.7f);
        charge.putInt(TripColumn.MODULE_MIN_TEMP_ID.name(), 3);
        charge.putInt(TripColumn.MODULE_MIN_TEMP.name(), 45);
        store.createRecord2(charge);
        // Car B's record is the only one stored as synced, which the resync test starts from.
        add(VIN_B, 1, 11000, 2_000L, true);
    }

    @After
    public void tearDown() throws Exception {
        // After the clear, loadSettings runs again so settings read from preferences, such as the
        // units option one test sets, return to their defaults for the next test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ConfigActivity.loadSettings(app);
        resetStores();
    }

    /** The log database and its stores are process singletons; each test has a fresh data folder. */
    private static void resetStores() throws Exception {
        LogDbReset.reset();
    }

    private BatteryData record(String vin, int type, int odometer, long date, boolean synced) {
        BatteryData r = new BatteryData();
        r.putValue(TripColumn.VIN.name(), vin);
        r.putInt(TripColumn.ODOMETER.name(), odometer);
        r.putFloat(TripColumn.BATTERY_CAPACITY.name(), 36f);
        r.putFloat(TripColumn.BATTERY_CHARGE.name(), 18f);
        r.setRecordType(type);
        r.setUpdateTime(new Date(date));
        r.setSynced(synced);
        return r;
    }

    private void add(String vin, int type, int odometer, long date, boolean synced) {
        store.createRecord2(record(vin, type, odometer, date, synced));
    }

    private BatteryListActivity start(Intent intent) {
        BatteryListActivity activity = Robolectric.buildActivity(BatteryListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private BatteryListActivity startWithVin(String vin) {
        return start(new Intent(app, BatteryListActivity.class).putExtra("VIN", vin));
    }

    private static ListView list(BatteryListActivity activity) {
        return activity.findViewById(R.id.lvwBatteryList);
    }

    /** The odometer text of each row, top to bottom. */
    private static List<String> rows(BatteryListActivity activity) {
        ListView list = list(activity);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so rows that are off
            // screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            result.add(((TextView) row.findViewById(R.id.tvwCardBattOdometter)).getText().toString());
        }
        return result;
    }

    /** Long-presses a row and returns the context menu's entries. */
    private static List<MenuItem> longPress(BatteryListActivity activity, int position) {
        ListView list = list(activity);
        // getChildAt counts only visible children, hence the offset by the first visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is shown as an AlertDialog whose list adapter holds MenuItem objects,
        // which the cast below relies on.
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add((MenuItem) menu.getItem(i));
        }
        return items;
    }

    private static void choose(List<MenuItem> items, int id) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == id) {
                // The entry is clicked by its position in the dialog's list, found by matching the
                // item id.
                menu.getListView().performItemClick(null, i, i);
            }
        }
        // Idling lets the click's handler run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers OK to the confirm dialog the menu entry asked for. Robolectric's showDialog builds
     * managed dialogs through onCreateDialog(int) only, so the test does the framework's
     * onCreateDialog(int, Bundle) step.
     */
    private static void confirm(BatteryListActivity activity, int dialogId) {
        // First checks that the menu entry asked the activity for this dialog id.
        assertEquals(Integer.valueOf(dialogId), shadowOf(activity).getLastShownDialogId());
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(dialogId, null);
        // show comes first because an AlertDialog only creates its buttons when it is shown.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BatteryData> stored() {
        // An empty selection reads the records of every VIN.
        return store.readRecords2(null, "", null, null, null, null);
    }

    @Test
    public void listsTheRecordsOfTheVinNewestFirstWithTheirRowType() {
        BatteryListActivity activity = startWithVin(VIN_A);
        // Only car A's two records appear, with the charge record at 12000 on top.
        assertEquals(List.of("12000 km", "10000 km"), rows(activity));
        // charge records use the charge row, capacity checks the capacity row
        assertEquals(1, list(activity).getAdapter().getItemViewType(0));
        assertEquals(0, list(activity).getAdapter().getItemViewType(1));

        // An empty VIN lists all three records across both cars.
        assertEquals(List.of("12000 km", "11000 km", "10000 km"), rows(startWithVin("")));
        // extras without a "VIN" list every vehicle too
        assertEquals(3, rows(start(new Intent(app, BatteryListActivity.class).putExtra("other", 1))).size());
    }

    @Test
    public void theSwitchHidesChargeRecordsAndKeepsItsState() {
        BatteryListActivity activity = startWithVin("");
        Switch showSoc = activity.findViewById(R.id.swtShowSOC);
        // With no saved preference, the switch starts on.
        assertTrue(showSoc.isChecked());
        // Turning it off hides the charge record at 12000 and saves "0" as a string under the
        // preference key.
        showSoc.performClick();
        assertEquals(List.of("11000 km", "10000 km"), rows(activity));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_battery_list_show_soc), null));

        // A new activity reads the saved "0" back, so the switch stays off and the list stays
        // filtered.
        BatteryListActivity again = startWithVin("");
        assertFalse(((Switch) again.findViewById(R.id.swtShowSOC)).isChecked());
        assertEquals(List.of("11000 km", "10000 km"), rows(again));
    }

    @Test
    public void aTapShowsTheRecordInTheChosenUnitsWithATooltipPerRow() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_other_units_option_key), "1").commit();
        // The units option "1" gives miles and Fahrenheit, as the asserted 7456mi and 77°F show;
        // loadSettings makes it take effect before the activity starts.
        ConfigActivity.loadSettings(app);
        // opened for all vehicles: the record's own VIN gives the model
        BatteryListActivity activity = startWithVin("");
        ListView list = list(activity);
        // Row 0 is the newest record, car A's charge record at 12000 km.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 12000 km times 0.621371 is about 7456.4 miles, shown as 7456mi.
        assertEquals("7456mi", text(dialog, R.id.tvwAboutBatteryOdometer));
        // 45 raw - 20 (model offset) = 25 °C = 77 °F
        assertEquals("#3 @ 77°F", text(dialog, R.id.tvwAboutBatteryMinModuleTemperature));
        // 300 V / 80 cells, and that average less the lowest cell
        assertEquals("3.75V ", text(dialog, R.id.tvwAboutBatteryAverageCellVoltage));
        assertEquals("[ 0.05 : - ] V", text(dialog, R.id.tvwAboutBatteryDiffCellVoltage));

        // Each pair is a row of the dialog and the tooltip text its click must show.
        int[][] tooltips = {
                {R.id.llyAboutBatterySOCAndDisplay, R.string.tooltip_state_of_charge_and_display},
                {R.id.llyAboutBatterySOH, R.string.tooltip_state_of_health},
                {R.id.llyAboutBatterySOHFromDelivery, R.string.tooltip_delivery_state_of_health},
                {R.id.llyAboutBatteryCapacity, R.string.tooltip_capacity},
                {R.id.llyAboutBatteryChargings, R.string.tooltip_battery_chargings},
                {R.id.llyAboutBatteryUsage, R.string.tooltip_battery_usage},
                {R.id.llyAboutBatteryEVTraveled, R.string.tooltip_battery_ev_traveled},
                {R.id.llyAboutBatteryCycles, R.string.tooltip_battery_cycles},
                {R.id.llyAboutBatteryAge, R.string.tooltip_battery_age},
                {R.id.llyAboutBatteryOperatingTime, R.string.tooltip_battery_operating_time},
                {R.id.llyAboutBatteryCycleDeter, R.string.tooltip_battery_cycle_deter},
                {R.id.llyAboutBatterySecularDeter, R.string.tooltip_battery_secular_deter},
                {R.id.llyAboutBMUBatteryCycleDeter, R.string.tooltip_bmu_battery_cycle_deter},
                {R.id.llyAboutBMUBatterySecularDeter, R.string.tooltip_bmu_battery_secular_deter},
                {R.id.llyAboutBatteryCurrent, R.string.tooltip_battery_current},
                {R.id.llyAboutBatteryVoltage, R.string.tooltip_battery_voltage},
                {R.id.llyAboutBatteryMaxInputOutputPower, R.string.tooltip_battery_in_out_power},
                {R.id.llyAboutBatteryMinCellVoltage, R.string.tooltip_minimum_voltage_cell},
                {R.id.llyAboutBatteryMaxCellVoltage, R.string.tooltip_maximum_voltage_cell},
                {R.id.llyAboutBatteryAverageCellVoltage, R.string.tooltip_average_voltage_cell},
                {R.id.llyAboutBatteryDiffCellVoltage, R.string.tooltip_maximum_diffs_cell},
                {R.id.llyAboutBatteryTargetCellVoltage, R.string.tooltip_target_voltage_cell},
                {R.id.llyAboutBatteryMinMaxDiffCellIntResistance, R.string.tooltip_cells_internal_resistance},
                {R.id.llyAboutBatteryIsolationResistance, R.string.tooltip_isolation_resistance},
                {R.id.llyAboutBatteryMinModuleTemperature, R.string.tooltip_minimum_temperature_module},
                {R.id.llyAboutBatteryMaxModuleTemperature, R.string.tooltip_maximum_temperature_module},
                {R.id.llyAboutBatteryMinMaxTemperature, R.string.tooltip_minimum_maximum_temperature},
                {R.id.llyAboutBatteryBMUIGCTPowerSupply, R.string.tooltip_bmu_igct_power_supply},
                {R.id.llyAboutBatteryInverterPowerSupply, R.string.tooltip_aux_inverter_power_supply},
                {R.id.llyAboutBatteryCoolingFanPWMOutput, R.string.tooltip_cooling_fan_pwm_output_power}};
        for (int[] row : tooltips) {
            dialog.findViewById(row[0]).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals(app.getString(row[1]),
                    ((TextView) popup.getContentView().findViewById(R.id.simpletooltip_text)).getText().toString());
            // Each popup is dismissed before the next click, so only one is open at a time.
            popup.dismiss();
        }
    }

    @Test
    public void aCheckWithoutTheLowestCellShowsNoCellDifference() {
        // voltage and highest cell read, lowest cell not
        BatteryData check = record(VIN_A, 2, 13000, 4_000L, false);
        check.putFloat(TripColumn.BATTERY_VOLTAGE.name(), 300f);
        check.putFloat(TripColumn.CELL_MAX_VOLTAGE.name(), 4.1f);
        // Dated 4000 ms, this check becomes the newest record, row 0 of car A's list.
        store.createRecord2(check);
        ListView list = list(startWithVin(VIN_A));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without the lowest cell both slots show a dash, even though the highest cell was read.
        assertEquals("[ - : - ] V", text(dialog, R.id.tvwAboutBatteryDiffCellVoltage));
        assertEquals(-9999f, stored().get(0).getCellMidVoltage(), 0f);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteAndDeleteAllRemoveRecordsAfterTheConfirm() {
        BatteryListActivity activity = startWithVin("");
        // Row 0 is the newest record, car A's charge record at 12000 km.
        List<MenuItem> menu = longPress(activity, 0);
        // no Resync while uploading is off
        assertEquals(2, menu.size());
        choose(menu, R.id.itemBatteryDelete);
        // Dialog 8 confirms a single delete; nothing is removed until OK is pressed.
        confirm(activity, 8);
        assertEquals(List.of("11000 km", "10000 km"), rows(activity));
        // The store itself is down to two rows, so the delete reached the database and not only
        // the adapter.
        assertEquals(2, stored().size());

        // all of car A go; car B stays listed
        choose(longPress(activity, 1), R.id.itemBatteryDeleteAll);
        // Row 1 is car A's check at 10000 km, and dialog 9 confirms deleting every record of that
        // VIN.
        confirm(activity, 9);
        assertEquals(List.of("11000 km"), rows(activity));
        assertEquals(VIN_B, stored().get(0).getVin());
        assertEquals(1, stored().size());
    }

    @Test
    public void resyncShowsWithTheSyncSettingAndMarksTheRecordUnsynced() {
        // With syncing to the server on, the long-press menu gains a third entry, Resync.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_database_sync_to_server_option_key), true).commit();
        BatteryListActivity activity = startWithVin(VIN_B);
        assertTrue(store.readRecords2(null, "VIN='" + VIN_B + "'", null, null, null, null).get(0).isSynced());
        List<MenuItem> menu = longPress(activity, 0);
        assertEquals(3, menu.size());
        // Resync clears the synced flag on the record with no confirm dialog.
        choose(menu, R.id.itemBatteryResync);
        assertFalse(store.readRecords2(null, "VIN='" + VIN_B + "'", null, null, null, null).get(0).isSynced());
    }

    @Test
    public void theScreenshotButtonWritesAPng() throws Exception {
        BatteryListActivity activity = startWithVin(VIN_A);
        activity.findViewById(R.id.fabBatteryList).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.default_dirname_logging) + "/screens");
        File[] shots = dir.listFiles();
        assertEquals(1, shots.length);
        // The name holds the capture time as year_month_day_hour_minute_second.
        assertTrue(shots[0].getName().matches("Screenshot_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(shots[0])) {
            in.read(head);
        }
        // The file must start with the PNG signature bytes 0x89, P, N, G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        // The button is left visible after the click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabBatteryList).getVisibility());
    }
}
