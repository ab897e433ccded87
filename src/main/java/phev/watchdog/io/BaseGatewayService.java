/*
 * Shared state is split across threads. The poller thread owns cycle and counter and calls
 * onCycleDone. Jobs finish on the worker thread, and onJobDone there can replace trip, vin and
 * counter through startTrip. The main thread runs onStartCommand, which calls start() for as long
 * as initialized is false. onCreate resets the command table to the unknown-vehicle setup, so each
 * new service waits for a VIN reading before it picks model-specific command groups. onDestroy
 * stops and joins both threads before it saves the trip for the last time.
 */
package phev.watchdog.io;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.github.pires.obd.enums.FuelType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.battery.TripLogStore;
import app.battery.VehicleStats;
import app.model.FlagHolder;
import app.model.LocationEvent;
import app.model.StringArrayResult;
import app.model2.ObdJob;
import app.model2.QueryResult;
import app.model2.VehicleCommands;
import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;
import app.stations.LogUploader;
import app.stats.NumberUtils;
import app.status.OperatingMode;
import app.util.DebugLogger;
import app.vehicle.model.BatteryType;
import app.vehicle.spec.VehicleSpecs;
import phev.watchdog.R;

/**
 * The service both gateways extend. A worker thread runs the subclass's processQueue() over the
 * job queue; once start() has queued the adapter setup, a polling thread queues the vehicle's
 * commands (VehicleCommands.filterCommands) cycle after cycle. Every finished reader is handed to
 * onJobDone, which feeds the current trip and posts the values for the screens.
 */
public abstract class BaseGatewayService extends Service {
    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final String TAG = BaseGatewayService.class.getName();

    /**
     * The poller and any other caller fill this queue through enqueue, and processQueue drains it
     * on the worker thread. A new cycle is queued only while it is empty.
     */
    protected final BlockingQueue<ObdJob> jobQueue = new LinkedBlockingQueue<>();
    /**
     * The poller thread reads this flag, so it is volatile. While it is false, no cycle is queued,
     * and each onStartCommand calls start() again.
     */
    protected volatile boolean initialized = false;
    /**
     * Set to the wall-clock time whenever onJobDone is called, whatever state the job ended in.
     */
    protected long lastUpdateTime;
    protected NotificationManager notificationManager;
    protected SharedPreferences preferences;
    protected Context context;

    private final IBinder binder = new GatewayBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;
    private Thread poller;
    /**
     * Ids start at 1 and keep growing for the life of the service. A new trip does not reset them.
     */
    private long jobCount = 0;
    /**
     * The jobs of the cycle in flight. cycleDone reads their states, and poll clears the list
     * before it queues the next set.
     */
    private final List<ObdJob> cycle = new ArrayList<>();
    /**
     * Tells filterCommands which commands are due. It grows by one per cycle, and startTrip puts
     * it back to 0 when it configures a newly read vehicle.
     */
    private int counter = 0;

    /**
     * Empty until the first VIN reading. startTrip compares each VIN against it.
     */
    private String vin = "";
    /**
     * Null until startTrip gets a record. Until then, onJobDone only posts values, and onCycleDone
     * returns at once.
     */
    private VehicleStats trip;
    /**
     * One battery record per trip. The first battery reading creates it, and startTrip clears it.
     */
    private BatteryData batteryCheck;
    private TripLogCSVWriter tripWriter;
    private ChargeLogCSVWriter chargeWriter;
    private final Map<String, String> screenNames = new HashMap<>();
    /**
     * onEvent writes it on the thread that posts the fix, and onCycleDone reads it on the poller
     * thread.
     */
    private volatile LocationEvent location;

    public class GatewayBinder extends Binder {
        public BaseGatewayService getService() {
            return BaseGatewayService.this;
        }
    }

    /**
     * Runs on the worker thread from onCreate until the thread is interrupted. An
     * InterruptedException out of it is only logged, and then the thread ends. Jobs it completes
     * reach the trip only through onJobDone.
     */
    protected abstract void processQueue() throws InterruptedException;

    /**
     * Called from onStartCommand only while initialized is false. If it throws IOException, the
     * error is logged, the service stays up, and the next start command tries again.
     */
    public abstract void start() throws IOException;

