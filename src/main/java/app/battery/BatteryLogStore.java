/*
 * Stores battery log records in the SQLite table phevwd_battery_logs and converts them to and from
 * BatteryData objects. One lazily created instance holds the database handle from
 * LogDatabaseHelper, and all queries and writes go through that handle. Writes build their values
 * with toContentValues, which turns the -9999 sentinel into NULL. Reads go through readRecords2
 * and getRecordFromCursor2, which turn NULL back into -9999, so an empty field keeps its meaning
 * across a save and a load. The four write methods each open their own transaction, commit only
 * after the statement succeeds, and report a logged SQLException as null or false. insertRecord2
 * first looks for a row with the same VIN, DATE and ODOMETER, and updateRecordWhere always narrows
 * its update to the record's own ID.
 */
package app.battery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.DebugLogger;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BatteryLogStore {

    /**
     * Fully qualified class name from getName(). Methods append a suffix such as ".readRecords()"
     * to build their own log tag, while readRecords2 also logs its query under TAG itself.
     */
    private static final String TAG = BatteryLogStore.class.getName();
    // table layout for each database version
    public static final String[] createStatements = {
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE integer, CELL_MIN_INT_RESISTANCE integer, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF integer );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE integer, CELL_MIN_INT_RESISTANCE integer, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF integer, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF real, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF real, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF real, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF real, TOT_BATTERY_TIME integer, TOT_BATTERY_TIME_TO_STOP integer, TOT_ACDC_CURRENT integer, TOT_DCDC_CURRENT integer, TOT_CHARGE_DISCHARGE_CURR integer, BATTERY_SECULAR_DETER integer, BATTERY_CYCLE_DETER integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, TARGET_CELL_VOLTAGE real, CELL_AVG_VOLTAGE real, BMU_POWER_SUPPLY real, IGCT_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_VOLT_DIF_FAIL_JUDGE real, MAX_INT_RESISTANCE_DIF real, TOT_BATTERY_TIME integer, TOT_BATTERY_TIME_TO_STOP integer, TOT_ACDC_CURRENT integer, TOT_DCDC_CURRENT integer, TOT_CHARGE_DISCHARGE_CURR integer, BATTERY_SECULAR_DETER integer, BATTERY_CYCLE_DETER integer, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, TOT_COUNT_CHARGER_ABNORMAL_STOP integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, BMU_POWER_SUPPLY real, INVERTER_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_INT_RESISTANCE_DIF real, TOT_BATTERY_TIME integer, TOT_BATTERY_TIME_TO_STOP integer, TOT_ACDC_CURRENT integer, TOT_DCDC_CURRENT integer, TOT_CHARGE_DISCHARGE_CURR integer, BATTERY_SECULAR_DETER integer, BATTERY_CYCLE_DETER integer, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, TOT_COUNT_CHARGER_ABNORMAL_STOP integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, BMU_POWER_SUPPLY real, INVERTER_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_INT_RESISTANCE_DIF real, TOT_BATTERY_TIME integer, TOT_BATTERY_TIME_TO_STOP integer, TOT_ACDC_CURRENT integer, TOT_DCDC_CURRENT integer, TOT_CHARGE_DISCHARGE_CURR integer, BATTERY_SECULAR_DETER integer, BATTERY_CYCLE_DETER integer, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, TOT_COUNT_CHARGER_ABNORMAL_STOP integer, FLAG_SYNCED boolean );",
            "create table phevwd_battery_logs ( ID integer primary key autoincrement, DATE integer not null, VIN text, ID_APP tinytext, TYPE integer, ODOMETER integer, BATTERY_SOC real, BATTERY_SOC_DISPLAY real, BATTERY_CAPACITY real, BATTERY_SOH real, BATTERY_CHARGE real, BATTERY_CURRENT real, BATTERY_VOLTAGE real, CELL_MAX_VOLTAGE real, CELL_MAX_VOLTAGE_ID integer, CELL_MIN_VOLTAGE real, CELL_MIN_VOLTAGE_ID integer, MODULE_MAX_TEMP integer, MODULE_MAX_TEMP_ID integer, MODULE_MIN_TEMP integer, MODULE_MIN_TEMP_ID integer, CELL_MAX_INT_RESISTANCE real, CELL_MIN_INT_RESISTANCE real, BATTERY_MAX_OUT_POWER real, BATTERY_MAX_IN_POWER real, CELL_MAX_DIF_VOLT real, BMU_POWER_SUPPLY real, INVERTER_POWER_SUPPLY real, BATTERY_COOL_FAN_PWM_OUT integer, MAX_INT_RESISTANCE_DIF real, TOT_BATTERY_TIME integer, TOT_BATTERY_TIME_TO_STOP integer, TOT_ACDC_CURRENT integer, TOT_DCDC_CURRENT integer, TOT_CHARGE_DISCHARGE_CURR integer, BATTERY_SECULAR_DETER integer, BATTERY_CYCLE_DETER integer, TOT_COUNT_CHARGER_100V integer, TOT_TIME_CHARGER_100V integer, TOT_COUNT_CHARGER_200V integer, TOT_TIME_CHARGER_200V integer, TOT_COUNT_CHARGER_ABNORMAL_STOP integer, FLAG_SYNCED boolean );"
    };

    /**
     * A single statement that removes the battery log table together with every stored row.
     * Because of "if exists" it runs without error when the table was never created.
     */
    public static final String[] dropStatements = {
            "drop table if exists phevwd_battery_logs;"
    };

    // default columns read by readRecords2
    public static final String[] columnNames = {"ID", "DATE", "VIN", "ID_APP", "TYPE", "ODOMETER", "BATTERY_SOC", "BATTERY_SOC_DISPLAY", "BATTERY_CAPACITY", "BATTERY_SOH",
            "BATTERY_CHARGE", "BATTERY_CURRENT", "BATTERY_VOLTAGE", "CELL_MAX_VOLTAGE",
            "CELL_MAX_VOLTAGE_ID", "CELL_MIN_VOLTAGE", "CELL_MIN_VOLTAGE_ID",
            "MODULE_MAX_TEMP", "MODULE_MAX_TEMP_ID", "MODULE_MIN_TEMP", "MODULE_MIN_TEMP_ID",
            "CELL_MAX_INT_RESISTANCE", "CELL_MIN_INT_RESISTANCE", "BATTERY_MAX_OUT_POWER",
            "BATTERY_MAX_IN_POWER", "CELL_MAX_DIF_VOLT",
            "BMU_POWER_SUPPLY", "INVERTER_POWER_SUPPLY", "BATTERY_COOL_FAN_PWM_OUT",
            "MAX_INT_RESISTANCE_DIF", "TOT_BATTERY_TIME", "TOT_BATTERY_TIME_TO_STOP",
            "TOT_ACDC_CURRENT", "TOT_DCDC_CURRENT", "TOT_CHARGE_DISCHARGE_CURR",
            "BATTERY_SECULAR_DETER", "BATTERY_CYCLE_DETER", "TOT_COUNT_CHARGER_100V", "TOT_TIME_CHARGER_100V",
            "TOT_COUNT_CHARGER_200V", "TOT_TIME_CHARGER_200V", "TOT_COUNT_CHARGER_ABNORMAL_STOP", "FLAG_SYNCED"};
    /**
     * Debug logger that readRecords2 uses to record each query's columns, selection, grouping and
     * order.
     */
    private final DebugLogger defaults;
    /**
     * Helper obtained from the context in the constructor. The database handle below is read
     * through LogDatabaseHelper right after this call.
     */
    private final LogDatabaseHelper provider;
    /**
     * Handle shared by all queries and writes. It is final and set once in the constructor, so
     * every call on the single instance uses the same database object.
     */
    private final SQLiteDatabase database;
    private final Context context;
    /**
     * The sole instance, null until getInstance first runs.
     */
    private static BatteryLogStore instance;

    /***
     *
     * @param condition ie. true/false
     * @param tag       TAG name
     * @param message   assertion message
     */
    private void assertCondition(boolean condition, String tag, String message) {
        // A false condition is logged at error level and then thrown as a RuntimeException. That
        // is not an SQLException, so the catch blocks in the write methods do not absorb it and it
        // reaches the caller.
        if (!condition) {
            final String errMsg = "ASSERT failed: " + message;
            Log.e(tag, errMsg);
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * Private, so instances come only from getInstance. It keeps the given context and takes the
     * helper and the database handle once; every later call on the instance reuses them.
     */
    private BatteryLogStore(Context context) {
        defaults = DebugLogger.getInstance();
        this.context = context;
        this.provider = LogDatabaseHelper.getInstance(context);
        this.database = LogDatabaseHelper.getDatabase();
    }

    /***
     *
     * @param context app context
     * @return Log Store
     */
    public static BatteryLogStore getInstance(Context context) {
        // Lazy creation: the first call builds the store with its context. Every later call
        // returns that same object, whatever context it passes.
        if (instance == null) {
            instance = new BatteryLogStore(context);
        }
        return instance;
    }

    /***
     *
     * @param c database fetch cursor
     * @return battery record, or null if the cursor is null
     */
    private BatteryData getRecordFromCursor2(Cursor c) {
        // Maps the current cursor row to a BatteryData, looking up each column by name. The cursor
        // must already sit on a row and must include every column read below, ID_APP,
        // INVERTER_POWER_SUPPLY and TOT_COUNT_CHARGER_ABNORMAL_STOP among them; readRecords2 with
        // its default columnNames meets this.
        final String myTag = TAG + ".getRecordFromCursor()";
        BatteryData r = null;
        // A null cursor yields null rather than an empty record. readRecords2 only calls this
        // after moveToFirst or moveToNext has succeeded.
        if (c != null) {
            r = new BatteryData();
            // The row ID is kept through setRecordId. updateRecordWhere later uses getRecordId
            // to build its ID= condition, so a record read here can be updated in place.
            r.setRecordId(c.getInt(c.getColumnIndex("ID")));    // record ID
            // DATE holds epoch milliseconds, as toContentValues writes them from
            // getUpdateTime().getTime(). For example, a stored 1000 becomes a Date one second
            // after the epoch.
            r.setUpdateTime(new Date(c.getLong(c.getColumnIndex("DATE"))));
            // VIN and ID_APP are read as text with no sentinel. ID_APP exists only in the later
            // table layouts, and the default column list includes it.
            r.updateVin(c.getString(c.getColumnIndex("VIN")));
            r.setAppId(c.getString(c.getColumnIndex("ID_APP")));
            // Every nullable column follows the same rule: SQL NULL becomes -9999 (or -9999.0F),
            // the sentinel that toContentValues tests with > -9999 to write NULL back. For
            // example, TYPE NULL reads as -9999 and saves again as NULL, while TYPE 3 reads and
            // saves as 3.
            r.setRecordType(c.isNull(c.getColumnIndex("TYPE")) ? -9999 : c.getInt(c.getColumnIndex("TYPE")));
            r.setOdometer(c.isNull(c.getColumnIndex("ODOMETER")) ? -9999 : c.getInt(c.getColumnIndex("ODOMETER")));
            // Voltage goes through its own setter rather than putFloat with a TripColumn key, and
            // toContentValues reads it back with getVoltage.
            r.setVoltage(c.isNull(c.getColumnIndex("BATTERY_VOLTAGE")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_VOLTAGE")));
            // TRIP Data
            // SOC goes in before CAPACITY and CHARGE, so setCharge keeps it instead of deriving it.
            r.putFloat(         // BATTERY_SOC
                    TripColumn.BATTERY_SOC.name(),
                    c.isNull(c.getColumnIndex("BATTERY_SOC")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_SOC")));
            // The remaining values are held in the record under TripColumn enum names. Each key
            // string here must match the one toContentValues passes to getFloat or getInt for the
            // same column.
            r.putFloat(         // BATTERY_SOC_DISPLAY
                    TripColumn.BATTERY_SOC_DISPLAY.name(),
                    c.isNull(c.getColumnIndex("BATTERY_SOC_DISPLAY")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_SOC_DISPLAY")));
            r.putFloat(         // BATTERY_CAPACITY
                    TripColumn.BATTERY_CAPACITY.name(),
                    c.isNull(c.getColumnIndex("BATTERY_CAPACITY")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_CAPACITY")));
            r.putFloat(         // BATTERY_CHARGE
                    TripColumn.BATTERY_CHARGE.name(),
                    c.isNull(c.getColumnIndex("BATTERY_CHARGE")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_CHARGE")));
            r.putFloat(         // BATTERY_CURRENT
                    TripColumn.BATTERY_CURRENT.name(),
                    c.isNull(c.getColumnIndex("BATTERY_CURRENT")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_CURRENT")));
            r.putFloat(         // CELL_MAX_VOLTAGE
                    TripColumn.CELL_MAX_VOLTAGE.name(),
                    c.isNull(c.getColumnIndex("CELL_MAX_VOLTAGE")) ? -9999.0F : c.getFloat(c.getColumnIndex("CELL_MAX_VOLTAGE")));
            // The *_ID columns are integers and use the integer sentinel -9999 instead of
            // -9999.0F.
            r.putInt(           // CELL_MAX_VOLTAGE_ID
                    TripColumn.CELL_MAX_VOLTAGE_ID.name(),
                    c.isNull(c.getColumnIndex("CELL_MAX_VOLTAGE_ID")) ? -9999 : c.getInt(c.getColumnIndex("CELL_MAX_VOLTAGE_ID")));
            r.putFloat(         // CELL_MIN_VOLTAGE
                    TripColumn.CELL_MIN_VOLTAGE.name(),
                    c.isNull(c.getColumnIndex("CELL_MIN_VOLTAGE")) ? -9999.0F : c.getFloat(c.getColumnIndex("CELL_MIN_VOLTAGE")));
            r.putInt(           // CELL_MIN_VOLTAGE_ID
                    TripColumn.CELL_MIN_VOLTAGE_ID.name(),
                    c.isNull(c.getColumnIndex("CELL_MIN_VOLTAGE_ID")) ? -9999 : c.getInt(c.getColumnIndex("CELL_MIN_VOLTAGE_ID")));
            // Module temperatures are integer columns, so they use putInt. A NULL temperature
            // reads as -9999, a value toContentValues does not keep.
            r.putInt(           // MODULE_MAX_TEMP
                    TripColumn.MODULE_MAX_TEMP.name(),
                    c.isNull(c.getColumnIndex("MODULE_MAX_TEMP")) ? -9999 : c.getInt(c.getColumnIndex("MODULE_MAX_TEMP")));
            r.putInt(           // MODULE_MAX_TEMP_ID
                    TripColumn.MODULE_MAX_TEMP_ID.name(),
                    c.isNull(c.getColumnIndex("MODULE_MAX_TEMP_ID")) ? -9999 : c.getInt(c.getColumnIndex("MODULE_MAX_TEMP_ID")));
            r.putInt(           // MODULE_MIN_TEMP
                    TripColumn.MODULE_MIN_TEMP.name(),
                    c.isNull(c.getColumnIndex("MODULE_MIN_TEMP")) ? -9999 : c.getInt(c.getColumnIndex("MODULE_MIN_TEMP")));
            r.putInt(           // MODULE_MIN_TEMP_ID
                    TripColumn.MODULE_MIN_TEMP_ID.name(),
                    c.isNull(c.getColumnIndex("MODULE_MIN_TEMP_ID")) ? -9999 : c.getInt(c.getColumnIndex("MODULE_MIN_TEMP_ID")));
            // Internal resistance is read with getFloat. In the first two layouts these columns
            // were integers and in later ones real; getFloat reads either, because SQLite converts
            // integer values.
            r.setMaxIntResistance(
                    c.isNull(c.getColumnIndex("CELL_MAX_INT_RESISTANCE")) ? -9999.0F : c.getFloat(c.getColumnIndex("CELL_MAX_INT_RESISTANCE")));
            r.setMinIntResistance(
                    c.isNull(c.getColumnIndex("CELL_MIN_INT_RESISTANCE")) ? -9999.0F : c.getFloat(c.getColumnIndex("CELL_MIN_INT_RESISTANCE")));
            // Power limits and the cell voltage spread are real columns read with getFloat, with
            // NULL giving -9999.0F.
            r.putFloat(         // BATTERY_MAX_OUT_POWER
                    TripColumn.BATTERY_MAX_OUT_POWER.name(),
                    c.isNull(c.getColumnIndex("BATTERY_MAX_OUT_POWER")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_MAX_OUT_POWER")));
            r.putFloat(         // BATTERY_MAX_IN_POWER
                    TripColumn.BATTERY_MAX_IN_POWER.name(),
                    c.isNull(c.getColumnIndex("BATTERY_MAX_IN_POWER")) ? -9999.0F : c.getFloat(c.getColumnIndex("BATTERY_MAX_IN_POWER")));
            r.putFloat(         // CELL_MAX_DIF_VOLT
                    TripColumn.CELL_MAX_DIF_VOLT.name(),
                    c.isNull(c.getColumnIndex("CELL_MAX_DIF_VOLT")) ? -9999.0F : c.getFloat(c.getColumnIndex("CELL_MAX_DIF_VOLT")));
            // BMU_POWER_SUPPLY maps to setAuxVoltage and INVERTER_POWER_SUPPLY to setPowerSupply.
            // toContentValues uses the matching getters getAuxVoltage and getPowerSupply, so each
            // pair must change together.
            r.setAuxVoltage(                                           // BMU_POWER_SUPPLY
                    c.isNull(c.getColumnIndex("BMU_POWER_SUPPLY")) ? -9999.0F : c.getFloat(c.getColumnIndex("BMU_POWER_SUPPLY")));
            r.setPowerSupply(                                           // INVERTER_POWER_SUPPLY
                    c.isNull(c.getColumnIndex("INVERTER_POWER_SUPPLY")) ? -9999.0F : c.getFloat(c.getColumnIndex("INVERTER_POWER_SUPPLY")));
            // The fan output is an integer column, so it uses putInt and the integer sentinel.
            r.putInt(           // BATTERY_COOL_FAN_PWM_OUT
                    TripColumn.BATTERY_COOL_FAN_PWM_OUT.name(),
                    c.isNull(c.getColumnIndex("BATTERY_COOL_FAN_PWM_OUT")) ? -9999 : c.getInt(c.getColumnIndex("BATTERY_COOL_FAN_PWM_OUT")));
            r.putFloat(         // MAX_INT_RESISTANCE_DIF
                    TripColumn.MAX_INT_RESISTANCE_DIF.name(),
                    c.isNull(c.getColumnIndex("MAX_INT_RESISTANCE_DIF")) ? -9999.0F : c.getFloat(c.getColumnIndex("MAX_INT_RESISTANCE_DIF")));
            // From here the column names differ from the TripColumn keys; for example,
            // TOT_BATTERY_TIME is held under BATTERY_TIME_BACKUP. toContentValues maps each key
            // back to the same column.
            r.putInt(           // BATTERY_TIME_BACKUP
                    TripColumn.BATTERY_TIME_BACKUP.name(),
                    c.isNull(c.getColumnIndex("TOT_BATTERY_TIME")) ? -9999 : c.getInt(c.getColumnIndex("TOT_BATTERY_TIME")));
            r.putInt(           // BATTERY_TIME_BACKUP_TO_STOP
                    TripColumn.BATTERY_TIME_BACKUP_TO_STOP.name(),
                    c.isNull(c.getColumnIndex("TOT_BATTERY_TIME_TO_STOP")) ? -9999 : c.getInt(c.getColumnIndex("TOT_BATTERY_TIME_TO_STOP")));
            r.putInt(           // ACDC_CHARGED_CURRENT
                    TripColumn.ACDC_CHARGED_CURRENT.name(),
                    c.isNull(c.getColumnIndex("TOT_ACDC_CURRENT")) ? -9999 : c.getInt(c.getColumnIndex("TOT_ACDC_CURRENT")));
            r.putInt(           // DCDC_CHARGED_CURRENT
                    TripColumn.DCDC_CHARGED_CURRENT.name(),
                    c.isNull(c.getColumnIndex("TOT_DCDC_CURRENT")) ? -9999 : c.getInt(c.getColumnIndex("TOT_DCDC_CURRENT")));
            r.putInt(           // CHARGED_DISCHARGED_CURRENT
                    TripColumn.CHARGED_DISCHARGED_CURRENT.name(),
                    c.isNull(c.getColumnIndex("TOT_CHARGE_DISCHARGE_CURR")) ? -9999 : c.getInt(c.getColumnIndex("TOT_CHARGE_DISCHARGE_CURR")));
            r.putInt(           // CAPACITY_SECULAR_DETERIORATION
                    TripColumn.CAPACITY_SECULAR_DETERIORATION.name(),
                    c.isNull(c.getColumnIndex("BATTERY_SECULAR_DETER")) ? -9999 : c.getInt(c.getColumnIndex("BATTERY_SECULAR_DETER")));
            r.putInt(           // CAPACITY_CYCLE_DETERIORATION
                    TripColumn.CAPACITY_CYCLE_DETERIORATION.name(),
                    c.isNull(c.getColumnIndex("BATTERY_CYCLE_DETER")) ? -9999 : c.getInt(c.getColumnIndex("BATTERY_CYCLE_DETER")));
            // Charger counters and times are integer columns present in the later layouts, and
            // each NULL reads as -9999.
            r.putInt(           // CHARGER_100V_COUNT
                    TripColumn.CHARGER_100V_COUNT.name(),
                    c.isNull(c.getColumnIndex("TOT_COUNT_CHARGER_100V")) ? -9999 : c.getInt(c.getColumnIndex("TOT_COUNT_CHARGER_100V")));
            r.putInt(           // CHARGER_100V_TIME
                    TripColumn.CHARGER_100V_TIME.name(),
                    c.isNull(c.getColumnIndex("TOT_TIME_CHARGER_100V")) ? -9999 : c.getInt(c.getColumnIndex("TOT_TIME_CHARGER_100V")));
            r.putInt(           // CHARGER_200V_COUNT
                    TripColumn.CHARGER_200V_COUNT.name(),
                    c.isNull(c.getColumnIndex("TOT_COUNT_CHARGER_200V")) ? -9999 : c.getInt(c.getColumnIndex("TOT_COUNT_CHARGER_200V")));
            r.putInt(           // CHARGER_200V_TIME
                    TripColumn.CHARGER_200V_TIME.name(),
                    c.isNull(c.getColumnIndex("TOT_TIME_CHARGER_200V")) ? -9999 : c.getInt(c.getColumnIndex("TOT_TIME_CHARGER_200V")));
            // TOT_COUNT_CHARGER_ABNORMAL_STOP appears only in the last four create statements and
            // in the default column list.
            r.putInt(   // CHARGER_ABNORMAL_STOP count
                TripColumn.CHARGER_ABNORMAL_STOP_COUNT.name(),
                    c.isNull(c.getColumnIndex("TOT_COUNT_CHARGER_ABNORMAL_STOP")) ? -9999 : c.getInt(c.getColumnIndex("TOT_COUNT_CHARGER_ABNORMAL_STOP")));

            // Only a stored 1 marks the record as synced. toContentValues writes 1 or 0, so the
            // flag survives a save and a load, and this column has no -9999 sentinel.
            r.setSynced(c.getInt(c.getColumnIndex("FLAG_SYNCED")) == 1); // 1 synced
        }
        return r;
    }

    /***
     *
     * @param r database battery record data
     * @return battery record data, or null on error
     */
    public BatteryData createRecord2(BatteryData r) {
        // Inserts r as a new row and returns it with its new row ID, or returns null after a
        // logged SQLException. r is changed in place, so on success the caller gets back its own
        // object.
        final String myTag = TAG + ".createRecord()";
        // Stays null unless the insert commits, and that null is how callers see a failure.
        BatteryData result = null;
        try {
            // A null argument is replaced by a fresh BatteryData, so the inserted row holds
            // whatever values that new object reports. The caller then gets the new object back,
            // not null.
            if (r == null) {
                r = new BatteryData();
            }
            // store properties to db table
            ContentValues vals = this.toContentValues(r);
            // Removing ID lets the autoincrement key assign a fresh row ID instead of reusing
            // whatever getRecordId holds.
            vals.remove("ID");
            // The transaction commits only if setTransactionSuccessful runs before endTransaction
            // in finally. An insert that throws skips that call, so endTransaction rolls back and
            // result stays null.
            this.database.beginTransaction();
            // do insert
            long id = this.database.insertOrThrow("phevwd_battery_logs", null, vals);
            this.database.setTransactionSuccessful();
            // insertOrThrow returns the row ID as a long, which is narrowed to int for
            // setRecordId. This happens only after a successful insert.
            r.setRecordId((int) id);
            result = r;
        } catch (SQLiteConstraintException e) {
            Log.e(myTag, "SQLiteConstraintException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(myTag, "SQLException: " + e.getMessage());
        } finally {
            if (this.database != null) {
                this.database.endTransaction();
            }
        }
        return result;
    }

    /***
     *
     * @param where where params
     * @return true if any row was deleted
     */
    public boolean deleteRecords2(String where) {
        // Deletes the rows matching where in one transaction. where is passed as raw SQL with no
        // arguments, so any values in it must already be quoted or escaped. A null where deletes
        // every row of the table.
        final String myTag = TAG + ".deleteRecords()";
        boolean result = false;
        try {
            // do delete
            this.database.beginTransaction();
            // delete returns the number of rows removed. A where matching three rows gives 3 and
            // result true; one matching none gives 0 and false, even though nothing failed.
            int count = this.database.delete("phevwd_battery_logs", where, null);
            this.database.setTransactionSuccessful();
            if (count != 0) {
                result = true;
            }
        } catch (SQLException e) {
            // Errors are logged and reported as false, the same result as a delete that matched
            // nothing.
            Log.e(myTag, "SQLException: " + e.getMessage());
        } finally {
            if (this.database != null) {
                this.database.endTransaction();
            }
        }
        return result;
    }

    /***
     *
     * @param r database battery record data
     * @return column values of the record
     */
    public ContentValues toContentValues(BatteryData r) {
        // Builds one value per column of the newest layout, including ID from getRecordId.
        // createRecord2, insertRecord2 and updateRecordWhere remove ID before writing.
        ContentValues result = new ContentValues();
        result.put("ID", r.getRecordId());       // record ID
        // Dates are stored as epoch milliseconds, the same number insertRecord2 uses in its
        // duplicate check.
        result.put("DATE", r.getUpdateTime().getTime());
        result.put("VIN", r.getVin());
        result.put("ID_APP", r.getAppId());
        // Any value not above -9999 is written as NULL. For example, an odometer of -9999 stores
        // NULL, 0 stores 0 and 12345 stores 12345, so a real value of -9999 or lower cannot be
        // stored.
        result.put("TYPE", r.getRecordType() > -9999 ? r.getRecordType() : null);
        result.put("ODOMETER", r.getOdometerValue() > -9999 ? r.getOdometerValue() : null);
        // The Float cast fixes the type of the conditional so put(String, Float) is chosen. On the
        // null branch the boxed value is itself null, which stores SQL NULL.
        result.put("BATTERY_SOC", (Float) (r.getStateOfCharge() > -9999.0F ? r.getStateOfCharge() : null)); // 目前SOC
        result.put("BATTERY_SOC_DISPLAY", (Float) (r.getFloat(TripColumn.BATTERY_SOC_DISPLAY.name()) > -9999.0F ? r.getFloat(TripColumn.BATTERY_SOC_DISPLAY.name()) : null));//顯示SOC
        result.put("BATTERY_CAPACITY", (Float) ((r.getFloat(TripColumn.BATTERY_CAPACITY.name())) > -9999.0F ? r.getFloat(TripColumn.BATTERY_CAPACITY.name()) : null)); // 電池容量
        // BATTERY_SOH comes from getBatteryHealth rather than a TripColumn key.
        result.put("BATTERY_SOH", (Float) (r.getBatteryHealth() > -9999.0F ? r.getBatteryHealth() : null));
        result.put("BATTERY_CHARGE", (Float) (r.getFloat(TripColumn.BATTERY_CHARGE.name()) > -9999.0F ? r.getFloat(TripColumn.BATTERY_CHARGE.name()) : null));
        result.put("BATTERY_CURRENT", (Float) (r.getFloat(TripColumn.BATTERY_CURRENT.name()) > -9999.0F ? r.getFloat(TripColumn.BATTERY_CURRENT.name()) : null));
        result.put("BATTERY_VOLTAGE", (Float) (r.getVoltage() > -9999.0F ? r.getVoltage() : null));
        // Each TripColumn key read here must be the one getRecordFromCursor2 writes for the same
        // column. Otherwise a saved value would come back under a different key.
        result.put("CELL_MAX_VOLTAGE", (Float) (r.getFloat(TripColumn.CELL_MAX_VOLTAGE.name()) > -9999.0F ? r.getFloat(TripColumn.CELL_MAX_VOLTAGE.name()) : null));
        result.put("CELL_MAX_VOLTAGE_ID", (Integer) (r.getInt(TripColumn.CELL_MAX_VOLTAGE_ID.name()) > -9999 ? r.getInt(TripColumn.CELL_MAX_VOLTAGE_ID.name()): null));//CELL_MAX_VOLT_ID
        result.put("CELL_MIN_VOLTAGE", (Float) (r.getFloat(TripColumn.CELL_MIN_VOLTAGE.name()) > -9999.0F ? r.getFloat(TripColumn.CELL_MIN_VOLTAGE.name()) : null));
        // Without a cast, a conditional of int and null already has type Integer, so this line
        // selects the same put overload as the cast lines.
        result.put("CELL_MIN_VOLTAGE_ID", r.getInt(TripColumn.CELL_MIN_VOLTAGE_ID.name()) > -9999 ? r.getInt(TripColumn.CELL_MIN_VOLTAGE_ID.name()) : null);//CELL_MIN_VOLT_ID
        result.put("MODULE_MAX_TEMP", (Integer) (r.getInt(TripColumn.MODULE_MAX_TEMP.name()) > -9999 ? r.getInt(TripColumn.MODULE_MAX_TEMP.name()) : null));
        result.put("MODULE_MAX_TEMP_ID", (Integer) (r.getInt(TripColumn.MODULE_MAX_TEMP_ID.name()) > -9999 ? r.getInt(TripColumn.MODULE_MAX_TEMP_ID.name()) : null));
        result.put("MODULE_MIN_TEMP", (Integer) (r.getInt(TripColumn.MODULE_MIN_TEMP.name()) > -9999 ? r.getInt(TripColumn.MODULE_MIN_TEMP.name()) : null));
        result.put("MODULE_MIN_TEMP_ID", (Integer) (r.getInt(TripColumn.MODULE_MIN_TEMP_ID.name()) > -9999 ? r.getInt(TripColumn.MODULE_MIN_TEMP_ID.name()) : null));
        result.put("CELL_MAX_INT_RESISTANCE", (Float) (r.getMaxIntResistance() > -9999.0F ? r.getMaxIntResistance() : null));
        result.put("CELL_MIN_INT_RESISTANCE", (Float) (r.getMinIntResistance() > -9999.0F ? r.getMinIntResistance() : null));
        result.put("BATTERY_MAX_OUT_POWER", (Float) (r.getFloat(TripColumn.BATTERY_MAX_OUT_POWER.name()) > -9999.0F ? r.getFloat(TripColumn.BATTERY_MAX_OUT_POWER.name()) : null));
        result.put("BATTERY_MAX_IN_POWER", (Float) (r.getFloat(TripColumn.BATTERY_MAX_IN_POWER.name()) > -9999.0F ? r.getFloat(TripColumn.BATTERY_MAX_IN_POWER.name()) : null));
        result.put("CELL_MAX_DIF_VOLT", (Float) (r.getFloat(TripColumn.CELL_MAX_DIF_VOLT.name()) > -9999.0F ? r.getFloat(TripColumn.CELL_MAX_DIF_VOLT.name()) : null));
        result.put("BMU_POWER_SUPPLY", (Float) (r.getAuxVoltage() > -9999.0F ? r.getAuxVoltage() : null));
        result.put("INVERTER_POWER_SUPPLY", (Float) (r.getPowerSupply() > -9999.0F ? r.getPowerSupply() : null));
        result.put("BATTERY_COOL_FAN_PWM_OUT", (Integer) (r.getInt(TripColumn.BATTERY_COOL_FAN_PWM_OUT.name()) > -9999 ? r.getInt(TripColumn.BATTERY_COOL_FAN_PWM_OUT.name()) : null));
        result.put("MAX_INT_RESISTANCE_DIF", (Float) (r.getFloat(TripColumn.MAX_INT_RESISTANCE_DIF.name()) > -9999.0F ? r.getFloat(TripColumn.MAX_INT_RESISTANCE_DIF.name()) : null));
        // The keys here carry different names from their columns; for example, BATTERY_TIME_BACKUP
        // feeds TOT_BATTERY_TIME. getRecordFromCursor2 maps them back the same way.
        result.put("TOT_BATTERY_TIME", (Integer) (r.getInt(TripColumn.BATTERY_TIME_BACKUP.name()) > -9999 ? r.getInt(TripColumn.BATTERY_TIME_BACKUP.name()) : null));
        result.put("TOT_BATTERY_TIME_TO_STOP", (Integer) (r.getInt(TripColumn.BATTERY_TIME_BACKUP_TO_STOP.name()) > -9999 ? r.getInt(TripColumn.BATTERY_TIME_BACKUP_TO_STOP.name()) : null));
        // These three totals are read as doubles and rounded with Math.round to a long, so 12.4
        // stores 12 and 12.5 stores 13. A value of -9999.0 or lower stores NULL.
        result.put("TOT_ACDC_CURRENT", (Long) (r.getDouble(TripColumn.ACDC_CHARGED_CURRENT.name()) > -9999.0 ? Math.round(r.getDouble(TripColumn.ACDC_CHARGED_CURRENT.name())) : null));
        result.put("TOT_DCDC_CURRENT", (Long) (r.getDouble(TripColumn.DCDC_CHARGED_CURRENT.name()) > -9999.0 ? Math.round(r.getDouble(TripColumn.DCDC_CHARGED_CURRENT.name())) : null));
        result.put("TOT_CHARGE_DISCHARGE_CURR", (Long) (r.getDouble(TripColumn.CHARGED_DISCHARGED_CURRENT.name()) > -9999.0 ? Math.round(r.getDouble(TripColumn.CHARGED_DISCHARGED_CURRENT.name())) : null));
        result.put("BATTERY_SECULAR_DETER", (Integer) (r.getInt(TripColumn.CAPACITY_SECULAR_DETERIORATION.name()) > -9999 ? r.getInt(TripColumn.CAPACITY_SECULAR_DETERIORATION.name()) : null));
        result.put("BATTERY_CYCLE_DETER", (Integer) (r.getInt(TripColumn.CAPACITY_CYCLE_DETERIORATION.name()) > -9999 ? r.getInt(TripColumn.CAPACITY_CYCLE_DETERIORATION.name()) : null));
        result.put("TOT_COUNT_CHARGER_100V", (Integer) (r.getInt(TripColumn.CHARGER_100V_COUNT.name()) > -9999 ? r.getInt(TripColumn.CHARGER_100V_COUNT.name()) : null));
        result.put("TOT_TIME_CHARGER_100V", (Integer) (r.getInt(TripColumn.CHARGER_100V_TIME.name()) > -9999 ? r.getInt(TripColumn.CHARGER_100V_TIME.name()) : null));
        result.put("TOT_COUNT_CHARGER_200V", (Integer) (r.getInt(TripColumn.CHARGER_200V_COUNT.name()) > -9999 ? r.getInt(TripColumn.CHARGER_200V_COUNT.name()) : null));
        result.put("TOT_TIME_CHARGER_200V", (Integer) (r.getInt(TripColumn.CHARGER_200V_TIME.name()) > -9999 ? r.getInt(TripColumn.CHARGER_200V_TIME.name()) : null));
        result.put("TOT_COUNT_CHARGER_ABNORMAL_STOP", (Integer) (r.getInt(TripColumn.CHARGER_ABNORMAL_STOP_COUNT.name()) > -9999 ? r.getInt(TripColumn.CHARGER_ABNORMAL_STOP_COUNT.name()) : null));
        // FLAG_SYNCED has no NULL case: it is 1 when isSynced() is true and 0 otherwise.
        result.put("FLAG_SYNCED", r.isSynced() ? 1 : 0); // 0 new, 1 synced
        return result;
    }

    /***
     * 依系統預設是否重覆值 aka. VIN、DATE、ODOMETER 須不同才允許寫入
     * @param r database battery record
     * @return true after insert
     */
    public boolean insertRecord2(BatteryData r) {
        // Inserts r only if no stored row has the same VIN, DATE in milliseconds and ODOMETER
        // value. It returns false for a duplicate or after a logged SQLException, and true, with
        // r's ID set, after a successful insert.
        final String myTag = TAG + ".insertRecord()";
        //1. 判斷是否有重覆值
        int count = readRecords2(null,
                "VIN=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getVin())) +
                " AND DATE=" + r.getUpdateTime().getTime() +
                " AND ODOMETER=" + r.getOdometerValue(),
                null, null, null, "1").size();
        // The lookup passes limit "1", so count is 0 or 1. The VIN is quoted by sqlEscapeString,
        // while DATE and ODOMETER are numbers written straight into the SQL. A duplicate returns
        // false without writing and without changing r's record ID.
        if (count > 0) {
            return false;   // 有重覆值
        }
        //2. 無重覆值時，才寫入
        boolean result = false;
        // From here the steps match createRecord2: ID is dropped so autoincrement assigns the key,
        // and the insert runs in its own transaction that commits only on success.
        try {
            // store properties to db table
            ContentValues vals = this.toContentValues(r);
            vals.remove("ID");
            this.database.beginTransaction();
            // do insert
            long id = this.database.insertOrThrow("phevwd_battery_logs", null, vals);
            this.database.setTransactionSuccessful();
            // The new row ID is written back into r only after the insert succeeded, so a failed
            // insert leaves r's ID as it was.
            r.setRecordId((int) id);
            result = true;
        } catch (SQLiteConstraintException e) {
            // Constraint failures are caught first as the narrower type. Both paths leave result
            // false, and finally rolls the transaction back.
            Log.e(myTag, "SQLiteConstraintException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(myTag, "SQLException: " + e.getMessage());
        } finally {
            if (this.database != null) {
                this.database.endTransaction();
            }
        }
        return result;
    }

    /***
     *
     * @param columns cursor columns, can be null
     * @param selection where selection string
     * @param groupBy group by string, can be null
     * @param having having string, can be null
     * @param orderBy order by string, can be null
     * @param limit limit string, can be null
     * @return List collections
     */
    public List<BatteryData> readRecords2(String[] columns, String selection, String groupBy, String having, String orderBy, String limit) {
        // Runs one query and turns each row into a BatteryData. It returns an empty list both when
        // nothing matches and when the query fails, so callers cannot tell the two cases apart.
        final String myTag = TAG + ".readRecords()";
        // A new list on every call, so callers never share a result list.
        List<BatteryData> result = new ArrayList<>();
        Cursor c = null;
        try {
            // A null columns array selects columnNames, the full newest layout that
            // getRecordFromCursor2 needs. A custom array must still contain every column that
            // method reads.
            if (columns == null) {
                columns = BatteryLogStore.columnNames;
            }
            // Without an explicit order, higher odometer readings come first and ties fall back to
            // the newer DATE. For example, rows at 500 and 300 return the 500 row first.
            if (orderBy == null) {
                orderBy = "ODOMETER DESC, DATE DESC";
            }
            // selection is raw SQL with no selection arguments, so values in it must already be
            // escaped, as insertRecord2 does for the VIN. limit is a string such as "1".
            c = this.database.query("phevwd_battery_logs", columns, selection, null, groupBy, having, orderBy, limit);

            // Logs the columns, selection, groupBy and orderBy through DebugLogger; having and
            // limit are not included.
            defaults.logDebug(TAG, Arrays.toString(columns) + " " + selection + " " + groupBy + " " + orderBy);

            // moveToFirst returns false on an empty result, which leaves the list empty. Otherwise
            // each row is mapped in cursor order until moveToNext returns false.
            if (c != null && c.moveToFirst()) {
                do {
                    BatteryData r = getRecordFromCursor2(c);
                    result.add(r);
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(myTag, "SQLException: " + e.getMessage());
            // Rows gathered before the error are dropped, so a failed query never returns a
            // partial list.
            result.clear();
        } finally {
            // The cursor is closed in finally on both success and error. Each record has already
            // copied its values out through getRecordFromCursor2.
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /***
     *
     * @param vt battery record to update
     * @return db update is success or false
     */
    public boolean updateRecord(BatteryData vt) {
        // With an empty where, the update is limited to the row whose ID equals getRecordId().
        return updateRecordWhere(vt, "");
    }

    /***
     *
     * @param r db battery record
     * @param where where query
     * @return boolean
     */
    public boolean updateRecordWhere(BatteryData r, String where) {
        // Overwrites the stored row whose ID equals r's record ID and, if where is given, that
        // also matches where. It returns false if no row changed or an SQLException was logged.
        final String myTag = TAG + ".updateRecords()";
        // Starts true and is cleared by any failure below.
        boolean result = true;
        // The ID check runs before the try, so a null record ID throws from assertCondition to the
        // caller instead of being reported as false.
        assertCondition(r.getRecordId() != null, myTag,
                "record id cannot be null");
        try {
            // where condition
            if (where == null) {
                where = "";
            }
            // A non-empty where is joined to the ID test with AND. For example, where "VIN='X'"
            // with record ID 7 gives "VIN='X' AND ID=7", and null or "" gives just "ID=7". The
            // caller's text is inserted as is, without parentheses.
            if (!where.equals("")) {
                where = where + " AND ";
            }
            where = where + "ID=" + r.getRecordId();
            // store properties to db table
            ContentValues vals = this.toContentValues(r);
            // ID is removed so the update never rewrites the primary key; the row is chosen
            // through the where clause alone.
            vals.remove("ID");
            // do update
            this.database.beginTransaction();
            // The update writes every column from toContentValues, not only the changed ones. Any
            // field still at -9999 in r overwrites the stored value with NULL, and FLAG_SYNCED is
            // always rewritten from isSynced().
            int count = this.database.update("phevwd_battery_logs", // table
                    vals,                           // col/value 用新的資料更新舊的資料
                    where,                          // selections
                    null);                          // selection args
            this.database.setTransactionSuccessful();
            // update returns the number of changed rows. 0 means no row had this ID or the extra
            // where excluded it, and that is reported as false.
            if (count <= 0) {
                result = false;
            }
        } catch (SQLiteConstraintException e) {
            Log.e(myTag, "SQLiteConstraintException: " + e.getMessage());
            // Both failure paths log and return false. The transaction is still ended in finally,
            // which rolls the update back because setTransactionSuccessful was not reached.
            result = false;
        } catch (SQLException e) {
            Log.e(myTag, "SQLException: " + e.getMessage());
            result = false;
        } finally {
            if (this.database != null) {
                this.database.endTransaction();
            }
        }
        return result;
    }
}
