/*
 * Exercises TripListActivity against a TripLogStore database that is rebuilt for every test.
 * trip() writes stored trips, start() opens the activity for a VIN, and the checks read the Trips
 * page list and the Day, Week, Month and Year group pages. Long-press tests open a row's context
 * menu, pick an item, answer the dialog it opens and then read the store back with stored().
 * ShadowManagedDialogs replaces Robolectric's Activity shadow so that managed dialogs opened with
 * a Bundle go through the framework's own showDialog and removeDialog. The row helpers index
 * visible children by adapter position, so they assume an unscrolled list.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.battery.LogDbReset;
import app.battery.TripLogStore;
import app.battery.VehicleStats;
import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripListActivityTest.ShadowManagedDialogs.class)
public class TripListActivityTest {

    /**
     * Robolectric's Activity shadow builds a managed dialog with onCreateDialog(int) and drops the
     * Bundle; this one lets the framework's own showDialog/removeDialog run, as on a device.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        /**
         * The activity instance this shadow is attached to; the reflector calls below go to it.
         */
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // reflector with @Direct calls Activity's real showDialog and skips the shadow, so the
            // Bundle reaches onCreateDialog(int, Bundle) as it would on a device.
            return reflector(ManagedDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Also routed to the real method, so a removed dialog is built again from its Bundle
            // on the next showDialog.
            reflector(ManagedDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void removeDialog(int id);
    }

    private static final String VIN = "JMAXDGG2WGZ000001";
    private final Context app = RuntimeEnvironment.getApplication();
    private TripLogStore store;
    private ActivityController<TripListActivity> controller;

    @Before
    public void freshStore() throws Exception {
        // the store and its helper are process-wide singletons; each test gets a new database
        LogDbReset.reset();
        // The store is fetched after the reset, so it is the new database's instance. loadSettings
        // runs once here, and tests that change a preference call it again.
        store = TripLogStore.getInstance(app);
        ConfigActivity.loadSettings(app);
    }

    @After
    public void close() {
        // Only activities opened through controller are closed here; the launcher in the top-speed
        // test is closed by that test itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * clear() zeros every field, seconds and milliseconds included, so the same arguments always
     * give the same instant. The month is a 0-based Calendar constant, and every trip falls in one
     * fixed year, which the Year page check relies on.
     */
    private static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * Stores one trip of 20 minutes with the odometer going from 1000 to 1000 + km, so its
     * distance is km, and with endAh as its battery charge. For example, trip(VIN, t, 10, 30)
     * gives a 10 km trip that ends at 30.
     */
    private VehicleStats trip(String vin, long start, float km, float endAh) {
        VehicleStats t = new VehicleStats();
        t.setVin(vin);
        t.setTripStart(new Date(start));
        t.onSampleTime(new Date(start + 20 * 60000));
        t.setStartOdometer(1000);
        t.setOdometer(1000 + km);
        t.updateBatteryCharge(endAh);
        assertNotNull(store.createRecord(t));
        // a trip is its own group until merged: ID_GRP = ID
        assertTrue(store.updateRecord(t));
        return t;
    }

    /**
     * A null vin sends no VIN extra; an empty one is sent as it is.
     */
    private TripListActivity start(String vin) {
        Intent intent = new Intent(app, TripListActivity.class);
        if (vin != null) intent.putExtra("VIN", vin);
        controller = Robolectric.buildActivity(TripListActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Matches the exact class rather than using instanceof, so page(TripListFragment.class)
     * returns the plain Trips page and not a Day, Week, Month or Year page that subclasses it. It
     * throws AssertionError when no fragment of that kind is present.
     */
    private TripListFragment page(Class<? extends TripListFragment> kind) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f.getClass() == kind) return (TripListFragment) f;
        throw new AssertionError(kind.getSimpleName() + " is not a page");
    }

    private ListView tripList() {
        // rootView and tripAdapter are read straight from the fragment; lvwTripList is the Trips
        // page's list view.
        return page(TripListFragment.class).rootView.findViewById(R.id.lvwTripList);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tripsPageListsTheVinsTrips_groupPagesListTheirSums() {
        // Three trips for VIN, two on one day and one two months earlier, plus one for another car
        // that must not be listed.
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip(VIN, at(Calendar.MARCH, 10, 17), 5, 25);
        trip(VIN, at(Calendar.JANUARY, 6, 9), 20, 40);
        trip("OTHERVIN000000000", at(Calendar.MARCH, 10, 12), 99, 10);
        start(VIN);

        ListAdapter trips = tripList().getAdapter();
        // Rows come newest first: the 5 km trip that started latest is row 0, and its card ends
        // with "/ 5 km".
        assertEquals(3, trips.getCount());
        assertEquals(5f, ((VehicleStats) trips.getItem(0)).getOdometerDelta(), 0.01f);
        assertTrue(text(trips.getView(0, null, tripList()), R.id.tvwCardTripDistance).endsWith("/ 5 km"));

        // Day, Week, Month: March 10 and January 6 are two rows; Year: one row of all three
        Class<?>[] pages = {DayTripListFragment.class, WeekTripListFragment.class, MonthTripListFragment.class};
        // Each of these pages sums the two same-day trips: 10 + 5 = 15 km.
        for (Class<?> kind : pages) {
            TripListFragment f = page(kind.asSubclass(TripListFragment.class));
            assertEquals(kind.getSimpleName(), 2, f.tripAdapter.getCount());
            VehicleStats newest = f.tripAdapter.getItem(0);
            assertEquals(15f, newest.getOdometerDelta(), 0.01f);
            // the end charge is the last trip's, not the sum of both
            assertEquals(25f, newest.getBatteryCharge(), 0.01f);
        }
        TripListFragment year = page(YearTripListFragment.class);
        // The Year page folds all three trips into one row: 10 + 5 + 20 = 35 km.
        assertEquals(1, year.tripAdapter.getCount());
        assertEquals(35f, year.tripAdapter.getItem(0).getOdometerDelta(), 0.01f);
    }

    @Test
    public void theTripListOpenedFromTheLauncherShowsStoredTopSpeedsWithoutToasts() {
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip(VIN, at(Calendar.MARCH, 10, 17), 5, 25);
        // The top speed is written straight into every stored row of the VIN, so the card can show
        // 95 only by reading it from the store.
        store.updateWithSql("MAX_SPEED=95", "VIN='" + VIN + "'");
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The activity is built from the intent that the launcher's menu started, so it gets
            // exactly the extras MainActivity adds. No VIN result was posted first, and the checks
            // are that the card shows 95 km/h and that no toast appears.
            shadowOf(launcher.get()).clickMenuItem(R.id.itemMainTripList);
            controller = Robolectric.buildActivity(TripListActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(text(tripList().getAdapter().getView(1, null, tripList()), R.id.tvwCardTripSpeedStats).endsWith(" / 95 km/h"));
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            launcher.pause().stop().destroy();
        }
    }

    @Test
    public void missingVinListsAllTrips() {
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip("OTHERVIN000000000", at(Calendar.MARCH, 10, 12), 99, 10);
        // The intent has an unrelated extra and no VIN key, and both cars' trips are listed; the
        // Day page folds the two same-day trips into one row.
        Intent intent = new Intent(app, TripListActivity.class).putExtra("other", 1);
        controller = Robolectric.buildActivity(TripListActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tripList().getAdapter().getCount());
        assertEquals(1, page(DayTripListFragment.class).tripAdapter.getCount());
    }

    @Test
    public void tapShowsDetailInChosenUnitsWithTooltips() {
        // The value "1" for the units preference gives miles and feet, and loadSettings is called
        // again so that the new value is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_other_units_option_key), "1").commit();
        ConfigActivity.loadSettings(app);
        VehicleStats t = new VehicleStats();
        t.setVin(VIN);
        t.setTripStart(new Date(at(Calendar.MARCH, 10, 8)));
        t.onSampleTime(new Date(at(Calendar.MARCH, 10, 9)));
        t.setStartOdometer(1000);
        // 16.09 km on the odometer gives 16.09 / 1.609 ≈ 10.0 mi, and the 100 m altitude range
        // gives 100 × 3.281 ≈ 328 ft.
        t.setOdometer(1016.09f);
        t.setMinAltitude(100);
        t.setMaxAltitude(200);
        // Unlike in trip(), the return values are not checked here, and no battery or kWh figure
        // is set.
        store.createRecord(t);
        store.updateRecord(t);
        start(VIN);

        ListView list = tripList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvwAboutTripDistanceTraveled).startsWith("10.0 ("));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvwAboutTripDistanceTraveled).endsWith("mi )"));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvwAboutTripElevationStats).endsWith("Δ 328 ft"));
        // no kWh figure gives no kWh total, not a division by zero
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvwAboutTripTotalConsumption).startsWith("0.0 ("));

        // Tapping the duration row opens a tooltip PopupWindow whose text is the trip-duration
        // tooltip.
        dialog.findViewById(R.id.llyAboutTripDuration).performClick();
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(app.getString(R.string.tooltip_duration),
                text(tooltip.getContentView(), R.id.simpletooltip_text));

        // the Day page shows the same dialog with the group tooltips
        ListView days = page(DayTripListFragment.class).rootView.findViewById(R.id.lvwTripList);
        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.llyAboutTripDuration).performClick();
        assertEquals(app.getString(R.string.tooltip_group_duration),
                text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.simpletooltip_text));
    }

    /** Long-presses row position of the Trips page and picks itemId from its context menu. */
    private void longPress(int position, int itemId) {
        // The menu must offer itemId. The item is then clicked by finding its row in the menu
        // dialog's list, matched on item id rather than on position.
        assertTrue(menuOf(position).contains(itemId));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
                items.performItemClick(null, i, i);
        // Runs the work the click posted before the caller answers a dialog or reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ids of the items the context menu of row position shows. */
    private List<Integer> menuOf(int position) {
        ListView list = tripList();
        // showContextMenuForChild needs the row as a laid-out child, and getChildAt counts visible
        // children, so position equals adapter position only while the list is unscrolled.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu appears as an AlertDialog whose list items are the MenuItem objects.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    /** Answers the dialog the menu item opened: types text when it asks for one, then OK. */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text is for dialogs that only confirm; otherwise the first EditText found in the
        // dialog receives the text.
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the list is laid out again for the next long-press
        tripList().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // The list is measured at 480 by 2000 px and laid out so that every card exists as a child
        // again after the adapter changed. Without this, getChildAt and the next context menu
        // would see missing or stale rows.
        tripList().layout(0, 0, 480, 2000);
    }

    private static EditText editText(View v) {
        // Searches depth-first and returns the first EditText it meets, or null when the tree has
        // none; the loop condition stops at once for views that are not ViewGroups.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private List<VehicleStats> stored(String vin) {
        // The filter is built by string concatenation, and rows come newest first, so get(0) is
        // the latest trip.
        return store.readRecords3(null, "VIN='" + vin + "'", null, null, "START_DATE DESC", null);
    }

    private String toast() {
        // Reads the message text from the custom layout of the latest toast.
        return text(ShadowToast.getLatestToast().getView(), R.id.tvwToastMessage);
    }

    @Test
    public void longPressEditsCostsAndNoteOfOneTrip() {
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip("OTHERVIN000000000", at(Calendar.MARCH, 11, 8), 12, 30);
        // An empty VIN lists every car's trips. Row 1 is VIN's trip because the other car's trip
        // starts a day later and is listed first.
        start("");
        // The cost is stored without the space between number and currency: "0.25 €" becomes
        // "0.25€".
        answerAfter(1, R.id.itemTripEditkWhCost, "0.25 €");
        answerAfter(1, R.id.itemTripEditLtCost, "$1.80");
        answerAfter(1, R.id.itemTripEditText, "to the coast");
        VehicleStats edited = stored(VIN).get(0);
        assertEquals("0.25€", edited.getChargePrice());
        assertEquals("$1.80", edited.getFuelPrice());
        assertEquals("to the coast", edited.getStatusMessageValue());
        // with every car listed, the other car's trip is left alone
        VehicleStats other = stored("OTHERVIN000000000").get(0);
        // The other car's trip keeps empty cost and note fields.
        assertEquals("", other.getChargePrice());
        assertEquals("", other.getStatusMessageValue());
        // After answer() re-lays out the list, the card of row 1 shows the edits.
        View card = tripList().getChildAt(1);
        assertEquals("0.25€", text(card, R.id.tvwCardTripCostPerkWh));
        assertEquals("to the coast", text(card, R.id.tvwCardTripNote));

        // a bad number says so and changes nothing
        answerAfter(1, R.id.itemTripEditkWhCost, "$0.30€");
        // A text with a currency sign on both sides fails to parse, so a toast names the failure
        // and the stored cost stays "0.25€".
        assertEquals(app.getString(R.string.message_failed_parse_trip_kwh_cost), toast());
        assertEquals("0.25€", stored(VIN).get(0).getChargePrice());
    }

    private void answerAfter(int position, int itemId, String text) {
        longPress(position, itemId);
        answer(text);
    }

    @Test
    public void longPressMergesSplitsResyncsAndDeletes() {
        trip(VIN, at(Calendar.MARCH, 9, 8), 7, 35);
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip(VIN, at(Calendar.MARCH, 10, 17), 5, 25);
        // All three trips are marked synced and given a note. Row 0's menu still has no resync
        // because the sync setting is off, and no split because a lone trip is not a group.
        store.updateWithSql("TXT_OBSERVATION='first', FLAG_SYNCED=1", "VIN='" + VIN + "'");
        start(VIN);
        assertFalse(menuOf(0).contains(R.id.itemTripSplit));
        assertFalse(menuOf(0).contains(R.id.itemTripResync));

        // Merging row 0 into the trip before it leaves two rows, and the merged card's duration
        // ends with the trip count, "(2)".
        answerAfter(0, R.id.itemTripMergeWithPrevious, null);
        assertEquals(2, tripList().getAdapter().getCount());
        assertTrue(text(tripList().getChildAt(0), R.id.tvwCardTripDuration).endsWith("(2)"));
        // merging the oldest trip has no previous one to join and keeps its note
        answerAfter(1, R.id.itemTripMergeWithPrevious, null);
        // In newest-first order, index 2 is the oldest trip.
        assertEquals("first", stored(VIN).get(2).getStatusMessageValue());

        // Splitting the merged group brings back three rows.
        answerAfter(0, R.id.itemTripSplit, null);
        assertEquals(3, tripList().getAdapter().getCount());

        // Delete removes one stored trip; Delete all then empties both the VIN's stored trips and
        // the list.
        answerAfter(0, R.id.itemTripDelete, null);
        assertEquals(2, stored(VIN).size());
        assertEquals(2, tripList().getAdapter().getCount());
        answerAfter(0, R.id.itemTripDeleteAll, null);
        assertEquals(0, stored(VIN).size());
        assertEquals(0, tripList().getAdapter().getCount());
    }

    @Test
    public void resyncOnlyWithTheSyncSetting() {
        // With the sync setting on, resync is offered and clears the stored synced flag. No dialog
        // is answered, so picking the item alone does it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_database_sync_to_server_option_key), true).commit();
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        store.updateWithSql("FLAG_SYNCED=1", "VIN='" + VIN + "'");
        start(VIN);
        longPress(0, R.id.itemTripResync);
        assertFalse(stored(VIN).get(0).isSynced());
    }

    @Test
    public void screenshotButtonWritesPng() {
        start(VIN);
        controller.get().findViewById(R.id.fabTripList).performClick();
        // The PNG is expected in the screens subfolder of the logging folder under Downloads, and
        // there must be exactly one non-empty file.
        File screens = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.default_dirname_logging) + "/screens");
        File[] shots = screens.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png"));
        assertTrue(shots[0].length() > 0);
    }

    @Test
    public void aTripGroupKeepsTheAhAndKwhRechargedOnItsLaterTrips() {
        trip(VIN, at(Calendar.MARCH, 10, 8), 10, 30);
        trip(VIN, at(Calendar.MARCH, 10, 17), 5, 25);
        // Both trips get 4 Ah and 1.5 kWh recharged and are joined into one group by setting
        // ID_GRP to the smallest ID in the table.
        store.updateWithSql("TOT_RECHARGED_AH=4, TOT_RECHARGED_KWH=1.5", "VIN='" + VIN + "'");
        store.updateWithSql("ID_GRP=(SELECT MIN(ID) FROM phevwd_trip_logs)", "VIN='" + VIN + "'");
        start(VIN);
        VehicleStats group = (VehicleStats) tripList().getAdapter().getItem(0);
        // The group row reports 4.0 and 1.5, the figures of one trip, not the 8 and 3 that adding
        // both rows would give.
        assertEquals("4.0", group.getDataValue("TOT_RECHARGED_AH_DURING"));
        assertEquals("1.5", group.getDataValue("TOT_RECHARGED_KWH_DURING"));
    }
}
