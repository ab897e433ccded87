/*
 * Turns periodic battery readings from a VehicleStats into a semicolon separated file at
 * Downloads/<vin>/trips/<baseFilename>. The constructor opens the file and sets headerPending. The
 * first writeRow call then writes only a comment line and the column header. Each later call
 * writes one data row, but only when more than intervalSeconds have passed since the previous
 * write. Row fields come, in a fixed order, from named data values, then a comma separated cell
 * voltage map, then a comma separated module temperature map. Call close when logging ends so that
 * buffered rows reach the file.
 */
package phev.watchdog.io;

import android.os.Environment;
import android.os.SystemClock;

import app.battery.VehicleStats;
import app.stats.NumberUtils;
import app.util.DebugLogger;
import app.obd.core.data.TripColumn;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Writes charge log rows as semicolon separated CSV lines.
 */
public class ChargeLogCSVWriter {

    private static final String TAG = ChargeLogCSVWriter.class.getName();
    private static final DebugLogger LOG = DebugLogger.getInstance();

    // Fields to log (battery)
    private static final String[] CHARGE_FIELD_NAMES = new String[] {
            "BATTERY_SOC_DISPLAY",
            "BATTERY_CAPACITY",
            "BATTERY_CHARGE",
            "BATTERY_CURRENT",
            "BATTERY_VOLTAGE",
            "CELL_MAX_VOLTAGE",
            "CELL_MAX_VOLTAGE_ID",
            "CELL_MIN_VOLTAGE",
            "CELL_MIN_VOLTAGE_ID",
            "MODULE_MAX_TEMP",
            "MODULE_MAX_TEMP_ID",
            "MODULE_MIN_TEMP",
            "MODULE_MIN_TEMP_ID",
            "CELL_MAX_INT_RESISTANCE",
            "CELL_MIN_INT_RESISTANCE",
            "BATTERY_MAX_OUT_POWER",
            "BATTERY_MAX_IN_POWER",
            "CELL_MAX_DIF_VOLT",
            "TARGET_CELL_VOLTAGE",
            "CELL_AVG_VOLTAGE",
            "BMU_POWER_SUPPLY",
            "IGCT_POWER_SUPPLY",
            "BATTERY_COOL_FAN_PWM_OUT",
            "MAX_VOLT_DIF_FAIL_JUDGE",
            "MAX_INT_RESISTANCE_DIF",
            "BATTERY_TIME_BACKUP",
            "BATTERY_TIME_BACKUP_TO_STOP",
            "ACDC_INTEGRATED_CURRENT",
            "DCDC_INTEGRATED_CURRENT",
            "CHARGE_DISCHARGE_INTEGRATED_CURRENT",
            "CHARGER_100V_COUNT",
            "CHARGER_100V_TIME",
            "CHARGER_200V_COUNT",
            "CHARGER_200V_TIME",
            "CHARGER_ABNORMAL_STOP_COUNT",
            "CELL_VOLTAGE_01",
            "CELL_VOLTAGE_02",
            "CELL_VOLTAGE_03",
            "CELL_VOLTAGE_04",
            "CELL_VOLTAGE_05",
            "CELL_VOLTAGE_06",
            "CELL_VOLTAGE_07",
            "CELL_VOLTAGE_08",
            "CELL_VOLTAGE_09",
            "CELL_VOLTAGE_10",
            "CELL_VOLTAGE_11",
            "CELL_VOLTAGE_12",
            "CELL_VOLTAGE_13",
            "CELL_VOLTAGE_14",
            "CELL_VOLTAGE_15",
            "CELL_VOLTAGE_16",
            "CELL_VOLTAGE_17",
            "CELL_VOLTAGE_18",
            "CELL_VOLTAGE_19",
            "CELL_VOLTAGE_20",
            "CELL_VOLTAGE_21",
            "CELL_VOLTAGE_22",
            "CELL_VOLTAGE_23",
            "CELL_VOLTAGE_24",
            "CELL_VOLTAGE_25",
            "CELL_VOLTAGE_26",
            "CELL_VOLTAGE_27",
            "CELL_VOLTAGE_28",
            "CELL_VOLTAGE_29",
            "CELL_VOLTAGE_30",
            "CELL_VOLTAGE_31",
            "CELL_VOLTAGE_32",
            "CELL_VOLTAGE_33",
            "CELL_VOLTAGE_34",
            "CELL_VOLTAGE_35",
            "CELL_VOLTAGE_36",
            "CELL_VOLTAGE_37",
            "CELL_VOLTAGE_38",
            "CELL_VOLTAGE_39",
            "CELL_VOLTAGE_40",
            "CELL_VOLTAGE_41",
            "CELL_VOLTAGE_42",
            "CELL_VOLTAGE_43",
            "CELL_VOLTAGE_44",
            "CELL_VOLTAGE_45",
            "CELL_VOLTAGE_46",
            "CELL_VOLTAGE_47",
            "CELL_VOLTAGE_48",
            "CELL_VOLTAGE_49",
            "CELL_VOLTAGE_50",
            "CELL_VOLTAGE_51",
            "CELL_VOLTAGE_52",
            "CELL_VOLTAGE_53",
            "CELL_VOLTAGE_54",
            "CELL_VOLTAGE_55",
            "CELL_VOLTAGE_56",
            "CELL_VOLTAGE_57",
            "CELL_VOLTAGE_58",
            "CELL_VOLTAGE_59",
            "CELL_VOLTAGE_60",
            "CELL_VOLTAGE_61",
            "CELL_VOLTAGE_62",
            "CELL_VOLTAGE_63",
            "CELL_VOLTAGE_64",
            "CELL_VOLTAGE_65",
            "CELL_VOLTAGE_66",
            "CELL_VOLTAGE_67",
            "CELL_VOLTAGE_68",
            "CELL_VOLTAGE_69",
            "CELL_VOLTAGE_70",
            "CELL_VOLTAGE_71",
            "CELL_VOLTAGE_72",
            "CELL_VOLTAGE_73",
            "CELL_VOLTAGE_74",
            "CELL_VOLTAGE_75",
            "CELL_VOLTAGE_76",
            "CELL_VOLTAGE_77",
            "CELL_VOLTAGE_78",
            "CELL_VOLTAGE_79",
            "CELL_VOLTAGE_80",
            "MODULE_01_TEMP_01",
            "MODULE_01_TEMP_02",
            "MODULE_01_TEMP_03",
            "MODULE_01_TEMP_04",
            "MODULE_01_TEMP_05",
            "MODULE_02_TEMP_01",
            "MODULE_02_TEMP_02",
            "MODULE_02_TEMP_03",
            "MODULE_02_TEMP_04",
            "MODULE_02_TEMP_05",
            "MODULE_03_TEMP_01",
            "MODULE_03_TEMP_02",
            "MODULE_03_TEMP_03",
            "MODULE_03_TEMP_04",
            "MODULE_03_TEMP_05",
            "MODULE_04_TEMP_01",
            "MODULE_04_TEMP_02",
            "MODULE_04_TEMP_03",
            "MODULE_04_TEMP_04",
            "MODULE_04_TEMP_05",
            "MODULE_05_TEMP_01",
            "MODULE_05_TEMP_02",
            "MODULE_05_TEMP_03",
            "MODULE_05_TEMP_04",
            "MODULE_05_TEMP_05",
            "MODULE_06_TEMP_01",
            "MODULE_06_TEMP_02",
            "MODULE_06_TEMP_03",
            "MODULE_06_TEMP_04",
            "MODULE_06_TEMP_05",
            "MODULE_07_TEMP_01",
            "MODULE_07_TEMP_02",
            "MODULE_07_TEMP_03",
            "MODULE_07_TEMP_04",
            "MODULE_07_TEMP_05",
            "MODULE_08_TEMP_01",
            "MODULE_08_TEMP_02",
            "MODULE_08_TEMP_03",
            "MODULE_08_TEMP_04",
            "MODULE_08_TEMP_05",
            "MODULE_09_TEMP_01",
            "MODULE_09_TEMP_02",
            "MODULE_09_TEMP_03",
            "MODULE_09_TEMP_04",
            "MODULE_09_TEMP_05",
            "MODULE_10_TEMP_01",
            "MODULE_10_TEMP_02",
            "MODULE_10_TEMP_03",
            "MODULE_10_TEMP_04",
            "MODULE_10_TEMP_05"

    };


