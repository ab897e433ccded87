/*
 * The app's entry screen. onCreate runs a fixed order: it applies the saved orientation, moves old
 * log data, starts the debug session and builds seven live pages that all stay loaded. It then
 * registers for EventBus events, asks for GPS and starts and binds the gateway service the
 * settings choose. onDestroy undoes these steps. Main-thread event handlers update the OBD and
 * network icons and show toasts. A new VIN is broadcast as a Kia/Hyundai flag and, with uploading
 * on, triggers the sync. GPS fixes are reposted as LocationEvent. The menu opens the list and map
 * screens with the current VIN.
 */
package phev.watchdog.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import app.battery.BatteryLogStore;
import app.battery.TripLogStore;
import app.model.CodeMessage;
import app.model.EnumHolder;
import app.model.LocationEvent;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.obd.core.data.TripColumn;
import app.stations.LogUploader;
import app.status.NetStatus;
import app.util.DebugLogger;
import app.util.FileUtils;
import app.vehicle.spec.VehicleSpecs;
import phev.watchdog.R;
import phev.watchdog.io.BaseGatewayService;
import phev.watchdog.io.BluetoothGatewayService;
import phev.watchdog.io.MockGatewayService;
import phev.watchdog.widget.ToastHelper;

/**
 * The launcher: starts the log session and the gateway service, hosts the live screens in a
 * vertical pager and opens the other screens from its menu. It posts the device position and shows the adapter and network
 * status.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Matched in onRequestPermissionsResult, so a granted location request restarts
     * startLocationUpdates.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * LivePagerAdapter keeps this same list, so its page count follows the list's contents.
     */
    private final List<Fragment> pages = new ArrayList<>();
    /**
     * Empty until the first VIN event, so a menu screen opened before then gets an empty "VIN"
     * extra.
     */
    private String vin = "";
    private Intent gatewayIntent;
    /**
     * Null until onServiceConnected runs and again after a disconnect, which is why onDestroy
     * checks it before calling stop.
     */
    private BaseGatewayService gateway;
    // Trips that ended before this start are complete; the one the gateway may be logging is not.
    private final long startTime = System.currentTimeMillis();

    /**
     * Only a GatewayBinder sets gateway; any other binder leaves it as it was.
     */
    private final ServiceConnection gatewayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof BaseGatewayService.GatewayBinder)
                gateway = ((BaseGatewayService.GatewayBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gateway = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigActivity.loadSettings(this);
        // An orientation setting of 0 gives sensor portrait; any other value gives sensor
        // landscape.
        if (ConfigActivity.getScreenOrientation() == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The move runs before the log session, which makes the new folder itself.
        String folder = getString(R.string.default_dirname_logging);
        FileUtils.backupAppData(folder, folder);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both logging flags default to false when the preference has never been saved.
        DebugLogger.getInstance().startSession(this,
                prefs.getBoolean(getString(R.string.pref_other_debug_logging_option_key), false),
                prefs.getBoolean(getString(R.string.pref_other_file_logging_option_key), false),
                folder, null);

        setContentView(R.layout.activity_main);

        // The live screens, top to bottom. All of them stay alive, so each keeps taking the data.
        pages.add(DashboardFragment.newInstance());
        pages.add(BatteryFragment.newInstance());
        pages.add(BatteryStatusFragment.newInstance());
        pages.add(MotorsFragment.newInstance());
        pages.add(TripFragment.newInstance());
        pages.add(ChartFragment.newInstance());
        pages.add(NearbyFragment.newInstance());
        ViewPager pager = findViewById(R.id.vpgMain);
        // With 7 pages the limit is 6, so from any page all others are within range and none is
        // destroyed. Math.max keeps the limit at 1 or more if the list shrinks.
        pager.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
        pager.setAdapter(new LivePagerAdapter(getSupportFragmentManager(), pages));

        // Registering before the gateway starts means events it posts during startup reach the
        // handlers below.
        EventBus.getDefault().register(this);
        startLocationUpdates();

        // With uploading on, the server says whether this device belongs to a contributor.
        if (isUploading()) {
            String netId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is sent as an empty string.
            LogUploader.getInstance(getApplicationContext()).verifyMember(netId == null ? "" : netId);
        }

        // The gateway the settings choose: the Bluetooth adapter or the recorded drive.
        gatewayIntent = new Intent(this, "1".equals(prefs.getString(getString(R.string.pref_connect_gateway_option_key), "0"))
                ? MockGatewayService.class : BluetoothGatewayService.class);
        // Started and bound: starting keeps the service running on its own, and binding returns
        // the object that onDestroy calls stop on.
        startService(gatewayIntent);
        bindService(gatewayIntent, gatewayConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // stop is called while the reference is still valid, before unbinding.
        if (gateway != null) gateway.stop();
        unbindService(gatewayConnection);
        stopService(gatewayIntent);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        EventBus.getDefault().unregister(this);
        DebugLogger.getInstance().endSession();
        super.onDestroy();
    }

    private void startLocationUpdates() {
        // With GPS turned off in the settings, neither a permission prompt nor updates happen.
        if (!ConfigActivity.isGpsEnabled()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns without requesting updates; onRequestPermissionsResult calls this method
            // again once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result when the prompt is cancelled, leaves location updates off.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Latitude, longitude and altitude are copied out; Location reports altitude as 0.0 when
        // the fix has none.
        EventBus.getDefault().post(new LocationEvent(location.getLatitude(), location.getLongitude(), location.getAltitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** A new VIN tells the screens whether the car is a Kia or Hyundai. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringArrayResult event) {
        // Other result names and repeats of the current VIN are ignored, so the broadcast and the
        // sync run once for each new VIN. The first item is taken as the VIN.
        if (TripColumn.VIN.name().equals(event.getName()) && !event.getItems()[0].equals(vin)) {
            vin = event.getItems()[0];
            EventBus.getDefault().post(new OptionFlag("Kia/Hyundai", VehicleSpecs.isHyundaiOrKia(VehicleSpecs.parseModelFromVin(vin))));
            // With uploading on, the car's unsent battery checks and finished trips go to the server.
            if (isUploading()) {
                LogUploader uploader = LogUploader.getInstance(getApplicationContext());
                uploader.syncBatteryDataForVin(vin, BatteryLogStore.getInstance(this), false);
                // startTime keeps the trip the gateway may still be logging out of the sync.
                uploader.syncTripDataForVin(vin, TripLogStore.getInstance(this), startTime, false);
            }
        }
    }

    private boolean isUploading() {
        // The preference is read on each call, so changing the setting takes effect without a
        // restart.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_database_sync_to_server_option_key), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CodeMessage event) {
        // The message resource is formatted with the event's value as its argument.
        new ToastHelper(this).showToast(event.getIconId(), getString(event.getMessageId(), event.getValue()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OptionFlag event) {
        // Only the flag named "ivwOBDStatus" is handled. Other flags, such as the Kia/Hyundai one
        // posted above, also arrive here and are ignored.
        if (event.getText().equals("ivwOBDStatus"))
            ((ImageView) findViewById(R.id.ivwOBDStatus)).setImageResource(
                    event.getEnabled() ? R.drawable.ic_main_obd_on : R.drawable.ic_main_obd_off);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EnumHolder event) {
        // NET_SENDING shows the sending icon, NET_ERROR the error icon, and any other NetStatus
        // the idle icon; holders of other enums are ignored.
        if (event.getValue() instanceof NetStatus)
            ((ImageView) findViewById(R.id.ivwNetStatus)).setImageResource(
                    event.getValue() == NetStatus.NET_SENDING ? R.drawable.ic_main_net_sending
                            : event.getValue() == NetStatus.NET_ERROR ? R.drawable.ic_main_net_error
                            : R.drawable.ic_main_net_idle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The battery list, trip list and battery map get the current VIN as the "VIN" extra;
        // settings and info take no extras.
        if (id == R.id.itemMainBatteryList) {
            startActivity(new Intent(this, BatteryListActivity.class).putExtra("VIN", vin));
            return true;
        }
        if (id == R.id.itemMainTripList) {
            startActivity(new Intent(this, TripListActivity.class).putExtra("VIN", vin));
            return true;
        }
        if (id == R.id.itemMainSettings) {
            startActivity(new Intent(this, ConfigActivity.class));
            return true;
        }
        if (id == R.id.itemMainInfo) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        if (id == R.id.itemMainBatteryMap) {
            startActivity(new Intent(this, BatteryMapActivity.class).putExtra("VIN", vin));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the prebuilt fragment instances instead of creating new ones in getItem.
     * BEHAVIOR_SET_USER_VISIBLE_HINT resumes all loaded pages, not only the visible one.
     */
    private static class LivePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pages;

        LivePagerAdapter(FragmentManager fm, List<Fragment> pages) {
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
