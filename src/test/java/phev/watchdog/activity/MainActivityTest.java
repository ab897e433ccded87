/*
 * Drives MainActivity under Robolectric from the app's launch intent and checks what one start
 * does. The first pager page resumes, an older logging folder moves into Downloads, and the
 * gateway service chosen in preferences is started, bound and later stopped. Each test calls
 * launch(), which keeps its controller so the @After method can tear the activity down; a test
 * that destroys the activity itself must null that field. The other checks talk to the activity
 * through the default EventBus, posting result objects. While this test object is registered, they
 * also collect the LocationEvent and OptionFlag objects the activity posts back into two lists.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.CodeMessage;
import app.model.EnumHolder;
import app.model.LocationEvent;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.obd.core.data.TripColumn;
import app.status.NetStatus;
import phev.watchdog.R;
import phev.watchdog.io.BluetoothGatewayService;
import phev.watchdog.io.MockGatewayService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled only while this test object is registered on the default EventBus. They start empty
     * because JUnit builds a new instance for every test.
     */
    private final List<LocationEvent> locations = new ArrayList<>();
    private final List<OptionFlag> flags = new ArrayList<>();
    /**
     * Set by launch(); null means closeTheLauncher has nothing left to destroy.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeTheLauncher() {
        // The null check covers a launch that failed before the field was set. It also covers the
        // gateway test, which destroys the activity itself and clears this field to avoid a second
        // destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, so anything the test
     * posts is recorded before post() returns.
     */
    @Subscribe
    public void onEvent(LocationEvent event) {
        locations.add(event);
    }

    @Subscribe
    public void onEvent(OptionFlag event) {
        flags.add(event);
    }

    /**
     * Resolves the app's launch intent rather than naming MainActivity directly, so every launch
     * also proves that MainActivity is the launcher entry. setup() runs create, start and resume,
     * and idling the main looper then runs the work the activity posted while starting.
     */
    private ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void theAppStartsToTheLauncherShowingItsFirstScreenAndMovesAnOlderInstallsFolders() throws Exception {
        // Builds the old layout: a logging folder directly under external storage that holds
        // trips/trip.csv. After launch, the same relative file must exist under the public
        // Downloads folder and the old folder must be gone entirely.
        String folder = RuntimeEnvironment.getApplication().getString(R.string.default_dirname_logging);
        File old = new File(Environment.getExternalStorageDirectory(), folder);
        File trip = new File(old, "trips/trip.csv");
        trip.getParentFile().mkdirs();
        trip.createNewFile();

        MainActivity activity = launch().get();

        ViewPager pager = activity.findViewById(R.id.vpgMain);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(0).isResumed());
        // With no gateway preference set, the first service started is BluetoothGatewayService.
        // getNextStartedService consumes that record.
        assertEquals(BluetoothGatewayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                folder + "/trips/trip.csv");
        assertTrue(moved.exists());
        assertFalse(old.exists());
    }

    @Test
    public void theAppStartsWhenItsDebugLogFolderCannotBeMade() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getString(R.string.default_dirname_logging);
        File debug = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder + "/debug");
        debug.getParentFile().mkdirs();
        debug.createNewFile();   // a file where the folder should be

        // Launch must still succeed when a plain file blocks the debug folder's path; the only
        // check is that the pager sits on its first page.
        ViewPager pager = launch().get().findViewById(R.id.vpgMain);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theChosenGatewayIsStartedAndStoppedWithTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The value "1" selects MockGatewayService, as the assertion on the started component
        // shows. commit() writes synchronously, so the activity sees the value while it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_connect_gateway_option_key), "1").commit();
        // The service is created up front and its binder is registered for its component name. The
        // activity's bindService call then connects to this real instance.
        ServiceController<MockGatewayService> service = Robolectric.buildService(MockGatewayService.class).create();
        ComponentName mock = new ComponentName(app, MockGatewayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(mock, service.get().onBind(null));
        try {
            launch();
            assertEquals(mock, shadowOf(app).getNextStartedService().getComponent());
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

            // Destroying by hand lets the test check the teardown: the service stopped itself, a
            // stop for the same component was recorded, and no connection stays bound. The field
            // is nulled so that @After does not destroy the activity again.
            controller.pause().stop().destroy();
            controller = null;
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(mock, shadowOf(app).getNextStoppedService().getComponent());
            assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        } finally {
            // Done in finally so that a failed assertion still destroys the created service.
            service.destroy();
        }
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        MainActivity activity = launch().get();
        // Posting the VIN column result before opening the lists is what makes both list intents
        // carry a "VIN" extra equal to the posted value.
        EventBus.getDefault().post(new StringArrayResult(TripColumn.VIN.name(), new String[]{"JMAXJ0W5AFZ123456"}, true));
        shadowOf(activity).clickMenuItem(R.id.itemMainBatteryList);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("JMAXJ0W5AFZ123456", opened.getStringExtra("VIN"));
        shadowOf(activity).clickMenuItem(R.id.itemMainTripList);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("JMAXJ0W5AFZ123456", opened.getStringExtra("VIN"));
        // Settings and info are checked only for their target class.
        shadowOf(activity).clickMenuItem(R.id.itemMainSettings);
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.itemMainInfo);
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationUpdateIsPostedAndWhatIsPostedForTheLauncherShows() {
        // Granted before launch so the activity holds the permission while it starts; the
        // simulated fix below then reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        EventBus.getDefault().register(this);
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.1);
            fix.setLongitude(11.5);
            // Once the looper is idled, the simulated GPS fix reaches the activity, which reposts
            // it as exactly one LocationEvent with the same coordinates. A delta of 0 demands
            // exact equality.
            shadowOf((LocationManager) activity.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, locations.size());
            assertEquals(48.1, locations.get(0).getLatitude(), 0);
            assertEquals(11.5, locations.get(0).getLongitude(), 0);

            // A VIN result makes the activity post an OptionFlag, which onEvent records before
            // post() returns. The test expects a fixed make text and an enabled flag.
            EventBus.getDefault().post(new StringArrayResult(TripColumn.VIN.name(), new String[]{"KNACC81CXJ5123456"}, true));
            assertEquals("Kia/Hyundai", flags.get(0).getText());
            assertTrue(flags.get(0).getEnabled());

            // An OptionFlag whose text is the id name of a status ImageView switches that view to
            // its on icon, and an EnumHolder of NET_ERROR sets the network icon to its error
            // drawable. getCreatedFromResId tells which drawable resource each view loaded.
            EventBus.getDefault().post(new OptionFlag("ivwOBDStatus", true));
            EventBus.getDefault().post(new EnumHolder(NetStatus.NET_ERROR));
            assertEquals(R.drawable.ic_main_obd_on,
                    shadowOf(((ImageView) activity.findViewById(R.id.ivwOBDStatus)).getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_main_net_error,
                    shadowOf(((ImageView) activity.findViewById(R.id.ivwNetStatus)).getDrawable()).getCreatedFromResId());

            // A CodeMessage becomes a custom toast: the string resource is formatted with the
            // extra argument, and the icon resource fills the toast's ImageView.
            EventBus.getDefault().post(new CodeMessage(R.drawable.ic_speed, R.string.message_max_speed_hit, "151"));
            View toast = ShadowToast.getLatestToast().getView();
            assertEquals(activity.getString(R.string.message_max_speed_hit, "151"),
                    ((TextView) toast.findViewById(R.id.tvwToastMessage)).getText().toString());
            assertEquals(R.drawable.ic_speed,
                    shadowOf(((ImageView) toast.findViewById(R.id.ivwToastIcon)).getDrawable()).getCreatedFromResId());
        } finally {
            // Unregistering in finally keeps this instance from receiving events that later tests
            // post on the shared default bus.
            EventBus.getDefault().unregister(this);
        }
    }
}
