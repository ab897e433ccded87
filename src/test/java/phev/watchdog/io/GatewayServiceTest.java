/*
 * Runs the gateway services end to end under Robolectric and checks what they publish and what
 * they leave on disk. The test object subscribes to the default EventBus and collects every
 * StringArrayResult and FlagHolder the services post. The helpers last and lastItems read back the
 * newest value posted under a name. Each test starts a service: the mock one, or the Bluetooth one
 * over a shadowed RFCOMM socket fed from a replay file. It then pumps the main looper through
 * waitFor until an expected value appears, destroys the service, and checks the trip records,
 * battery records and CSV logs. setUp and tearDown reset the log databases and register or
 * unregister the subscriber, so no records or subscriptions carry from one test to the next.
 */
package phev.watchdog.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.battery.LogDbReset;
import app.battery.TripLogStore;
import app.battery.VehicleStats;
import app.model.FlagHolder;
import app.model.LocationEvent;
import app.model.StringArrayResult;
import app.model2.VehicleCommands;
import app.obd.pid.vehicle.VehicleSpeedReader;
import app.vehicle.model.BatteryType;
import elm327.Elm327StandIn;
import obd.phev.api.commands.protocol.HeadersOnCommand;
import obd.phev.api.commands.protocol.SetHeaderCommand;
import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final File REPLAY = new File("src/main/assets/obd2/obd2_log.csv");
    /**
     * Trip records, battery checks and the Downloads log folder are all looked up by this VIN, so
     * the data the replay produces must carry it for the assertions to find one record.
     */
    private static final String VIN = "JMAXJ0AWAHZ012345";

    /**
     * Subscribers run on whichever thread posts (EventBus's default POSTING mode), which can be a
     * service worker while the test thread reads. That is why these lists are synchronized.
     * Iterating them still needs an explicit synchronized block, as in last and lastItems.
     */
    private final List<StringArrayResult> results = Collections.synchronizedList(new ArrayList<>());
    private final List<FlagHolder> flags = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onEvent(StringArrayResult result) {
        results.add(result);
    }

    @Subscribe
    public void onEvent(FlagHolder flag) {
        flags.add(flag);
    }

    @Before
    public void setUp() throws Exception {
        LogDbReset.reset();
        // Registered before any service starts, so no post from the service's first cycle is
        // missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Reset again after unregistering, so records written while a service shut down do not
        // reach the next test.
        LogDbReset.reset();
    }

    /**
     * Polls until done holds or timeoutMs of wall time passes. Each round advances the main
     * looper's clock by 500 ms so delayed handlers run, then sleeps 20 ms so background threads
     * can progress. With 20000 ms that is at most about 1000 rounds, or up to roughly 500 s of
     * looper time. A final idle runs anything still due before the assertion, which fails with
     * "timed out".
     */
    private void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Scans from the end so the newest post under the name wins, and returns only its first item.
     * Gives null if nothing was posted under that name.
     */
    private String last(String name) {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).getName().equals(name)) return results.get(i).getItems()[0];
            }
        }
        return null;
    }

    private String[] lastItems(String name) {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).getName().equals(name)) return results.get(i).getItems();
            }
        }
        return null;
    }

    /**
     * View names are string resources, so the keys are resolved from the app's resources rather
     * than written out.
     */
    private String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void mockReplaysTheFileToTheScreens() throws Exception {
        // The mock puts the shipped replay file in Downloads/<log folder>/obd2 and replays it.
        ServiceController<MockGatewayService> controller = Robolectric.buildService(MockGatewayService.class).create().startCommand(0, 1);
        waitFor(() -> "75".equals(last(key(R.string.view_battery_soc_key))), 20000);
        // Only the first FlagHolder posted is checked.
        assertTrue(flags.get(0).getFlag());
        assertEquals("30", last(key(R.string.view_speed_key)));
        // Speed arrives twice: under the speed view's resource key and under the plain name SPEED.
        assertEquals("30", last("SPEED"));
        assertEquals("75", last(key(R.string.view_battery_soc_key)));
        // var0 and var1 of the current view: amperes and kilowatts.
        assertEquals("20,7.2", String.join(",", lastItems(key(R.string.view_battery_current_key))));

        // The battery map screen turns the cell groups on.
        VehicleCommands.configureForVehicle(BatteryType.MITSUBISHI_OUTLANDER_PHEV_MY2013, 111);
        // The cell and module maps appear only after the vehicle is configured above, so this
        // waits again rather than asserting at once.
        waitFor(() -> last("CELLS_VOLTAGE_MAP") != null && last("MODULES_TEMPERATURE_MAP") != null, 20000);
        String[] cells = last("CELLS_VOLTAGE_MAP").split(",");
        assertEquals(80, cells.length);
        assertEquals("3.8", cells[0]);
        assertEquals("3.835", cells[7]);
        assertEquals("20.0", last("MODULES_TEMPERATURE_MAP").split(",")[0]);
        controller.destroy();
    }

    /** Starts the Bluetooth gateway on a paired adapter that answers from the replay file. */
    private ServiceController<BluetoothGatewayService> startBluetoothGateway(File replay) throws Exception {
        // Robolectric grants no runtime permission unless asked, and the Bluetooth calls need
        // these two.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        String mac = "00:11:22:33:44:55";
        // commit writes synchronously, so the MAC is stored before the service is created and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key(R.string.pref_connect_bt_list_devices_option_key), mac).commit();
        // The UUID is the Bluetooth Serial Port Profile UUID used for RFCOMM serial links.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket adapterEnd = shadowOf(socket);
        // The output stream sink receives what the app writes to the socket, and the input stream
        // feeder supplies what it reads. The replay server is wired between them and answers each
        // request.
        new Elm327StandIn(replay).serveInBackground(adapterEnd.getOutputStreamSink(), adapterEnd.getInputStreamFeeder());
        // The service starts only after the server is serving, so its first command already has
        // something to answer it.
        return Robolectric.buildService(BluetoothGatewayService.class).create().startCommand(0, 1);
    }

    @Test
    public void bluetoothGatewayDrivesATripThatIsSavedWithItsBatteryCheckAndCsvLogs() throws Exception {
        ServiceController<BluetoothGatewayService> controller = startBluetoothGateway(REPLAY);
        assertTrue(controller.get().isInitialized());
        // A position fix from the launcher gives the trip its coordinates and altitude.
        EventBus.getDefault().post(new LocationEvent(48.1, 11.5, 520));
        // The odometer is read every 35 cycles: the second reading ends the test drive.
        waitFor(() -> "2.5".equals(last(key(R.string.view_distance_traveled_key))), 60000);
        // findFirst takes the earliest SPEED posted rather than the newest one that last would
        // return.
        assertEquals("30", results.stream().filter(r -> r.getName().equals("SPEED")).findFirst().get().getItems()[0]);
        assertNotNull(last("OPERATING_MODE"));
        // The stores are queried only after destroy, so the test sees what the service left once
        // it stopped.
        controller.destroy();

        // The second argument is a SQL-style selection on the VIN column; the other arguments are
        // left null.
        List<VehicleStats> trips = TripLogStore.getInstance(RuntimeEnvironment.getApplication()).readRecords3(null, "VIN='" + VIN + "'", null, null, null, null);
        assertEquals(1, trips.size());
        // Matches the 2.5 the distance view showed, within 0.01.
        assertEquals(2.5f, trips.get(0).getOdometerDelta(), 0.01f);
        assertTrue(trips.get(0).getEnergyOut() > 0.3f);
        // The maximum latitude and altitude come from the LocationEvent posted above: 48.1 and
        // 520.
        assertEquals(48.1f, trips.get(0).getMaxLatitude(), 0.001f);
        assertEquals(520f, trips.get(0).getMaxAltitude(), 0.01f);

        List<BatteryData> checks = BatteryLogStore.getInstance(RuntimeEnvironment.getApplication()).readRecords2(null, "VIN='" + VIN + "'", null, null, null, null);
        assertEquals(1, checks.size());
        assertEquals(22.0f, checks.get(0).getCapacity(), 0.01f);

        // listFiles gives null if the folder does not exist, which the next assertion catches.
        File[] logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), VIN + "/trips").listFiles();
        assertNotNull(logs);
        assertEquals(2, logs.length);
        for (File csv : logs) {
            List<String> lines = Files.readAllLines(csv.toPath());
            // Each log needs at least one row after its first two lines.
            assertTrue(csv.getName(), lines.size() > 2);
            // The second line fixes the column count. With the -1 limit, split keeps trailing
            // empty fields, so "a;b;" counts 3 columns, not 2.
            int columns = lines.get(1).split(";", -1).length;
            for (String row : lines.subList(2, lines.size())) assertEquals(csv.getName(), columns, row.split(";", -1).length);
        }
    }

    @Test
    public void theBatteryPageGetsTheRegeneratedChargeApartFromTheEngineCharge() throws Exception {
        // The battery is read every 5 cycles and the speed every 25; each read takes the next
        // recorded answer. The charge rises 0.4 Ah standing, then 0.6 Ah at 50 km/h.
        List<String> shipped = Files.readAllLines(REPLAY.toPath());
        // Only the first line of the shipped file is kept. All the answers after it are built
        // here.
        List<String> replay = new ArrayList<>(Collections.singletonList(shipped.get(0)));
        // Two speed answers: 0x00 is 0 km/h and 0x32 is 50 km/h.
        for (String speed : new String[]{"00", "32"}) replay.add("0;0;7E0;01 0D 1;[7E8 03 41 0D " + speed + "]");
        for (String charge : new String[]{"A5", "A9", "A9", "A9", "A9", "AF"}) replay.add(shipped.get(7).replace("00 DC 00 A5", "00 DC 00 " + charge));
        File file = File.createTempFile("replay", ".csv");
        Files.write(file.toPath(), replay);

        ServiceController<BluetoothGatewayService> controller = startBluetoothGateway(file);
        // Waits for the 0.6 Ah gained while moving to show as regenerated. The 0.4 Ah gained
        // standing must then appear as charged.
        waitFor(() -> "0.6".equals(last(key(R.string.view_battery_regenerated_key))), 60000);
        assertEquals("0.4", last(key(R.string.view_battery_charged_key)));
        controller.destroy();
    }

    @Test
    public void bluetoothGatewayWithNoDeviceSaysSoAndStops() {
        // No MAC preference was stored here, and Robolectric gives each test a fresh application,
        // so no device is configured.
        ServiceController<BluetoothGatewayService> controller = Robolectric.buildService(BluetoothGatewayService.class).create().startCommand(0, 1);
        assertEquals(key(R.string.message_bluetooth_no_device), ShadowToast.getTextOfLatestToast());
        // The service stops itself rather than waiting for a device.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void connectionReachesTheAdapterOverWifi() throws Exception {
        // listen returns the port the replay server bound on the loopback address.
        int port = new Elm327StandIn(REPLAY).listen();
        Connection connection = new Connection();
        assertTrue(connection.connectWifi(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        new com.github.pires.obd.commands.protocol.EchoOffCommand().run(connection.getInputStream(), connection.getOutputStream());
        new HeadersOnCommand().run(connection.getInputStream(), connection.getOutputStream());
        // The replay lines carry the header 7E0 (see the speed answers built in the battery-page
        // test). The header is set first so the speed request matches them.
        new SetHeaderCommand("7E0").run(connection.getInputStream(), connection.getOutputStream());
        VehicleSpeedReader speed = new VehicleSpeedReader();
        speed.run(connection.getInputStream(), connection.getOutputStream());
        assertEquals("30", speed.getValues().get(0));
        connection.close();
    }

    @Test
    public void aLogFolderThatCannotBeMadeStillLetsTheTripRunAndEnd() throws Exception {
        // A file where the car's log folder belongs: neither CSV log can be opened.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs first, so createNewFile can place a plain file named after the VIN where the log
        // folder would go.
        downloads.mkdirs();
        assertTrue(new File(downloads, VIN).createNewFile());
        ServiceController<MockGatewayService> controller = Robolectric.buildService(MockGatewayService.class).create().startCommand(0, 1);
        waitFor(() -> "75".equals(last(key(R.string.view_battery_soc_key))) && "30".equals(last("SPEED")), 20000);
        int cycles = results.size();
        // More than 50 further results prove that polling keeps going while no log can be written.
        waitFor(() -> results.size() > cycles + 50, 20000);
        controller.destroy();
        // The trip record is still saved once, even though neither CSV log could be opened.
        assertEquals(1, TripLogStore.getInstance(RuntimeEnvironment.getApplication()).readRecords3(null, "VIN='" + VIN + "'", null, null, null, null).size());
    }
}
