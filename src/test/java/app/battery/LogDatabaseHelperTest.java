/*
 * Runs LogDatabaseHelper on a Robolectric SQLite file. The tests cover creation at version 11 with
 * three log tables, the cleanup of bad rows on open, backup to and restore from the Downloads
 * backups folder, and upgrades of version 1, 2 and 8 layouts in place or on restore. Rows are
 * inserted straight through ContentValues or execSQL, bypassing the stores, while reads go through
 * BatteryLogStore and TripLogStore, so the assertions see what the app sees. LogDbReset runs
 * around each test and, inside tests, forces the helper to reopen its file.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.obd.core.data.TripColumn;
import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseHelperTest {

    private Context context;
    private LogDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        LogDbReset.reset();
        context = RuntimeEnvironment.getApplication();
        helper = LogDatabaseHelper.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        LogDbReset.reset();
    }

    private static long count(String table) {
        // Counts through the helper's current database, so the count sees the live file after a
        // reopen or a restore.
        return DatabaseUtils.queryNumEntries(LogDatabaseHelper.getDatabase(), table);
    }

    /**
     * Inserts a minimal battery row with only date, VIN and odometer. insertOrThrow makes a
     * rejected insert fail the test at once.
     */
    private static void insertBattery(SQLiteDatabase db, String vin, int odometer) {
        ContentValues row = new ContentValues();
        row.put("DATE", 1600000000000L);
        row.put("VIN", vin);
        row.put("ODOMETER", odometer);
        db.insertOrThrow("phevwd_battery_logs", null, row);
    }

    /**
     * Every trip spans the same 600000 ms (ten-minute) window. Only the VIN and the two odometers
     * vary.
     */
    private static void insertTrip(SQLiteDatabase db, String vin, int start, int end) {
        ContentValues row = new ContentValues();
        row.put("VIN", vin);
        row.put("START_DATE", 1600000000000L);
        row.put("END_DATE", 1600000600000L);
        row.put("START_ODOMETER", start);
        row.put("END_ODOMETER", end);
        db.insertOrThrow("phevwd_trip_logs", null, row);
    }

    @Test
    public void createsTheLogDatabaseAndCleansBadRowsOnOpen() throws Exception {
        SQLiteDatabase db = LogDatabaseHelper.getDatabase();
        assertEquals(11, db.getVersion());
        assertTrue(context.getDatabasePath("phevwd_logs.db").exists());
        assertTrue(helper.tableExists("phevwd_battery_logs"));
        assertTrue(helper.tableExists("phevwd_trip_logs"));
        assertTrue(helper.tableExists("phevwd_dtcode_logs"));

        // Only the first battery row and the first trip are valid. A blank VIN, a negative
        // odometer, a zero-distance trip (1010 to 1010), an empty VIN and a negative start
        // odometer are all expected to be deleted on reopen.
        insertBattery(db, "TESTVIN0000000001", 1000);
        insertBattery(db, " ", 1000);
        insertBattery(db, "TESTVIN0000000001", -5);
        insertTrip(db, "TESTVIN0000000001", 1000, 1010);
        insertTrip(db, "TESTVIN0000000001", 1010, 1010);
        insertTrip(db, "", 1010, 1020);
        insertTrip(db, "TESTVIN0000000001", -1, 1020);

        // The cleanup runs when the file is opened, so counts are checked only after getInstance
        // has opened it again.
        LogDbReset.reset();
        LogDatabaseHelper.getInstance(context);

        assertEquals(1, count("phevwd_battery_logs"));
        assertEquals(1, count("phevwd_trip_logs"));
    }

    @Test
    public void backsUpTruncatesAndRestoresByMergeAlsoFromAnOlderSchema() throws Exception {
        String dirname = context.getString(R.string.default_dirname_logging);
        File backups = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                dirname + File.separator + "backups");
        BatteryLogStore batteries = BatteryLogStore.getInstance(context);
        TripLogStore trips = TripLogStore.getInstance(context);

        BatteryData check = new BatteryData();
        check.putValue(TripColumn.VIN.name(), "TESTVIN0000000001");
        check.putInt(TripColumn.ODOMETER.name(), 1000);
        // Saved as synced, so the restore can be seen to clear the flag on rows it brings back.
        check.setSynced(true);
        batteries.createRecord2(check);
        insertTrip(LogDatabaseHelper.getDatabase(), "TESTVIN0000000001", 1000, 1010);

        assertTrue(helper.backupDatabase(dirname, "full.db"));
        assertTrue(new File(backups, "full.db").length() > 0);

        // truncating backs up first, then empties every log table
        assertTrue(helper.truncateLogTables());
        assertEquals(0, count("phevwd_battery_logs"));
        assertEquals(0, count("phevwd_trip_logs"));
        // There are two files: full.db and the backup that truncation made of its own.
        assertEquals(2, backups.list().length);

        // a check made after the backup is kept by the merge
        BatteryData later = new BatteryData();
        later.putValue(TripColumn.VIN.name(), "TESTVIN0000000001");
        later.putInt(TripColumn.ODOMETER.name(), 2000);
        batteries.createRecord2(later);

        // Restore merges instead of replacing: the 2000 row made after the backup stays, and the
        // 1000 row comes back from the file.
        assertTrue(helper.restoreBackup(dirname, "full.db"));
        List<BatteryData> restored = batteries.readRecords2(null, null, null, null, null, null);
        assertEquals(2, restored.size());
        assertEquals(2000, restored.get(0).getOdometerValue());
        assertEquals(1000, restored.get(1).getOdometerValue());
        // A row brought back by restore is unsynced, even though it was saved synced.
        assertTrue(!restored.get(1).isSynced());
        assertEquals(1, count("phevwd_trip_logs"));

        // a backup written by the version 2 layout is upgraded, then merged
        writeVersion2Backup(new File(backups, "old.db"), "TESTVIN0000000002");
        assertTrue(helper.restoreBackup(dirname, "old.db"));
        List<BatteryData> merged = batteries.readRecords2(null, "VIN='TESTVIN0000000002'", null, null, null, null);
        assertEquals(1, merged.size());
        assertEquals(500, merged.get(0).getOdometerValue());
        // The version 2 TYPE column of 2 comes back as record type 2, and capacity carries over
        // unchanged.
        assertEquals(38.5f, merged.get(0).getFloat(TripColumn.BATTERY_CAPACITY.name()), 0.001f);
        assertEquals(2, merged.get(0).getRecordType());
        // Merging the old backup leaves the existing VIN's two checks alone.
        assertEquals(2, batteries.readRecords2(null, "VIN='TESTVIN0000000001'", null, null, null, null).size());
        List<VehicleStats> oldTrips = trips.readRecords3(null, "VIN='TESTVIN0000000002'", null, null, null, null);
        assertEquals(1, oldTrips.size());
        // END_ODOMETER 250 becomes the odometer value. ELECTRIC_PCT 75 of the 600000 ms trip gives
        // 0.75 × 600000 = 450000 ms of electric time.
        assertEquals(250f, oldTrips.get(0).getOdometerValue(), 0.001f);
        assertEquals(6.0f, oldTrips.get(0).getConsumedAh(), 0.001f);
        assertEquals(30.0f, oldTrips.get(0).getTravelDistance(), 0.001f);
        assertEquals(450000L, oldTrips.get(0).getElectricTimeMs());
        assertEquals(2, count("phevwd_trip_logs"));

        // the upgrade can run again for another old backup
        writeVersion2Backup(new File(backups, "old2.db"), "TESTVIN0000000003");
        assertTrue(helper.restoreBackup(dirname, "old2.db"));
        assertEquals(3, count("phevwd_trip_logs"));
    }

    /**
     * Writes a backup with the helper's own version 2 layout, one battery row and one trip row,
     * and tags the file version 2, so restore has to upgrade it before merging.
     */
    private void writeVersion2Backup(File file, String vin) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        helper.createTables(old, "", 2);
        ContentValues battery = new ContentValues();
        battery.put("DATE", 1500000000000L);
        battery.put("VIN", vin);
        battery.put("TYPE", 2);
        battery.put("ODOMETER", 500);
        battery.put("BATTERY_CAPACITY", 38.5f);
        old.insertOrThrow("phevwd_battery_logs", null, battery);
        ContentValues trip = new ContentValues();
        trip.put("VIN", vin);
        trip.put("START_DATE", 1500000000000L);
        trip.put("END_DATE", 1500000600000L);
        trip.put("START_ODOMETER", 200);
        trip.put("END_ODOMETER", 250);
        trip.put("BATTERY_CONSUMED", 6.0f);
        trip.put("ELECTRIC_PCT", 75);
        trip.put("DISTANCE_EV_TOTAL", 30.0f);
        old.insertOrThrow("phevwd_trip_logs", null, trip);
        old.setVersion(2);
        old.close();
    }

    /**
     * This is the folder backupDatabase writes to. mkdirs is needed because some tests write here
     * before any backup has created it.
     */
    private File backupFile(String name) {
        File backups = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getString(R.string.default_dirname_logging) + File.separator + "backups");
        backups.mkdirs();
        return new File(backups, name);
    }

    /**
     * Builds the version 1 schema by hand, without createTables, with one battery row at odometer
     * 100 and one trip from 100 to 120.
     */
    private static void writeVersion1Database(File file, String vin) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE phevwd_battery_logs (ID INTEGER PRIMARY KEY AUTOINCREMENT, DATE, VIN, ODOMETER, "
                + "BATTERY_SOC, BATTERY_SOC_DISPLAY, BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, BATTERY_CURRENT, "
                + "BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, "
                + "MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, BATTERY_MAX_INT_RESISTANCE, "
                + "BATTERY_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, CELL_MAX_DIF_VOLT, "
                + "TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, OR_POWER_SUPPLY, IGCT_POWER_SUPPLY, BATTERY_COOL_FAN_PWM_OUT, "
                + "MAX_VOLT_DIF_FAIL_JUDGE, MAX_INT_RESISTANCE_DIF)");
        old.execSQL("CREATE TABLE phevwd_trip_logs (ID INTEGER PRIMARY KEY AUTOINCREMENT, VIN, START_DATE, END_DATE, "
                + "START_ODOMETER, END_ODOMETER, SPEED_AVG, SPEED_MAX, BATTERY_CHARGE, CLIMB, DESCENT, BATTERY_CONSUMED, "
                + "BATTERY_REGENERATED, MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, DISTANCE_EV, "
                + "ELECTRIC_PCT, GLIDE_PCT, EREGENERATED_PCT, KWS_PER_100KMS, LTS_PER_100KMS, SCORE)");
        old.execSQL("INSERT INTO phevwd_battery_logs (DATE, VIN, ODOMETER) VALUES (1400000000000, ?, 100)", new Object[]{vin});
        old.execSQL("INSERT INTO phevwd_trip_logs (VIN, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER) "
                + "VALUES (?, 1400000000000, 1400000600000, 100, 120)", new Object[]{vin});
        old.setVersion(1);
        old.close();
    }

    @Test
    public void upgradesAVersion1DatabaseAndRestoresAVersion1Backup() throws Exception {
        LogDbReset.reset();
        // The live file is swapped for a version 1 database before the helper opens it, so
        // getInstance has to upgrade it in place.
        context.deleteDatabase("phevwd_logs.db");
        writeVersion1Database(context.getDatabasePath("phevwd_logs.db"), "TESTVIN0000000001");
        LogDatabaseHelper upgraded = LogDatabaseHelper.getInstance(context);
        assertEquals(11, LogDatabaseHelper.getDatabase().getVersion());
        assertEquals(1, count("phevwd_battery_logs"));
        assertEquals(1, count("phevwd_trip_logs"));

        writeVersion1Database(backupFile("v1.db"), "TESTVIN0000000002");
        // The version 1 backup is upgraded on restore and adds its one row to each table.
        assertTrue(upgraded.restoreBackup(context.getString(R.string.default_dirname_logging), "v1.db"));
        assertEquals(2, count("phevwd_battery_logs"));
        assertEquals(2, count("phevwd_trip_logs"));
    }

    @Test
    public void keepsDtcodeRowsWhenAnOlderBackupIsUpgraded() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(backupFile("v8.db"), null);
        // The version 8 layout already has the dtcode table, and its row must survive the upgrade
        // to version 11.
        helper.createTables(old, "", 8);
        old.execSQL("INSERT INTO phevwd_dtcode_logs (VIN, START_ODOMETER, CODE) VALUES ('TESTVIN0000000001', 100, 'P0A80')");
        old.setVersion(8);
        old.close();
        assertTrue(helper.restoreBackup(context.getString(R.string.default_dirname_logging), "v8.db"));
        assertEquals(1, count("phevwd_dtcode_logs"));
    }

    @Test
    public void aRestoreOfANewerBackupDoesNotBlockTheNextRestore() {
        String dirname = context.getString(R.string.default_dirname_logging);
        assertTrue(helper.backupDatabase(dirname, "current.db"));
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(backupFile("newer.db"), null);
        // A file whose version is above 11 with no tables, which restore must refuse.
        newer.setVersion(12);
        newer.close();
        assertTrue(!helper.restoreBackup(dirname, "newer.db"));
        // After the refused restore, a normal restore still succeeds.
        assertTrue(helper.restoreBackup(dirname, "current.db"));
    }
}