    /**
     * Stays null when the constructor fails, which turns writeLine and close into no-ops.
     */
    private BufferedWriter writer;
    /**
     * Set only after a successful open, so the next writeRow emits the header instead of data.
     */
    private boolean headerPending;
    private int intervalSeconds;
    /**
     * elapsedRealtime of the last writeRow that reached writeLine, header call included; starts at
     * zero.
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
    public ChargeLogCSVWriter(String baseFilename, String vin, int intervalSeconds) {
        // Any failure in this block is logged and leaves writer null; the constructor never throws
        // to the caller.
        try {
            File dir = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir.getAbsolutePath() + File.separator + vin + File.separator + "trips");
            if (!file.exists()) {
                // Creates the vin and trips levels together. The result is not checked, so a
                // failure shows up when FileOutputStream opens the file and is caught below.
                file.mkdirs();
            }

            LOG.logDebug(TAG, "Path is " + file.getCanonicalPath());
            File newFile = new File(file, baseFilename);
            // Opens for overwrite, so an existing log with the same name is truncated.
            FileOutputStream f = new FileOutputStream(newFile);
            // No charset is given, so the platform default encoding is used.
            OutputStreamWriter streamWriter = new OutputStreamWriter(f);
            writer = new BufferedWriter(streamWriter);
            headerPending = true;
            this.intervalSeconds = intervalSeconds;
            LOG.logDebug(TAG, "Constructed the ChargeLogCSVWriter");
        } catch (Exception e) {
            LOG.logError(TAG, "ChargeLogCSVWriter constructor failed");
        }
    }

    /**
     * Null lines are skipped, and so is every line when the constructor could not open the file
     * (it logged that). Write errors are printed and swallowed, so the caller never learns
     * that a row was lost.
     */
    private void writeLine(String s) {
        if (s == null || writer == null) {
            return;
        }
        try {
            writer.write(s, 0, s.length());
            writer.newLine();
            LOG.logDebug(TAG, "ChargeLogCSVWriter: Wrote" + s);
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
            // Flushing pushes out rows still held in the BufferedWriter buffer; without it the
            // tail of the log may never reach the file.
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
     */
    public void writeRow(long ts, VehicleStats vehicleStats) {
        String line = null;
        // The first call after construction writes the header and no data row, so its vehicleStats
        // supplies only the VIN.
        if (headerPending) {
            // Write the header, and change the pending status
            String logName = "log file generated by PHEV.Watchdog v1.3.1.2021MAR02" +
                    " for VIN [" + vehicleStats.getVin() + "] ***";
            // Written before the header row, which goes out through writeLine at the end of this
            // method.
            writeLine("*** " + logName + ";");      // Write comment header
            headerPending = false;
            line = "TIME" + ";";
            for (String fieldName : CHARGE_FIELD_NAMES) {
                line += fieldName + ";";
            }
            // trim off the last separator ';'
            line = line.substring(0, line.length()-1);
        } else {
            // Throttle check. With intervalSeconds 5 and lastWriteTime 10000, calls at elapsed
            // 12000 or 15000 return, because the test is <=, and a call at 15001 writes. An
            // interval of 0 still needs the clock to advance at least 1 ms.
            if (SystemClock.elapsedRealtime() - lastWriteTime <= intervalSeconds * 1000.0) {
                return;
            }
            // Build a row
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy.HH:mm:ss");
            // ts is formatted in the device's default time zone as
            // day-month-year.hour:minute:second.
            line = f.format(new Date(ts)).toString() + ";";
            for (String fieldName : CHARGE_FIELD_NAMES) {
                // The cell and module columns are filled from the two maps below.
                if (fieldName.startsWith("CELL_VOLTAGE_")) break;
                String value = vehicleStats.getDataValue(fieldName);
                line += (value != null) ? value + ";" : ";";
            }

            // Extract current cell voltage data
            String[] cells;
            // Eighty empty strings stand in when the map is absent, giving 80 empty columns that
            // match the header.
            cells = new String[80];
            for (int i = 0; i < 80; ++i) {
                cells[i] = new String("");      // default
            }

            // Parse the TripColumn.CELLS_VOLTAGE_1_MAP string
            String value = vehicleStats.getDataValue(TripColumn.CELLS_VOLTAGE_1_MAP.name());
            if (value != null) {
                // Split the cell voltage string
                cells = value.split(",");
            }
            for (String s : cells) {
                // Values outside 3.0 to 5.0 inclusive become empty fields, and so does anything
                // that yields the -9999 fallback. For example, "4.12" is kept as its original
                // text, while "2.5" is left blank.
                double d = NumberUtils.parseDoubleOr(s, -9999);
                line += ((d >= 3.0) && (d <= 5.0)) ? s + ";" : ";";
            }


            // Extract current module temperature data
            String[] modules;
            // Fifty empty defaults, for the same reason as the cell array.
            modules = new String[50];
            for (int i = 0; i < 50; ++i) {
                modules[i] = new String("");      // default
            }
            // Parse the TripColumn.MODULES_TEMPERATURE_1_MAP string
            value = vehicleStats.getDataValue(TripColumn.MODULES_TEMPERATURE_1_MAP.name());
            if (value != null) {
                // Split the module temperature string
                modules = value.split(",");
            }
            // Temperatures of the matching VINs are shifted down by 20
            boolean adjustOffset = false;
            String vin = vehicleStats.getVin();
            // The shift applies when the VIN has 17 characters and either the characters at index
            // 4 and 5 are "24" or the character at index 10 sorts at or after "K". For example,
            // 'M' at index 10 qualifies and 'J' does not.
            if (
                    (vin.length() == 17) &&
                            (vin.substring(4, 6).equals("24") ||
                                    (vin.substring(10, 11).compareTo("K") >= 0))
            ) {
                adjustOffset = true;
            }
            for (String s : modules) {
                double d = NumberUtils.parseDoubleOr(s, -9999);
                // The range check runs before the shift, so an in-range 60 is written as 40.0.
                // Shifted values are rewritten from the double, so "45" becomes "25.0"; unshifted
                // ones keep their original text.
                if ((d >= -80.0) && (d <= 60.0)) {
                    if (adjustOffset) {
                        d -= 20.0;
                        s = Double.toString(d);
                    }
                    line += s + ";";
                } else {
                    line += ";";
                }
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
