/*
 * Checks the nearby-stations page inside MainActivity against a local StationsStandIn HTTPS
 * server, which answers with a JSON file copied from test resources. Each test points the stations
 * preference at that server, launches the activity and turns the pager to the NearbyFragment. It
 * then feeds a GPS fix through the shadow LocationManager and triggers a fetch, either with the
 * page's button or, with tracking on, by moving. Fetches answer off the main thread, so
 * waitForAnswer polls in real time and idles the main looper until the refreshed-status text
 * changes. Tests vary the server's answer by rewriting the data file between fetches.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import app.model.FlagHolder;
import app.model.OptionFlag;
import app.stations.StationFetcher;
import com.github.pires.obd.enums.FuelType;
import netstandin.StandInTls;
import netstandin.StationsStandIn;
import phev.watchdog.R;

/** The nearby stations page of the launcher, asking the stations stand-in for the stations near the device. */
@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {

    /**
     * Answers with the contents of data, so rewriting that file changes what the next fetch
     * receives.
     */
    private StationsStandIn server;
    /**
     * A temporary copy, so tests can overwrite it without touching the resource; it is deleted
     * after each test.
     */
    private File data;
    private ActivityController<MainActivity> host;
    /**
     * Set by showPage(); it stays null if no pager page is a NearbyFragment.
     */
    private NearbyFragment page;

    @Before
    public void startTheServer() throws Exception {
        // StandInTls.trust() runs before the server exists and before any fetch; the server gets
        // its own TLS setup from serverContext().
        StandInTls.trust();
        data = File.createTempFile("stations", ".json");
        try (InputStream in = getClass().getResourceAsStream("/net/stations.json")) {
            Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new StationsStandIn(data, 50, StandInTls.serverContext());
        // The app reads the stations address from this preference, so the server started for this
        // test, at its own URL, is the one asked.
        setPreference(R.string.pref_net_stations_server_key, server.getUrl());
        // StationFetcher keeps a static instance field. Reflection sets it back to null before
        // every test so that no fetcher from an earlier test, built with an earlier server URL,
        // carries over. The field name must match the class, or getDeclaredField throws.
        Field instance = StationFetcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Granted before the activity starts, so location updates can be requested at launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopTheServer() {
        // The activity is torn down before the server stops, and then the temporary file is
        // removed.
        if (host != null) host.pause().stop().destroy();
        server.stop();
        data.delete();
    }

    /**
     * Booleans are stored as booleans; any other value is cast to String, so passing another type
     * throws ClassCastException. commit() is synchronous, so the value is in place before the next
     * launch reads it.
     */
    private static void setPreference(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        String name = RuntimeEnvironment.getApplication().getString(key);
        if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
        else editor.putString(name, (String) value);
        editor.commit();
    }

    /** Starts the launcher, turns its pager to the stations page and connects the adapter. */
    private void showPage() {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = host.get().findViewById(R.id.vpgMain);
        // Scans every page and keeps the last NearbyFragment found. setCurrentItem without smooth
        // scrolling switches at once, and the following idle runs the work that the switch posted.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (((FragmentPagerAdapter) pager.getAdapter()).getItem(i) instanceof NearbyFragment) {
                pager.setCurrentItem(i, false);
                page = (NearbyFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().post(new OptionFlag("", true));
    }

    private void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The launcher asks for a fix at most every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The timestamps are taken after the clock has moved on 11 s, so the fix carries the
        // current time rather than a time from before the wait.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.get().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return page.getView().findViewById(R.id.lvwNearBy);
    }

    private String status() {
        return ((TextView) page.getView().findViewById(R.id.tvwNearByRefreshed)).getText().toString();
    }

    /** Waits for the fetch's answer to reach the page. */
    private void waitForAnswer(String before) throws InterruptedException {
        // Gives up after 20 s of wall-clock time without failing, so a timeout shows up as a
        // failed assertion afterwards. Each round sleeps 20 ms to let the fetch thread progress,
        // then advances the looper 100 ms to deliver anything it posted.
        long end = System.currentTimeMillis() + 20000;
        // The only signal is a change in the status text, so the caller must pass the text shown
        // before the answer. An answer that leaves the text unchanged makes the wait run to its
        // timeout.
        while (status().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void refresh() throws InterruptedException {
        // Captured before the click so that waitForAnswer can tell the fetch's answer apart from
        // the earlier status.
        String before = status();
        page.getView().findViewById(R.id.fabNearBy).performClick();
        waitForAnswer(before);
    }

    private String row(int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text comes from the item
        // at that position and not from a recycled view.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theRefreshButtonListsTheStationsNearTheDevice() throws Exception {
        showPage();
        moveTo(48.8566, 2.3522);
        refresh();
        // A fresh fetch reads as updated 0 minutes ago. The rows come nearest first: 0.4 km, then
        // 1.5 km (the distance the dialog test shows for Market Square), then 8.2 km.
        assertEquals("updated 0mn ago", status());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Station Road Garage", row(0, R.id.tvwCardTitle));
        assertEquals("0.4km", row(0, R.id.tvwCardDistance));
        assertEquals("Oldtown", row(0, R.id.tvwCardTown));
        assertEquals("Market Square", row(1, R.id.tvwCardTitle));
        assertEquals("Lakeside", row(2, R.id.tvwCardTitle));
        assertEquals("8.2km", row(2, R.id.tvwCardDistance));
        // The second station's connection row holds one ImageView per slot; the third slot exists
        // but gets no drawable.
        LinearLayout icons = list().getAdapter().getView(1, null, list()).findViewById(R.id.llyCardConnections);
        assertEquals(R.drawable.im_ccs2, shadowOf(((ImageView) icons.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.im_type2socket, shadowOf(((ImageView) icons.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(null, ((ImageView) icons.getChildAt(2)).getDrawable());
    }

    @Test
    public void distancesAreInMilesOutsideMetric() throws Exception {
        // The value "1" for the units preference gives miles, so the third station's 8.2 km
        // becomes 8.2 / 1.609 ≈ 5.1 mi.
        setPreference(R.string.pref_other_units_option_key, "1");
        showPage();
        moveTo(48.8566, 2.3522);
        refresh();
        assertEquals("5.1mi", row(2, R.id.tvwCardDistance));
    }

    @Test
    public void movingMoreThanFiveKilometresWithTrackingOnRefreshesByItself() throws Exception {
        // With tracking on and a FlagHolder posted, no button press is needed: the first fix alone
        // starts a fetch. The empty status before it is the text waitForAnswer waits to see
        // change.
        setPreference(R.string.pref_location_tracking_option_key, true);
        showPage();
        EventBus.getDefault().post(new FlagHolder(true, FuelType.HYBRID_ELECTRIC));
        moveTo(49.9, 2.36);
        waitForAnswer("");
        // For that point the server's data yields only one station, the far one.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Far Away Services", row(0, R.id.tvwCardTitle));

        // 4 km on, no new request: the list stays.
        moveTo(49.864, 2.36);
        // 0.036° of latitude is about 4.0 km, which is under five kilometres. The 300 ms real wait
        // and the idle give any started fetch time to land, so an unchanged first row shows that
        // none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Far Away Services", row(0, R.id.tvwCardTitle));

        ((TextView) page.getView().findViewById(R.id.tvwNearByRefreshed)).setText("");
        // Clearing the status lets waitForAnswer("") detect the next answer. This move is about
        // 1.0° of latitude, near 112 km, well past five kilometres.
        moveTo(48.8566, 2.3522);
        waitForAnswer("");
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Station Road Garage", row(0, R.id.tvwCardTitle));
    }

    @Test
    public void tappingAStationShowsItsAddressAndConnectors() throws Exception {
        showPage();
        moveTo(48.8566, 2.3522);
        refresh();
        // The row view, position and id are passed by hand; position 1 picks the second station.
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Market Square", ((TextView) dialog.findViewById(R.id.tvwAboutStationTitle)).getText().toString());
        assertEquals("[Public]", ((TextView) dialog.findViewById(R.id.tvwAboutStationUsageType)).getText().toString());
        // Child 0 of the location block is not checked. Children 1 to 4 hold the address line,
        // town, area and straight-line distance, each as the first TextView of its row.
        LinearLayout location = dialog.findViewById(R.id.llyAboutStationLocation);
        assertEquals("1 Market Square", text(location, 1));
        assertEquals("Oldtown", text(location, 2));
        assertEquals("North County", text(location, 3));
        assertEquals("Linear distance: 1.5km", text(location, 4));
        // Three connectors in two bays. Each connector row gives its kind and power, and the
        // strike-through paint flag is set on the second and third rows but not on the first.
        assertEquals("Connections (3 in 2 bays)", ((TextView) dialog.findViewById(R.id.tvwAboutStationConnections)).getText().toString());
        LinearLayout connectors = dialog.findViewById(R.id.llyAboutStationConnections);
        assertEquals(3, connectors.getChildCount());
        assertEquals("CCS 2 50.0kW", text(connectors, 0));
        assertFalse(struck(connectors, 0));
        assertEquals("Type 2 Socket 22.0kW", text(connectors, 1));
        assertTrue(struck(connectors, 1));
        assertTrue(struck(connectors, 2));
    }

    /**
     * Every row of these blocks is a LinearLayout whose first child is the TextView read here.
     */
    private static TextView textView(LinearLayout rows, int i) {
        return (TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
    }

    private static String text(LinearLayout rows, int i) {
        return textView(rows, i).getText().toString();
    }

    private static boolean struck(LinearLayout rows, int i) {
        // Tests only the STRIKE_THRU_TEXT_FLAG bit and ignores the other paint flags.
        return (textView(rows, i).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void withGpsOffTheButtonSaysToEnableIt() {
        // With the GPS preference off, no fix is simulated. Pressing the button only shows the
        // custom toast asking for GPS to be enabled.
        setPreference(R.string.pref_location_gps_option_key, false);
        showPage();
        page.getView().findViewById(R.id.fabNearBy).performClick();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(host.get().getString(R.string.message_need_to_enable_gps),
                ((TextView) toast.findViewById(R.id.tvwToastMessage)).getText().toString());
    }

    @Test
    public void aServerErrorLeavesTheListAndTheStatusSaysSo() throws Exception {
        showPage();
        moveTo(48.8566, 2.3522);
        refresh();
        assertEquals(3, list().getAdapter().getCount());
        // The file is replaced in place, so the server's next answer is text that is not a list of
        // stations. The page then reports the failure and keeps the three stations it already had.
        Files.write(data.toPath(), "not a list of stations".getBytes());
        refresh();
        assertEquals("could not update", status());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Station Road Garage", row(0, R.id.tvwCardTitle));
    }

    @Test
    public void aRowTappedAfterAFailedFetchShowsTheStationStillListed() throws Exception {
        showPage();
        moveTo(48.8566, 2.3522);
        refresh();
        // A row tapped after the failed fetch still opens the details of the station it shows, so
        // the dialog follows the list that stayed, not the failed answer.
        Files.write(data.toPath(), "not a list of stations".getBytes());
        refresh();
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Market Square", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.tvwAboutStationTitle)).getText().toString());
    }

    @Test
    public void aFetchAnsweredWhileTheAppIsAwayReachesThePageWhenTheUserComesBack() throws Exception {
        showPage();
        moveTo(48.8566, 2.3522);
        page.getView().findViewById(R.id.fabNearBy).performClick();
        // The fetch is started and the activity is then paused and stopped while the answer may
        // arrive. 40 rounds of 50 ms give about 2 s of real time, with the main looper idled each
        // round.
        host.pause().stop();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the activity comes back, the answer must reach the page, and the latest dialog the
        // page showed must no longer be showing.
        host.start().resume();
        waitForAnswer("");
        assertEquals(3, list().getAdapter().getCount());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