    public abstract void stop();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        VehicleCommands.getInstance();
        // The command table outlives a gateway: a new one starts from the unknown-car setup, so it reads the VIN again.
        VehicleCommands.configureForVehicle(BatteryType.UNKNOWN, 101);
        mapScreenNames();

        // Both threads start before start() runs. The poller idles until initialized turns true.
        worker = new Thread(() -> {
            try {
                processQueue();
            } catch (InterruptedException e) {
                LOG.logDebug(TAG, "Queue worker stopped.");
            }
        }, "obd-queue");
        worker.start();
        poller = new Thread(() -> {
            try {
                poll();
            } catch (InterruptedException e) {
                LOG.logDebug(TAG, "Poller stopped.");
            }
        }, "obd-poller");
        poller.start();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!initialized) {
            try {
                start();
            } catch (IOException e) {
                LOG.logErrorWithTrace(TAG, "Gateway did not start.", e);
            }
        }
        // The system does not recreate the service after killing it. It comes back only on an
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no location fix arrives while the threads are stopping.
        EventBus.getDefault().unregister(this);
        // Both loops leave through the InterruptedException that each thread body catches and
        // logs.
        worker.interrupt();
        poller.interrupt();
        try {
            // Their last job may still be feeding the trip.
            worker.join(2000);
            poller.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag on the main thread; endTrip still runs after it.
            Thread.currentThread().interrupt();
        }
        // Runs after the joins, so the trip is saved once the threads have stopped or each has had
        // its 2 s.
        endTrip();
        super.onDestroy();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The job is numbered before it is queued. put on this unbounded queue does not wait for
     * space, so the catch is reached mainly when the calling thread is already interrupted. The
     * job is then marked QUEUE_ERROR and the flag is restored.
     */
    public void enqueue(ObdJob job) {
        job.setId(++jobCount);
        try {
            jobQueue.put(job);
        } catch (InterruptedException e) {
            job.setState(ObdJob.JobState.QUEUE_ERROR);
            Thread.currentThread().interrupt();
        }
    }

    /** The pause between two polling cycles, in ms (the settings screen stores an int). */
    protected long getUpdatePeriod() {
        // Returns 0 when the setting is unset; poll then raises that to its 20 ms floor.
        return preferences.getInt(getString(R.string.pref_obd_update_frequency_option_key), 0);
    }

    /**
     * Queues the enabled commands that are due at the counter once the previous cycle is done,
     * then closes that cycle (onCycleDone).
     */
    private void poll() throws InterruptedException {
        // The loop wakes once per period. With 500 it checks every 500 ms; with 0 or a negative
        // value it checks every 20 ms.
        while (!Thread.currentThread().isInterrupted()) {
            // A new cycle needs all three: the gateway ready, nothing left in the queue, and no
            // job of the last cycle still NEW or RUNNING. An empty cycle counts as done, so the
            // first pass after initialization queues at once.
            if (initialized && jobQueue.isEmpty() && cycleDone()) {
                // Skipped on the first pass, and after a cycle in which filterCommands returned
                // nothing, because no job finished that could be closed.
                if (!cycle.isEmpty()) onCycleDone();
                cycle.clear();
                // Each QueryResult's source command becomes a fresh job. If nothing is due for
                // this counter, the cycle stays empty and counter still advances.
                for (QueryResult entry : VehicleCommands.filterCommands(counter)) {
                    ObdJob job = new ObdJob(entry.getSource());
                    cycle.add(job);
                    enqueue(job);
                }
                counter++;
            }
            // An interrupt during the sleep throws out of poll. That is how onDestroy ends the
            // loop.
            Thread.sleep(Math.max(20, getUpdatePeriod()));
        }
    }

    /**
     * Every state other than NEW and RUNNING counts as finished, including errors, so a failed
     * command does not stall polling.
     */
    private boolean cycleDone() {
        for (ObdJob job : cycle) {
            if (job.getState() == ObdJob.JobState.NEW || job.getState() == ObdJob.JobState.RUNNING) return false;
        }
        return true;
    }

    /**
     * The feed. A reader that finished with a valid reading gives each of its values to the
     * current trip and posts it under its screen names. The VIN opens a trip for that vehicle and
     * sets its command groups; a battery reading updates the trip's battery check.
     */
    protected void onJobDone(ObdJob job) {
        lastUpdateTime = System.currentTimeMillis();
        // Jobs that did not finish, and commands that are not ObdCommand, are dropped without a
        // trace beyond lastUpdateTime.
        if (job.getState() != ObdJob.JobState.FINISHED || !(job.getCommand() instanceof ObdCommand)) return;
        ObdCommand reader = (ObdCommand) job.getCommand();
        if (!reader.isValid()) return;
        List<String> names = reader.getParameterNames();
        List<String> values = reader.getValues();
        // Names and values pair by index, and extra entries in the longer list are ignored. For
        // example, names [A, B, C] with values [1, 2] feed only A=1 and B=2.
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            String name = names.get(i);
            String value = values.get(i);
            // startTrip runs before applyValue, so a VIN that opens a new trip is itself stored in
            // that new trip.
            if (TripColumn.VIN.name().equals(name)) startTrip(value);
            if (trip != null) trip.applyValue(name, value);
            post(new StringArrayResult(name, new String[]{value}, true));
            // The two map columns are posted twice: once under their own names and once under the
            // names the screens listen for.
            if (screenNames.containsKey(name)) post(new StringArrayResult(screenNames.get(name), new String[]{value}, true));
            if (TripColumn.BATTERY_COOL_FAN_PWM_OUT.name().equals(name)) post(new StringArrayResult("MODULES_TEMPERATURE_MAP_FAN_PWM", new String[]{value}, true));
        }
        // Checked once per reader, after all of its values are in the trip, so the battery check
        // sees the whole reading.
        if (TripColumn.BATTERY_STATE.name().equals(reader.getParameterName()) && trip != null) saveBatteryCheck();
    }

    private void startTrip(String newVin) {
        // A repeat of the current VIN keeps the open trip. A different VIN, or the same VIN while
        // no trip is open, ends the old trip and starts another.
        if (newVin.equals(vin) && trip != null) return;
        endTrip();
        vin = newVin;
        trip = TripLogStore.getInstance(this).createRecordForVin(vin);
        // If the store returns null, vin has already switched but no trip is open. Values are then
        // not stored, and the next reading of this VIN tries again.
        if (trip == null) return;
        trip.setTripStart(new Date());
        batteryCheck = null;
        // Command groups switch to the model parsed from the VIN. counter restarts at 0, so
        // filterCommands begins the new table at its first cycle.
        VehicleCommands.configureForVehicle(VehicleSpecs.parseModelFromVin(vin), 101);
        counter = 0;
        // Both files share one millisecond stamp, giving trip_<ms>.csv and charge_<ms>.csv for the
        // same trip.
        String stamp = String.valueOf(System.currentTimeMillis());
        tripWriter = new TripLogCSVWriter("trip_" + stamp + ".csv", vin, 0);
        chargeWriter = new ChargeLogCSVWriter("charge_" + stamp + ".csv", vin, 0);
        post(new FlagHolder(true, FuelType.HYBRID_ELECTRIC));
    }

    /**
     * With no trip open it touches no store. The writers are closed and dropped either way, so no
     * CSV row is written until startTrip creates new ones.
     */
    private void endTrip() {
        if (trip != null) {
            TripLogStore.getInstance(this).updateRecord(trip);
            // The trip is over: with uploading on, it goes with the car's other unsent trips.
            if (isUploading()) LogUploader.getInstance(getApplicationContext()).syncTripDataForVin(vin, TripLogStore.getInstance(this), 0, false);
        }
        if (tripWriter != null) tripWriter.close();
        if (chargeWriter != null) chargeWriter.close();
        tripWriter = null;
        chargeWriter = null;
    }

    private void saveBatteryCheck() {
        // createRecord2's result replaces the new check, and that result is what later battery
        // readings update in place.
        boolean isNew = batteryCheck == null;
        if (isNew) batteryCheck = new BatteryData();
        batteryCheck.updateFromVehicle(trip);
        if (isNew) batteryCheck = BatteryLogStore.getInstance(this).createRecord2(batteryCheck);
        else BatteryLogStore.getInstance(this).updateRecord(batteryCheck);
        // A new battery check goes with the car's other unsent ones when uploading is on.
        if (isNew && isUploading()) LogUploader.getInstance(getApplicationContext()).syncBatteryDataForVin(vin, BatteryLogStore.getInstance(this), false);
    }

    private boolean isUploading() {
        // Off unless the setting has been turned on.
        return preferences.getBoolean(getString(R.string.pref_database_sync_to_server_option_key), false);
    }

    /**
     * End of a polling cycle: the trip takes its time sample, the derived figures are posted, the
     * trip is saved and a CSV row is written (trip log while driving, charge log while charging).
     */
    /** The launcher's position fixes: the trip takes the newest at the end of each cycle. */
    @Subscribe
    public void onEvent(LocationEvent event) {
        location = event;
    }

    private void onCycleDone() {
        // Before any VIN has been read, cycles only refresh the screens through onJobDone.
        if (trip == null) return;
        long now = System.currentTimeMillis();
        // The fix is read once into a local, so latitude, longitude and altitude come from the
        // same fix even if a new one arrives meanwhile.
        LocationEvent fix = location;
        if (fix != null) {
            trip.applyValue("LATITUDE", String.valueOf(fix.getLatitude()));
            trip.applyValue("LONGITUDE", String.valueOf(fix.getLongitude()));
            trip.applyValue("ALTITUDE", String.valueOf(fix.getAltitude()));
        }
        // Sampled after the position is applied, so the sample includes the newest fix.
        trip.onSampleTime(new Date(now));
        TripLogStore.getInstance(this).updateRecord(trip);

        // Exactly one of MOVING and STATIONARY is always set. POWER and REGEN exclude each other
        // because they depend on the sign of the summed motor torque, and neither is set when that
        // sum is exactly 0. For example, a stopped car on the charger gives STATIONARY | CHARGING.
        int mode = 0;
        // A missing or unparseable charging status counts as 0, meaning not charging.
        boolean charging = NumberUtils.parseIntOr(trip.getDataValue(TripColumn.CHARGING_STATUS.name()), 0) != 0;
        mode |= trip.getSpeed() > 0 ? OperatingMode.OPMODE_MOVING.getBits() : OperatingMode.OPMODE_STATIONARY.getBits();
        if (charging) mode |= OperatingMode.OPMODE_CHARGING.getBits();
        if (trip.getRpm() > 0) mode |= OperatingMode.OPMODE_ENGINE.getBits();
        if (trip.getFrontMotorTorque() + trip.getRearMotorTorque() > 0) mode |= OperatingMode.OPMODE_MOTORS_POWER.getBits();
        if (trip.getFrontMotorTorque() + trip.getRearMotorTorque() < 0) mode |= OperatingMode.OPMODE_MOTORS_REGEN.getBits();
        if (trip.getGeneratorRpm() > 0) mode |= OperatingMode.OPMODE_GENERATOR.getBits();
        post(new StringArrayResult("OPERATING_MODE", new String[]{String.valueOf(mode)}, true));
        post(new StringArrayResult("BATTERY_DISPLAYED_SOC", new String[]{String.valueOf(trip.getDisplayStateOfCharge())}, true));
        post(new StringArrayResult("TRIP_ELECTRIC_PERCENT", new String[]{String.valueOf(trip.getElectricPercent())}, true));
        post(new StringArrayResult("TRIP_GLIDE_PERCENT", new String[]{String.valueOf(trip.getGlidePercent())}, true));
        post(new StringArrayResult("TRIP_EREGENERATED_PERCENT", new String[]{String.valueOf(trip.getRegenBrakePercent())}, true));
        post(new StringArrayResult("TRIP_ECO_SCORE", new String[]{String.valueOf(trip.getScore())}, true));
        // Needs the trip, which the early return above guarantees.
        postScreenValues();

        // A moving car writes only the trip log, even when charging is reported. The charge log
        // gets rows only while the car is stopped and charging, and a stopped car that is not
        // charging writes nothing.
        if (trip.getSpeed() > 0 && tripWriter != null) tripWriter.writeRow(now, trip, true);
        else if (charging && chargeWriter != null) chargeWriter.writeRow(now, trip);
    }

    /** Posts on the main thread: the screens' handlers touch their views. */
    protected void post(Object event) {
        // Handler posts run in order on the main looper, so screens receive values in the order
        // they were produced.
        mainHandler.post(() -> EventBus.getDefault().post(event));
    }

    /** Reader column names and the map names the screens match. */
    private void mapScreenNames() {
        screenNames.put(TripColumn.CELLS_VOLTAGE_1_MAP.name(), "CELLS_VOLTAGE_MAP");
        screenNames.put(TripColumn.MODULES_TEMPERATURE_1_MAP.name(), "MODULES_TEMPERATURE_MAP");
    }

    private String value(TripColumn column) {
        String value = trip.getDataValue(column.name());
        // -9999 marks a column with no reading, and show drops any view that receives it.
        return value != null ? value : "-9999";
    }

    private float number(TripColumn column) {
        // A missing or unparseable value becomes 0, so figures derived from it show 0 instead of
        // hiding the view.
        return NumberUtils.parseFloatOr(trip.getDataValue(column.name()), 0);
    }

    /** A view whose column has no reading ("-9999") is not posted, so it keeps its dash. */
    private void show(int key, Object... values) {
        String[] items = new String[values.length];
        for (int i = 0; i < values.length; i++) items[i] = String.valueOf(values[i]);
        // The test compares string forms, so a float -9999 (printed "-9999.0") does not match.
        // Only items that came from value() hide a view.
        if (Arrays.asList(items).contains("-9999")) return;
        post(new StringArrayResult(getString(key), items, true));
    }

    /**
     * The live screens' values, under their views' keys; var0, var1... of each view's formulas
     * are the items in this order.
     */
    private void postScreenValues() {
        // Parsed again every cycle, only to look up the front and rear gear ratios.
        BatteryType type = VehicleSpecs.parseModelFromVin(vin);
        float current = number(TripColumn.BATTERY_CURRENT);
        float voltage = number(TripColumn.BATTERY_VOLTAGE);
        show(R.string.view_speed_key, value(TripColumn.SPEED));
        show(R.string.view_mileage_key, value(TripColumn.ODOMETER), trip.getEnergyEstimate(), trip.getAvailableRegen());
        show(R.string.view_trip_time_key, trip.getTotalTimeMs(), trip.getStoppedTimeMs());
        show(R.string.view_average_altitude_key, trip.getLastAltitude());
        show(R.string.view_distance_traveled_key, trip.getOdometerDelta());
        // The first item is the summed torque, the second the sum of torque × rpm per motor. For
        // example, front 100 at 2000 and rear 50 at 3000 give 150 and 350000.
        show(R.string.view_motors_comb_power_key, trip.getFrontMotorTorque() + trip.getRearMotorTorque(),
                trip.getFrontMotorTorque() * trip.getFrontMotorRpm() + trip.getRearMotorTorque() * trip.getRearMotorRpm());
        show(R.string.view_engine_power_key, trip.getGeneratorTorque(), trip.getGeneratorTorque() * trip.getGeneratorRpm());
        show(R.string.view_engine_coolant_temp_key, value(TripColumn.ENGINE_COOLANT_TEMP));
        show(R.string.view_aux_battery_voltage_key, value(TripColumn.AUX_BATTERY_VOLTAGE));
        // The second item is current × voltage / 1000. For example, 100 and 350 give 35.
        show(R.string.view_battery_current_key, value(TripColumn.BATTERY_CURRENT), current * voltage / 1000);
        show(R.string.view_battery_capacity_key, value(TripColumn.BATTERY_CAPACITY), voltage);
        show(R.string.view_battery_charge_key, value(TripColumn.BATTERY_CHARGE), voltage);
        show(R.string.view_battery_soc_key, value(TripColumn.BATTERY_SOC));
        show(R.string.view_battery_soh_key, value(TripColumn.BATTERY_SOH));
        show(R.string.view_battery_voltage_key, value(TripColumn.BATTERY_VOLTAGE));
        show(R.string.view_battery_consumed_key, trip.getConsumedAh(), trip.getEnergyOut());
        show(R.string.view_battery_regenerated_key, trip.getRegeneratedAh(), trip.getRegeneratedKwh());
        show(R.string.view_battery_charged_key, trip.getEngineChargedAh(), trip.getEngineChargedKwh());
        // The Battery page takes power into the battery as a negative figure.
        if (trip.getDataValue(TripColumn.BATTERY_MAX_IN_POWER.name()) != null) show(R.string.view_battery_max_power_in_key, -number(TripColumn.BATTERY_MAX_IN_POWER));
        show(R.string.view_battery_max_power_out_key, value(TripColumn.BATTERY_MAX_OUT_POWER));
        show(R.string.view_battery_cool_fan_pwm_out_key, value(TripColumn.BATTERY_COOL_FAN_PWM_OUT));
        // The three charge-current views take the same item order: current, pack voltage,
        // capacity.
        show(R.string.view_battery_charged_acdc_key, value(TripColumn.ACDC_CHARGED_CURRENT), voltage, value(TripColumn.BATTERY_CAPACITY));
        show(R.string.view_battery_charged_dcdc_key, value(TripColumn.DCDC_CHARGED_CURRENT), voltage, value(TripColumn.BATTERY_CAPACITY));
        show(R.string.view_battery_charged_discharged_key, value(TripColumn.CHARGED_DISCHARGED_CURRENT), voltage, value(TripColumn.BATTERY_CAPACITY));
        show(R.string.view_max_cell_voltage_key, value(TripColumn.CELL_MAX_VOLTAGE));
        show(R.string.view_max_cell_voltage_id_key, value(TripColumn.CELL_MAX_VOLTAGE_ID));
        show(R.string.view_min_cell_voltage_key, value(TripColumn.CELL_MIN_VOLTAGE));
        show(R.string.view_min_cell_voltage_id_key, value(TripColumn.CELL_MIN_VOLTAGE_ID));
        show(R.string.view_cell_max_dif_volt_key, value(TripColumn.CELL_MAX_DIF_VOLT));
        show(R.string.view_cell_avg_voltage_key, value(TripColumn.CELL_AVG_VOLTAGE));
        show(R.string.view_target_cell_voltage_key, value(TripColumn.TARGET_CELL_VOLTAGE));
        show(R.string.view_max_module_temperature_key, value(TripColumn.MODULE_MAX_TEMP));
        show(R.string.view_max_module_temperature_id_key, value(TripColumn.MODULE_MAX_TEMP_ID));
        show(R.string.view_min_module_temperature_key, value(TripColumn.MODULE_MIN_TEMP));
        show(R.string.view_min_module_temperature_id_key, value(TripColumn.MODULE_MIN_TEMP_ID));
        show(R.string.view_front_motor_rpm_key, trip.getFrontMotorRpm());
        show(R.string.view_front_motor_torque_key, trip.getFrontMotorTorque(), trip.getFrontMotorRpm(), trip.getSpeed(), VehicleSpecs.getFrontGearRatio(type));
        show(R.string.view_rear_motor_rpm_key, trip.getRearMotorRpm());
        show(R.string.view_rear_motor_torque_key, trip.getRearMotorTorque(), trip.getRearMotorRpm(), trip.getSpeed(), VehicleSpecs.getRearGearRatio(type));
        show(R.string.view_generator_rpm_key, trip.getGeneratorRpm());
        show(R.string.view_generator_torque_key, trip.getGeneratorTorque(), trip.getGeneratorRpm());
        show(R.string.view_average_electricity_consumption_key, trip.getRegenPercent());
        show(R.string.view_average_fuel_consumption_key, trip.getFuelLitresPer100Km());
        // Charge rate and fuel flow per speed are scaled by 100 before posting; fuel flow is
        // posted as it is.
        show(R.string.view_instant_consumption_key, trip.getChargeRate() * 100, trip.getFuelFlowPerSpeed() * 100, trip.getFuelFlow());
        show(R.string.view_climb_key, trip.getTotalClimb());
        show(R.string.view_descent_key, trip.getTotalDescent());
        show(R.string.view_average_speed_key, trip.getAverageSpeedValue());
        show(R.string.view_maximum_speed_key, trip.getMaxSpeedReached());
    }
}
