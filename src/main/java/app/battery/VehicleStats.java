/*
 * Accumulates one trip's vehicle statistics from keyed OBD readings and derives efficiency, range
 * and score figures from them. applyValue stores each raw string in dataValues and dispatches on
 * TripColumn to an apply method, which parses the string, swallows any parse failure, and calls a
 * set or update method that keeps the current value, a running extreme or an average. Some of
 * those methods read other keys back from dataValues, so the order in which keys arrive decides
 * what gets paired. onSampleTime runs once per tick and splits elapsed time and distance between
 * electric and engine driving, while updateBatteryCharge splits charge changes into consumed,
 * regenerated and engine-charged amounts. Many fields use -9999 to mean no reading yet.
 */
package app.battery;

import android.os.SystemClock;

import app.model.CodeMessage;
import app.stats.ExponentialAverage;
import app.stats.NumberUtils;
import app.stats.RollingAverage;
import app.stats.RunningAverage;
import app.stats.TimeUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;
import app.obd.core.data.TripColumn;

import org.greenrobot.eventbus.EventBus;

import phev.watchdog.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance holds one trip: the constructor starts its clock and stamps tripStart, and every
 * total starts from zero or the -9999 sentinel.
 */
public class VehicleStats {

    /**
     * Tag passed to logger.logDebug when updateFuelLevel restarts the fuel level average.
     */
    private static final String TAG = VehicleStats.class.getName();

    private DebugLogger logger = DebugLogger.getInstance();

    /**
     * Lap timer on SystemClock.elapsedRealtime. Each read moves the start to the read time, so a
     * span of time is handed out once only. tripTimer feeds onSampleTime and stopwatch feeds
     * updateFuelFlow, and each one consumes its own laps.
     */
    private class Stopwatch {
        Long startTime = null;

        public Stopwatch() {
            startTime = android.os.SystemClock.elapsedRealtime();
        }

        /**
         * Lets the fuel stopwatch begin at tripTimer's current lap start rather than at the moment
         * it is created.
         */
        public Stopwatch(long startTime) {
            this.startTime = startTime;
        }

        public long getStart() {
            return startTime;
        }

        public long elapsedSinceLast() {
            return markLap(android.os.SystemClock.elapsedRealtime());
        }

        /**
         * Returns the time since the previous mark and makes currentTime the new start. Example:
         * start 1000, markLap(4000) returns 3000, and the next lap counts from 4000. An earlier
         * currentTime gives a negative result.
         */
        public long markLap(long currentTime) {
            long elapsedTime = currentTime - startTime;
            startTime = new Long(currentTime);
            return elapsedTime;
        }
    }

    /**
     * Set to the current date by the constructor; getSeasonCode and getFormattedTripStart read it.
     */
    private Date tripStart;
    private Date lastSampleTime;
    /**
     * synced, groupId and recordId are only stored and returned here; the constructor sets groupId
     * to 0 and leaves recordId null.
     */
    private boolean synced;
    private Integer groupId;
    private Integer recordId;
    
    /**
     * Stays empty until setVin receives a non-empty string, and updateBatteryCharge does not
     * accumulate energy while it is empty.
     */
    String vin = "";
    String appId = "";
    
    /**
     * Cleared on the first engine tick in onSampleTime and never set back to true in this class,
     * so drivingDistance stops growing after the engine first runs.
     */
    private boolean accumulating = true;
    /**
     * Marks whether the last classified tick was electric; onSampleTime counts an engine start
     * only on a change from true to false.
     */
    private boolean active = true;
    
    /**
     * UNKNOWN until setVin resolves it. Every VehicleSpecs lookup uses it, so figures computed
     * before the VIN arrives use the UNKNOWN specs.
     */
    private BatteryType vehicleType = BatteryType.UNKNOWN;
    
    /**
     * -9999 means no speed reading yet. onSampleTime returns early while it is negative, and
     * getSpeed reports it as 0.
     */
    private int speed = -9999;
    /**
     * Starts at 0, not at the sentinel, so once a speed arrives onSampleTime treats ticks as rpm 0
     * (electric) until an rpm reading says otherwise.
     */
    private int rpm = 0;
    
    private int engineStartCount = 0;
    
    private int coolantTemp = -9999;
    private int maxCoolantTemp = -9999;
    
    /**
     * Torques start at 0 because they are summed and divided in the share and power formulas; rpm
     * and temperature fields start at -9999 until their first reading.
     */
    private int frontMotorTorque = 0;
    private int frontMotorRpm = -9999;
    private int rearMotorTorque = 0;
    private int rearMotorRpm = -9999;
    private int maxFrontMotorTorque = 0;
    private int maxRearMotorTorque = 0;
    private int maxMotorTorque = 0;
    private int generatorTorque = 0;
    private int generatorRpm = -9999;
    private int minTempModuleId = -9999;
    private int minModuleTemp = -9999;
    private int maxTempModuleId = -9999;
    private int maxModuleTemp = -9999;
    private int coolFanPwm = -9999;
    private int minCellVoltageId = -9999;
    private int cellMaxVoltageId = -9999;

    private int tripCounter = 0;
    
    /**
     * tripTimer exists from construction, while stopwatch stays null until the first
     * updateFuelFlow; setEngineRpm checks for null before using it.
     */
    private Stopwatch tripTimer = null;
    private Stopwatch stopwatch = null;
    
    /**
     * electricTimeMs and engineTimeMs together make getTotalTimeMs; a tick in neither branch of
     * onSampleTime adds to neither.
     */
    private long electricTimeMs = 0;
    private long engineTimeMs = 0;
    
    private long glideTimeMs = 0;
    private long regenBrakeTimeMs = 0;
    
    /**
     * Counts time at speed 0, including ticks before any rpm reading, because onSampleTime adds it
     * before its validity check.
     */
    private long stoppedTimeMs = 0;
    private long obdCommandCount = 0;
    private long obdErrorCount = 0;
    
    /**
     * Seeded by the first setOdometer call. Until then, odometer and startOdometer are both -9999,
     * so getOdometerDelta returns 0.
     */
    private float startOdometer = -9999;
    
    private float odometer = -9999;
    /**
     * Changed only to a positive value, by setRefillOdometer, which updateFuelLevel calls when it
     * detects a refill.
     */
    private float refillOdometer = -9999;
    
    /**
     * Float accumulators fed by changes of the smoothed altitude; the getters round them to whole
     * numbers.
     */
    private float totalClimb = 0;
    private float totalDescent = 0;
    
    // battery capacity in Ah
    private float batteryCapacity = -9999.f;
    
    // battery state of health in percent
    private float batteryHealth = -9999.f;
    
    /**
     * -9999 until the first updateBatteryCharge. That call skips the energy accounting while the
     * stored value is negative, so the first reading only sets a baseline.
     */
    private float batteryCharge = -9999.f;
    private float stateOfCharge = -9999.f;
    /**
     * First valid fuel reading only seeds this; updateFuelLevel compares later averages against it
     * to detect a refill.
     */
    private float lastFuelLevel = -9999;
    
    /**
     * maxInPower and maxOutPower start at -9999 and only grow, so the first reading replaces the
     * sentinel.
     */
    private float maxInPower = -9999;
    private float maxOutPower = -9999;
    /**
     * Start at 0, so the maximum discharge and charge power are never negative.
     */
    private float maxDischargePower = 0;
    private float maxChargePower = 0;
    
    /**
     * minBatteryVoltage is reseeded by setBatteryVoltage while it is at or below 100, which covers
     * this sentinel.
     */
    private float minBatteryVoltage = -9999;
    private float maxBatteryVoltage = -9999;
    private float batteryVoltage = -9999;
    private float powerSupply = -9999;
    
    private float minCellVoltage = -9999;
    private float maxCellVoltage = -9999;
    /**
     * Starts at -9999, so the first updateMaxCellDiffVolt reading replaces it.
     */
    private float maxCellDiffVolt = -9999;

    private float peakRegenPower = -9999.f;
    /**
     * Energy accumulators, in Ah and in kWh; updateBatteryCharge fills most of them, and the
     * setters below restore stored totals.
     */
    private float consumedAh = 0;
    private float regeneratedAh = 0;
    private float engineChargedAh = 0;
    private float chargeEnergy = 0;
    private float energyOut = 0;
    private float regeneratedKwh = 0;
    private float engineChargedKwh = 0;
    private float chargeEnergyStored = 0;
    private float energyBalance = 0;
    /**
     * Integrated in updateFuelFlow from fuel flow and the stopwatch lap; fuelDistance holds the
     * odometer delta at the last fuel level update.
     */
    private float fuelLitres = 0;
    private float fuelDistance = 0;
    /**
     * After each onSampleTime this holds the odometer delta of that tick, which the next tick
     * subtracts to find the distance covered between ticks.
     */
    private float travelTime = 0;

    /**
     * travelDistance sums the distance of every rpm 0 tick; drivingDistance sums the same only
     * while accumulating is still true.
     */
    private float travelDistance = 0;
    private float drivingDistance = 0;
    
    /**
     * Computed lazily by getRangeEstimate while negative; setRangeEstimate accepts only positive
     * values.
     */
    private float rangeEstimate = -9999.f;
    /**
     * Default used by getAvailableRegen until setAirFuelRatio stores a positive replacement.
     */
    private float airFuelRatio = 15.384615f;
    private float averageSpeed = 0;
    private float fuelFlow = 0;
    /**
     * Holds the result of the last getScore call; nothing else reads it.
     */
    private float score = 0.0f;
    private float supplyVoltage = -9999.0f;
    
    private float minInternalResistance = -9999.0f;
    private float maxInternalResistance = -9999.0f;
    /**
     * Starts at 0 rather than null, so the first positive speed passed to updateMaxSpeed already
     * posts an event, carrying the old value 0.
     */
    private Integer maxSpeedReached = new Integer(0);

