/*
 * Stores trip summaries held in VehicleStats objects as rows of one SQLite table,
 * phevwd_trip_logs, through a single database handle taken from LogDatabaseHelper. toContentValues
 * flattens a VehicleStats into one value per column and stores every numeric value at or below
 * -9999 as SQL NULL. getRecordFromCursor3 does the reverse, turning NULL back into -9999 for
 * numbers or an empty string for most text. createRecord, updateRecords2 and deleteRecords3 each
 * run one statement inside a transaction that commits only once setTransactionSuccessful has been
 * reached; SQL errors are logged and come back as a null or false result instead of an exception.
 * readRecords3 runs a query, maps each row through the reader and closes its cursor in a finally
 * block. Callers reach the shared instance through getInstance, and COLUMN_NAMES lists the same
 * columns, in the same order, as the last entry of CREATE_STATEMENTS.
 */
package app.battery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TripLogStore {
    /**
     * The fully qualified class name; each method appends its own suffix such as ".createRecord()"
     * to build the tag it logs under.
     */
    private static final String TAG = TripLogStore.class.getName();
    /**
     * Lazily created shared instance; getInstance creates it on first use and returns it on every
     * later call.
     */
    private static TripLogStore instance;
    /**
     * Used only by readRecords3, which logs each query's projection, selection, grouping and order
     * through it.
     */
    private DebugLogger settings = DebugLogger.getInstance();
    /**
     * Helper obtained for the context passed to the first getInstance call; the methods below all
     * go through the database field, not through this reference.
     */
    private final LogDatabaseHelper dbHelper;

    /**
     * The one handle every method uses, so transactions begun here are shared with any other user
     * of the same handle.
     */
    private final SQLiteDatabase database;

    /**
     * The "if exists" clause lets the statement run against a database that has no trip table yet
     * without raising an error.
     */
    public static final String[] DROP_STATEMENTS = new String[]{
            "drop table if exists phevwd_trip_logs;"
    };

    // One create statement per schema revision, oldest first
    public static final String[] CREATE_STATEMENTS = new String[]{
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, START_DATE integer not null, END_DATE integer, START_ODOMETER integer, END_ODOMETER integer, SPEED_AVG real, SPEED_MAX integer, BATTERY_CHARGE real, CLIMB integer, DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, BATTERY_CONSUMED real, BATTERY_CHARGED real, BATTERY_REGENERATED real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, DISTANCE_EV_1ST_CHARGE real, DISTANCE_EV_TOTAL real, ELECTRIC_PCT integer, GLIDE_PCT integer, EREGENERATED_PCT integer, KWS_PER_100KMS real, LTS_PER_100KMS real, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE real, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP integer, SCORE real );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, START_DATE integer not null, END_DATE integer, START_ODOMETER integer, END_ODOMETER integer, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED real, TOT_CHARGED real, TOT_REGENERATED real, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_KWH_PER_KM real, AVG_KWH_PER_KM_NO_CHARGE real, AVG_LT_PER_KM real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_SCORE real, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_CONSUMED_KWH real, TOT_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_SCORE real, TOT_TRIPS integer, TOT_OBD_COMMANDS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_SCORE real, GRP_ID integer, TOT_OBD_COMMANDS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_SCORE real, ID_GRP integer, TOT_OBD_COMMANDS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, ID_GRP integer, TOT_OBD_COMMANDS integer, TOT_OBD_ERRORS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_INTEGRATED_CURRENT integer, ID_GRP integer, TOT_OBD_COMMANDS integer, TOT_OBD_ERRORS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_INTEGRATED_CURRENT integer, ID_GRP integer, TOT_OBD_COMMANDS integer, TOT_OBD_ERRORS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_INTEGRATED_CURRENT integer, ID_GRP integer, TOT_OBD_COMMANDS integer, TOT_OBD_ERRORS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );",
            "create table phevwd_trip_logs ( ID integer primary key autoincrement, VIN text, ID_APP tinytext, START_DATE integer not null, END_DATE integer, START_ODOMETER real, END_ODOMETER real, AVG_SPEED real, MAX_SPEED integer, TOT_BATTERY_CHARGE real, START_LATITUDE real, START_LONGITUDE real, END_LATITUDE real, END_LONGITUDE real, TOT_CLIMB integer, TOT_DESCENT integer, MIN_ALTITUDE integer, MAX_ALTITUDE integer, TOT_CONSUMED_AH real, TOT_ICE_CHARGED_AH real, TOT_REGENERATED_AH real, TOT_RECHARGED_AH real, TOT_CONSUMED_KWH real, TOT_ICE_CHARGED_KWH real, TOT_REGENERATED_KWH real, TOT_RECHARGED_KWH real, TOT_CONSUMED_KWH_NO_CHARGE real, TOT_CONSUMED_LT real, TOT_ICE_FIRED integer, MAX_COOLANT_TEMP integer, MIN_BATTERY_VOLTAGE real, MAX_BATTERY_VOLTAGE real, MAX_BATTERY_INPUT real, MAX_BATTERY_OUTPUT real, MAX_BATTERY_OBS_INPUT real, MAX_BATTERY_OBS_OUTPUT real, MAX_FRONT_MOTOR_POWER integer, MAX_REAR_MOTOR_POWER integer, MAX_COMB_MOTOR_POWER integer, TOT_KMS_EV_1ST_CHARGE real, TOT_KMS_EV real, REFILL_ODOMETER real, PCT_FUEL_LEVEL real, TIME_STOPPED integer, TIME_NON_ELECTRIC integer, TIME_ELECTRIC integer, TIME_GLIDE integer, TIME_REGEN_BRAKE integer, MAX_MOTOR_REGEN_BRAKE real, AVG_MOTOR_REGEN_BRAKE real, AVG_MOTOR_RATIO real, AVG_WHEEL_RATIO real, MIN_CELL_VOLTAGE_ID integer, MIN_CELL_VOLTAGE real, MAX_CELL_VOLTAGE_ID integer, MAX_CELL_VOLTAGE real, MAX_CELL_DIFF_VOLTAGE real, MIN_MODULE_TEMP_ID integer, MIN_MODULE_TEMP integer, MAX_MODULE_TEMP_ID integer, MAX_MODULE_TEMP integer, AVG_MODULE_TEMP integer, MAX_COOL_FAN_PWM_OUT integer, TOT_INTEGRATED_CURRENT integer, COST_KWH tinytext, COST_LT tinytext, ID_GRP integer, TOT_OBD_COMMANDS integer, TOT_OBD_ERRORS integer, TXT_OBSERVATION tinytext, FLAG_SYNCED boolean );"
    };
    /**
     * Must stay in step with the newest create statement: toContentValues writes one key per name
     * here, and the reader looks each name up, so adding a column means editing the schema, this
     * list, the writer and the reader together.
     */
    public static final String[] COLUMN_NAMES = new String[]{
            "ID",
            "VIN",
            "ID_APP",
            "START_DATE",
            "END_DATE",
            "START_ODOMETER",
            "END_ODOMETER",
            "AVG_SPEED",
            "MAX_SPEED",
            "TOT_BATTERY_CHARGE",
            "START_LATITUDE",
            "START_LONGITUDE",
            "END_LATITUDE",
            "END_LONGITUDE",
            "TOT_CLIMB",
            "TOT_DESCENT",
            "MIN_ALTITUDE",
            "MAX_ALTITUDE",
            "TOT_CONSUMED_AH",
            "TOT_ICE_CHARGED_AH",
            "TOT_REGENERATED_AH",
            "TOT_RECHARGED_AH",
            "TOT_CONSUMED_KWH",
            "TOT_ICE_CHARGED_KWH",
            "TOT_REGENERATED_KWH",
            "TOT_RECHARGED_KWH",
            "TOT_CONSUMED_KWH_NO_CHARGE",
            "TOT_CONSUMED_LT",
            "TOT_ICE_FIRED",
            "MAX_COOLANT_TEMP",
            "MIN_BATTERY_VOLTAGE",
            "MAX_BATTERY_VOLTAGE",
            "MAX_BATTERY_INPUT",
            "MAX_BATTERY_OUTPUT",
            "MAX_BATTERY_OBS_INPUT",
            "MAX_BATTERY_OBS_OUTPUT",
            "MAX_FRONT_MOTOR_POWER",
            "MAX_REAR_MOTOR_POWER",
            "MAX_COMB_MOTOR_POWER",
            "TOT_KMS_EV_1ST_CHARGE",
            "TOT_KMS_EV",
            "REFILL_ODOMETER",
            "PCT_FUEL_LEVEL",
            "TIME_STOPPED",
            "TIME_NON_ELECTRIC",
            "TIME_ELECTRIC",
            "TIME_GLIDE",
            "TIME_REGEN_BRAKE",
            "MAX_MOTOR_REGEN_BRAKE",
            "AVG_MOTOR_REGEN_BRAKE",
            "AVG_MOTOR_RATIO",
            "AVG_WHEEL_RATIO",
            "MIN_CELL_VOLTAGE_ID",
            "MIN_CELL_VOLTAGE",
            "MAX_CELL_VOLTAGE_ID",
            "MAX_CELL_VOLTAGE",
            "MAX_CELL_DIFF_VOLTAGE",
            "MIN_MODULE_TEMP_ID",
            "MIN_MODULE_TEMP",
            "MAX_MODULE_TEMP_ID",
            "MAX_MODULE_TEMP",
            "AVG_MODULE_TEMP",
            "MAX_COOL_FAN_PWM_OUT",
            "TOT_INTEGRATED_CURRENT",
            "COST_KWH",
            "COST_LT",
            "ID_GRP",
            "TOT_OBD_COMMANDS",
            "TOT_OBD_ERRORS",
            "TXT_OBSERVATION",
            "FLAG_SYNCED"
    };

    /**
     * Private so that instances come only from getInstance. The helper is fetched for this context
     * first, and the database is then taken through the helper class's static accessor, not
     * through the helper object.
     */
    private TripLogStore(Context context) {
        this.dbHelper = LogDatabaseHelper.getInstance(context);
        this.database = LogDatabaseHelper.getDatabase();
    }

    /**
     * Logs the message with an "ASSERT failed: " prefix under the given tag and then throws an
     * unchecked RuntimeException, so the caller stops at once and nothing after the check runs; a
     * true condition does nothing.
     */
    private void assertOrThrow(boolean condition, String tag, String message) {
        if (!condition) {
            message = "ASSERT failed: " + message;
            Log.e(tag, message);
            throw new RuntimeException(message);
        }
    }

    /**
     * The context is used only when the instance is first built; later calls return the existing
     * object and ignore whatever context they pass.
     */
    public static TripLogStore getInstance(Context context) {
        if (instance == null) {
            instance = new TripLogStore(context);
        }
        return instance;
    }

    /**
     * Maps the row the cursor currently points at; the caller positions the cursor, and this
     * method never moves it. Each of the columns in COLUMN_NAMES must be present in the result,
     * because they are looked up directly, and only the three optional columns at the end are
     * checked for an index of -1 first. A NULL in a numeric column becomes -9999 in the matching
     * type, so a row written by toContentValues reads back with the same markers it was stored
     * with.
     */
    private VehicleStats getRecordFromCursor3(Cursor cursor) {
        String TAG = TripLogStore.TAG + ".getRecordFromCursor()";
        if (cursor != null) {
            VehicleStats analysis = new VehicleStats();
            // ID is the integer primary key, which SQLite never leaves NULL for a stored row, so
            // no null check is made here.
            analysis.setRecordId(cursor.getInt(cursor.getColumnIndex("ID")));
            // A NULL VIN becomes an empty string, so readers of getVin never see null from this
            // path.
            analysis.setVin(cursor.isNull(cursor.getColumnIndex("VIN")) ?
                    "" : cursor.getString(cursor.getColumnIndex("VIN")));
            // Unlike VIN, ID_APP is passed through with no null check, so a row whose ID_APP was
            // never set reaches setAppId without the empty-string fallback.
            analysis.setAppId(cursor.getString(cursor.getColumnIndex("ID_APP")));
            // A NULL START_DATE would become new Date(-9999), a moment 9,999 milliseconds before
            // the 1970 epoch; the current schema declares this column not null.
            analysis.setTripStart(new Date(cursor.isNull(cursor.getColumnIndex("START_DATE")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("START_DATE"))));
            // END_DATE is handed to onSampleTime, and toContentValues reads it back from
            // getLastSampleTime, so these two calls form the pair for this column.
            analysis.onSampleTime(new Date(cursor.isNull(cursor.getColumnIndex("END_DATE")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("END_DATE"))));
            // Odometers are stored as real in the newest schema and read as float; for example a
            // stored 15234.7 comes back as 15234.7F, and NULL comes back as -9999.0F.
            analysis.setStartOdometer(cursor.isNull(cursor.getColumnIndex("START_ODOMETER")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("START_ODOMETER")));
            // END_ODOMETER goes into setOdometer and is written back from getOdometerValue.
            analysis.setOdometer(cursor.isNull(cursor.getColumnIndex("END_ODOMETER")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("END_ODOMETER")));
            analysis.setAverageSpeed(cursor.isNull(cursor.getColumnIndex("AVG_SPEED")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("AVG_SPEED")));
            // Integer columns use the int marker -9999 rather than the float one, matching the int
            // comparison the writer applies to getMaxSpeedReached.
            analysis.setMaxSpeedReached(cursor.isNull(cursor.getColumnIndex("MAX_SPEED")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_SPEED")));
            // TOT_BATTERY_CHARGE pairs with getBatteryCharge on the writing side.
            analysis.updateBatteryCharge(cursor.isNull(cursor.getColumnIndex("TOT_BATTERY_CHARGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_BATTERY_CHARGE")));
            analysis.updateLatitude(cursor.isNull(cursor.getColumnIndex("START_LATITUDE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("START_LATITUDE")));
            analysis.updateLongitude(cursor.isNull(cursor.getColumnIndex("START_LONGITUDE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("START_LONGITUDE")));
            analysis.updateLatitude(cursor.isNull(cursor.getColumnIndex("END_LATITUDE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("END_LATITUDE")));
            analysis.updateLongitude(cursor.isNull(cursor.getColumnIndex("END_LONGITUDE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("END_LONGITUDE")));
            analysis.setTotalClimb(cursor.isNull(cursor.getColumnIndex("TOT_CLIMB")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("TOT_CLIMB")));
            analysis.setTotalDescent(cursor.isNull(cursor.getColumnIndex("TOT_DESCENT")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("TOT_DESCENT")));
            // The column is an integer but the setter receives a float: the conditional widens
            // getInt's result, so a stored 312 arrives as 312.0F and NULL as -9999.0F.
            analysis.setMinAltitude(cursor.isNull(cursor.getColumnIndex("MIN_ALTITUDE")) ?
                    -9999.0F : cursor.getInt(cursor.getColumnIndex("MIN_ALTITUDE")));
            // Same widening as MIN_ALTITUDE; the writer compares getMaxAltitude against -9999.0F.
            analysis.setMaxAltitude(cursor.isNull(cursor.getColumnIndex("MAX_ALTITUDE")) ?
                    -9999.0F : cursor.getInt(cursor.getColumnIndex("MAX_ALTITUDE")));
            // The four ampere-hour totals are read as floats; each maps NULL to -9999.0F and is
            // written back from the getter of the same stem.
            analysis.setConsumedAh(cursor.isNull(cursor.getColumnIndex("TOT_CONSUMED_AH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_CONSUMED_AH")));
            analysis.setEngineChargedAh(cursor.isNull(cursor.getColumnIndex("TOT_ICE_CHARGED_AH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_ICE_CHARGED_AH")));
            analysis.setRegeneratedAh(cursor.isNull(cursor.getColumnIndex("TOT_REGENERATED_AH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_REGENERATED_AH")));
            // TOT_RECHARGED_AH goes through setChargeEnergy here and is written back from
            // getChargeEnergy.
            analysis.setChargeEnergy(cursor.isNull(cursor.getColumnIndex("TOT_RECHARGED_AH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_RECHARGED_AH")));
            // TOT_CONSUMED_KWH goes through setEnergyOut here and comes back from getEnergyOut in
            // toContentValues.
            analysis.setEnergyOut(cursor.isNull(cursor.getColumnIndex("TOT_CONSUMED_KWH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_CONSUMED_KWH")));
            analysis.setEngineChargedKwh(cursor.isNull(cursor.getColumnIndex("TOT_ICE_CHARGED_KWH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_ICE_CHARGED_KWH")));
            analysis.setRegeneratedKwh(cursor.isNull(cursor.getColumnIndex("TOT_REGENERATED_KWH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_REGENERATED_KWH")));
            // TOT_RECHARGED_KWH pairs with getChargeEnergyStoredValue on the writing side.
            analysis.setChargeEnergyStored(cursor.isNull(cursor.getColumnIndex("TOT_RECHARGED_KWH")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_RECHARGED_KWH")));
            // TOT_CONSUMED_KWH_NO_CHARGE goes through setEnergyBalance and is written back from
            // getEnergyBalance.
            analysis.setEnergyBalance(cursor.isNull(cursor.getColumnIndex("TOT_CONSUMED_KWH_NO_CHARGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_CONSUMED_KWH_NO_CHARGE")));
            analysis.setFuelLitres(cursor.isNull(cursor.getColumnIndex("TOT_CONSUMED_LT")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_CONSUMED_LT")));
            // TOT_ICE_FIRED is an integer count; NULL becomes -9999 and the writer stores values
            // above -9999 only.
            analysis.setEngineStartCount(cursor.isNull(cursor.getColumnIndex("TOT_ICE_FIRED")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("TOT_ICE_FIRED")));
            analysis.setMaxCoolantTemp(cursor.isNull(cursor.getColumnIndex("MAX_COOLANT_TEMP")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_COOLANT_TEMP")));
            analysis.setMinBatteryVoltage(cursor.isNull(cursor.getColumnIndex("MIN_BATTERY_VOLTAGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MIN_BATTERY_VOLTAGE")));
            analysis.setMaxBatteryVoltage(cursor.isNull(cursor.getColumnIndex("MAX_BATTERY_VOLTAGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_BATTERY_VOLTAGE")));
            // The four battery power maxima go through update methods, not setters; the writer
            // reads them back from getMaxInPowerValue, getMaxOutPower, getMaxDischargePower and
            // getMaxChargePower.
            analysis.updateMaxInPower(cursor.isNull(cursor.getColumnIndex("MAX_BATTERY_INPUT")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_BATTERY_INPUT")));
            analysis.updateMaxOutPower(cursor.isNull(cursor.getColumnIndex("MAX_BATTERY_OUTPUT")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_BATTERY_OUTPUT")));
            // MAX_BATTERY_OBS_INPUT pairs with updateMaxDischargePower here and
            // getMaxDischargePower in the writer.
            analysis.updateMaxDischargePower(cursor.isNull(cursor.getColumnIndex("MAX_BATTERY_OBS_INPUT")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_BATTERY_OBS_INPUT")));
            // MAX_BATTERY_OBS_OUTPUT pairs with updateMaxChargePower here and getMaxChargePower in
            // the writer.
            analysis.updateMaxChargePower(cursor.isNull(cursor.getColumnIndex("MAX_BATTERY_OBS_OUTPUT")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_BATTERY_OBS_OUTPUT")));
            // The three MAX_*_MOTOR_POWER columns are integers and go into the torque setters; the
            // writer reads them from the matching torque getters.
            analysis.setMaxFrontMotorTorque(cursor.isNull(cursor.getColumnIndex("MAX_FRONT_MOTOR_POWER")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_FRONT_MOTOR_POWER")));
            analysis.setMaxRearMotorTorque(cursor.isNull(cursor.getColumnIndex("MAX_REAR_MOTOR_POWER")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_REAR_MOTOR_POWER")));
            analysis.setMaxMotorTorque(cursor.isNull(cursor.getColumnIndex("MAX_COMB_MOTOR_POWER")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_COMB_MOTOR_POWER")));
            // TOT_KMS_EV_1ST_CHARGE goes through setDrivingDistance and TOT_KMS_EV through
            // setTravelDistance; the writer reads them back from getDrivingDistance and
            // getTravelDistance.
            analysis.setDrivingDistance(cursor.isNull(cursor.getColumnIndex("TOT_KMS_EV_1ST_CHARGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_KMS_EV_1ST_CHARGE")));
            analysis.setTravelDistance(cursor.isNull(cursor.getColumnIndex("TOT_KMS_EV")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("TOT_KMS_EV")));
            analysis.setRefillOdometer(cursor.isNull(cursor.getColumnIndex("REFILL_ODOMETER")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("REFILL_ODOMETER")));
            // PCT_FUEL_LEVEL goes through updateFuelLevel here and is written back from
            // getAverageFuelLevel.
            analysis.updateFuelLevel(cursor.isNull(cursor.getColumnIndex("PCT_FUEL_LEVEL")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("PCT_FUEL_LEVEL")));
            // The TIME_ columns are read as long with the long marker -9999L; setStoppedTimeMs and
            // the setters below it take the stored number unchanged.
            analysis.setStoppedTimeMs(cursor.isNull(cursor.getColumnIndex("TIME_STOPPED")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("TIME_STOPPED")));
            analysis.setEngineTimeMs(cursor.isNull(cursor.getColumnIndex("TIME_NON_ELECTRIC")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("TIME_NON_ELECTRIC")));
            analysis.setElectricTimeMs(cursor.isNull(cursor.getColumnIndex("TIME_ELECTRIC")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("TIME_ELECTRIC")));
            analysis.setGlideTimeMs(cursor.isNull(cursor.getColumnIndex("TIME_GLIDE")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("TIME_GLIDE")));
            analysis.setRegenBrakeTimeMs(cursor.isNull(cursor.getColumnIndex("TIME_REGEN_BRAKE")) ?
                    -9999L : cursor.getLong(cursor.getColumnIndex("TIME_REGEN_BRAKE")));
            // MAX_MOTOR_REGEN_BRAKE and AVG_MOTOR_REGEN_BRAKE map to setPeakRegenPower and
            // setAverageRegenPower, written back from the matching getters.
            analysis.setPeakRegenPower(cursor.isNull(cursor.getColumnIndex("MAX_MOTOR_REGEN_BRAKE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_MOTOR_REGEN_BRAKE")));
            analysis.setAverageRegenPower(cursor.isNull(cursor.getColumnIndex("AVG_MOTOR_REGEN_BRAKE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("AVG_MOTOR_REGEN_BRAKE")));
            // AVG_MOTOR_RATIO goes through addFrontTorqueShare here and is written back from
            // getFrontTorqueShare.
            analysis.addFrontTorqueShare(cursor.isNull(cursor.getColumnIndex("AVG_MOTOR_RATIO")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("AVG_MOTOR_RATIO")));
            // AVG_WHEEL_RATIO goes through addRearTorqueShare here and is written back from
            // getRearTorqueShare.
            analysis.addRearTorqueShare(cursor.isNull(cursor.getColumnIndex("AVG_WHEEL_RATIO")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("AVG_WHEEL_RATIO")));
            // Cell and module identifiers are integers and use -9999 for a NULL, like the values
            // they identify.
            analysis.setMinCellVoltageId(cursor.isNull(cursor.getColumnIndex("MIN_CELL_VOLTAGE_ID")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MIN_CELL_VOLTAGE_ID")));
            // MIN_CELL_VOLTAGE goes through updateMinCellVoltage and is written back from
            // getMinCellVoltage.
            analysis.updateMinCellVoltage(cursor.isNull(cursor.getColumnIndex("MIN_CELL_VOLTAGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MIN_CELL_VOLTAGE")));
            analysis.setCellMaxVoltageId(cursor.isNull(cursor.getColumnIndex("MAX_CELL_VOLTAGE_ID")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_CELL_VOLTAGE_ID")));
            // MAX_CELL_VOLTAGE goes through updateMaxCellVoltage and is written back from
            // getMaxCellVoltageValue.
            analysis.updateMaxCellVoltage(cursor.isNull(cursor.getColumnIndex("MAX_CELL_VOLTAGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_CELL_VOLTAGE")));
            analysis.updateMaxCellDiffVolt(cursor.isNull(cursor.getColumnIndex("MAX_CELL_DIFF_VOLTAGE")) ?
                    -9999.0F : cursor.getFloat(cursor.getColumnIndex("MAX_CELL_DIFF_VOLTAGE")));
            analysis.setMinTempModuleId(cursor.isNull(cursor.getColumnIndex("MIN_MODULE_TEMP_ID")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MIN_MODULE_TEMP_ID")));
            analysis.setMinModuleTemp(cursor.isNull(cursor.getColumnIndex("MIN_MODULE_TEMP")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MIN_MODULE_TEMP")));
            analysis.setMaxTempModuleId(cursor.isNull(cursor.getColumnIndex("MAX_MODULE_TEMP_ID")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_MODULE_TEMP_ID")));
            analysis.setMaxModuleTemp(cursor.isNull(cursor.getColumnIndex("MAX_MODULE_TEMP")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_MODULE_TEMP")));
            // AVG_MODULE_TEMP goes through addModuleTempSample here and is written back from
            // getModuleTempAverage.
            analysis.addModuleTempSample(cursor.isNull(cursor.getColumnIndex("AVG_MODULE_TEMP")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("AVG_MODULE_TEMP")));
            analysis.setCoolFanPwm(cursor.isNull(cursor.getColumnIndex("MAX_COOL_FAN_PWM_OUT")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("MAX_COOL_FAN_PWM_OUT")));
            // TOT_INTEGRATED_CURRENT pairs with setTripCounter here and getTripCounter in
            // toContentValues.
            analysis.setTripCounter(cursor.isNull(cursor.getColumnIndex("TOT_INTEGRATED_CURRENT")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("TOT_INTEGRATED_CURRENT")));
            // The cost columns are text; NULL becomes an empty string, and the writer stores
            // whatever getChargePrice and getFuelPrice return with no -9999 check.
            analysis.setChargePrice(cursor.isNull(cursor.getColumnIndex("COST_KWH")) ?
                    "" : cursor.getString(cursor.getColumnIndex("COST_KWH")));
            analysis.setFuelPrice(cursor.isNull(cursor.getColumnIndex("COST_LT")) ?
                    "" : cursor.getString(cursor.getColumnIndex("COST_LT")));
            // ID_GRP is read into setGroupId, the same setter createRecord calls with the new row
            // id after an insert.
            analysis.setGroupId(cursor.isNull(cursor.getColumnIndex("ID_GRP")) ?
                    -9999 : cursor.getInt(cursor.getColumnIndex("ID_GRP")));
            // The column is read with getInt, and the conditional widens the result to long so it
            // matches the -9999L marker and the writer's long comparison.
            analysis.setObdCommandCount(cursor.isNull(cursor.getColumnIndex("TOT_OBD_COMMANDS")) ?
                    -9999L : cursor.getInt(cursor.getColumnIndex("TOT_OBD_COMMANDS")));
            analysis.setObdErrorCount(cursor.isNull(cursor.getColumnIndex("TOT_OBD_ERRORS")) ?
                    -9999L : cursor.getInt(cursor.getColumnIndex("TOT_OBD_ERRORS")));
            // A NULL observation becomes an empty string.
            analysis.setStatusMessage(cursor.isNull(cursor.getColumnIndex("TXT_OBSERVATION")) ?
                    "" : cursor.getString(cursor.getColumnIndex("TXT_OBSERVATION")));
            // No null check here: only a stored 1 yields true, and toContentValues always writes 1
            // or 0.
            analysis.setSynced(cursor.getInt(cursor.getColumnIndex("FLAG_SYNCED")) == 1);
            // TOT_TRIPS is not in the newest schema or in COLUMN_NAMES, so it is present only when
            // a caller's projection supplies a column by that name. The != -1 test comes first so
            // that isNull is never asked about a missing column; when the column is absent or NULL
            // the value defaults to "1", otherwise the count is passed as text, for example 7
            // becomes "7".
            analysis.applyValue("TOT_TRIPS", (cursor.getColumnIndex("TOT_TRIPS") != -1) && !cursor.isNull(cursor.getColumnIndex("TOT_TRIPS")) ?
                    String.valueOf(cursor.getInt(cursor.getColumnIndex("TOT_TRIPS"))) : "1");
            // Same optional pattern as TOT_TRIPS, defaulting to "0"; a float read of 2.5 is passed
            // on as the string "2.5".
            analysis.applyValue("TOT_RECHARGED_AH_DURING", (cursor.getColumnIndex("TOT_RECHARGED_AH_DURING") != -1) && !cursor.isNull(cursor.getColumnIndex("TOT_RECHARGED_AH_DURING")) ?
                    String.valueOf(cursor.getFloat(cursor.getColumnIndex("TOT_RECHARGED_AH_DURING"))) : "0");
            // Same as the ampere-hour line above, for the kilowatt-hour total.
            analysis.applyValue("TOT_RECHARGED_KWH_DURING", (cursor.getColumnIndex("TOT_RECHARGED_KWH_DURING") != -1) && !cursor.isNull(cursor.getColumnIndex("TOT_RECHARGED_KWH_DURING")) ?
                    String.valueOf(cursor.getFloat(cursor.getColumnIndex("TOT_RECHARGED_KWH_DURING"))) : "0");
            // A fresh object is returned for each row, so the list built by readRecords3 shares
            // nothing between rows.
            return analysis;
        }
        // Reached only for a null cursor; readRecords3 calls this method only after moveToFirst
        // has succeeded.
        return null;
    }

    /**
     * A null VIN is stored as an empty string. Every other field keeps whatever a new VehicleStats
     * holds, and since START_DATE is not null in the schema, the insert only succeeds if that
     * object's trip start is set.
     */
    public VehicleStats createRecordForVin(String vin) {
        VehicleStats analysis = new VehicleStats();
        analysis.setVin(vin == null ? "" : vin);
        return createRecord(analysis);
    }

    /**
     * Returns the same object it was given, with its record id set, when the insert succeeds, and
     * null when a SQL error occurs. A null argument is replaced by a new VehicleStats with an
     * empty app id.
     */
    public VehicleStats createRecord(VehicleStats analysis) {
        String TAG = TripLogStore.TAG + ".createRecord()";
        VehicleStats result = null;
        try {
            if (analysis == null) {
                analysis = new VehicleStats();
                analysis.setAppId("");
            }
            // Begun only after the null argument has been replaced, so the transaction is not
            // opened on the path that only builds the default object.
            database.beginTransaction();

            // insertOrThrow raises on failure instead of returning -1, which routes failures into
            // the catch blocks below. The values include ID: a null record id lets SQLite assign
            // the next id, while an id already in the table raises a constraint error and the
            // method returns null.
            long insertId = database.insertOrThrow("phevwd_trip_logs", null, toContentValues(analysis));
            // Marks the transaction for commit; the actual commit happens in endTransaction in the
            // finally block, and any exception before this line leaves it unmarked so it rolls
            // back.
            database.setTransactionSuccessful();
            // The row id returned by the insert becomes the object's record id, so later
            // updateRecord calls target this row.
            analysis.setRecordId((int) insertId);
            result = analysis;
            // setGroupId is the same setter the reader uses for ID_GRP. It runs after the
            // insert, so the stored ID_GRP keeps the value it had when toContentValues ran. Only
            // the returned object carries the new id there until the next update.
            analysis.setGroupId((int) insertId);
        } catch (SQLiteConstraintException ex) {
            // Caught before the general SQLException because it is a subclass; both paths only
            // log, and result stays null. A null START_DATE lands here because of the column's not
            // null rule.
            Log.e(TAG, "SQLiteConstraintException: " + ex.getMessage());
        } catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
        } finally {
            if (database != null) {
                // Runs on success and failure alike: it commits when setTransactionSuccessful was
                // reached and rolls back otherwise, so the begin/end pair stays balanced.
                database.endTransaction();
            }
        }
        return result;
    }

    /**
     * The where clause is passed as literal SQL with no bound arguments, so any values must be
     * written into it. A null clause deletes every row. The result is true only when at least one
     * row was removed; a clause that matches nothing returns false, the same as a SQL error.
     */
    public boolean deleteRecords3(String whereClause) {
        String TAG = TripLogStore.TAG + ".deleteRecords()";

        boolean result = false;
        try {
            database.beginTransaction();
            // Returns how many rows were removed, which decides the boolean below.
            int count = database.delete("phevwd_trip_logs", whereClause, null);
            database.setTransactionSuccessful();
            if (count != 0) {
                result = true;
            }
        } catch (SQLException ex) {
            // Only logs; the transaction is not marked successful, so endTransaction rolls back
            // and the method returns false.
            Log.e(TAG, "SQLException: " + ex.getMessage());
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return result;
    }

    /**
     * Builds one entry per name in COLUMN_NAMES. Numeric fields are written only when strictly
     * greater than -9999 in their own type, and anything at or below it is stored as NULL. For
     * example a start odometer of 15234.7 is stored as is, while -9999.0 is stored as NULL and
     * reads back as -9999.0F. Text fields and FLAG_SYNCED have no such check.
     */
    public ContentValues toContentValues(VehicleStats analysis) {
        ContentValues values = new ContentValues();
        // ID is always included; createRecord sends it to the insert, while updateRecords2 moves
        // it out of the values and into the where clause.
        values.put("ID", analysis.getRecordId());
        values.put("VIN", analysis.getVin());
        values.put("ID_APP", analysis.getAppId());
        // Dates are stored as epoch milliseconds; a null trip start becomes NULL, which the not
        // null START_DATE column rejects on insert and on update.
        values.put("START_DATE", analysis.getTripStart() != null ? analysis.getTripStart().getTime() : null);
        // Unlike the numeric fields, the date checks only for null, so any non-null Date, whatever
        // its time value, is stored as its milliseconds.
        values.put("END_DATE", analysis.getLastSampleTime() != null ? analysis.getLastSampleTime().getTime() : null);
        values.put("START_ODOMETER", analysis.getStartOdometer() > -9999.0F ? analysis.getStartOdometer() : null);
        values.put("END_ODOMETER", analysis.getOdometerValue() > -9999.0F ? analysis.getOdometerValue() : null);
        values.put("AVG_SPEED", analysis.getAverageSpeedValue() > -9999.0F ? analysis.getAverageSpeedValue() : null);
        // Integer fields use the int comparison, so a max speed of 0 is stored as 0 and only
        // values at or below -9999 become NULL.
        values.put("MAX_SPEED", analysis.getMaxSpeedReached() > -9999 ? analysis.getMaxSpeedReached() : null);
        values.put("TOT_BATTERY_CHARGE", analysis.getBatteryCharge() > -9999.0F ? analysis.getBatteryCharge() : null);
        values.put("START_LATITUDE", analysis.getMinLatitude() > -9999.0F ? analysis.getMinLatitude() : null);
        values.put("START_LONGITUDE", analysis.getMaxLongitude() > -9999.0F ? analysis.getMaxLongitude() : null);
        values.put("END_LATITUDE", analysis.getMaxLatitude() > -9999.0F ? analysis.getMaxLatitude() : null);
        values.put("END_LONGITUDE", analysis.getMinLongitude() > -9999.0F ? analysis.getMinLongitude() : null);
        values.put("TOT_CLIMB", analysis.getTotalClimb() > -9999 ? analysis.getTotalClimb() : null);
        values.put("TOT_DESCENT", analysis.getTotalDescent() > -9999 ? analysis.getTotalDescent() : null);
        // The altitude getters are compared as floats even though the columns are integers; SQLite
        // stores the value passed in.
        values.put("MIN_ALTITUDE", analysis.getMinAltitude() > -9999.0F ? analysis.getMinAltitude() : null);
        values.put("MAX_ALTITUDE", analysis.getMaxAltitude() > -9999.0F ? analysis.getMaxAltitude() : null);
        values.put("TOT_CONSUMED_AH", analysis.getConsumedAh() > -9999.0F ? analysis.getConsumedAh() : null);
        values.put("TOT_ICE_CHARGED_AH", analysis.getEngineChargedAh() > -9999.0F ? analysis.getEngineChargedAh() : null);
        values.put("TOT_REGENERATED_AH", analysis.getRegeneratedAh() > -9999.0F ? analysis.getRegeneratedAh() : null);
        values.put("TOT_RECHARGED_AH", analysis.getChargeEnergy() > -9999.0F ? analysis.getChargeEnergy() : null);
        values.put("TOT_CONSUMED_KWH", analysis.getEnergyOut() > -9999.0F ? analysis.getEnergyOut() : null);
        values.put("TOT_ICE_CHARGED_KWH", analysis.getEngineChargedKwh() > -9999.0F ? analysis.getEngineChargedKwh() : null);
        values.put("TOT_REGENERATED_KWH", analysis.getRegeneratedKwh() > -9999.0F ? analysis.getRegeneratedKwh() : null);
        values.put("TOT_RECHARGED_KWH", analysis.getChargeEnergyStoredValue() > -9999.0F ? analysis.getChargeEnergyStoredValue() : null);
        values.put("TOT_CONSUMED_KWH_NO_CHARGE", analysis.getEnergyBalance() > -9999.0F ? analysis.getEnergyBalance() : null);
        values.put("TOT_CONSUMED_LT", analysis.getFuelLitres() > -9999.0F ? analysis.getFuelLitres() : null);
        values.put("TOT_ICE_FIRED", analysis.getEngineStartCount() > -9999 ? analysis.getEngineStartCount() : null);
        values.put("MAX_COOLANT_TEMP", analysis.getMaxCoolantTemp() > -9999 ? analysis.getMaxCoolantTemp() : null);
        values.put("MIN_BATTERY_VOLTAGE", analysis.getMinBatteryVoltage() > -9999.0F ? analysis.getMinBatteryVoltage() : null);
        values.put("MAX_BATTERY_VOLTAGE", analysis.getMaxBatteryVoltage() > -9999.0F ? analysis.getMaxBatteryVoltage() : null);
        values.put("MAX_BATTERY_INPUT", analysis.getMaxInPowerValue() > -9999.0F ? analysis.getMaxInPowerValue() : null);
        values.put("MAX_BATTERY_OUTPUT", analysis.getMaxOutPower() > -9999.0F ? analysis.getMaxOutPower() : null);
        values.put("MAX_BATTERY_OBS_INPUT", analysis.getMaxDischargePower() > -9999.0F ? analysis.getMaxDischargePower() : null);
        values.put("MAX_BATTERY_OBS_OUTPUT", analysis.getMaxChargePower() > -9999.0F ? analysis.getMaxChargePower() : null);
        values.put("MAX_FRONT_MOTOR_POWER", analysis.getMaxFrontMotorTorqueValue() > -9999 ? analysis.getMaxFrontMotorTorqueValue() : null);
        values.put("MAX_REAR_MOTOR_POWER", analysis.getMaxRearMotorTorque() > -9999 ? analysis.getMaxRearMotorTorque() : null);
        values.put("MAX_COMB_MOTOR_POWER", analysis.getMaxMotorTorque() > -9999 ? analysis.getMaxMotorTorque() : null);
        values.put("TOT_KMS_EV_1ST_CHARGE", analysis.getDrivingDistance() > -9999.0F ? analysis.getDrivingDistance() : null);
        values.put("TOT_KMS_EV", analysis.getTravelDistance() > -9999.0F ? analysis.getTravelDistance() : null);
        values.put("REFILL_ODOMETER", analysis.getRefillOdometer() > -9999.0F ? analysis.getRefillOdometer() : null);
        values.put("PCT_FUEL_LEVEL", analysis.getAverageFuelLevel() > -9999.0F ? analysis.getAverageFuelLevel() : null);
        // The time fields are compared as long against -9999L.
        values.put("TIME_STOPPED", analysis.getStoppedTimeMs() > -9999L ? analysis.getStoppedTimeMs() : null);
        values.put("TIME_NON_ELECTRIC", analysis.getEngineTimeMs() > -9999L ? analysis.getEngineTimeMs() : null);
        values.put("TIME_ELECTRIC", analysis.getElectricTimeMs() > -9999L ? analysis.getElectricTimeMs() : null);
        values.put("TIME_GLIDE", analysis.getGlideTimeMs() > -9999L ? analysis.getGlideTimeMs() : null);
        values.put("TIME_REGEN_BRAKE", analysis.getRegenBrakeTimeMs() > -9999L ? analysis.getRegenBrakeTimeMs() : null);
        values.put("MAX_MOTOR_REGEN_BRAKE", analysis.getPeakRegenPower() > -9999.0F ? analysis.getPeakRegenPower() : null);
        values.put("AVG_MOTOR_REGEN_BRAKE", analysis.getAverageRegenPower() > -9999.0F ? analysis.getAverageRegenPower() : null);
        values.put("AVG_MOTOR_RATIO", analysis.getFrontTorqueShare() > -9999.0F ? analysis.getFrontTorqueShare() : null);
        values.put("AVG_WHEEL_RATIO", analysis.getRearTorqueShare() > -9999.0F ? analysis.getRearTorqueShare() : null);
        values.put("MIN_CELL_VOLTAGE_ID", analysis.getMinCellVoltageId() > -9999 ? analysis.getMinCellVoltageId() : null);
        values.put("MIN_CELL_VOLTAGE", analysis.getMinCellVoltage() > -9999.0F ? analysis.getMinCellVoltage() : null);
        values.put("MAX_CELL_VOLTAGE_ID", analysis.getCellMaxVoltageId() > -9999 ? analysis.getCellMaxVoltageId() : null);
        values.put("MAX_CELL_VOLTAGE", analysis.getMaxCellVoltageValue() > -9999.0F ? analysis.getMaxCellVoltageValue() : null);
        values.put("MAX_CELL_DIFF_VOLTAGE", analysis.getMaxCellDiffVolt() > -9999.0F ? analysis.getMaxCellDiffVolt() : null);
        values.put("MIN_MODULE_TEMP_ID", analysis.getMinTempModuleId() > -9999 ? analysis.getMinTempModuleId() : null);
        values.put("MIN_MODULE_TEMP", analysis.getMinModuleTempValue() > -9999 ? analysis.getMinModuleTempValue() : null);
        values.put("MAX_MODULE_TEMP_ID", analysis.getMaxTempModuleId() > -9999 ? analysis.getMaxTempModuleId() : null);
        values.put("MAX_MODULE_TEMP", analysis.getMaxModuleTemp() > -9999 ? analysis.getMaxModuleTemp() : null);
        values.put("AVG_MODULE_TEMP", analysis.getModuleTempAverage() > -9999 ? analysis.getModuleTempAverage() : null);
        values.put("MAX_COOL_FAN_PWM_OUT", analysis.getCoolFanPwm() > -9999 ? analysis.getCoolFanPwm() : null);
        values.put("TOT_INTEGRATED_CURRENT", analysis.getTripCounter() > -9999 ? analysis.getTripCounter() : null);
        // The cost strings are written exactly as returned, so a null from the getter is stored as
        // NULL and an empty string is stored as empty.
        values.put("COST_KWH", analysis.getChargePrice());
        values.put("COST_LT", analysis.getFuelPrice());
        // After createRecord, the object's group id has been set to its own row id, so the first
        // update writes that id into ID_GRP.
        values.put("ID_GRP", analysis.getGroupId() > -9999 ? analysis.getGroupId() : null);
        // Command and error counts are long on the object and compared against -9999L.
        values.put("TOT_OBD_COMMANDS", analysis.getObdCommandCount() > -9999L ? analysis.getObdCommandCount() : null);
        values.put("TOT_OBD_ERRORS", analysis.getObdErrorCount() > -9999L ? analysis.getObdErrorCount() : null);
        // The observation text is written with no marker check.
        values.put("TXT_OBSERVATION", analysis.getStatusMessageValue());
        // Stored as 1 or 0, matching the reader's test for exactly 1.
        values.put("FLAG_SYNCED", analysis.isSynced() ? 1 : 0);
        return values;
    }

    /**
     * All arguments may be null: a null projection means COLUMN_NAMES and a null order means the
     * default below, while the other clauses go straight to the query. Because the reader looks up
     * every column in COLUMN_NAMES, a custom projection must include all of them and may add extra
     * named columns such as TOT_TRIPS. Selection is literal SQL with no bound arguments. The
     * result is an empty list both when nothing matches and when a SQL error occurs.
     */
    public List<VehicleStats> readRecords3(String[] columnNames, String selection, String groupBy, String having, String orderBy, String limit) {
        String TAG = TripLogStore.TAG + ".readRecords()";
        List<VehicleStats> analises = new ArrayList<VehicleStats>();
        Cursor cursor = null;
        try {
            if (columnNames == null) columnNames = COLUMN_NAMES;
            // Highest start odometer first, with ties broken by the later start date; for
            // odometers 1500 and 1200 the 1500 row comes first. SQLite sorts NULL below any
            // number, so under DESC rows with no odometer come last.
            if (orderBy == null) orderBy = "START_ODOMETER DESC, START_DATE DESC";
            cursor = database.query("phevwd_trip_logs", columnNames, selection, null, groupBy, having, orderBy, limit);
            // The query is logged after it runs but before any row is read.
            settings.logDebug(TripLogStore.TAG, Arrays.toString(columnNames) + ' ' + selection + ' ' + groupBy + ' ' + orderBy);
            // moveToFirst returns false for an empty result, so the loop body never runs and the
            // list stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    analises.add(getRecordFromCursor3(cursor));
                } while (cursor.moveToNext());
            }

        } catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
            // Rows mapped before the error are discarded, so callers never receive a partial list.
            analises.clear();
        } finally {
            // Closed on every path, including after an error partway through mapping.
            if (cursor != null) cursor.close();
        }
        return analises;
    }

    /**
     * Builds "UPDATE phevwd_trip_logs SET <field> WHERE <value>", so field must be a complete
     * assignment such as FLAG_SYNCED=1 and value a complete condition such as ID=5. It runs
     * outside any transaction, and true only means the statement executed, not that any row
     * matched. Any exception is swallowed and returned as false.
     */
    public boolean updateWithSql(String field, String value) {
        try {
            database.execSQL("UPDATE phevwd_trip_logs SET " + field + " WHERE " + value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The where clause is literal SQL. When the values carry an ID, the condition ID=<id> is
     * appended with AND; for example ID 42 with clause "VIN='X'" becomes "VIN='X' AND ID=42", and
     * an empty clause becomes just "ID=42". The ID key is then removed from the caller's
     * ContentValues object, so the primary key is never rewritten and the caller's object changes.
     * Returns true only when at least one row changed.
     */
    public boolean updateRecords2(ContentValues values, String whereClause) {
        String TAG = TripLogStore.TAG + ".updateRecords()";
        boolean result = false;
        // A null clause is turned into an empty one so the string checks and appends below can
        // run; an empty clause with no ID leaves the update unrestricted, so every row changes.
        if (whereClause == null) {
            whereClause = "";
        }
        try {
            if (values.containsKey("ID")) {
                if (!whereClause.equals("")) {
                    whereClause += " AND ";
                }
                // A null ID value produces "ID=null", which SQL matches to no row, so the update
                // changes nothing and the method returns false.
                whereClause += "ID=" + values.getAsInteger("ID");
                values.remove("ID");
            }
            database.beginTransaction();
            // Returns the number of changed rows, which decides the result below.
            int count = database.update("phevwd_trip_logs", values, whereClause, null);
            database.setTransactionSuccessful();
            if (count > 0) {
                result = true;
            }
        } catch (SQLiteConstraintException ex) {
            // Both handlers only log; the unmarked transaction rolls back in the finally block and
            // the method returns false.
            Log.e(TAG, "SQLiteConstraintException: " + ex.getMessage());
        } catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return result;
    }

    /**
     * Passes an empty clause, so only the record's own ID limits which row is overwritten.
     */
    public boolean updateRecord(VehicleStats analysis) {
        return updateRecord(analysis, "");
    }

    /**
     * Rewrites every column of the matching row from the object, so fields at or below -9999
     * overwrite stored values with NULL. A null record id stops the call with a RuntimeException
     * before any SQL runs; an extra where clause can only narrow the match further.
     */
    public boolean updateRecord(VehicleStats analysis, String where) {
        String TAG = TripLogStore.TAG + ".updateRecords()";
        assertOrThrow(analysis.getRecordId() != null, TAG, "record id cannot be null");
        return updateRecords2(toContentValues(analysis), where);
    }
}
