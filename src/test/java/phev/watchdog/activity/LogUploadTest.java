/*
 * Runs LogUploader against an UploadStandIn server: it seeds battery checks and trips into the log
 * databases, then starts MainActivity and posts the car's VIN. setUp points the upload URL
 * preference at the server and turns syncing on. Each test starts and ends with emptied databases
 * and no cached LogUploader instance. Helpers read rows back by VIN, poll with a real-time limit
 * while moving the main looper on, and read the network status icon and the upload log directory.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.battery.LogDbReset;
import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.battery.TripLogStore;
import app.battery.VehicleStats;
import app.model.StringArrayResult;
import app.obd.core.data.TripColumn;
import app.stations.LogUploader;
import netstandin.StandInTls;
import netstandin.UploadStandIn;
import phev.watchdog.R;
import phev.watchdog.io.MockGatewayService;

/** Log upload to the upload stand-in, as the launcher starts it when the car's VIN is known. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /**
     * Every seeded row and every query uses this VIN, so the rows match the car the launcher is
     * told about.
     */
    private static final String VIN = "JA4J24A58KZ000001";

    private Application app;
    private UploadStandIn server;
    private ActivityController<MainActivity> host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInTls.trust();
        server = new UploadStandIn(StandInTls.serverContext());
        // Clears whatever an earlier test left in the databases or in LogUploader.
        resetSingletons();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_net_upload_server_key), server.getUrl())
                .putBoolean(app.getString(R.string.pref_database_sync_to_server_option_key), true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // host is null when a test never launched or has already closed the launcher itself.
        if (host != null) host.pause().stop().destroy();
        server.stop();
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        LogDbReset.reset();
        // LogUploader keeps its single instance in the static field instance; setting it to null
        // makes the next getInstance build a new one rather than reuse an earlier test's.
        Field field = Class.forName("app.stations.LogUploader").getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private BatteryData addBatteryCheck(int odometer, long date) {
        BatteryData r = new BatteryData();
        r.putValue(TripColumn.VIN.name(), VIN);
        r.putInt(TripColumn.ODOMETER.name(), odometer);
        // Every check gets the same capacity of 36; only the odometer and the date vary.
        r.putFloat(TripColumn.BATTERY_CAPACITY.name(), 36f);
        r.setUpdateTime(new Date(date));
        return BatteryLogStore.getInstance(app).createRecord2(r);
    }

    private void addTrip(float start, float end, long endDate) {
        TripLogStore store = TripLogStore.getInstance(app);
        VehicleStats trip = store.createRecordForVin(VIN);
        // The trip starts ten minutes (600000 ms) before endDate.
        trip.setTripStart(new Date(endDate - 600000L));
        trip.setStartOdometer(start);
        trip.setOdometer(end);
        // onSampleTime receives the end date, and updateRecord saves the trip into the row that
        // createRecordForVin made.
        trip.onSampleTime(new Date(endDate));
        store.updateRecord(trip);
    }

    private List<BatteryData> batteryChecks() {
        // Every filter except the VIN selection is null, so every battery check of this VIN comes
        // back in the store's own order.
        return BatteryLogStore.getInstance(app).readRecords2(null, "VIN='" + VIN + "'", null, null, null, null);
    }

    private List<VehicleStats> trips() {
        return TripLogStore.getInstance(app).readRecords3(null, "VIN='" + VIN + "'", null, null, null, null);
    }

    /** Starts the launcher and tells it the car's VIN, as the gateway does once connected. */
    private MainActivity launchWithCar() {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Posting the VIN as a StringArrayResult is the event the launcher starts uploading on.
        EventBus.getDefault().post(new StringArrayResult(TripColumn.VIN.name(), new String[]{VIN}, true));
        return host.get();
    }

    private void relaunch() {
        // Assumes a launcher is running, that is, host is set.
        host.pause().stop().destroy();
        launchWithCar();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Sleeps 20 ms so upload threads can run, then moves the main looper on by 50 ms for their
        // callbacks; after 20 s of real time it asserts once more, so a timeout fails the test.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private int netStatusIcon() {
        // The status icon is compared by the resource id it was created from.
        return shadowOf(((ImageView) host.get().findViewById(R.id.ivwNetStatus)).getDrawable()).getCreatedFromResId();
    }

    private static File logDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                RuntimeEnvironment.getApplication().getString(R.string.default_dirname_logging) + "/net");
    }

    private static boolean allSynced(List<? extends Object> rows) {
        for (Object row : rows) {
            // Only BatteryData and VehicleStats rows are handled, and any other type fails the
            // cast. An empty list counts as synced, so a wait on it ends at once.
            if (row instanceof BatteryData ? !((BatteryData) row).isSynced() : !((VehicleStats) row).isSynced()) return false;
        }
        return true;
    }

    @Test
    public void unsyncedBatteryChecksAndTripsReachTheServerOnceAndAreMarkedSynced() throws Exception {
        // One hour back, so the seeded rows are dated before the launch.
        long before = System.currentTimeMillis() - 3600000L;
        addBatteryCheck(10000, before);
        addBatteryCheck(10100, before + 1000);
        addTrip(10000f, 10050f, before);
        addTrip(10050f, 10050f, before + 1000);   // no distance: not sent
        launchWithCar();
        // Waits until both checks are marked synced and the server holds the one trip that covers
        // a distance.
        waitFor(() -> allSynced(batteryChecks()) && server.getRows(UploadStandIn.TRIP_TABLE).size() == 1);
        // The icon goes back to idle once the uploads have finished without error.
        waitFor(() -> netStatusIcon() == R.drawable.ic_main_net_idle);
        assertEquals(2, server.getRows(UploadStandIn.BATTERY_TABLE).size());
        assertEquals(VIN, server.getRows(UploadStandIn.BATTERY_TABLE).get(0).getString("VIN"));
        assertEquals(10050, server.getRows(UploadStandIn.TRIP_TABLE).get(0).getDouble("END_ODOMETER"), 0.01);
        // The trip's own synced flag is waited for separately from the server receiving its row.
        waitFor(() -> trips().stream().filter(VehicleStats::isSynced).count() == 1);

        // every request body is in the upload log; a second start sends nothing new
        File[] logs = logDir().listFiles();
        // One upload log file holds three request bodies, one per line.
        assertEquals(1, logs.length);
        List<String> sent = Files.readAllLines(logs[0].toPath());
        assertEquals(3, sent.size());
        relaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a relaunch and 1 s of looper time the log is unchanged, so nothing already synced
        // was sent again.
        assertEquals(sent, Files.readAllLines(logs[0].toPath()));
    }

    @Test
    public void aBatteryCheckTheGatewaySavesIsSent() throws Exception {
        // The gateway replays this copied log and saves a battery check from it, which reaches the
        // server with no launcher running.
        File replay = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.default_dirname_logging) + "/obd2/obd2_log.csv");
        replay.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/obd2/obd2_log.csv").toPath(), replay.toPath());
        ServiceController<MockGatewayService> gateway = Robolectric.buildService(MockGatewayService.class).create().startCommand(0, 1);
        try {
            waitFor(() -> server.getRows(UploadStandIn.BATTERY_TABLE).size() == 1);
        } finally {
            gateway.destroy();
        }
    }

    @Test
    public void aRowTheServerRefusesStaysUnsyncedAndTheStatusSaysSo() throws Exception {
        long before = System.currentTimeMillis() - 3600000L;
        addBatteryCheck(10000, before);
        addBatteryCheck(10100, before + 1000);
        // another install already sent the same check of this car
        JSONObject same = new JSONObject();
        // The server already holds a row with this VIN, date and odometer of the second check,
        // under a different ID_APP.
        same.put("ID", 1).put("ID_APP", "another install").put("VIN", VIN).put("DATE", before + 1000).put("ODOMETER", 10100);
        server.storeRow(UploadStandIn.BATTERY_TABLE, same);
        launchWithCar();
        // The refusal turns the status icon to the error drawable.
        waitFor(() -> netStatusIcon() == R.drawable.ic_main_net_error);
        List<BatteryData> checks = batteryChecks();
        // Index 0 is the 10100 check, so the newer check comes back first; that row stays unsynced
        // while the other one is synced.
        assertEquals(10100, checks.get(0).getOdometerValue());
        assertFalse(checks.get(0).isSynced());
        assertTrue(checks.get(1).isSynced());
    }

    @Test
    public void resyncOnTheBatteryListMakesARecordGoAgain() throws Exception {
        addBatteryCheck(10000, System.currentTimeMillis() - 3600000L);
        launchWithCar();
        waitFor(() -> allSynced(batteryChecks()));
        // Kept as text so it can be compared after the resend.
        String first = server.getRows(UploadStandIn.BATTERY_TABLE).get(0).toString();
        host.pause().stop().destroy();
        // Cleared so that tearDown does not destroy this launcher a second time.
        host = null;

        BatteryListActivity list = Robolectric.buildActivity(BatteryListActivity.class,
                new Intent(app, BatteryListActivity.class).putExtra("VIN", VIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(R.id.lvwBatteryList);
        // A long click opens the row's menu as an AlertDialog whose list items are MenuItems.
        rows.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks the item with id itemBatteryResync, wherever it sits in the list.
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.itemBatteryResync) menu.getListView().performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Resync only clears the synced flag; the sending waits for the next launch.
        assertFalse(batteryChecks().get(0).isSynced());

        File log = logDir().listFiles()[0];
        int sentBefore = Files.readAllLines(log.toPath()).size();
        // launchWithCar sets host again, so tearDown closes this launcher.
        launchWithCar();
        waitFor(() -> allSynced(batteryChecks()));
        // One more request body is in the log, yet the server still has a single row equal to the
        // first, so the resend added no duplicate.
        assertEquals(sentBefore + 1, Files.readAllLines(log.toPath()).size());
        assertEquals(1, server.getRows(UploadStandIn.BATTERY_TABLE).size());
        assertEquals(first, server.getRows(UploadStandIn.BATTERY_TABLE).get(0).toString());
    }

    @Test
    public void theMemberCheckSetsTheContributorPreferenceFromTheReply() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String contributor = app.getString(R.string.pref_contributor);
        String hideable = app.getString(R.string.pref_other_hideable_action_bar_option_key);
        // Starts as a contributor with the hideable action bar off, so both flips show that the
        // reply was applied.
        prefs.edit().putBoolean(contributor, true).putBoolean(hideable, false).commit();
        // Gives the device a fixed ANDROID_ID for the member check.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        launchWithCar();
        // no member of the server has the id the app sends: COUNT "0"
        waitFor(() -> !prefs.getBoolean(contributor, true) && prefs.getBoolean(hideable, false));
        // The member check is the first call the server sees.
        assertEquals("check_member.php", server.getCalls().get(0));
    }

    @Test
    public void freezeAndUnfreezeReachTheServer() throws Exception {
        LogUploader uploader = LogUploader.getInstance(app);
        uploader.freezeMember("device-1");
        // Waiting after each call keeps the two requests in order on the server.
        waitFor(() -> server.getCalls().size() == 1);
        uploader.unfreezeMember("device-1");
        waitFor(() -> server.getCalls().size() == 2);
        assertEquals(Arrays.asList("freeze_member.php", "unfreeze_member.php"), server.getCalls());
    }

    @Test
    public void theUploadLogKeepsTheTenNewest() throws Exception {
        logDir().mkdirs();
        // Twelve old upload logs whose names sort in the order they were written.
        for (int i = 10; i < 22; i++) {
            Files.write(new File(logDir(), "UploadLog_2020_01_" + i + "_00_00_00.log").toPath(), "old\n".getBytes());
        }
        LogUploader.getInstance(app).freezeMember("device-1");
        waitFor(() -> server.getCalls().size() == 1);
        String[] names = logDir().list();
        Arrays.sort(names);
        // After one request the two oldest are gone, leaving ten old logs plus the new one.
        assertEquals(11, names.length);
        assertEquals("UploadLog_2020_01_12_00_00_00.log", names[0]);
        // The new log sorts last and holds the single request body.
        assertEquals(1, Files.readAllLines(new File(logDir(), names[10]).toPath()).size());
    }
}