    /**
     * Altitude and coordinate bounds stay null until their first sample; each getter returns -9999
     * while null.
     */
    private Float minAltitude;
    private Float maxAltitude;
    
    private Float minLatitude;
    private Float maxLatitude;
    
    private Float minLongitude;
    private Float maxLongitude;
    
    /**
     * Smooths altitude before climb and descent are derived from it; constructed with 15.
     */
    private RollingAverage altitudeSamples = new RollingAverage(15);
    /**
     * Battery current average; updateBatteryCurrent resets it while the car stands or no torque is
     * applied, and the torque setters also feed it.
     */
    private ExponentialAverage currentAverage = new ExponentialAverage(10.0);
    /**
     * Weighted by the distance between fuel readings in updateFuelLevel, and restarted when a
     * refill is detected.
     */
    private ExponentialAverage fuelLevelAverage = new ExponentialAverage(10.0);
    
    private RunningAverage regenPowerAverage = new RunningAverage();
    private RunningAverage frontTorqueShare = new RunningAverage();
    private RunningAverage rearTorqueShare = new RunningAverage();
    /**
     * Filled only by setMinModuleTemp with the midpoint of the current minimum and maximum module
     * temperatures.
     */
    private RunningAverage moduleTempSamples = new RunningAverage();
    
    /**
     * ratioAverage collects travelDistance per consumed Ah; consumptionAverage collects distance
     * per litre from updateFuelFlow.
     */
    private RunningAverage ratioAverage = new RunningAverage();
    private RunningAverage consumptionAverage = new RunningAverage();
    
    private String statusMessage = "";
    private String chargePrice = "";
    private String fuelPrice = "";
    
    /**
     * Latest raw string for each key, including keys that no case in applyValue handles, such as
     * ALTITUDE, LONGITUDE and LATITUDE. Several methods parse it again later.
     */
    HashMap<String, String> dataValues = new HashMap<>();
    
    /**
     * The trip clock starts here; tripStart and lastSampleTime begin equal.
     */
    public VehicleStats() {
        this.tripTimer = new Stopwatch();
        this.setTripStart(TimeUtils.currentDate());
        this.lastSampleTime = this.tripStart;
        synced = false;
        groupId = 0;
        appId = "";
    }
    
    /**
     * Litres per km since the first odometer reading, or 0 while no distance is known. Example:
     * 2.5 litres over 50 km gives 0.05.
     */
    public float getFuelLitresPerKm() {
        float odometerDelta = getOdometerDelta();
        return odometerDelta > 0 ? fuelLitres / odometerDelta : 0;
    }
    
    public long getGlideTimeMs() {
        return glideTimeMs;
    }
    
    public float getMaxLongitude() {
        return maxLongitude != null ? maxLongitude : -9999.f;
    }
    
    /**
     * Also raises maxCoolantTemp, which never falls.
     */
    public void setCoolantTemp(int coolantTemp) {
        this.coolantTemp = coolantTemp;
        setMaxCoolantTemp(coolantTemp);
    }
    
    /**
     * Like every apply method here, a value that does not parse, including null from a missing
     * key, throws inside the try and is dropped, so the previous value stays.
     */
    public void applyCoolFanPwm(String value) {
        try {
            setCoolFanPwm(Integer.parseInt(value));
        } catch (Exception e) { }
    }

    /**
     * Rounds the running average of module midpoints to an int, or gives -9999 when
     * setMinModuleTemp has added no sample.
     */
    public int getModuleTempAverage() {
        Float average = moduleTempSamples.getAverage();
        return Math.round(average != null ? average.floatValue() : -9999.f);
    }

    public Integer getGroupId() {
        return groupId;
    }

    public float getStartOdometer() {
        return startOdometer;
    }

    public void applyCoolantTemp(String value) {
        try {
            setCoolantTemp(Integer.parseInt(value));
        } catch (Exception e) { }
    }

    /**
     * Restores a stored maximum; negative input is clamped to 0.
     */
    public void setMaxFrontMotorTorque(int maxFrontMotorTorque) {
        this.maxFrontMotorTorque = Math.max(0, maxFrontMotorTorque);
    }
    
    public float getFrontTorqueShare() {
        Float average = frontTorqueShare.getAverage();
        return average == null ? -9999.f : average.floatValue();
    }
    
    /**
     * Blends airFuelRatio with the distance-per-litre average, weighting the average more as
     * travelTime exceeds getEnergyEstimate, with full weight 20 units beyond it. A
     * getEnergyEstimate at or below 0 (its -9999 result) adds nothing. Example with no consumption
     * samples: a fuel level average of 25 and a ratio of 15.4 give ceil(25 × 0.4 × 15.4), about
     * 154, on top of the energy estimate. A total at or below 0 returns -9999.
     */
    public float getAvailableRegen() {
        float rangeCoeff = 20.f;
        float availableEnergy = 0;
        float energyCoeff = Math.min(Math.max((travelTime - getEnergyEstimate()) / rangeCoeff, 0), 1);
        float initialRange = consumptionAverage.getCount() > 0 ?
                (1.f - energyCoeff) * getAirFuelRatio() + energyCoeff * consumptionAverage.getAverage().floatValue() :
                getAirFuelRatio();
        
        availableEnergy = getEnergyEstimate() < 0 ? 0.f : getEnergyEstimate(); 
        
        float estimate = availableEnergy + (float) Math.ceil(fuelLevelAverage.getFloatValue() * 0.4f * initialRange);
        return estimate > 0 ? estimate : -9999.f;
    }
    
    /**
     * Stopped time as a percentage of electric plus engine time, rounded to 0.1. Example: 30000 ms
     * stopped out of 120000 ms gives 25.0; no classified time gives 0.
     */
    public float getStoppedTimePercent() {
        long totalTime = getTotalTimeMs();
        if (totalTime != 0) {
            return NumberUtils.roundFloat((float) stoppedTimeMs / totalTime * 100, 1);
        }
        return 0;
    }
    
    public void setFuelPrice(String fuelPrice) {
        this.fuelPrice = fuelPrice;
    }
    
    public void setMaxTempModuleId(int maxTempModuleId) {
        this.maxTempModuleId = maxTempModuleId;
    }
    
    /**
     * -9999 when no regen sample has been added.
     */
    public float getAverageRegenPower() {
        Float average = regenPowerAverage.getAverage();
        return average != null ? average.floatValue() : -9999.f;
    }
    
    public float getEngineChargedAh() {
        return NumberUtils.roundFloat(engineChargedAh, 1);
    }

    public long getStoppedTimeMs() {
        return stoppedTimeMs;
    }

    public void setChargePrice(String chargePrice) {
        this.chargePrice = chargePrice;
    }

    public void applyMaxTempModuleId(String value) {
        try {
            setMaxTempModuleId(Integer.parseInt(value));
        } catch (Exception e) { }
    }

    /**
     * Converts litres per km to litres per 100 km and divides the UnitConversion factor by it,
     * rounded to two places. Example: 0.05 litres per km is 5 litres per 100 km, so the result is
     * factor / 5. It returns 0 when no fuel or distance is known.
     */
    public float getFuelEconomyUk() {
        float economy = 0;
        float litresPerKm = getFuelLitresPerKm();
        
        if (litresPerKm != 0) {
            return (float) NumberUtils.round(UnitConversion.LITER_PER_100KM_TO_UK_MILES_PER_GALLON.getFactor() /
                (double) (100 * litresPerKm), 2);
        }
        
        return economy;
    }
    
    public float getEngineChargedKwh() {
        return NumberUtils.roundFloat(engineChargedKwh, 1);
    }

    /**
     * Mean of the raw minimum and maximum cell voltages from dataValues, rounded to three places;
     * a missing key parses as -9999 and pulls the mean down.
     */
    public float getMidCellVoltage() {
        return NumberUtils.roundFloat((getCellMinVoltageRaw() + getCellMaxVoltage()) / 2, 3);
    }
    
    /**
     * Restores a stored total; negative input is clamped to 0.
     */
    public void setTotalDescent(int descent) {
        this.totalDescent = Math.max(0, descent);
    }
    
    public void setPeakRegenPower(float peakRegenPower) {
        this.peakRegenPower = peakRegenPower;
    }
    
