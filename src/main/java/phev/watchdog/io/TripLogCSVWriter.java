package phev.watchdog.io;

import android.os.Environment;
import android.os.SystemClock;

import app.battery.VehicleStats;
import app.util.DebugLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Writes trip log rows as semicolon separated CSV lines.
 */
public class TripLogCSVWriter {

    private static final String TAG = TripLogCSVWriter.class.getName();
    private static final DebugLogger LOG = DebugLogger.getInstance();

    // Fields to log
    private static final String[] SIGNAL_NAMES = new String[] {
        "LATITUDE",
        "LONGITUDE",
        "ALTITUDE",
        "ODOMETER",
        "SPEED",
        "ENGINE_RPM",
        "ENGINE_COOLANT_TEMP",
        "FUEL_LEVEL",
        "MAP",
        "MAF",
        "BATTERY_CHARGE",
        "BATTERY_CAPACITY",
        "BATTERY_CURRENT",
        "BATTERY_VOLTAGE",
        "CELL_MIN_VOLTAGE",
        "CELL_MAX_VOLTAGE",
        "MODULE_MIN_TEMP",
        "MODULE_MAX_TEMP",
        "BATTERY_COOL_FAN_PWM_OUT",
        "CELL_MIN_INT_RESISTANCE",
        "CELL_MAX_INT_RESISTANCE",
        "BATTERY_MAX_IN_POWER",
        "BATTERY_MAX_OUT_POWER",
        "CELL_MAX_DIF_VOLT",
        "TARGET_CELL_VOLTAGE",
        "BMU_POWER_SUPPLY",
        "IGCT_POWER_SUPPLY",
        "FRONT_MOTOR_TORQUE",
        "FRONT_MOTOR_RPM",
        "REAR_MOTOR_TORQUE",
        "REAR_MOTOR_RPM",
        "GENERATOR_TORQUE",
        "GENERATOR_RPM"
    };

    private static final String[] EXTRA_NAMES = new String[] {
        "CONSUMED_AH",
        "ICE_CHARGED_AH",
        "REGENERATED_AH",
        "CONSUMED_LT",
        "AVERAGE_KWS_CONSUMPTION",
        "AVERAGE_FUEL_CONSUMPTION",
        "FUEL_RATE_CONSUMPTION",
        "INSTANT_KWS_CONSUMPTION",
        "INSTANT_FUEL_CONSUMPTION",
        "CLIMB",
        "DESCENT",
        "EV_DRIVING_PCT",
        "GLIDE_DRIVING_PCT",
        "REGEN_DRIVING_PCT"
    };


    private BufferedWriter writer;
    private boolean headerPending;
    private int intervalSeconds;
    /**
     * Elapsed-realtime milliseconds of the last write, header included. It starts at 0.
     */
    private long lastWriteTime;

    /**
     * Construct a log file writer object to a log file inside the
     * Downloads directory
     * @param baseFilename filename of the log file, without prefix paths
     * @param vin sub-directory name used as path prefix
     * @param intervalSeconds minimum seconds between log line writes
     *
     */
    public TripLogCSVWriter(String baseFilename, String vin, int intervalSeconds) {
        File file;

        // The target is Downloads/<vin>/trips/<baseFilename>. An existing file of that name is
        // truncated. Failures are only logged.
        try {
            File dir = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            file = new File(dir.getAbsolutePath() + File.separator + vin + File.separator + "trips");
            if (!file.exists()) {
                file.mkdirs();
            }

            LOG.logDebug(TAG, "Path is " + file.getCanonicalPath());
            File newFile = new File(file, baseFilename);
            
            FileOutputStream fos = new FileOutputStream(newFile);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
            writer = new BufferedWriter(streamWriter);
            headerPending = true;
            this.intervalSeconds = intervalSeconds;
            LOG.logDebug(TAG, "Constructed the TripLogCSVWriter");
        } catch (Exception e) {
            LOG.logError(TAG, "TripLogCSVWriter constructor failed");
        }
    }