    public float getFuelEconomyUs() {
        float economy = 0;
        float litresPerKm = getFuelLitresPerKm();
        
        if (litresPerKm != 0) {
            return (float) NumberUtils.round(UnitConversion.LITER_PER_100KM_TO_US_MILES_PER_GALLON.getFactor() /
                (double) (100 * litresPerKm), 2);
        }
        
        return economy;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public int getEngineStartCount() {
        return engineStartCount;
    }
    
    public void setDrivingDistance(float distance) {
        this.drivingDistance = Math.max(0, distance);
    }
    
    public void setMaxRearMotorTorque(int maxRearMotorTorque) {
        this.maxRearMotorTorque = Math.max(0, maxRearMotorTorque);
    }
    
    /**
     * Same conversion as the fuel figures, applied to energyOut per km and rounded to one place; 0
     * while no distance is known.
     */
    public float getEfficiencyMilesKwh() {
        float economy = 0;
        float energyRate = getEnergyOutRate();
        
        if (energyRate != 0) {
            return (float) NumberUtils.round(UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_KILLOWATHOUR.getFactor() /
                (double) (100 * energyRate), 1);
        }
        
        return economy;
    }
    
    /**
     * Rebuilds the charge at trip start: adds back consumed Ah and takes away regenerated and
     * engine-charged Ah. Example: charge 30, consumed 10, regenerated 2, engine 1 gives 37. Before
     * any charge reading it starts from -9999.
     */
    public float getUsableEnergy() {
        return getBatteryCharge() + consumedAh - regeneratedAh - engineChargedAh;
    }
    
    public int getTripCounter() {
        return tripCounter;
    }
    
    public void setTravelDistance(float travelDistance) {
        this.travelDistance = Math.max(0, travelDistance);
    }
    
    /**
     * Ignores speeds of 0 or less. A new maximum posts a CodeMessage carrying the previous
     * maximum, then stores the new one.
     */
    public void updateMaxSpeed(int newSpeed) {
        if (newSpeed > 0) {
            if (maxSpeedReached == null || maxSpeedReached.intValue() < newSpeed) {
                if (maxSpeedReached != null) {
                    EventBus.getDefault().post(new CodeMessage(R.drawable.ic_speed, R.string.message_max_speed_hit, String.valueOf(maxSpeedReached)));
                }
                
                maxSpeedReached = new Integer(Math.round(newSpeed));
            }
        }
    }

    /**
     * Same UnitConversion factor as getEfficiencyMilesKwh, applied to getEnergyConsumedRate, which
     * uses the net energyBalance instead of energyOut.
     */
    public float getEfficiencyKwhKm() {
        float economy = 0;
        float energyRate = getEnergyConsumedRate();
        
        if (energyRate != 0) {
            return (float) NumberUtils.round(UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_KILLOWATHOUR.getFactor() /
                (double) (100 * energyRate), 1);
        }
        
        return economy;
    }

    public float getPowerSupply() {
        return NumberUtils.roundFloat(powerSupply, 1);
    }

    public long getObdCommandCount() {
        return obdCommandCount;
    }

    public void setElectricTimeMs(long electricTimeMs) {
        this.electricTimeMs = electricTimeMs;
    }

    public void setMinAltitude(float altitude) {
        this.minAltitude = new Float(altitude);
    }

    /**
     * Recomputed on each call while the stored value is negative; once positive it stays cached
     * until setRangeEstimate replaces it. Example: a spec range of 40 over 32 usable Ah gives
     * 1.25. While batteryCapacity is still -9999 the result is negative, so the next call computes
     * it again.
     */
    public float getRangeEstimate() {
        if (rangeEstimate < 0 ) {
            rangeEstimate = (VehicleSpecs.getEvRangeKm(vehicleType) / (float) (getBatteryCapacity() -
                    getBatteryCapacity() * (VehicleSpecs.getMinSocPercent(vehicleType) / 100)));
        }

        return NumberUtils.roundFloat(rangeEstimate, 1);
    }
    
    public boolean isSynced() {
        return synced;
    }
    
    public long getObdErrorCount() {
        return obdErrorCount;
    }
    
    public void onSampleTime(Date currentTime) {
        // The lap is taken first, so every call consumes the elapsed time, even when the method
        // returns early below.
        long milliseconds = tripTimer.elapsedSinceLast();
        
        lastSampleTime = currentTime;
        // This local holds the trip's odometer delta and hides the odometer field.
        float odometer = getOdometerDelta();
        float oldTravelTime = travelTime;
        
        // Sets travelTime to the current delta. Example: a delta of 12.8 after 12.3 leaves 12.8,
        // and 0.5 is the distance used below for this tick.
        travelTime += odometer - oldTravelTime;
        
        if (speed == 0) {
            stoppedTimeMs += milliseconds;
        }

        if (speed < 0 || rpm < 0) {
            // no updates received
            return;
        }

        // rpm 0 counts as driving time. A tick with non-zero rpm and no positive fuelFlow lands in
        // neither branch, and its milliseconds go into neither electricTimeMs nor engineTimeMs.
        if (rpm == 0) {
            active = true;
            if (accumulating) {
                drivingDistance += (odometer - oldTravelTime);
            }
            
            travelDistance += odometer - oldTravelTime;
            electricTimeMs += milliseconds;
            
            // Glide and regen braking are counted only while moving, and both are shares of the
            // electric time just added.
            if (speed > 0) {
                if (frontMotorTorque == 0 && rearMotorTorque == 0) {
                    glideTimeMs += milliseconds;
                    
                } else if (frontMotorTorque + rearMotorTorque < 0 && frontMotorRpm + rearMotorRpm != 0) {
                    regenBrakeTimeMs += milliseconds;
                }
            }
            
        } else if (fuelFlow > 0) {
            // engineStartCount counts transitions from active into this branch, not ticks. active is set
            // back to true only by a later rpm 0 tick.
            if (active) {
                engineStartCount += 1;
            }
            active = false;
            accumulating = false;
            engineTimeMs += milliseconds;
        }
        

        // The guard prevents division by a zero consumedAh. updateBatteryCharge adds the same ratio,
        // so both paths feed ratioAverage.
        if (consumedAh > 0) {
            ratioAverage.addSample(travelDistance / consumedAh);
        }
    }

    public void setMinBatteryVoltage(float minBatteryVoltage) {
        this.minBatteryVoltage = minBatteryVoltage;
    }

    /**
     * Rounded to one place; getAvailableRegen uses this rounded value.
     */
    public float getAirFuelRatio() {
        return NumberUtils.roundFloat(airFuelRatio, 1) ;
    }

    public float getMaxAltitude() {
        return (maxAltitude != null ? Math.round(maxAltitude) : -9999.f);
    }

    /**
     * Only classified time counts, so ticks before the first speed reading or engine ticks without
     * fuel flow are left out.
     */
    public long getTotalTimeMs() {
        return electricTimeMs + engineTimeMs;
    }

    /**
     * The first call seeds startOdometer. applyValue only stores LONGITUDE and LATITUDE, so they
     * are applied here from dataValues, at the rate odometer readings arrive.
     */
    public void setOdometer(float odometer) {
        if (startOdometer < 0) {
            startOdometer = odometer;
        }
        
        this.odometer = odometer;
        
        applyLongitude(dataValues.get("LONGITUDE"));
        applyLatitude(dataValues.get("LATITUDE"));
    }

    /**
     * The first reading replaces the -9999 sentinel. The matching cell id comes from dataValues,
     * so it pairs correctly only if CELL_MIN_VOLTAGE_ID was applied before this voltage.
     */
    public void updateMinCellVoltage(float voltage) {
        if (this.minCellVoltage == -9999.f) {
            this.minCellVoltage = voltage;
            applyMinCellVoltageId(dataValues.get(TripColumn.CELL_MIN_VOLTAGE_ID.name()));
            
        } else if (this.minCellVoltage > voltage) {
            this.minCellVoltage = voltage; // new minimum voltage
            applyMinCellVoltageId(dataValues.get(TripColumn.CELL_MIN_VOLTAGE_ID.name()));
        }
    }

    public float getAverageSpeedValue() {
        return NumberUtils.roundFloat(averageSpeed, 1);
    }

    public float getMaxDischargePower() {
        return maxDischargePower;
    }

    public String getFormattedTotalTime() {
        return TimeUtils.formatDuration(getTotalTimeMs());
    }
    
    /**
     * Goes through setOdometer, so a parsed value also replays the buffered coordinates.
     */
    public void applyOdometer(String valueString) {
        try {
            setOdometer(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setMinCellVoltageId(int minCellVoltageId) {
        this.minCellVoltageId = minCellVoltageId;
    }

    public float getRearTorqueShare() {
        Float average = rearTorqueShare.getAverage();
        return average == null ? -9999.f : average.floatValue();
    }
    
    public float getMaxChargePower() {
        return maxChargePower;
    }

    public String getVin() {
        return vin;
    }

    /**
     * When rpm drops to 0 or below, a lap is taken and discarded. The next updateFuelFlow then
     * does not integrate the engine-off gap into fuelLitres.
     */
    public void setEngineRpm(int rpm) {
        if (rpm <= 0) {
            if (stopwatch != null) {
                stopwatch.elapsedSinceLast();
            }
        }
        
        this.rpm = rpm;
    }

    public void applyMinCellVoltageId(String valueString) {
        try {
            setMinCellVoltageId(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public float getSupplyVoltage() {
        return NumberUtils.roundFloat(supplyVoltage, 1);
    }

    public float getMaxInPowerValue() {
        return maxInPower;
    }

    /**
     * Months map to codes: December to February 0, March to May 1, June to August 2, September to
     * November 3. A negative maxLatitude shifts the code by two, modulo 4. Example: July gives 2
     * at latitude 48 and 0 at latitude -33. maxLatitude is unboxed here, so updateLatitude must
     * have run first.
     */
    public int getSeasonCode() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.getTripStart());
        
        int month = calendar.get(Calendar.MONTH) + 1;
        int code = 0;
        code += month >= 3 && month <= 5 ? 1 : 0;
        code += month >= 6 && month <= 8 ? 2 : 0;
        code += month >= 9 && month <= 11 ? 3 : 0;
        
        code = maxLatitude < -360 ? -9999 : code;
        
        if (maxLatitude < 0) {
            code += 2;
            code %= 4;
        }
        
        return code;
    }

    public void applyEngineRpm(String valueString) {
        try {
            setEngineRpm(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    /**
     * Keeps the lowest temperature and picks its module id from dataValues. It adds a midpoint
     * sample only when both extremes are known; integer division runs before rounding, so 20 and
     * 25 give 22.
     */
    public void setMinModuleTemp(int minCellTemp) {
        if (minModuleTemp == -9999 || minModuleTemp > minCellTemp) {
            minModuleTemp = minCellTemp;
            applyMinTempModuleId(dataValues.get(TripColumn.MODULE_MIN_TEMP_ID.name()));
        }
        
        if (minModuleTemp != -9999 && maxModuleTemp >= minModuleTemp) {
            addModuleTempSample(Math.round((minModuleTemp + maxModuleTemp) / 2));
        }
    }

    public float getBatteryCapacity() {
        return NumberUtils.roundFloat(batteryCapacity, 1);
    }

    public float getMaxOutPower() {
        return maxOutPower;
    }

    /**
     * The raw string is stored before parsing, so getters that read dataValues see it even when
     * the apply method drops it. Keys that are not TripColumn names make valueOf throw
     * IllegalArgumentException, and only ALTITUDE is handled there.
     */
    public void applyValue(final String responseKey, final String valueString) {
        dataValues.put(responseKey, valueString);
        
        try {
            switch (TripColumn.valueOf(responseKey)) {
                case VIN:
                    setVin(valueString);
                    break;
                case ODOMETER:
                    applyOdometer(valueString);
                    break;
                case SPEED:
                    applySpeed(valueString);
                    break;
                case ENGINE_RPM:
                    applyEngineRpm(valueString);
                    break;
                case ENGINE_COOLANT_TEMP:
                    applyCoolantTemp(valueString);
                    break;
                case FUEL_LEVEL:
                    applyFuelLevel(valueString);
                    break;
                case MAF:
                    applyMaf(valueString);
                    break;
                case MAP:
                    applyMap(valueString);
                    break;
                case FRONT_MOTOR_TORQUE:
                    applyFrontMotorTorque(valueString);
                    break;
                case FRONT_MOTOR_RPM:
                    applyFrontMotorRpm(valueString);
                    break;
                case REAR_MOTOR_TORQUE:
                    applyRearMotorTorque(valueString);
                    break;
                case REAR_MOTOR_RPM:
                    applyRearMotorRpm(valueString);
                    break;
                case GENERATOR_TORQUE:
                    applyGeneratorTorque(valueString);
                    break;
                case GENERATOR_RPM:
                    applyGeneratorRpm(valueString);
                    break;
                case BATTERY_CHARGE:
                    applyBatteryCharge(valueString);
                    break;
                case BATTERY_SOC:
                    applyStateOfCharge(valueString);
                    break;
                case BATTERY_CAPACITY:
                    applyBatteryCapacity(valueString);
                    break;
                case BATTERY_SOH:
                    applyBatterySoh(valueString);
                    break;
                case BATTERY_CURRENT:
                    applyBatteryCurrent(valueString);
                    break;
                case BATTERY_MAX_IN_POWER:
                    applyBatteryMaxInPower(valueString);
                    break;
                case BATTERY_MAX_OUT_POWER:
                    applyBatteryMaxOutPower(valueString);
                    break;
                case BATTERY_VOLTAGE:
                    applyBatteryVoltage(valueString);
                    break;
                case CELL_MIN_VOLTAGE:
                    applyCellMinVoltage(valueString);
                    break;
                case CELL_MAX_VOLTAGE:
                    applyCellMaxVoltage(valueString);
                    break;
                case CELL_MAX_DIF_VOLT:
                    applyCellDiffVolt(valueString);
                    break;
                case MODULE_MIN_TEMP:
                    applyMinModuleTemp(valueString);
                    break;
                case MODULE_MAX_TEMP:
                    applyMaxModuleTemp(valueString);
                    break;
                case BATTERY_COOL_FAN_PWM_OUT:
                    applyCoolFanPwm(valueString);
                    break;
                // ISOLATION_RESISTANCE and CELL_MAX_INT_RESISTANCE write the same field, as do the
                // supply voltage keys and the power supply keys below; whichever arrives last
                // wins.
                case ISOLATION_RESISTANCE:
                case CELL_MAX_INT_RESISTANCE:
                    applyMaxInternalResistance(valueString);
                    break;
                case CELL_MIN_INT_RESISTANCE:
                    applyMinInternalResistance(valueString);
                    break;
                case AUX_BATTERY_VOLTAGE:
                case BMU_POWER_SUPPLY:
                    applySupplyVoltage(valueString);
                    break;
                case IGCT_POWER_SUPPLY:
                case INVERTER_CAPACITOR_POWER_SUPPLY:
                    applyInverterCapacitorPower(valueString);
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException iae) {
            if (responseKey.equals("ALTITUDE")) {
                applyAltitude(valueString);
            }
        }
        
    }
    
    /**
     * Negative rpm is clamped to 0, so the regen-brake rpm check in onSampleTime sees only
     * non-negative values after the first reading.
     */
    public void setFrontMotorRpm(int frontMotorRpm) {
        this.frontMotorRpm = Math.max(0, frontMotorRpm);
    }
    
    public void applyMinModuleTemp(String valueString) {
        try {
            setMinModuleTemp(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public float getBatteryCharge() {
        return NumberUtils.roundFloat(batteryCharge, 1);
    }

    public float getMaxBatteryVoltage() {
        return maxBatteryVoltage;
    }

    /**
     * The first sample sets both bounds without an event. After that, at most one bound moves per
     * call, because the branches are exclusive, and each move posts a CodeMessage.
     */
    public void updateAltitude(float altitude) {
        
        if (minAltitude == null) {
            minAltitude = new Float(altitude);
            maxAltitude = new Float(altitude);
            
        } else if (minAltitude > altitude) {
            minAltitude = new Float(altitude);
            EventBus.getDefault().post(new CodeMessage(R.drawable.ic_elevation, R.string.message_min_altitude_hit, String.valueOf(altitude)));
            
        } else if (maxAltitude < altitude) {
            maxAltitude = new Float(altitude);
            EventBus.getDefault().post(new CodeMessage(R.drawable.ic_elevation, R.string.message_max_altitude_hit, String.valueOf(altitude)));
        }
        
        // The delta compares the rolling average before and after this sample, not raw readings.
        // Example: an average of 100.0 becoming 101.5 adds 1.5 to totalClimb; a fall adds its
        // size to totalDescent.
        Float lastAltitude = null;
        
        if (altitudeSamples.average() != null) {
            lastAltitude = new Float(getLastAltitude().floatValue());
        }
        
        altitudeSamples.addSample(new Float(altitude));
        
        if (lastAltitude != null) {
            float altitudeDelta = getLastAltitude() - lastAltitude;
            
            if (altitudeDelta > 0) {
                totalClimb += altitudeDelta;
                
            } else if (altitudeDelta < 0) {
                totalDescent -= altitudeDelta;
            }
        }
    }

    public void applyFrontMotorRpm(String valueString) {
        try {
            setFrontMotorRpm(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }
    
    public void setMinTempModuleId(int minTempModuleId) {
        this.minTempModuleId = minTempModuleId;
    }
    
    /**
     * -9999 when the exponential average holds no value.
     */
    public float getAverageCurrent() {
        Double average = currentAverage.getBoxedValue();
        return average != null ? average.floatValue() : -9999.f;
    }

    public float getMaxCellDiffVolt() {
        return maxCellDiffVolt;
    }

    public void applyAltitude(String valueString) {
        try {
            updateAltitude(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }
    
    /**
     * The power term uses the new front torque with the current rear values, divided by 9549.297.
     * The derived current enters currentAverage at weight 0.8 only while fuel flow is 0, the car
     * moves, and the torque changes to a non-zero value.
     */
    public void setFrontMotorTorque(int frontMotorTorque) {
        float motorPower = (frontMotorRpm * frontMotorTorque + rearMotorTorque * rearMotorRpm) / 9549.297f;
        float torqueCurrent = -motorPower / batteryVoltage * 1000;
        
        if (fuelFlow == 0 && speed != 0 && frontMotorTorque != this.frontMotorTorque && frontMotorTorque != 0) {
            currentAverage.update(0.8f, torqueCurrent);
        }
        
        this.frontMotorTorque = frontMotorTorque;
        
        // Maxima use the new value directly, so negative torque never lowers them.
        maxFrontMotorTorque = Math.max(frontMotorTorque, maxFrontMotorTorque);
        maxMotorTorque = Math.max(frontMotorTorque + rearMotorTorque, maxMotorTorque);
        
        // Share samples need both torques non-negative and a non-zero sum. Example: front 60 and
        // rear 40 add 0.6 to frontTorqueShare. The second sample weights each torque by its gear
        // ratio and takes the front part of that weighted sum.
        if (this.frontMotorTorque >= 0 && this.rearMotorTorque >= 0 && this.frontMotorTorque + this.rearMotorTorque != 0) {
            float frontGearRatio = VehicleSpecs.getFrontGearRatio(vehicleType);
            
            addFrontTorqueShare((float) this.frontMotorTorque / (this.frontMotorTorque + this.rearMotorTorque));
            addRearTorqueShare((this.frontMotorTorque * frontGearRatio) / (this.frontMotorTorque * frontGearRatio + this.rearMotorTorque * VehicleSpecs.getRearGearRatio(vehicleType)));
        }
        
        // Only negative power counts as regen, and only non-zero regen enters the average, so
        // zero-power moments do not dilute it.
        float regenPower = Math.min(0, motorPower);
        // The -9999 sentinel is treated as 0, so after the first update peakRegenPower is never
        // above 0.
        peakRegenPower = Math.min(regenPower, this.peakRegenPower > -9999.f ? this.peakRegenPower : 0);
        
        if (regenPower != 0) {
            regenPowerAverage.addSample(regenPower);
        }
    }

    public void applyMinTempModuleId(String valueString) {
        try {
            setMinTempModuleId(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public float getGrossBatteryAh() {
        return VehicleSpecs.getGrossBatteryAh(vehicleType);
    }

    public float getMaxCellVoltageValue() {
        return maxCellVoltage;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void applyFrontMotorTorque(String valueString) {
        try {
            setFrontMotorTorque(Math.round(Float.parseFloat(valueString)));
        } catch (Exception e) { }
    }
    
    /**
     * The -9999 start lets the first reading through. The module id is read from dataValues, so
     * MODULE_MAX_TEMP_ID should arrive before MODULE_MAX_TEMP.
     */
    public void setMaxModuleTemp(int maxModuleTemp) {
        if (this.maxModuleTemp < maxModuleTemp) {
            this.maxModuleTemp = maxModuleTemp;
            applyMaxTempModuleId(dataValues.get(TripColumn.MODULE_MAX_TEMP_ID.name()));
        }
    }

    /**
     * Rescales the value linearly, with minSoc mapping to 0 and chargeLimit to 100, and
     * clamps the result to 0–100. Example: 50 with bounds 10 and 90 gives 50.0, and 95 gives 100.
     * It falls back to stateOfCharge when no BATTERY_SOC_DISPLAY value parses. !(x >= 0) also
     * rejects NaN.
     */
    public float getDisplayStateOfCharge() {
        float minSoc = VehicleSpecs.getMinSocPercent(vehicleType);
        float chargeLimit = VehicleSpecs.getChargeLimitPercent(vehicleType);
        float actualSoc = NumberUtils.parseFloatOr(dataValues.get(TripColumn.BATTERY_SOC_DISPLAY.name()), -9999.0f);
        
        if (actualSoc < 0) {
            actualSoc = stateOfCharge;
            if (!(actualSoc >= 0)) {
                return -9999.0f;
            }
        }
        
        return Math.max(0, Math.min(100, NumberUtils.roundFloat((100 * (actualSoc - minSoc)) / (chargeLimit - minSoc), 1)));
    }

    public int getCellMaxVoltageId() {
        return cellMaxVoltageId;
    }

    public void addModuleTempSample(int moduleTemp) {
        moduleTempSamples.addSample(moduleTemp);
    }

    
    /**
     * !(x >= 0) drops negative values and NaN. The first valid reading only seeds lastFuelLevel
     * and leaves the average untouched.
     */
    public void updateFuelLevel(float fuelLevel) {
        if (!(fuelLevel >= 0)) {
            return;
        }
        
        if (lastFuelLevel < 0) {
            lastFuelLevel = fuelLevel;
            return;
        }

        float fuelPercentOffset = 40.f;
        // Distance since the previous fuel update. Example: fuelDistance 24.0 and an odometer
        // delta of 24.6 give 0.6, which weights this sample in the average.
        float distanceDelta = getOdometerDelta() - fuelDistance;
        
        fuelDistance += distanceDelta;
        
        fuelLevelAverage.update(distanceDelta, fuelLevel);
        
        // A rise of more than 40 over the previous reading is treated as refuelling: the average
        // restarts and setRefillOdometer receives the odometer. With the odometer unknown, the
        // method returns before lastFuelLevel is updated.
        if (fuelLevelAverage.getBoxedValue() - lastFuelLevel > fuelPercentOffset) {
            if (!(odometer >= 0)) {
                return;
            }
            
            logger.logDebug(TAG, "clearing fuel level moving average: " + lastFuelLevel + " => " + fuelLevelAverage.getBoxedValue());
            
            fuelLevelAverage.reset();
            setRefillOdometer(odometer);
        }

        lastFuelLevel = fuelLevel;
    }
    
    public void applyMaxModuleTemp(String valueString) {
        try {
            setMaxModuleTemp(Integer.parseInt(valueString));
        } catch (NumberFormatException | NullPointerException nfe) { }
    }

    public float getStateOfChargeValue() {
        return NumberUtils.roundFloat(stateOfCharge, 1);
    }

    public int getMaxMotorTorque() {
        return maxMotorTorque;
    }
    
    public void addFrontTorqueShare(float value) {
        frontTorqueShare.addSample(value);
    }
    
    public void applyFuelLevel(String valueString) {
        try {
            updateFuelLevel(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }
    
    public void setEngineTimeMs(long engineTimeMs) {
        this.engineTimeMs = engineTimeMs;
    }
    
    public float getSohPercent() {
        return NumberUtils.roundFloat(batteryHealth, 1);
    }

    public int getMaxCoolantTemp() {
        return maxCoolantTemp;
    }

    /**
     * Accepts only values in the range above -9999 up to 0. It replaces all samples with this one
     * value, so the restored average counts as a single sample.
     */
    public void setAverageRegenPower(float averageRegenPower) {
        if (averageRegenPower <= -9999.f || averageRegenPower > 0) {
            return;
        }
        
        regenPowerAverage.reset();
        regenPowerAverage.addSample(averageRegenPower);
    }

    public void setGeneratorRpm(int generatorRpm) {
        this.generatorRpm = generatorRpm;
    }
    
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
    
    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getCoolFanPwm() {
        return this.coolFanPwm;
    }
    
    /**
     * A zero or negative value leaves the current estimate, so getRangeEstimate keeps its lazy
     * computation.
     */
    public void setRangeEstimate(float rangeEstimate) {
        this.rangeEstimate = rangeEstimate > 0 ? rangeEstimate : this.rangeEstimate;
    }

    public void applyGeneratorRpm(String valueString) {
        try {
            setGeneratorRpm(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }
    
    public void setRearMotorRpm(int rearMotorRpm) {
        this.rearMotorRpm = Math.max(0, rearMotorRpm);
    }
    
    public float getMaxInternalResistance() {
        return NumberUtils.roundFloat(maxInternalResistance, 1);
    }
    
    public int getMaxFrontMotorTorqueValue() {
        return maxFrontMotorTorque;
    }
    
    /**
     * Only positive ratios replace the current one.
     */
    public void setAirFuelRatio(float airFuelRatio) {
        this.airFuelRatio = airFuelRatio > 0 ? airFuelRatio : this.airFuelRatio;
    }
    
    public void setGeneratorTorque(int generatorTorque) {
        this.generatorTorque = generatorTorque;
    }
    
    public void applyRearMotorRpm(String valueString) {
        try {
            setRearMotorRpm(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public void setMinInternalResistance(float value) {
        minInternalResistance = value;
    }
    
    public float getMinInternalResistance() {
        return NumberUtils.roundFloat(minInternalResistance, 1);
    }

    public int getMaxModuleTemp() {
        return maxModuleTemp;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = Math.max(0, averageSpeed);
    }

    public void applyGeneratorTorque(String valueString) {
        try {
            setGeneratorTorque(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }
    
    /**
     * Mirrors setFrontMotorTorque with the new rear value: the same conditions gate the current
     * sample, the maxima, the share samples and the regen tracking.
     */
    public void setRearMotorTorque(int rearMotorTorque) {
        float motorPower = (frontMotorTorque * frontMotorRpm + rearMotorRpm * rearMotorTorque) / 9549.297f;
        float torqueCurrent = -motorPower / batteryVoltage * 1000;
        
        if (fuelFlow == 0 && speed != 0 && rearMotorTorque != this.rearMotorTorque && rearMotorTorque != 0) {
            currentAverage.update(0.8f, torqueCurrent);
        }
        
        this.rearMotorTorque = rearMotorTorque;
        
        maxRearMotorTorque = Math.max(rearMotorTorque, maxRearMotorTorque);
        maxMotorTorque = Math.max(frontMotorTorque + rearMotorTorque, maxMotorTorque);
        
        if (this.frontMotorTorque >= 0 && this.rearMotorTorque >= 0 && this.frontMotorTorque + this.rearMotorTorque != 0) {
            float frontGearRatio = VehicleSpecs.getFrontGearRatio(vehicleType);
            
            addFrontTorqueShare((float) this.frontMotorTorque / (this.frontMotorTorque + this.rearMotorTorque));
            addRearTorqueShare((this.frontMotorTorque * frontGearRatio) / (this.frontMotorTorque * frontGearRatio + this.rearMotorTorque * VehicleSpecs.getRearGearRatio(vehicleType)));
        }
        
        float regenPower = Math.min(0, motorPower);
        peakRegenPower = Math.min(regenPower, this.peakRegenPower > -9999.f ? this.peakRegenPower : 0);
        
        if (regenPower != 0) {
            regenPowerAverage.addSample(regenPower);
        }
    }

    public int getTotalClimb() {
        return Math.round(totalClimb);
    }

    public int getMaxTempModuleId() {
        return maxTempModuleId;
    }

    public void addRearTorqueShare(float value) {
        rearTorqueShare.addSample(value);
    }
    
    public void setGlideTimeMs(long glideTimeMs) {
        this.glideTimeMs = glideTimeMs;
    }
    
    public void applyRearMotorTorque(String valueString) {
        try {
            setRearMotorTorque(Math.round(Float.parseFloat(valueString)));
        } catch (Exception e) { }
    }

    public float getConsumedAh() {
        return NumberUtils.roundFloat(consumedAh, 1);
    }

    public float getPeakRegenPower() {
        return peakRegenPower;
    }

    public void setSupplyVoltage(float supplyVoltage) {
        this.supplyVoltage = supplyVoltage;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setChargeEnergy(float chargeEnergy) {
        this.chargeEnergy = chargeEnergy;
    }

    public float getFuelLitres() {
        return NumberUtils.roundFloat(fuelLitres, 1);
    }

    public int getMaxRearMotorTorque() {
        return maxRearMotorTorque;
    }

    public void applySupplyVoltage(String valueString) {
        try {
            setSupplyVoltage(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }
    
    public void setEngineChargedAh(float engineChargedAh) {
        this.engineChargedAh = engineChargedAh;
    }

    public void setChargeEnergyStored(float chargeEnergyStored) {
        this.chargeEnergyStored = chargeEnergyStored;
    }

    /**
     * A negative count freezes the counter, so setObdCommandCount with a negative value stops
     * later additions.
     */
    public void addObdCommandCount(long delta) {
        if (obdCommandCount < 0) {
            return;
        }
        this.obdCommandCount += delta;
    }

    public float getEnergyOut() {
        return NumberUtils.roundFloat(energyOut, 1);
    }

    public int getMaxSpeedReached() {
        return maxSpeedReached != null ? maxSpeedReached.intValue() : 0;
    }

    /** Restores a stored maximum; unlike updateMaxSpeed, this posts no event. */
    public void setMaxSpeedReached(int maxSpeedReached) {
        // Negative input is clamped to 0.
        this.maxSpeedReached = new Integer(Math.max(0, maxSpeedReached));
    }
    
    
    /**
     * Derives health from the spec capacity. Example: 36 of a 40 spec gives 90.0. setBatterySoh
     * works the other way round, so whichever runs last decides both fields.
     */
    public void setBatteryCapacity(float batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
        batteryHealth = NumberUtils.roundFloat(100 * (batteryCapacity / VehicleSpecs.getBatteryCapacityAh(vehicleType)), 1);
    }
    
    public void setEngineChargedKwh(float engineChargedKwh) {
        this.engineChargedKwh = engineChargedKwh;
    }

    /**
     * Only positive odometer values are stored.
     */
    public void setRefillOdometer(float refillOdometer) {
        this.refillOdometer = refillOdometer > 0 ? refillOdometer : this.refillOdometer;
    }
    
    /**
     * Same freeze rule as addObdCommandCount.
     */
    public void addObdErrorCount(long delta) {
        if (obdErrorCount < 0) {
            return;
        }
        this.obdErrorCount += delta;
    }

    public float getEnergyBalance() {
        return NumberUtils.roundFloat(energyBalance, 1);
    }

    public float getMinAltitude() {
        return minAltitude != null ? Math.round(minAltitude) : -9999.f;
    }

    public void applyBatteryCapacity(String valueString) {
        try {
            setBatteryCapacity(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }
    
    public void setRegenBrakeTimeMs(long regenBrakeTimeMs) {
        this.regenBrakeTimeMs = regenBrakeTimeMs;
    }

    public float getFuelFlow() {
        return fuelFlow;
    }

    public int getCoolantTemp() {
        return coolantTemp;
    }

    public float getMinBatteryVoltage() {
        return minBatteryVoltage;
    }
    
    public void updateBatteryCharge(float charge) {
        // Energy is tallied only once a previous charge exists and the VIN is set. The
        // BATTERY_VOLTAGE string must already be in dataValues; otherwise parseFloat throws,
        // applyBatteryCharge drops it, and batteryCharge keeps its old value.
        if (batteryCharge >= 0 && !vin.equals("")) {
            float batteryVoltage = Float.parseFloat(dataValues.get(TripColumn.BATTERY_VOLTAGE.name()));
            
            // Deltas are rounded to 0.1 Ah, and kWh = Ah × volts / 1000. Example: 30.0 down to
            // 29.5 at 350 V adds 0.5 Ah and 0.175 kWh to the consumed side. An unchanged charge
            // takes the rise branch with a delta of 0.
            if (batteryCharge > charge) {
                float energyDelta = NumberUtils.roundFloat(batteryCharge - charge, 1);
                float chargeDelta = (energyDelta * batteryVoltage) / 1000;
                
                energyOut += chargeDelta;
                energyBalance += chargeDelta;
                
                consumedAh += energyDelta;
                
                
            } else {
                float energyDelta = NumberUtils.roundFloat(charge - batteryCharge, 1);
                float chargeDelta = (energyDelta * batteryVoltage) / 1000;
                
                energyBalance -= chargeDelta;
                
                // A rise counts as engine charging in two cases: standing with no motor torque, or
                // generator torque negative and below the summed motor torque. A rise while moving otherwise
                // goes to regeneratedAh and regeneratedKwh. A rise at speed 0 with torque applied only
                // changes energyBalance.
                if ((speed == 0 && getFrontMotorTorque() == 0 && getRearMotorTorque() == 0) || 
                        (getGeneratorTorque() < 0 && getGeneratorTorque() < getFrontMotorTorque() + getRearMotorTorque())) {
                    engineChargedAh += energyDelta;
                    engineChargedKwh += chargeDelta;
                    
                } else if (speed != 0) {
                    regeneratedAh += energyDelta;
                    regeneratedKwh += chargeDelta;
                }
            }
            
            // Distance per consumed Ah; the guard skips it until some charge has been consumed.
            if (consumedAh > 0) {
                ratioAverage.addSample(travelDistance / consumedAh);
            }
        }
        
        batteryCharge = charge;
        
        // Recomputes stateOfCharge from charge and capacity for every type except isHyundaiOrKia
        // ones. Example: 30 of 40 gives 75.0.
        if (getBatteryCapacity() > 0 && !VehicleSpecs.isHyundaiOrKia(vehicleType)) {
            stateOfCharge = NumberUtils.roundFloat(batteryCharge / getBatteryCapacity() * 100, 1);
        }
    }
    
    public void setPowerSupply(float value) {
        this.powerSupply = value;
    }

    public void setRegeneratedAh(float regeneratedAh) {
        this.regeneratedAh = regeneratedAh;
    }

    public void setRegeneratedKwh(float regeneratedKwh) {
        this.regeneratedKwh = regeneratedKwh;
    }

    /**
     * 0 while speed is 0; a negative speed sentinel divides through unchanged.
     */
    public float getFuelFlowPerSpeed() {
        return speed != 0 ? (float) fuelFlow / speed : 0;
    }

    public String getFuelPrice() {
        return fuelPrice;
    }

    public float getMinCellVoltage() {
        return minCellVoltage;
    }

    public void applyBatteryCharge(String valueString) {
        try {
            updateBatteryCharge(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void applyInverterCapacitorPower(String valueString) {
        try {
            setPowerSupply(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    /**
     * Turns the average current into power, current × volts / 1000, negates it and divides by
     * speed; 0 while stopped or when no average exists.
     */
    public float getChargeRate() {
        Double average = currentAverage.getBoxedValue();
        return average != null && speed != 0 ? -(average.floatValue() * batteryVoltage / 1000) / speed : 0;
    }

    public String getChargePrice() {
        return chargePrice;
    }

    public int getMinCellVoltageId() {
        return minCellVoltageId;
    }
    
    /**
     * Resets while standing or with no torque, so idle current never blends into driving current,
     * then adds the reading at weight 1.0.
     */
    public void updateBatteryCurrent(float batteryCurrent) {
        if (speed == 0 || frontMotorTorque + rearMotorTorque == 0) {
            currentAverage.reset();
        }
        
        currentAverage.update(1.0, batteryCurrent);
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setSpeed(int speed) {
        // Stored before the checks, so even a negative value reaches speed and onSampleTime's
        // guard.
        this.speed = speed;
        
        float distanceSincePrevious = getOdometerDelta();
        
        // Raises maxSpeedReached without posting an event, unlike updateMaxSpeed. Average speed is
        // the odometer delta over classified hours. Example: 30 km over 1800000 ms gives 60.
        if (speed > 0 && distanceSincePrevious > 0) {
            if (maxSpeedReached.intValue() < this.speed) {
                maxSpeedReached = new Integer(this.speed);
            }
            
            averageSpeed = distanceSincePrevious / (getTotalTimeMs() / 1000.0f / 60.0f / 60.0f);
        }
    }

    public float getEngineLoad() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.ENGINE_LOAD.name()), -9999.f);
    }

    public String getDataValue(String name) {
        return dataValues.get(name);
    }

    public int getMinModuleTempValue() {
        return minModuleTemp;
    }

    public void applyBatteryCurrent(String valueString) {
        try {
            updateBatteryCurrent(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    /**
     * Each bound starts from the first sample, so a single sample sets both.
     */
    public void updateLatitude(float latitude) {
        if (minLatitude == null || minLatitude > latitude) {
            minLatitude = new Float(latitude);
        }
        
        if (maxLatitude == null || maxLatitude < latitude) {
            maxLatitude = new Float(latitude);
        }
    }

    public void applySpeed(String valueString) {
        try {
            setSpeed(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public float getMaxInPowerRaw() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.BATTERY_MAX_IN_POWER.name()), -9999.f);
    }
    
    public int getTotalDescent() {
        return Math.round(totalDescent);
    }

    public int getMinTempModuleId() {
        return minTempModuleId;
    }
    
    public void applyBatteryMaxInPower(String valueString) {
        try {
            updateMaxInPower(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void applyLatitude(String valueString) {
        try {
            updateLatitude(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setTripStart(Date tripStart) {
        this.tripStart = tripStart;
    }

    public float getMaxOutPowerRaw() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.BATTERY_MAX_OUT_POWER.name()), -9999.f);
    }

    /**
     * Rounded to 0.1. Every per-km figure divides by this and returns 0 while it is not positive.
     */
    public float getOdometerDelta() {
        return NumberUtils.roundFloat(odometer - startOdometer, 1);
    }
    
    public long getEngineTimeMs() {
        return engineTimeMs;
    }
    
    public void applyBatteryMaxOutPower(String valueString) {
        try {
            updateMaxOutPower(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    /**
     * Same first-sample rule as updateLatitude.
     */
    public void updateLongitude(float longitude) {
        if (maxLongitude == null || maxLongitude < longitude) {
            maxLongitude = new Float(longitude);
        }
        
        if (minLongitude == null || minLongitude > longitude) {
            minLongitude = new Float(longitude);
        }
    }

    public void setStartOdometer(float startOdometer) {
        this.startOdometer = startOdometer;
    }

    public float getCellDiffVoltage() {
        return NumberUtils.roundFloat(NumberUtils.parseFloatOr(dataValues.get(TripColumn.CELL_MAX_DIF_VOLT.name()), -9999.f), 3);
    }

    public float getDrivingDistance() {
        return NumberUtils.roundFloat(drivingDistance, 1);
    }

    public String getFormattedEngineTime() {
        return TimeUtils.formatDuration(engineTimeMs);
    }

    /**
     * Converts a percentage into a charge using getGrossBatteryAh, but not for isMitsubishiModel
     * types. Example: 80 of 12.0 gives 9.6. updateBatteryCharge may then overwrite stateOfCharge
     * with its own rounded ratio.
     */
    public void updateStateOfCharge(float stateOfCharge) {
        this.stateOfCharge = stateOfCharge;
        
        if (getBatteryCapacity() > 0 && !VehicleSpecs.isMitsubishiModel(vehicleType)) {
            updateBatteryCharge(NumberUtils.roundFloat(stateOfCharge / 100 * getGrossBatteryAh(), 1));
        }
    }

    public void applyLongitude(String valueString) {
        try {
            updateLongitude(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setStoppedTimeMs(long milliseconds) {
        this.stoppedTimeMs = milliseconds;
    }

    public float getCellMaxVoltage() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.CELL_MAX_VOLTAGE.name()), -9999.f);
    }

    public float getTravelDistance() {
        return NumberUtils.roundFloat(travelDistance, 1);
    }

    public String getStatusMessageValue() {
        return statusMessage;
    }

    public void applyStateOfCharge(String valueString) {
        try {
            updateStateOfCharge(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void updateFuelFlow(float airFlow) {
        if (airFlow < 0) {
            return;
        }
        
        float fuelMetersPerSecond = 737.22f;
        float stoichRatio = 14.7f;
        
        // approximate the fuel flow per hour from the air flow
        fuelFlow = (airFlow / stoichRatio / fuelMetersPerSecond) * 3600;
        
        // Seeded with tripTimer's current lap start, so the first integration covers the time
        // since tripTimer's last lap instead of starting at zero.
        if (stopwatch == null) {
            stopwatch = new Stopwatch(tripTimer.getStart());
        }

        long millis = stopwatch.elapsedSinceLast();
        
        // Integrates flow × hours. Example: 3.32 for 60000 ms adds about 0.055 to fuelLitres.
        fuelLitres += fuelFlow * ((float) millis / 1000 / 60 / 60) * 1;
        
        // Odometer delta beyond drivingDistance; while positive, that distance per litre so far is
        // sampled for getAvailableRegen.
        float deltaTravelTime = travelTime - drivingDistance;
        
        if (deltaTravelTime > 0) {
            consumptionAverage.addSample(deltaTravelTime / fuelLitres);
        }
    }

    /**
     * Range blends a 1.2-scaled getRangeEstimate with the measured distance-per-Ah average,
     * trusting the average fully after 20 units of travelDistance. Example with no samples: range
     * 1.5 gives 1.8, and a charge 22 Ah above the minimum-SoC floor gives ceil(39.6) = 40. A
     * result at or below 0 returns -9999.
     */
    public float getEnergyEstimate() {
        float rangeCoeff = 20.f;
        float availableEnergy = 0;
        float energyCoeff = Math.min(Math.max(travelDistance / rangeCoeff, 0), 1);
        float initialRange = ratioAverage.getCount() > 0 ?
                (1.f - energyCoeff) * getRangeEstimate() * 1.2f + energyCoeff * ratioAverage.getAverage().floatValue() :
                getRangeEstimate() * 1.2f;
        
        availableEnergy = getBatteryCharge() - getBatteryCapacity() * (VehicleSpecs.getMinSocPercent(vehicleType) / 100);
        
        float estimate = (float) Math.ceil(availableEnergy * initialRange);
        
        return estimate > 0 ? estimate : -9999.f;
    }

    public void setEngineStartCount(int engineStartCount) {
        this.engineStartCount = engineStartCount;
    }

    public int getCellMaxVoltageIdValue() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.CELL_MAX_VOLTAGE_ID.name()), -9999);
    }

    /**
     * Electric share of classified time. Example: 90000 of 120000 ms gives 75.0; with no
     * classified time it returns 0.
     */
    public float getElectricPercent() {
        if (electricTimeMs + engineTimeMs != 0) {
            return NumberUtils.roundFloat((float) electricTimeMs / (electricTimeMs + engineTimeMs) * 100, 1);
        }
        return 0;
    }

    public int getRearMotorRpm() {
        return rearMotorRpm < 0 ? 0 : rearMotorRpm;
    }

    /**
     * Derives capacity from health. Example: 90 with a spec of 40 gives 36.0.
     */
    public void setBatterySoh(float batterySoh) {
        batteryHealth = batterySoh;
        batteryCapacity = NumberUtils.roundFloat(batteryHealth / 100 * VehicleSpecs.getBatteryCapacityAh(vehicleType), 1);
    }
    
    public void applyMaf(String valueString) {
        try {
            updateFuelFlow(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setTripCounter(int tripCounter) {
        this.tripCounter = tripCounter;
    }

    public int getMaxModuleTempRaw() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.MODULE_MAX_TEMP.name()), -9999);
    }

    /**
     * Rear torque as a percentage of the summed torque. Example: front 60 and rear 40 give 40. It
     * returns 0 unless the sum is positive.
     */
    public int getDischargePercent() {
        int denom = frontMotorTorque + rearMotorTorque;
        return denom > 0 ? Math.round((float) rearMotorTorque / denom * 100) : 0;
    }
    
    public void applyBatterySoh(String valueString) {
        try {
            setBatterySoh(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    /**
     * Estimates an air flow from the manifold pressure reading, rpm, displacement and volumetric
     * efficiency, then scales it by intake temperature and barometric pressure. INTAKE_AIR_TEMP
     * and ABS_BAROMETRIC_PRESSURE are read from dataValues and parse as -9999 when missing.
     * updateFuelFlow drops a negative result.
     */
    public void updateMafFromPressure(float pressure) {
        float runningCoeff = 1.f;
        float rpm = getRpm() * runningCoeff;
        float airDensity = 0.0717f;
        float referenceTemp = 273.15f + 30;
        float referencePressure = 101.325f; // 1 ATM
        
        int intakeTemp = NumberUtils.parseIntOr(dataValues.get(TripColumn.INTAKE_AIR_TEMP.name()), -9999);
        int pressureMeter = NumberUtils.parseIntOr(dataValues.get(TripColumn.ABS_BAROMETRIC_PRESSURE.name()), -9999);
        int displacementCc = VehicleSpecs.getDisplacementCc(vehicleType);
        float tempKelvin = 273.15f + intakeTemp;
        float volumetricEfficiency = VehicleSpecs.getVolumetricEfficiency(vehicleType);
        
        float tempCoeff = referenceTemp / tempKelvin;
        float densityCoeff = tempCoeff * airDensity * (pressureMeter / referencePressure);
        float ratio = 7.5598726f;
        // Displacement in cc is turned into litres, then scaled by volumetric efficiency.
        float volume = (displacementCc / 1000.0f) * volumetricEfficiency;
        
        // Scales by rpm and by the ratio of this pressure to the barometric one, then divides by
        // 5600.
        float mafInFactor = (volume * rpm * (pressure / pressureMeter)) / 5600;

        mafInFactor = mafInFactor * densityCoeff;
        mafInFactor = mafInFactor * ratio;
        
        updateFuelFlow(mafInFactor);
    }

    public void setObdCommandCount(long obdCommandCount) {
        this.obdCommandCount = obdCommandCount;
    }

    public int getMaxModuleTempId() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.MODULE_MAX_TEMP_ID.name()), -9999);
    }

    public long getElectricTimeMs() {
        return electricTimeMs;
    }

    public int getRearMotorTorque() {
        return rearMotorTorque;
    }

    /**
     * Only readings above 100 touch the min, peak and power tracking. While minBatteryVoltage is
     * at or below 100 (including the -9999 start), a reading reseeds it.
     */
    public void setBatteryVoltage(float batteryVoltage) {
        if (batteryVoltage > 100) {
            if (minBatteryVoltage <= 100.0) {
                minBatteryVoltage = batteryVoltage;
            } else {
                minBatteryVoltage = Math.min(minBatteryVoltage, batteryVoltage);
            }
            
            maxBatteryVoltage = Math.max(maxBatteryVoltage, batteryVoltage);
            
            // This needs a buffered BATTERY_CURRENT string. parseFloat(null) throws, the wrapper
            // swallows it, and batteryVoltage keeps its old value.
            float instantCurrent = Float.parseFloat(dataValues.get(TripColumn.BATTERY_CURRENT.name()));
            // The product is divided by 1000. Its negation feeds maxDischargePower and the plain
            // value feeds maxChargePower; both only ever grow.
            float instantPower = (instantCurrent * batteryVoltage) / 1000;
            
            updateMaxDischargePower(-instantPower);
            updateMaxChargePower(instantPower);
        }

        this.batteryVoltage = batteryVoltage;
    }

    public void applyMap(String valueString) {
        try {
            updateMafFromPressure(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setObdErrorCount(long obdErrorCount) {
        this.obdErrorCount = obdErrorCount;
    }

    public float getCellMinVoltageRaw() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.CELL_MIN_VOLTAGE.name()), -9999.f);
    }

    public Date getLastSampleTime() {
        return lastSampleTime;
    }

    /**
     * Gear-weighted rear share in percent. With equal gear ratios it reduces to rear / (front +
     * rear). Zero is returned unless the torque sum and the rear ratio are positive.
     */
    public int getRearTorquePercent() {
        float rearGearRatio = VehicleSpecs.getRearGearRatio(vehicleType);
        int denom = frontMotorTorque + rearMotorTorque;
        
        return denom > 0 && rearGearRatio > 0 ? Math.round(rearMotorTorque * rearGearRatio / (VehicleSpecs.getFrontGearRatio(vehicleType) * frontMotorTorque + rearGearRatio * rearMotorTorque) * 100) : 0;
    }

    public void applyBatteryVoltage(String valueString) {
        try {
            setBatteryVoltage(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void setMaxAltitude(float altitude) {
        this.maxAltitude = new Float(altitude);
    }

    /**
     * An empty VIN is ignored, so a later blank reading cannot reset vehicleType. Readings that
     * depend on specs should come after this call.
     */
    public void setVin(String vin) {
        if (vin.equals("")) {
            return;
        }
        
        vehicleType = VehicleSpecs.parseModelFromVin(this.vin = new String(vin));
    }

    public int getCellMinVoltageIdValue() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.CELL_MIN_VOLTAGE_ID.name()), -9999);
    }
    
    public float getMaxLatitude() {
        return maxLatitude != null ? maxLatitude.floatValue() : -9999.f;
    }

    public float getChargeEnergy() {
        return NumberUtils.roundFloat(chargeEnergy, 1);
    }

    public void applyCellDiffVolt(String valueString) {
        try {
            updateMaxCellDiffVolt(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    /**
     * Keeps the larger value; the power maxima here never fall.
     */
    public void updateMaxDischargePower(float maxDischargePower) {
        this.maxDischargePower = Math.max(maxDischargePower, this.maxDischargePower);
    }

    public int getMinModuleTempRaw() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.MODULE_MIN_TEMP.name()), -9999);
    }

    public float getMinLongitude() {
        return minLongitude != null ? minLongitude.floatValue() : -9999.f;
    }

    public float getChargeEnergyStoredValue() {
        return NumberUtils.roundFloat(chargeEnergyStored, 1);
    }

    public void setMaxInternalResistance(float maxInternalResistance) {
        this.maxInternalResistance = maxInternalResistance;
    }
    
    public void updateMaxChargePower(float maxChargePower) {
        this.maxChargePower = Math.max(maxChargePower, this.maxChargePower);
    }

    public int getMinTempModuleIdRaw() {
        return NumberUtils.parseIntOr(dataValues.get(TripColumn.MODULE_MIN_TEMP_ID.name()), -9999);
    }

    public float getOdometerValue() {
        return odometer;
    }

    public float getRefillOdometer() {
        return refillOdometer;
    }

    public void applyMaxInternalResistance(String valueString) {
        try {
            setMaxInternalResistance(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void updateMaxInPower(float maxInPower) {
        this.maxInPower = Math.max(maxInPower, this.maxInPower);
    }
    
    /**
     * Rolling average of altitude samples, or -9999 before the first one.
     */
    public Float getLastAltitude() {
        Float average = (Float) altitudeSamples.average();
        return average != null ? average.floatValue() : -9999.f;
    }

    public int getRpm() {
        return rpm;
    }

    /**
     * Regen braking as a share of electric time, not of total time, rounded to 0.1.
     */
    public float getRegenBrakePercent() {
        if (electricTimeMs + engineTimeMs != 0) {
            return NumberUtils.roundFloat((float) regenBrakeTimeMs / electricTimeMs * 100, 1);
        } 
        return 0;
    }

    public void applyCellMaxVoltage(String valueString) {
        try {
            updateMaxCellVoltage(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void updateMaxOutPower(float maxOutPower) {
        this.maxOutPower = Math.max(maxOutPower, this.maxOutPower);
    }

    public String getAppId() {
        return appId;
    }

    public int getFrontMotorRpm() {
        return frontMotorRpm < 0 ? 0 : frontMotorRpm;
    }

    public long getRegenBrakeTimeMs() {
        return regenBrakeTimeMs;
    }

    public float getAuxBatteryVoltage() {
        return NumberUtils.parseFloatOr(dataValues.get(TripColumn.AUX_BATTERY_VOLTAGE.name()), -9999.f);
    }

    public int getFrontTorquePercent() {
        int denom = frontMotorTorque + rearMotorTorque;
        return denom > 0 ? Math.round((float) frontMotorTorque / denom * 100) : 0;
    }

    public float getRegeneratedAh() {
        return NumberUtils.roundFloat(regeneratedAh, 1);
    }

    public void applyMinInternalResistance(String valueString) {
        try {
            setMinInternalResistance(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }

    public void updateMaxCellDiffVolt(float maxCellDiffVolt) {
        this.maxCellDiffVolt = Math.max(this.maxCellDiffVolt, maxCellDiffVolt);
    }

    /**
     * Pack voltage divided by the spec cell count, rounded to three places.
     */
    public float getAverageCellVoltage() {
        return NumberUtils.roundFloat(batteryVoltage / VehicleSpecs.getCellCount(vehicleType), 3);
    }

    public int getFrontMotorTorque() {
        return frontMotorTorque;
    }

    public float getRegeneratedKwh() {
        return NumberUtils.roundFloat(regeneratedKwh, 1);
    }

    public void applyCellMinVoltage(String valueString) {
        try {
            updateMinCellVoltage(Float.parseFloat(valueString));
        } catch (Exception e) { }
    }
    
    /**
     * The -9999 start lets the first reading through. The id comes from dataValues, so
     * CELL_MAX_VOLTAGE_ID should arrive first.
     */
    public void updateMaxCellVoltage(float maxCellVoltage) {
        if (this.maxCellVoltage < maxCellVoltage) {
            this.maxCellVoltage = maxCellVoltage;
            applyCellMaxVoltageId(dataValues.get(TripColumn.CELL_MAX_VOLTAGE_ID.name())); 
        }
    }

    /**
     * 100 × energyOut per km, rounded to 0.1.
     */
    public float getRegenPercent() {
        return NumberUtils.roundFloat(100 * getEnergyOutRate(), 1);
    }

    public int getFrontTorqueRatioPercent() {
        float frontGearRatio = VehicleSpecs.getFrontGearRatio(vehicleType);
        int denom = frontMotorTorque + rearMotorTorque;
        return denom > 0 && frontGearRatio > 0 ? Math.round(frontMotorTorque * frontGearRatio / (frontGearRatio * frontMotorTorque + rearMotorTorque * VehicleSpecs.getRearGearRatio(vehicleType)) * 100) : 0;
    }

    /**
     * Distance here uses the raw odometer values rather than the rounded delta.
     */
    public float getScore() {
        float efficiency = Math.max((getEnergyOut() - getRegeneratedKwh()) / (getOdometerValue() - getStartOdometer()) * 0.489f, 0);
        float damage = Math.max(getFuelLitres() / (getOdometerValue() - getStartOdometer()) * 2.5f, 0);
        
        score = efficiency + damage;
        // Simplifies to 5 − 5 × score, and the next step gives 5 × 2^(−5 × score). Example: a sum
        // of 0 gives 5.0 and a sum of 0.2 gives 2.5.
        score = ((5 - score / 2 * 5) / 5 - 0.5f) * 2 * 5;
        
        score = NumberUtils.roundFloat((float) Math.max(Math.pow(2, score) / Math.pow(2, 5) * 5, 0), 1);

        return score;
    }

    public void setTotalClimb(int climb) {
        this.totalClimb = Math.max(0, climb);
    }

    public void setCellMaxVoltageId(int cellMaxVoltageId) {
        this.cellMaxVoltageId = cellMaxVoltageId;
    }

    public float getDischargePercentValue() {
        return NumberUtils.roundFloat(100 * getEnergyConsumedRate(), 1);
    }

    /**
     * Falls back to the last raw reading while the average is empty, and that is -9999 before any
     * reading.
     */
    public float getAverageFuelLevel() {
        Double average = fuelLevelAverage.getBoxedValue();
        
        return NumberUtils.roundFloat(average != null ? average.floatValue() : lastFuelLevel, 1);
    }

    public int getSpeed() {
        return speed < 0 ? 0 : speed;
    }

    public void setConsumedAh(float consumedAh) {
        this.consumedAh = consumedAh;
    }
    
    public void applyCellMaxVoltageId(String valueString) {
        try {
            setCellMaxVoltageId(Integer.parseInt(valueString));
        } catch (Exception e) { }
    }

    public float getEnergyOutRate() {
        float odometerDelta = getOdometerDelta();
        return odometerDelta > 0 ? energyOut / odometerDelta : 0;
    }
    
    public int getGeneratorRpm() {
        return generatorRpm < 0 ? 0 : generatorRpm;
    }

    public Date getTripStart() {
        return tripStart;
    }

    public void setFuelLitres(float fuelLitres) {
        this.fuelLitres = fuelLitres;
    }

    public void setMaxMotorTorque(int maxMotorTorque) {
        this.maxMotorTorque = Math.max(0, maxMotorTorque);
    }

    /**
     * Net energy per km: energyBalance already has charge gains subtracted.
     */
    public float getEnergyConsumedRate() {
        float odometerDelta = getOdometerDelta();
        return odometerDelta > 0 ? energyBalance / odometerDelta : 0;
    }

    public int getGeneratorTorque() {
        return generatorTorque;
    }

    /**
     * Uses the default locale and time zone.
     */
    public String getFormattedTripStart() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(tripStart);
    }

    public void setEnergyOut(float energyOut) {
        this.energyOut = energyOut;
    }

    /**
     * Never lowers the maximum, so the -9999 start gives way to the first reading.
     */
    public void setMaxCoolantTemp(int coolantTemp) {
        this.maxCoolantTemp = Math.max(coolantTemp, maxCoolantTemp);
    }

    public float getFuelLitresPer100Km() {
        return NumberUtils.roundFloat(getFuelLitresPerKm() * 100, 2);
    }

    /**
     * Glide time as a share of electric time, rounded to 0.1.
     */
    public float getGlidePercent() {
        if (electricTimeMs + engineTimeMs != 0) {
            return NumberUtils.roundFloat((float) glideTimeMs / electricTimeMs * 100, 1);
        } 
        return 0;
    }
    
    public float getMinLatitude() {
        return minLatitude != null ? minLatitude.floatValue() : -9999.f;
    }

    public void setEnergyBalance(float energyBalance) {
        this.energyBalance = energyBalance;
    }

    public void setMaxBatteryVoltage(float maxBatteryVoltage) {
        this.maxBatteryVoltage = maxBatteryVoltage;
    }

    /**
     * Keeps the highest value seen, so getCoolFanPwm reports the peak rather than the latest
     * reading.
     */
    public void setCoolFanPwm(int coolFanPwm) {
        this.coolFanPwm = Math.max(this.coolFanPwm, coolFanPwm);
    }
    
}