    /**
     * Null lines are skipped, and so is every line when the constructor could not open the file
     * (it logged that). IOExceptions are printed and swallowed, so a lost row is not
     * reported to the caller.
     */
    private void writeLine(String s) {
        if (s == null || writer == null) {
            return;
        }
        try {
            writer.write(s, 0, s.length());
            writer.newLine();
            LOG.logDebug(TAG, "TripLogCSVWriter: Wrote" + s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close the log file writer object
     */
    public void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
            writer.close();
            LOG.logDebug(TAG, "Flushed and closed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Append a row to the log file (will sample by interval)
     * @param ts current timestamp
     * @param vehicleStats source of the vehicle data values
     * @param includeExtras include the extra metrics if true
     */
    public void writeRow(long ts, VehicleStats vehicleStats, boolean includeExtras) {
        String line = null;
        // The first call writes only the comment line and column names. The vehicle data passed
        // with it is not logged.
        if (headerPending) {
            // Write the header, and change the pending status
            String logName = "log file generated by PHEV.Watchdog v1.3.1.2021MAR02" +
                " for VIN [" + vehicleStats.getVin() + "] ***";
            writeLine("*** " + logName + ";");      // Write comment header
            headerPending = false;
            line = "TIME" + ";";
            for (String fieldName : SIGNAL_NAMES) {
                line += fieldName + ";";
            }
            // Add the extra fields if requested
            if (includeExtras) {
                for (String fieldName : EXTRA_NAMES) {
                    line += fieldName + ";";

                }
            }
            // trim off the last separator ';'
            line = line.substring(0, line.length()-1);
        } else {
            // Strictly more than the interval must pass. With intervalSeconds 2, a call 2000 ms
            // after the last write is skipped and one at 2001 ms is written.
            if (SystemClock.elapsedRealtime() - lastWriteTime <= intervalSeconds * 1000.0) {
                return;
            }
            // Instant values
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy.HH:mm:ss");
            // Uses the device's default time zone and locale.
            line = f.format(new Date(ts)).toString() + ";";
            for (String fieldName : SIGNAL_NAMES) {
                String v = vehicleStats.getDataValue(fieldName);
                line += (v != null) ? v + ";" : ";";
            }

            // Moving stats, negative values are left empty
            if (includeExtras) {
                // These 14 values fill the 14 EXTRA_NAMES columns in order, so adding or removing
                // one here needs the same change there. A negative value leaves its field empty.
                // Charge rate and fuel flow per speed are scaled by 100, e.g. 0.25 becomes 25.0.
                line +=
                    ((vehicleStats.getConsumedAh() >= 0) ? vehicleStats.getConsumedAh() : "") + ";" +
                    ((vehicleStats.getEngineChargedAh() >= 0) ? vehicleStats.getEngineChargedAh() : "") + ";" +
                    ((vehicleStats.getRegeneratedAh() >= 0) ? vehicleStats.getRegeneratedAh() : "") + ";" +
                    ((vehicleStats.getFuelLitres() >= 0) ? vehicleStats.getFuelLitres() : "") + ";" +
                    ((vehicleStats.getRegenPercent() >= 0) ? vehicleStats.getRegenPercent() : "") + ";" +
                    ((vehicleStats.getFuelLitresPer100Km() >= 0) ? vehicleStats.getFuelLitresPer100Km() : "") + ";" +
                    ((vehicleStats.getFuelFlow() >= 0) ? vehicleStats.getFuelFlow() : "") + ";" +
                    ((vehicleStats.getChargeRate() >= 0) ? vehicleStats.getChargeRate() * 100.0f : "") + ";" +
                    ((vehicleStats.getFuelFlowPerSpeed() >= 0) ? vehicleStats.getFuelFlowPerSpeed() * 100.0f : "") + ";" +
                    ((vehicleStats.getTotalClimb() >= 0) ? vehicleStats.getTotalClimb() : "") + ";" +
                    ((vehicleStats.getTotalDescent() >= 0) ? vehicleStats.getTotalDescent() : "") + ";" +
                    ((vehicleStats.getElectricPercent()) >= 0 ? vehicleStats.getElectricPercent() : "") + ";" +
                    ((vehicleStats.getGlidePercent()) >= 0 ? vehicleStats.getGlidePercent() : "") + ";" +
                    ((vehicleStats.getRegenBrakePercent()) >= 0 ? vehicleStats.getRegenBrakePercent() : "") + ";";
            }

            // trim off the last separator ';'
            line = line.substring(0, line.length() - 1);
        }
        // write the line
        writeLine(line);
        // update the timestamp
        lastWriteTime = SystemClock.elapsedRealtime();
    }

}
