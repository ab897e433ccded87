/*
 * Keeps one SQLite database of battery, trip and dtcode log rows, and migrates, backs up, restores
 * and empties it. getInstance builds the single helper, and its constructor opens the database.
 * The platform then calls onConfigure, onCreate or onUpgrade when needed, and onOpen, before the
 * handle lands in a static field. restoreBackup, tableExists and truncateLogTables read that
 * field, so getInstance must finish first. createTables picks each version's layout from the
 * statement arrays of BatteryLogStore, TripLogStore and DtcodeLogSql. upgradeFromVersion steps the
 * tables up one version at a time, for the main database or a backup attached as BACKUP, and
 * backups are raw file copies under the public Downloads folder.
 */
package app.battery;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.DebugLogger;
import phev.watchdog.R;

/**
 * Single shared helper. The private constructor is reached only through getInstance, and instance
 * and database are static, so every caller in the process uses the same open connection. Opening
 * happens inside the constructor, so the first getInstance call is where any create, upgrade and
 * onOpen row cleanup runs.
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared logger used for every debug and error message below. Failures in this class are
     * reported through it and a false return rather than by throwing to the caller.
     */
    private static final DebugLogger logger = DebugLogger.getInstance();
    /**
     * Fully qualified class name, passed as the log tag on every message so entries from this
     * helper can be told apart.
     */
    private static final String tag = app.battery.LogDatabaseHelper.class.getName();
    /**
     * Set lazily by getInstance under the class lock. Once set it is never replaced, so the
     * context passed to later calls is ignored.
     */
    private static LogDatabaseHelper instance = null;
    /**
     * Writable handle returned by getWritableDatabase in the constructor. It stays null until the
     * first getInstance call completes, including while onCreate, onUpgrade and onOpen are
     * running, which is why those callbacks work on their db argument instead. restoreBackup,
     * tableExists and truncateLogTables all go through this field.
     */
    private static SQLiteDatabase database = null;
    /**
     * The application context handed in by getInstance. It supplies the string resource for the
     * backup folder name and the database file path used by backupDatabase.
     */
    private Context context;

    /**
     * Current schema version. createTables turns it into an array index counted back from the end
     * of the create statement arrays, and restoreBackup compares a backup's user_version against
     * it. upgradeFromVersion has one case for each step below it. Raising it therefore needs a new
     * last entry in each create array and a new case that reaches the new number, since a
     * fromVersion with no case returns without changes.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * File name of the main database. SQLiteOpenHelper opens it, backupDatabase copies it byte for
     * byte, and the default backup file name ends with it.
     */
    private static final String DATABASE_NAME = "phevwd_logs.db";

    /**
     * Runs each statement in array order with execSQL, logging it first. Nothing is caught here,
     * so the first failing statement throws SQLException to the caller after the earlier ones have
     * already run. Every caller wraps these calls in a try block, and nearly all pass a single
     * statement.
     */
    private void execStatements(SQLiteDatabase db, String[] statements) {
        String execStatementsTag = tag + ".execSQL()";

        for (String statement : statements) {
            logger.logDebug(tag, "Executing SQL statement: " + statement);
            db.execSQL(statement);
        }
    }

    /**
     * Synchronized on the class, so two threads cannot both see instance as null and open the
     * database twice. Only the first call's context matters: its application context is kept, and
     * the constructor's open may run every pending upgrade step before this returns.
     */
    public static synchronized LogDatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new LogDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the shared handle without opening anything. It is null if getInstance has not yet
     * completed in this process.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Merges a backup file into the live tables. The file at Downloads/dirname/backups/fileName is
     * attached as BACKUP and migrated in place if older. A first transaction replaces each table
     * the backup has with the backup's rows, while parking local rows not matched in the backup in
     * a *_copy table. A second transaction moves the parked rows back with shifted IDs and marks
     * every row unsynced. Returns false for a newer backup, a failed migration, a failed first
     * phase or any other SQLException on the way.
     */
    public boolean restoreBackup(String dirname, String fileName) {
        try {
            // Same base directory that backupDatabase writes to, so a file produced there can be
            // restored here with the same dirname.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            logger.logDebug(tag, "Path for database restore is " + path + File.separator + dirname + File.separator + "backups");

            // The path is bound as a parameter rather than spliced into the SQL text. BACKUP is
            // the alias every later statement in this method uses. SQLite refuses a second ATTACH
            // under a name already in use, which is why the early returns detach it before
            // leaving.
            database.execSQL("ATTACH DATABASE ? AS BACKUP;", new Object[]{path + File.separator + dirname + File.separator + "backups" + File.separator + fileName});

            int version = -1;
            // Reads the schema version stored in the attached file, the same counter
            // SQLiteOpenHelper keeps for the main database.
            Cursor ver = database.rawQuery("PRAGMA BACKUP.user_version;", null);

            if (ver.moveToNext()) {
                version = ver.getInt(0);
            }
            ver.close();

            // There are no statements here for layouts newer than DATABASE_VERSION, so such a
            // backup is refused and left untouched.
            if (version > DATABASE_VERSION) {
                logger.logError(tag, "backup database is newer.");
                database.execSQL("DETACH DATABASE BACKUP;");
                return false;
            }

            // An older backup is migrated inside the attached file itself, so the file on disk is
            // rewritten to the current layout. upgradeFromVersion also first copies the main
            // database file to a new timestamped backup. The backup's own version is the starting
            // point; for example, a version-8 file runs steps 8, 9 and 10.
            if (version < DATABASE_VERSION) {
                if (!upgradeFromVersion(database, "BACKUP", version, DATABASE_VERSION)) {
                    logger.logError(tag, "failed to upgrade backup database.");
                    database.execSQL("DETACH DATABASE BACKUP;");
                    return false;
                }
                // Stamping the new version lets a later restore of the same file skip the
                // migration. A version outside 1..10 takes no step but is stamped all the same.
                execStatements(database, new String[]{"PRAGMA BACKUP.user_version = " + DATABASE_VERSION});
            }

            // First phase. All three table swaps commit or roll back together, so a failure leaves
            // the local tables as they were.
            database.beginTransaction();
            try {

                // When the backup has no battery table, the local table is left as it is.
                // tableExists splits off the BACKUP prefix and looks in the attached schema's
                // sqlite_master.
                if (tableExists("BACKUP.phevwd_battery_logs")) {

                    // Clears any *_copy table still present, for example one left when a previous
                    // second phase rolled back, so the CREATE TABLE AS below cannot fail on an
                    // existing name.
                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_battery_logs_copy;"});

                    // Keep the local rows that the backup does not contain
                    String backupBatteryLogDataStatement = "CREATE TABLE phevwd_battery_logs_copy AS " +
                            "SELECT T1.* FROM phevwd_battery_logs AS T1 " +
                            "LEFT JOIN BACKUP.phevwd_battery_logs AS T2 ON " +
                            "T1.VIN = T2.VIN AND T1.ODOMETER = T2.ODOMETER AND T1.TYPE = T2.TYPE " +
                            "WHERE T2.ID IS NULL;";
                    // A local row is parked only when no backup row shares its VIN, ODOMETER and
                    // TYPE; the LEFT JOIN leaves T2.ID null for rows without such a match. For
                    // example, a local reading for one VIN at odometer 1200 and type 1 is dropped
                    // in favour of the backup's reading with the same three values. One at
                    // odometer 1250 is parked and merged back later.
                    execStatements(database, new String[]{backupBatteryLogDataStatement});

                    // Emptying the local table before the copy lets the backup rows keep their own
                    // IDs. INSERT ... SELECT * matches columns by position, which works because
                    // the backup was brought to the current layout above.
                    execStatements(database, new String[]{"DELETE FROM phevwd_battery_logs;"});

                    execStatements(database, new String[]{"INSERT INTO phevwd_battery_logs SELECT * FROM BACKUP.phevwd_battery_logs;"});

                }

                // Trip rows are matched on VIN and START_ODOMETER only. A local trip and a backup
                // trip starting at the same reading count as the same trip, and the backup's row
                // wins.
                if (tableExists("BACKUP.phevwd_trip_logs")) {

                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_trip_logs_copy;"});

                    // Keep the local rows that the backup does not contain
                    String backupTripLogDataStatement = "CREATE TABLE phevwd_trip_logs_copy AS " +
                            "SELECT T1.* FROM phevwd_trip_logs AS T1 " +
                            "LEFT JOIN BACKUP.phevwd_trip_logs AS T2 ON " +
                            "T1.VIN = T2.VIN AND T1.START_ODOMETER = T2.START_ODOMETER " +
                            "WHERE T2.ID IS NULL;";

                    execStatements(database, new String[]{backupTripLogDataStatement});

                    execStatements(database, new String[]{"DELETE FROM phevwd_trip_logs;"});

                    execStatements(database, new String[]{"INSERT INTO phevwd_trip_logs SELECT * FROM BACKUP.phevwd_trip_logs;"});

                }

                // Dtcode rows are matched on VIN, START_ODOMETER and CODE, so several codes logged
                // at one start reading are told apart by their code.
                if (tableExists("BACKUP.phevwd_dtcode_logs")) {

                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_dtcode_logs_copy;"});

                    // Keep the local rows that the backup does not contain
                    String backupDtcodeLogDataStatement = "CREATE TABLE phevwd_dtcode_logs_copy AS " +
                            "SELECT T1.* FROM phevwd_dtcode_logs AS T1 " +
                            "LEFT JOIN BACKUP.phevwd_dtcode_logs AS T2 ON " +
                            "T1.VIN = T2.VIN AND T1.START_ODOMETER = T2.START_ODOMETER AND T1.CODE = T2.CODE " +
                            "WHERE T2.ID IS NULL;";

                    execStatements(database, new String[]{backupDtcodeLogDataStatement});

                    execStatements(database, new String[]{"DELETE FROM phevwd_dtcode_logs;"});

                    execStatements(database, new String[]{"INSERT INTO phevwd_dtcode_logs SELECT * FROM BACKUP.phevwd_dtcode_logs;"});

                }

                // Commit point of the first phase. From here the log tables hold the backup's
                // rows, and the *_copy tables hold the local rows that were not in it.
                database.setTransactionSuccessful();
                database.endTransaction();

            } catch (SQLException e) {
                database.endTransaction();
                logger.logError(tag, e.getMessage());
                database.execSQL("DETACH DATABASE BACKUP;");
                return false;
            }

            try {

                // Second phase, run only after the first has committed. Because it is a separate
                // transaction, its failure cannot undo the restore of the backup rows.
                database.beginTransaction();

                // The log tables now hold the backup's rows; the _copy tables hold
                // the local rows missing from the backup, which are merged back here.

                if (tableExists("BACKUP.phevwd_battery_logs")) {
                    // Shift the local IDs past the backup's highest ID
                    execStatements(database, new String[]{"UPDATE phevwd_battery_logs_copy  SET ID = ID+coalesce((select max(ID) FROM BACKUP.phevwd_battery_logs),0);"});
                    // After the shift, INSERT OR IGNORE skips any parked row that would still
                    // break a constraint instead of aborting the phase. Worked example: with the
                    // backup's highest ID at 500, parked IDs 3 and 7 become 503 and 507. With an
                    // empty backup table, coalesce yields 0 and the IDs stay as they were.
                    execStatements(database, new String[]{"INSERT OR IGNORE INTO phevwd_battery_logs SELECT * FROM phevwd_battery_logs_copy;"});
                    // Applies to every row in the table, not only the merged ones, so FLAG_SYNCED
                    // values carried in from the backup are overwritten too.
                    execStatements(database, new String[]{"UPDATE phevwd_battery_logs  SET FLAG_SYNCED = 0;"});
                    // The parked table is dropped in the same transaction, so it disappears only
                    // if the merge commits.
                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_battery_logs_copy;"});
                }

                // Same merge for trips. The ID shift uses the backup trip table's highest ID,
                // independent of the battery table's.
                if (tableExists("BACKUP.phevwd_trip_logs")) {
                    // Shift the local IDs past the backup's highest ID
                    execStatements(database, new String[]{"UPDATE phevwd_trip_logs_copy  SET ID = ID+coalesce((select max(ID) FROM BACKUP.phevwd_trip_logs),0);"});
                    execStatements(database, new String[]{"INSERT OR IGNORE INTO phevwd_trip_logs SELECT * FROM phevwd_trip_logs_copy;"});
                    execStatements(database, new String[]{"UPDATE phevwd_trip_logs  SET FLAG_SYNCED = 0;"});
                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_trip_logs_copy;"});
                }

                // Same merge for dtcode rows, shifted past the backup dtcode table's highest ID.
                if (tableExists("BACKUP.phevwd_dtcode_logs")) {
                    // Shift the local IDs past the backup's highest ID
                    execStatements(database, new String[]{"UPDATE phevwd_dtcode_logs_copy  SET ID = ID +coalesce((select max(ID) FROM BACKUP.phevwd_dtcode_logs),0);"});
                    execStatements(database, new String[]{"INSERT OR IGNORE INTO phevwd_dtcode_logs SELECT * FROM phevwd_dtcode_logs_copy;"});
                    execStatements(database, new String[]{"UPDATE phevwd_dtcode_logs  SET FLAG_SYNCED = 0;"});
                    execStatements(database, new String[]{"DROP TABLE IF EXISTS phevwd_dtcode_logs_copy;"});
                }

                database.setTransactionSuccessful();
                database.endTransaction();

            } catch (SQLException e) {
                database.endTransaction();
                logger.logError(tag, e.getMessage());
            }

            // Detach is attempted whether or not the merge succeeded. Its failure is only logged
            // and does not change the result.
            try {

                database.execSQL("DETACH DATABASE BACKUP;");
            } catch (SQLException e) {
                logger.logError(tag, e.getMessage());
            }

        } catch (SQLException e) {
            logger.logError(tag, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Accepts a bare name, checked in the main schema, or schema.name. Worked example:
     * BACKUP.phevwd_trip_logs gives schema BACKUP. and name phevwd_trip_logs, so
     * BACKUP.sqlite_master is counted. The split needs the dot after the first character, so a
     * name starting with a dot is looked up whole. Uses the static database, so getInstance must
     * have completed.
     */
    public boolean tableExists(String tableName) {
        String schema = "";
        if (tableName.indexOf(".") > 0) {
            schema = tableName.substring(0, tableName.indexOf(".")) + ".";
            tableName = tableName.substring(tableName.indexOf(".") + 1);
        }

        // Counts only sqlite_master rows of type table with that exact name; views and indexes
        // with the same name do not count.
        Cursor c = database.rawQuery(
                "SELECT count(*) FROM " + schema + "sqlite_master WHERE type='table' AND name= '" + tableName + "';",
                null);
        // An aggregate without GROUP BY always returns exactly one row, so moveToFirst lands on a
        // row even when the count is 0.
        c.moveToFirst();
        int count = c.getInt(0);
        if (!c.isClosed()) {
            c.close();
        }
        return count > 0;
    }

    /**
     * Empties all three log tables after first writing a timestamped copy of the database file.
     * The copy's result is not checked, so a failed backup does not stop the delete. The deletes
     * share one transaction, so either every existing table is emptied or none is. Returns false
     * on any exception.
     */
    public boolean truncateLogTables() {

        try {
            // Passing null as the file name makes backupDatabase build a timestamped name, so each
            // truncate writes its own copy rather than reusing a fixed file.
            backupDatabase(context.getResources().getString(R.string.default_dirname_logging), null);

            logger.logDebug(tag, "Truncating database.");

            database.beginTransaction();
            // Each table is checked first, so a missing table is skipped rather than failing the
            // whole transaction.
            if (tableExists("phevwd_battery_logs")) {
                execStatements(database, new String[]{"DELETE FROM phevwd_battery_logs;"});
            }

            if (tableExists("phevwd_trip_logs")) {
                execStatements(database, new String[]{"DELETE FROM phevwd_trip_logs;"});
            }

            if (tableExists("phevwd_dtcode_logs")) {
                execStatements(database, new String[]{"DELETE FROM phevwd_dtcode_logs;"});
            }

            // Commit point; the deletes take effect only here.
            database.setTransactionSuccessful();
            database.endTransaction();

            return true;

        } catch (Exception e) {
            // Ends the transaction without marking it successful, so any deletes already run are
            // rolled back.
            database.endTransaction();
            logger.logError(tag, "Database truncate failed");
            return false;
        }
    }

    /**
     * Migrates the log tables of schema ("" for main, BACKUP for an attached backup) one version
     * at a time, from fromVersion to toVersion. Each step copies the battery and trip tables to
     * *_vN, recreates the tables in the N+1 layout, reinserts the rows and drops the older *_v
     * copies. The newest *_v copy is left for the next step to drop. From version 8 on, the
     * dtcode rows are copied out and back the same way, in the same step. Each step commits in its own
     * transaction. A failure therefore returns false with earlier steps committed and the tables
     * at an intermediate version. A fromVersion outside 1..10 matches no case and returns true
     * without changes.
     */
    boolean upgradeFromVersion(SQLiteDatabase db, String schema, int fromVersion, int toVersion) {

        // An empty or whitespace-only schema means the main database. Otherwise every table name
        // below gets the schema and a dot, for example BACKUP.phevwd_trip_logs.
        String schemaPrefix = "";
        if (!schema.trim().isEmpty()) {
            schemaPrefix = schema + ".";
        }

        // Running version. Each case increments it after its transaction commits and returns as
        // soon as it equals toVersion. The comparison is for equality only, so a toVersion at or
        // below fromVersion lets every step through 10 run before the final return.
        int v = fromVersion;

        // A file copy of the main database is written before any step runs, even when the schema
        // being migrated is BACKUP. Its result is not checked, so the migration proceeds even when
        // the copy fails.
        backupDatabase(context.getResources().getString(R.string.default_dirname_logging), null);

        logger.logDebug(tag, "upgrading db "
                + (!schema.trim().isEmpty() ? schema + " " : "")
                + "from v" + String.valueOf(fromVersion)
                + " to v" + String.valueOf(toVersion));

        // Each step falls through to the next until toVersion is reached.
        switch (v) {
            // Step 1 to 2. The SELECT lists are positional, so each value must sit where the
            // version-2 create statements place their columns. Constants fill the columns this
            // version adds: battery rows gain a 0 in the fourth position, and trips gain several
            // zeros and a -1.
            case 1:
                db.beginTransaction();
                try {
                    // Any leftover copy with this name is dropped first, so the CREATE TABLE AS
                    // below cannot fail on an existing table.
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v1 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v1 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});
                    // With DATABASE_VERSION 11, toVersion 2 selects the create statement nine
                    // places before the last one in each store's array.
                    createTables(db, schema, 2);

                    // Both tables are copied to *_v1 before createTables replaces them; without
                    // those copies the rows would be lost when the tables are recreated.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, 0, ODOMETER, BATTERY_SOC, BATTERY_SOC_DISPLAY, " +
                            "BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, BATTERY_CURRENT, " +
                            "BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, CELL_MIN_VOLTAGE, " +
                            "CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, MODULE_MIN_TEMP, " +
                            "MODULE_MIN_TEMP_ID, BATTERY_MAX_INT_RESISTANCE, BATTERY_MIN_INT_RESISTANCE, " +
                            "BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, CELL_MAX_DIF_VOLT, " +
                            "TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, OR_POWER_SUPPLY, IGCT_POWER_SUPPLY, " +
                            "BATTERY_COOL_FAN_PWM_OUT, MAX_VOLT_DIF_FAIL_JUDGE, MAX_INT_RESISTANCE_DIF " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v1;"});

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "SPEED_AVG, SPEED_MAX, BATTERY_CHARGE, CLIMB, DESCENT, 0, 0, " +
                            "BATTERY_CONSUMED, 0, BATTERY_REGENERATED, 0, 0, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "-1, DISTANCE_EV, ELECTRIC_PCT, GLIDE_PCT, EREGENERATED_PCT, " +
                            "KWS_PER_100KMS, LTS_PER_100KMS, 0, 0, 0, 0, " +
                            "SCORE FROM " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    // Marks the step for commit. The commit itself happens in the endTransaction
                    // after the try block, so a statement failing before this line leaves the step
                    // uncommitted.
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    // Rolls back this step only, including its table drop and recreate, so the
                    // tables stay at version v with their rows; earlier steps have already
                    // committed.
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();
                // Worked example: with fromVersion 1 and toVersion 3, this step runs and v becomes
                // 2, so there is no return. Control falls into case 2, which returns after making
                // v 3.
                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 2 to 3. Battery resistance columns are divided by 10. With integer values
            // SQLite division truncates, so 57 becomes 5, while a real 57.0 becomes 5.7. Four -1
            // values and a final FLAG_SYNCED 0 fill the new battery columns.
            case 2:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});

                    execStatements(db, new String[]{"CREATE TABLE  " + schemaPrefix + "phevwd_battery_logs_v2 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE  " + schemaPrefix + "phevwd_trip_logs_v2 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 3);

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, TYPE, ODOMETER, BATTERY_SOC, BATTERY_SOC_DISPLAY, " +
                            "BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, BATTERY_CURRENT, " +
                            "BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, CELL_MIN_VOLTAGE, " +
                            "CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, MODULE_MIN_TEMP, " +
                            "MODULE_MIN_TEMP_ID, " +
                            "CELL_MAX_INT_RESISTANCE/10, CELL_MIN_INT_RESISTANCE/10, " +
                            "BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, CELL_MAX_DIF_VOLT, " +
                            "TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, BMU_POWER_SUPPLY, IGCT_POWER_SUPPLY, " +
                            "BATTERY_COOL_FAN_PWM_OUT, MAX_VOLT_DIF_FAIL_JUDGE, MAX_INT_RESISTANCE_DIF/10, " +
                            "-1, -1, -1, -1, 0 " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v2;"});

                    // Trip time columns are derived from the trip duration and the stored
                    // percentages. Worked example: a trip of duration 600000 with ELECTRIC_PCT 80
                    // and GLIDE_PCT 25 gets round(20*0.01*600000) = 120000 non-electric, 480000
                    // electric, and round(0.8*0.25*600000) = 120000 glide. The per-100 figures are
                    // divided by 100, and several new columns start at -1.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "SPEED_AVG, SPEED_MAX, BATTERY_CHARGE, -1, -1, " +
                            "CLIMB, DESCENT, MIN_ALTITUDE, MAX_ALTITUDE, " +
                            "BATTERY_CONSUMED, BATTERY_CHARGED, BATTERY_REGENERATED, " +
                            "-1, -1, " +
                            "MAX_BATTERY_INPUT, MAX_BATTERY_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "DISTANCE_EV_1ST_CHARGE, DISTANCE_EV_TOTAL, " +
                            "-1, -1, " +
                            "round((100-ELECTRIC_PCT)*0.01*(END_DATE-START_DATE)), " +
                            "round(ELECTRIC_PCT*0.01*(END_DATE-START_DATE)), " +
                            "round((ELECTRIC_PCT*0.01*GLIDE_PCT*0.01)*(END_DATE-START_DATE)), " +
                            "round((ELECTRIC_PCT*0.01*EREGENERATED_PCT*0.01)*(END_DATE-START_DATE)), " +
                            "-1, -1, -1, (KWS_PER_100KMS/100), " +
                            "-1, (LTS_PER_100KMS/100), " +
                            "-1, MIN_CELL_VOLTAGE, " +
                            "-1, MAX_CELL_VOLTAGE, -1, " +
                            "-1, MIN_MODULE_TEMP, -1, " +
                            "MAX_MODULE_TEMP, -1, SCORE, '', 0 " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v2;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});

                    db.setTransactionSuccessful();

                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();
                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }
            // Step 3 to 4. Battery values at or below zero become NULL, and TYPE at or below zero
            // becomes 1. Cell-voltage ID columns follow their voltage column, and the resistance,
            // fan and resistance-difference columns follow BATTERY_VOLTAGE: a row with
            // BATTERY_VOLTAGE 0 and CELL_MAX_INT_RESISTANCE 12 stores NULL for the resistance.
            // Module temperature pairs are nulled when their ID is negative.
            case 3:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});

                    execStatements(db, new String[]{"CREATE TABLE   " + schemaPrefix + "phevwd_battery_logs_v3 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE  " + schemaPrefix + "phevwd_trip_logs_v3 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 4);

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, CASE WHEN TYPE <= 0 THEN 1 ELSE TYPE END AS TYPE, " +
                            "ODOMETER, CASE WHEN BATTERY_SOC <= 0 THEN NULL ELSE BATTERY_SOC END AS BATTERY_SOC, " +
                            "CASE WHEN BATTERY_SOC_DISPLAY <= 0 THEN NULL ELSE BATTERY_SOC_DISPLAY END AS BATTERY_SOC_DISPLAY, " +
                            "CASE WHEN BATTERY_CAPACITY <= 0 THEN NULL ELSE BATTERY_CAPACITY END AS BATTERY_CAPACITY, " +
                            "CASE WHEN BATTERY_SOH <= 0 THEN NULL ELSE BATTERY_SOH END AS BATTERY_SOH, " +
                            "CASE WHEN BATTERY_CHARGE <= 0 THEN NULL ELSE BATTERY_CHARGE END AS BATTERY_CHARGE, " +
                            "CASE WHEN BATTERY_CURRENT <= 0 THEN NULL ELSE BATTERY_CURRENT END AS BATTERY_CURRENT, " +
                            "CASE WHEN BATTERY_VOLTAGE <= 0 THEN NULL ELSE BATTERY_VOLTAGE END AS BATTERY_VOLTAGE, " +
                            "CASE WHEN CELL_MAX_VOLTAGE <= 0 THEN NULL ELSE CELL_MAX_VOLTAGE END AS CELL_MAX_VOLTAGE, " +
                            "CASE WHEN CELL_MAX_VOLTAGE <= 0 THEN NULL ELSE CELL_MAX_VOLTAGE_ID END AS CELL_MAX_VOLTAGE_ID, " +

                            "CASE WHEN CELL_MIN_VOLTAGE <= 0 THEN NULL ELSE CELL_MIN_VOLTAGE END AS CELL_MIN_VOLTAGE, " +
                            "CASE WHEN CELL_MIN_VOLTAGE <= 0 THEN NULL ELSE CELL_MIN_VOLTAGE_ID END AS CELL_MIN_VOLTAGE_ID, " +

                            "CASE WHEN MODULE_MAX_TEMP_ID < 0 THEN NULL ELSE MODULE_MAX_TEMP END AS MODULE_MAX_TEMP, " +
                            "CASE WHEN MODULE_MAX_TEMP_ID < 0 THEN NULL ELSE MODULE_MAX_TEMP_ID END AS MODULE_MAX_TEMP_ID, " +

                            "CASE WHEN MODULE_MIN_TEMP_ID < 0 THEN NULL ELSE MODULE_MIN_TEMP END AS MODULE_MIN_TEMP, " +
                            "CASE WHEN MODULE_MIN_TEMP_ID < 0 THEN NULL ELSE MODULE_MIN_TEMP_ID END AS MODULE_MIN_TEMP_ID, " +

                            "CASE WHEN BATTERY_VOLTAGE <= 0 THEN NULL ELSE CELL_MAX_INT_RESISTANCE END AS CELL_MAX_INT_RESISTANCE, " +
                            "CASE WHEN BATTERY_VOLTAGE <= 0 THEN NULL ELSE CELL_MIN_INT_RESISTANCE END AS CELL_MIN_INT_RESISTANCE, " +

                            "CASE WHEN BATTERY_MAX_OUT_POWER <= 0 THEN NULL ELSE BATTERY_MAX_OUT_POWER END AS BATTERY_MAX_OUT_POWER, " +
                            "CASE WHEN BATTERY_MAX_IN_POWER <= 0 THEN NULL ELSE BATTERY_MAX_IN_POWER END AS BATTERY_MAX_IN_POWER, " +
                            "CASE WHEN CELL_MAX_DIF_VOLT <= 0 THEN NULL ELSE CELL_MAX_DIF_VOLT END AS CELL_MAX_DIF_VOLT, " +
                            "CASE WHEN TARGET_CELL_VOLTAGE <= 0 THEN NULL ELSE TARGET_CELL_VOLTAGE END AS TARGET_CELL_VOLTAGE, " +
                            "CASE WHEN CELL_AVG_VOLTAGE <= 0 THEN NULL ELSE CELL_AVG_VOLTAGE END AS CELL_AVG_VOLTAGE, " +
                            "CASE WHEN BMU_POWER_SUPPLY <= 0 THEN NULL ELSE BMU_POWER_SUPPLY END AS BMU_POWER_SUPPLY, " +
                            "CASE WHEN IGCT_POWER_SUPPLY <= 0 THEN NULL ELSE IGCT_POWER_SUPPLY END AS IGCT_POWER_SUPPLY, " +

                            "CASE WHEN BATTERY_VOLTAGE <= 0 THEN NULL ELSE BATTERY_COOL_FAN_PWM_OUT END AS BATTERY_COOL_FAN_PWM_OUT, " +
                            "CASE WHEN MAX_VOLT_DIF_FAIL_JUDGE <= 0 THEN NULL ELSE MAX_VOLT_DIF_FAIL_JUDGE END AS MAX_VOLT_DIF_FAIL_JUDGE, " +
                            "CASE WHEN BATTERY_VOLTAGE <= 0 THEN NULL ELSE MAX_INT_RESISTANCE_DIF END AS MAX_INT_RESISTANCE_DIF, " +
                            "CASE WHEN TOT_COUNT_CHARGER_100V <= 0 THEN NULL ELSE TOT_COUNT_CHARGER_100V END AS TOT_COUNT_CHARGER_100V, " +
                            "CASE WHEN TOT_TIME_CHARGER_100V <= 0 THEN NULL ELSE TOT_TIME_CHARGER_100V END AS TOT_TIME_CHARGER_100V, " +
                            "CASE WHEN TOT_COUNT_CHARGER_200V <= 0 THEN NULL ELSE TOT_COUNT_CHARGER_200V END AS TOT_COUNT_CHARGER_200V, " +
                            "CASE WHEN TOT_TIME_CHARGER_200V <= 0 THEN NULL ELSE TOT_TIME_CHARGER_200V END AS TOT_TIME_CHARGER_200V, " +
                            "0 AS FLAG_SYNCED FROM " + schemaPrefix + "phevwd_battery_logs_v3;"});

                    // Trip start coordinates are filled from the end coordinates, the three kWh
                    // totals start NULL for the UPDATE below, and negative sentinels become NULL.
                    // TOT_TRIPS is 1 when the duration minus electric and non-electric time is
                    // under 60000, and 2 otherwise. For example, a 1000000 trip with 950000
                    // accounted for leaves 50000 and gets 1; with 900000 accounted for it leaves
                    // 100000 and gets 2.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, END_LATITUDE AS START_LATITUDE, " +
                            "END_LONGITUDE AS START_LONGITUDE, END_LATITUDE, END_LONGITUDE, " +
                            "TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, MAX_ALTITUDE, " +

                            "CASE WHEN TOT_CONSUMED < 0 THEN NULL ELSE TOT_CONSUMED END AS TOT_CONSUMED_AH, " +
                            "CASE WHEN TOT_CHARGED < 0 THEN NULL ELSE TOT_CHARGED END AS TOT_CHARGED_AH, " +
                            "CASE WHEN TOT_REGENERATED < 0 THEN NULL ELSE TOT_REGENERATED END AS TOT_REGENERATED_AH, " +

                            "NULL AS TOT_CONSUMED_KWH, NULL AS TOT_CHARGED_KWH, NULL AS TOT_REGENERATED_KWH, " +

                            // Un-charged = Consumed - Charged - Regenerated
                            "NULL AS TOT_CONSUMED_KWH_NO_CHARGE, " +

                            "CASE WHEN (END_ODOMETER-START_ODOMETER)*AVG_LT_PER_KM < 0 THEN NULL ELSE (END_ODOMETER-START_ODOMETER)*AVG_LT_PER_KM END AS TOT_CONSUMED_LT, " +
                            "CASE WHEN MIN_BATTERY_VOLTAGE <= 0 THEN NULL ELSE MIN_BATTERY_VOLTAGE END AS MIN_BATTERY_VOLTAGE, " +
                            "CASE WHEN MAX_BATTERY_VOLTAGE <= 0 THEN NULL ELSE MAX_BATTERY_VOLTAGE END AS MAX_BATTERY_VOLTAGE, " +
                            "CASE WHEN MAX_BATTERY_INPUT <= 0 THEN NULL ELSE MAX_BATTERY_INPUT END AS MAX_BATTERY_INPUT, " +
                            "CASE WHEN MAX_BATTERY_OUTPUT <= 0 THEN NULL ELSE MAX_BATTERY_OUTPUT END AS MAX_BATTERY_OUTPUT, " +

                            "CASE WHEN MAX_FRONT_MOTOR_POWER < 0 THEN NULL ELSE MAX_FRONT_MOTOR_POWER END AS MAX_FRONT_MOTOR_POWER, " +
                            "CASE WHEN MAX_REAR_MOTOR_POWER < 0 THEN NULL ELSE MAX_REAR_MOTOR_POWER END AS MAX_REAR_MOTOR_POWER, " +
                            "CASE WHEN MAX_COMB_MOTOR_POWER < 0 THEN NULL ELSE MAX_COMB_MOTOR_POWER END AS MAX_COMB_MOTOR_POWER, " +

                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, " +
                            "CASE WHEN PCT_FUEL_LEVEL <= 0 THEN NULL ELSE PCT_FUEL_LEVEL END AS PCT_FUEL_LEVEL, " +

                            "CASE WHEN TIME_STOPPED < 0 THEN NULL ELSE TIME_STOPPED END AS TIME_STOPPED, " +
                            "CASE WHEN TIME_NON_ELECTRIC < 0 THEN NULL ELSE TIME_NON_ELECTRIC END AS TIME_NON_ELECTRIC, " +
                            "CASE WHEN TIME_ELECTRIC < 0 THEN NULL ELSE TIME_ELECTRIC END AS TIME_ELECTRIC, " +
                            "CASE WHEN TIME_GLIDE < 0 THEN NULL ELSE TIME_GLIDE END AS TIME_GLIDE, " +
                            "CASE WHEN TIME_REGEN_BRAKE < 0 THEN NULL ELSE TIME_REGEN_BRAKE END AS TIME_REGEN_BRAKE, " +

                            "CASE WHEN AVG_MOTOR_RATIO < 0 THEN NULL ELSE MAX_MOTOR_REGEN_BRAKE END AS MAX_MOTOR_REGEN_BRAKE, " +
                            "CASE WHEN AVG_MOTOR_RATIO < 0 THEN NULL ELSE AVG_MOTOR_REGEN_BRAKE END AS AVG_MOTOR_REGEN_BRAKE, " +
                            "CASE WHEN AVG_MOTOR_RATIO < 0 THEN NULL ELSE AVG_MOTOR_RATIO END AS AVG_MOTOR_RATIO, " +

                            "CASE WHEN MIN_CELL_VOLTAGE_ID < 0  THEN NULL ELSE MIN_CELL_VOLTAGE_ID END AS MIN_CELL_VOLTAGE_ID, " +
                            "CASE WHEN MIN_CELL_VOLTAGE <= 0 THEN NULL ELSE MIN_CELL_VOLTAGE END AS MIN_CELL_VOLTAGE, " +
                            "CASE WHEN MAX_CELL_VOLTAGE_ID <= 0 THEN NULL ELSE MAX_CELL_VOLTAGE_ID END AS MAX_CELL_VOLTAGE_ID, " +
                            "CASE WHEN MAX_CELL_VOLTAGE <= 0 THEN NULL ELSE MAX_CELL_VOLTAGE END AS MAX_CELL_VOLTAGE, " +
                            "CASE WHEN MAX_CELL_DIFF_VOLTAGE < 0 THEN NULL ELSE MAX_CELL_DIFF_VOLTAGE END AS MAX_CELL_DIFF_VOLTAGE, " +

                            "CASE WHEN MIN_MODULE_TEMP_ID < 0 THEN NULL ELSE MIN_MODULE_TEMP_ID END AS MIN_MODULE_TEMP_ID, " +
                            "CASE WHEN MIN_MODULE_TEMP = 0 AND MAX_MODULE_TEMP = 0 THEN NULL ELSE MIN_MODULE_TEMP END AS MIN_MODULE_TEMP, " +
                            "CASE WHEN MAX_MODULE_TEMP_ID < 0 THEN NULL ELSE MAX_MODULE_TEMP_ID END AS MAX_MODULE_TEMP_ID, " +
                            "CASE WHEN MIN_MODULE_TEMP = 0 AND MAX_MODULE_TEMP = 0 THEN NULL ELSE MAX_MODULE_TEMP END AS MAX_MODULE_TEMP, " +

                            "CASE WHEN MAX_COOL_FAN_PWM_OUT < 0 THEN NULL ELSE MAX_COOL_FAN_PWM_OUT END AS MAX_COOL_FAN_PWM_OUT, " +

                            "CASE WHEN TOT_SCORE < 0 THEN NULL ELSE TOT_SCORE END AS TOT_SCORE, " +
                            "CASE WHEN (END_DATE-START_DATE)-(TIME_ELECTRIC+TIME_NON_ELECTRIC) < 60000 THEN 1 ELSE 2 END AS TOT_TRIPS, " +
                            "NULL AS TOT_OBD_COMMANDS, " +
                            "TXT_OBSERVATION, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v3;"});

                    // Touches only rows whose TIME_STOPPED and PCT_FUEL_LEVEL both came out NULL;
                    // the WHERE is checked against the values before the SET. These rows lose
                    // their coordinates and several statistics, and get kWh totals as Ah*310/1000.
                    // Worked example: an integer 20 Ah gives 6200/1000 = 6 under SQLite integer
                    // division, while a real 20.0 gives 6.2. Other rows keep NULL kWh totals.
                    execStatements(db, new String[]{"UPDATE " + schemaPrefix + "phevwd_trip_logs " +
                            "SET START_LATITUDE = NULL, " +
                            "START_LONGITUDE = NULL, " +
                            "END_LATITUDE = NULL, " +
                            "END_LONGITUDE = NULL, " +

                            "TOT_CONSUMED_KWH = TOT_CONSUMED_AH*310/1000, " +
                            "TOT_CHARGED_KWH = TOT_CHARGED_AH*310/1000, " +
                            "TOT_REGENERATED_KWH = TOT_REGENERATED_AH*310/1000, " +
                            "TOT_CONSUMED_KWH_NO_CHARGE = (TOT_CONSUMED_AH*310/1000)-(TOT_CHARGED_AH*310/1000)-(TOT_REGENERATED_AH*310/1000), " +
                            "MIN_BATTERY_VOLTAGE = NULL, " +
                            "MAX_BATTERY_VOLTAGE = NULL, " +
                            "PCT_FUEL_LEVEL = NULL, " +
                            "TIME_STOPPED = NULL, " +
                            "MAX_MOTOR_REGEN_BRAKE = NULL, " +
                            "AVG_MOTOR_REGEN_BRAKE = NULL, " +
                            "AVG_MOTOR_RATIO = NULL, " +
                            "MIN_MODULE_TEMP_ID = NULL, " +
                            "MAX_MODULE_TEMP_ID = NULL, " +
                            "MIN_CELL_VOLTAGE_ID = NULL, " +
                            "MAX_CELL_VOLTAGE_ID = NULL, " +
                            "MAX_CELL_DIFF_VOLTAGE = NULL, " +
                            "MAX_COOL_FAN_PWM_OUT = NULL WHERE TIME_STOPPED IS NULL AND PCT_FUEL_LEVEL IS NULL"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});

                    db.setTransactionSuccessful();

                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 4 to 5. In the trip copy, AVG_MOTOR_RATIO r becomes r/(r+1), and
            // AVG_WHEEL_RATIO is derived from it. For r = 3.0 that gives 0.75, and 0.75*9.663 /
            // (0.75*9.663 + 0.25*7.065) = 7.247/9.013, about 0.804. With an integer r the division
            // truncates, so 3 gives 0. GRP_ID is the negated ID for rows with TOT_TRIPS above 1,
            // so row 42 with TOT_TRIPS 2 gets -42.
            case 4:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});

                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v4 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v4 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 5);

                    // BATTERY_CURRENT is shifted down by 399 unless BATTERY_VOLTAGE equals 0, so
                    // 420 becomes 21. A NULL voltage, which step 3 produces for non-positive
                    // readings, does not equal 0 and so also takes the shift.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, TYPE, ODOMETER, BATTERY_SOC, BATTERY_SOC_DISPLAY, " +
                            "BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, " +
                            "CASE WHEN BATTERY_VOLTAGE = 0 THEN 0 ELSE BATTERY_CURRENT - 399 END AS BATTERY_CURRENT, " +
                            "BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, CELL_MIN_VOLTAGE, " +
                            "CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, MODULE_MIN_TEMP, " +
                            "MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, CELL_MIN_INT_RESISTANCE, " +
                            "BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, CELL_MAX_DIF_VOLT, " +
                            "TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, BMU_POWER_SUPPLY, " +
                            "IGCT_POWER_SUPPLY, BATTERY_COOL_FAN_PWM_OUT, " +
                            "MAX_VOLT_DIF_FAIL_JUDGE, MAX_INT_RESISTANCE_DIF, " +
                            "TOT_COUNT_CHARGER_100V, TOT_TIME_CHARGER_100V, TOT_COUNT_CHARGER_200V, TOT_TIME_CHARGER_200V, " +
                            "0 AS FLAG_SYNCED FROM " + schemaPrefix + "phevwd_battery_logs_v4;"});

                    // The TOT_CHARGED columns become the ICE_CHARGED columns, and the recharged Ah
                    // is rounded to one decimal. Worked example: previous battery charge 30,
                    // current 40, consumed 12, regenerated 2 and ICE charged 1 give 40 + 9 - 30 =
                    // 19.0, and 19.0*325/1000 = 6.175 kWh. A VIN's first trip has no earlier row;
                    // the COALESCE still yields NULL, so both recharged columns are NULL.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, " +
                            "TOT_DESCENT, MIN_ALTITUDE, MAX_ALTITUDE, " +

                            "TOT_CONSUMED_AH, TOT_CHARGED_AH AS TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            // Recharged: battery charge plus net usage, minus the previous trip's battery charge of the same VIN
                            "ROUND(TOT_BATTERY_CHARGE + (TOT_CONSUMED_AH-TOT_REGENERATED_AH-TOT_CHARGED_AH) " +
                            "- COALESCE((SELECT TOT_BATTERY_CHARGE FROM " +
                            "(SELECT ID, VIN, TOT_BATTERY_CHARGE FROM phevwd_trip_logs_v4)" +
                            " AS T2 WHERE T1.VIN = T2.VIN AND T2.ID < T1.ID " +
                            "ORDER BY T2.ID DESC LIMIT 1), NULL),1) AS TOT_RECHARGED_AH, " +

                            "TOT_CONSUMED_KWH, TOT_CHARGED_KWH AS TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +

                            "ROUND(TOT_BATTERY_CHARGE + (TOT_CONSUMED_AH-TOT_REGENERATED_AH-TOT_CHARGED_AH) " +
                            "- COALESCE((SELECT TOT_BATTERY_CHARGE FROM " +
                            "(SELECT ID, VIN, TOT_BATTERY_CHARGE FROM phevwd_trip_logs_v4)" +
                            " AS T2 WHERE T1.VIN = T2.VIN AND T2.ID < T1.ID " +
                            "ORDER BY T2.ID DESC LIMIT 1), NULL),1)*325/1000 AS TOT_RECHARGED_KWH, " +
                            "TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, " +

                            "NULL AS MAX_COOLANT_TEMP, " +
                            "MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, MAX_BATTERY_OUTPUT, " +

                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +

                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, PCT_FUEL_LEVEL, " +

                            "TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, TIME_REGEN_BRAKE, " +
                            "MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, AVG_MOTOR_RATIO/(AVG_MOTOR_RATIO+1) AS AVG_MOTOR_RATIO, " +

                            "(AVG_MOTOR_RATIO/(AVG_MOTOR_RATIO+1)*9.663)/((AVG_MOTOR_RATIO/(AVG_MOTOR_RATIO+1))*9.663+(1/(AVG_MOTOR_RATIO+1))*7.065) AS AVG_WHEEL_RATIO, " +

                            "MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "MAX_COOL_FAN_PWM_OUT, TOT_SCORE, " +
                            "CASE WHEN TOT_TRIPS > 1 THEN -ID ELSE ID END AS GRP_ID, " +
                            "TOT_OBD_COMMANDS, TXT_OBSERVATION,0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v4 AS T1;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 5 to 6. Both tables gain ID_APP as an empty string after VIN. Trips gain NULL
            // TOT_ICE_FIRED, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT and AVG_MODULE_TEMP,
            // and GRP_ID carries over as ID_GRP. Refill example: if temp holds 5000 and 9000 for a
            // VIN, that VIN's trips starting at 9500, 7000 and 4000 get REFILL_ODOMETER 9000, 5000
            // and NULL.
            case 5:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});

                    execStatements(db, new String[]{"CREATE TABLE   " + schemaPrefix + "phevwd_battery_logs_v5 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE  " + schemaPrefix + "phevwd_trip_logs_v5 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 6);

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, '' AS ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +
                            "BATTERY_SOC_DISPLAY, BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, BMU_POWER_SUPPLY, " +
                            "IGCT_POWER_SUPPLY, BATTERY_COOL_FAN_PWM_OUT, MAX_VOLT_DIF_FAIL_JUDGE, " +
                            "MAX_INT_RESISTANCE_DIF, TOT_COUNT_CHARGER_100V, TOT_TIME_CHARGER_100V, " +
                            "TOT_COUNT_CHARGER_200V, TOT_TIME_CHARGER_200V, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v5;"});

                    // Odometer readings where the fuel level rose by more than 20 since the previous trip
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS temp;"});
                    // temp has no schema prefix, so it lives in the main database whichever schema
                    // is being migrated. It stays after this step, and the DROP just before its
                    // creation clears one already present.
                    execStatements(db, new String[]{"CREATE TABLE temp AS " +
                            "SELECT V1.VIN, CASE WHEN PCT_FUEL_LEVEL - " +
                            "(SELECT PCT_FUEL_LEVEL FROM " +
                            "(SELECT ID, VIN, PCT_FUEL_LEVEL, START_ODOMETER FROM phevwd_trip_logs_v5)" +
                            " AS V2 WHERE V1.VIN = V2.VIN AND V2.ID < V1.ID " +
                            "ORDER BY V2.ID DESC LIMIT 1) > 20 THEN V1.START_ODOMETER ELSE NULL END AS REFILL_ODOMETER FROM phevwd_trip_logs_v5 AS V1 " +
                            "WHERE REFILL_ODOMETER IS NOT NULL"});

                    // The temp table built above holds the VIN and START_ODOMETER of every trip whose
                    // PCT_FUEL_LEVEL is more than 20 above that of the same VIN's trip with the
                    // next lower ID. For example, 30 followed by 55 records the second trip's
                    // start. SQLite lets that WHERE refer to the REFILL_ODOMETER result alias, so
                    // only such rows are kept. A VIN's first trip compares against NULL and never
                    // qualifies. Here each trip gets the largest refill odometer recorded for its
                    // VIN at or below its own START_ODOMETER, or NULL when there is none.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, '' AS ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, NULL AS TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, NULL AS MAX_BATTERY_OBS_INPUT, NULL AS MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, (SELECT REFILL_ODOMETER FROM temp as T2 " +
                            "WHERE T2.VIN = T1.VIN AND T2.REFILL_ODOMETER <= T1.START_ODOMETER " +
                            "ORDER BY T2.REFILL_ODOMETER DESC LIMIT 1) AS REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "NULL AS AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, TOT_SCORE, GRP_ID AS ID_GRP, " +
                            "TOT_OBD_COMMANDS, TXT_OBSERVATION,0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v5 AS T1;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 6 to 7. Battery rows gain seven NULL columns, from TOT_BATTERY_TIME to
            // BATTERY_CYCLE_DETER. The four TOT_COUNT and TOT_TIME charger columns are not
            // selected, so their values are not carried into version 7; step 7 adds those columns
            // back as NULL. Trip rows gain a NULL TOT_OBD_ERRORS, and TOT_SCORE is not selected.
            case 6:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v6;"});

                    execStatements(db, new String[]{"CREATE TABLE   " + schemaPrefix + "phevwd_battery_logs_v6 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE  " + schemaPrefix + "phevwd_trip_logs_v6 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 7);

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +
                            "BATTERY_SOC_DISPLAY, BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, BMU_POWER_SUPPLY, " +
                            "IGCT_POWER_SUPPLY, BATTERY_COOL_FAN_PWM_OUT, MAX_VOLT_DIF_FAIL_JUDGE, " +
                            "MAX_INT_RESISTANCE_DIF, NULL AS TOT_BATTERY_TIME, " +
                            "NULL AS TOT_BATTERY_TIME_TO_STOP, NULL AS TOT_ACDC_CURRENT, " +
                            "NULL AS TOT_DCDC_CURRENT, NULL AS TOT_CHARGE_DISCHARGE_CURR, NULL AS BATTERY_SECULAR_DETER, " +
                            "NULL AS BATTERY_CYCLE_DETER, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v6;"});

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, ID_GRP, TOT_OBD_COMMANDS, " +
                            "NULL AS TOT_OBD_ERRORS, TXT_OBSERVATION, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v6;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 7 to 8. Battery rows append NULL charger count and time columns plus
            // TOT_COUNT_CHARGER_ABNORMAL_STOP, and trip rows get a NULL TOT_INTEGRATED_CURRENT
            // just before ID_GRP.
            case 7:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v7;"});

                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v7 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v7 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});

                    createTables(db, schema, 8);

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +
                            "BATTERY_SOC_DISPLAY, BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE, BMU_POWER_SUPPLY, " +
                            "IGCT_POWER_SUPPLY, BATTERY_COOL_FAN_PWM_OUT, MAX_VOLT_DIF_FAIL_JUDGE, " +
                            "MAX_INT_RESISTANCE_DIF, TOT_BATTERY_TIME, " +
                            "TOT_BATTERY_TIME_TO_STOP, TOT_ACDC_CURRENT, " +
                            "TOT_DCDC_CURRENT, TOT_CHARGE_DISCHARGE_CURR, BATTERY_SECULAR_DETER, " +
                            "BATTERY_CYCLE_DETER, NULL AS TOT_COUNT_CHARGER_100V, NULL AS TOT_TIME_CHARGER_100V, " +
                            "NULL AS TOT_COUNT_CHARGER_200V, NULL AS TOT_TIME_CHARGER_200V, " +
                            "NULL AS TOT_COUNT_CHARGER_ABNORMAL_STOP, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v7;"});

                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, NULL AS TOT_INTEGRATED_CURRENT, " +
                            "ID_GRP, TOT_OBD_COMMANDS, TOT_OBD_ERRORS, TXT_OBSERVATION, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v7;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v6;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

            // Step 8 to 9. Battery rows lose TARGET_CELL_VOLTAGE, CELL_AVG_VOLTAGE and
            // MAX_VOLT_DIF_FAIL_JUDGE, and IGCT_POWER_SUPPLY moves to INVERTER_POWER_SUPPLY. In
            // both tables FLAG_SYNCED becomes 0 only for VINs starting with K and 1 for the rest,
            // so only the rescaled rows are left unsynced.
            case 8:
                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_dtcode_logs_v8;"});

                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v8 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v8 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_dtcode_logs_v8 AS SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs;"});

                    createTables(db, schema, 9);

                    // Worked example for the K rescale: a TOT_ACDC_CURRENT of 1234 gives 123 under
                    // integer division and 123.4 as a real, and ROUND brings both to 123.0. Other
                    // VINs keep 1234.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +
                            "BATTERY_SOC_DISPLAY, BATTERY_CAPACITY, BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, BMU_POWER_SUPPLY, IGCT_POWER_SUPPLY AS INVERTER_POWER_SUPPLY, " +
                            "BATTERY_COOL_FAN_PWM_OUT, MAX_INT_RESISTANCE_DIF, " +
                            "TOT_BATTERY_TIME, " +
                            "TOT_BATTERY_TIME_TO_STOP, " +

                            // Current totals of VINs starting with 'K' are divided by ten
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN ROUND(TOT_ACDC_CURRENT/10) " +
                            "ELSE TOT_ACDC_CURRENT END AS TOT_ACDC_CURRENT, " +
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN ROUND(TOT_DCDC_CURRENT/10) " +
                            "ELSE TOT_DCDC_CURRENT END AS TOT_DCDC_CURRENT, " +
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN ROUND(TOT_CHARGE_DISCHARGE_CURR/10) " +
                            "ELSE TOT_CHARGE_DISCHARGE_CURR END AS TOT_CHARGE_DISCHARGE_CURR, " +

                            "BATTERY_SECULAR_DETER, BATTERY_CYCLE_DETER, TOT_COUNT_CHARGER_100V, " +
                            "TOT_TIME_CHARGER_100V, TOT_COUNT_CHARGER_200V, TOT_TIME_CHARGER_200V, " +
                            "TOT_COUNT_CHARGER_ABNORMAL_STOP, " +
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN 0 ELSE 1 END AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v8;"});

                    // The trip copy applies the same K rule to TOT_INTEGRATED_CURRENT, along with
                    // the same K-based FLAG_SYNCED.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, " +

                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN ROUND(TOT_INTEGRATED_CURRENT/10) " +
                            "ELSE TOT_INTEGRATED_CURRENT END AS TOT_INTEGRATED_CURRENT, " +

                            "ID_GRP, TOT_OBD_COMMANDS, TOT_OBD_ERRORS, TXT_OBSERVATION, " +
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN 0 ELSE 1 END AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v8;"});
                    // SELECT * copies dtcode rows by position, so the version-9 dtcode layout must
                    // keep the version-8 column order. The copy is dropped without IF EXISTS
                    // because it was created earlier in this same transaction.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_dtcode_logs SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE " + schemaPrefix + "phevwd_dtcode_logs_v8;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v7;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }
            // Step 9 to 10. Only battery values change. Every battery row gets FLAG_SYNCED 0,
            // while trip rows keep their flag. TOT_BATTERY_TIME of K VINs is divided by 60 and
            // rounded, so 3600 becomes 60.
            case 9:

                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v9;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v9;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_dtcode_logs_v9;"});

                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v9 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v9 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_dtcode_logs_v9 AS SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs;"});

                    createTables(db, schema, 10);

                    // SOC example: a K VIN with BATTERY_SOC 56 gives (56-18)*100/77 = 3800/77,
                    // which is 49 with integer values and about 49.4 with real ones. Another VIN
                    // with 65 gives 35*100/70 = 50, and one with 20 gives -14 under integer
                    // division, clamped to 0. The capacity of K VINs is scaled by 0.95, so 40
                    // becomes 38.0, and every capacity is clamped to 0..100.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +

                            // Displayed SOC is rescaled from the usable SOC window and clamped to 0..100
                            "MAX(0,MIN(100,CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN (BATTERY_SOC-18)*100/(95-18) ELSE (BATTERY_SOC-30)*100/(100-30) END)) AS BATTERY_SOC_DISPLAY, " +

                            "MAX(0,MIN(100,CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN BATTERY_CAPACITY * 0.95 ELSE BATTERY_CAPACITY END)) AS BATTERY_CAPACITY, " +

                            "BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, BMU_POWER_SUPPLY, INVERTER_POWER_SUPPLY, " +
                            "BATTERY_COOL_FAN_PWM_OUT, MAX_INT_RESISTANCE_DIF, " +
                            "CASE WHEN SUBSTR(VIN,1,1) = 'K' THEN " +
                            "ROUND(TOT_BATTERY_TIME/60) ELSE TOT_BATTERY_TIME END AS TOT_BATTERY_TIME, " +
                            "TOT_BATTERY_TIME_TO_STOP, TOT_ACDC_CURRENT, " +
                            "TOT_DCDC_CURRENT, TOT_CHARGE_DISCHARGE_CURR, BATTERY_SECULAR_DETER, " +
                            "BATTERY_CYCLE_DETER, TOT_COUNT_CHARGER_100V, " +
                            "TOT_TIME_CHARGER_100V, TOT_COUNT_CHARGER_200V, TOT_TIME_CHARGER_200V, " +
                            "TOT_COUNT_CHARGER_ABNORMAL_STOP, 0 AS FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v9;"});

                    // Trip rows are copied column for column, FLAG_SYNCED included, so the step
                    // changes only their table layout.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, " +

                            "TOT_INTEGRATED_CURRENT, " +

                            "ID_GRP, TOT_OBD_COMMANDS, TOT_OBD_ERRORS, TXT_OBSERVATION, FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v9;"});
                    // Same positional dtcode copy as in step 8, here from the version-9 table, so
                    // the version-10 dtcode layout must keep the same column order.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_dtcode_logs SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs_v9;"});
                    execStatements(db, new String[]{"DROP TABLE " + schemaPrefix + "phevwd_dtcode_logs_v9;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v8;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }
            // Step 10 to 11. Battery and dtcode rows are copied unchanged, and FLAG_SYNCED is
            // carried over in both log tables.
            case 10:

                db.beginTransaction();
                try {

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v10;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v10;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_dtcode_logs_v10;"});

                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_battery_logs_v10 AS SELECT * FROM " + schemaPrefix + "phevwd_battery_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_trip_logs_v10 AS SELECT * FROM " + schemaPrefix + "phevwd_trip_logs;"});
                    execStatements(db, new String[]{"CREATE TABLE " + schemaPrefix + "phevwd_dtcode_logs_v10 AS SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs;"});

                    createTables(db, schema, 11);

                    // The battery select list matches the version-10 columns one for one, so only
                    // the layout from createTables changes for these rows.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_battery_logs " +
                            "SELECT ID, DATE, VIN, ID_APP, TYPE, ODOMETER, BATTERY_SOC, " +
                            "BATTERY_SOC_DISPLAY, " +
                            "BATTERY_CAPACITY, " +

                            "BATTERY_SOH, BATTERY_CHARGE, " +
                            "BATTERY_CURRENT, BATTERY_VOLTAGE, CELL_MAX_VOLTAGE, CELL_MAX_VOLTAGE_ID, " +
                            "CELL_MIN_VOLTAGE, CELL_MIN_VOLTAGE_ID, MODULE_MAX_TEMP, MODULE_MAX_TEMP_ID, " +
                            "MODULE_MIN_TEMP, MODULE_MIN_TEMP_ID, CELL_MAX_INT_RESISTANCE, " +
                            "CELL_MIN_INT_RESISTANCE, BATTERY_MAX_OUT_POWER, BATTERY_MAX_IN_POWER, " +
                            "CELL_MAX_DIF_VOLT, BMU_POWER_SUPPLY, INVERTER_POWER_SUPPLY, " +
                            "BATTERY_COOL_FAN_PWM_OUT, MAX_INT_RESISTANCE_DIF, " +
                            "TOT_BATTERY_TIME, " +
                            "TOT_BATTERY_TIME_TO_STOP, TOT_ACDC_CURRENT, " +
                            "TOT_DCDC_CURRENT, TOT_CHARGE_DISCHARGE_CURR, BATTERY_SECULAR_DETER, " +
                            "BATTERY_CYCLE_DETER, TOT_COUNT_CHARGER_100V, " +
                            "TOT_TIME_CHARGER_100V, TOT_COUNT_CHARGER_200V, TOT_TIME_CHARGER_200V, " +
                            "TOT_COUNT_CHARGER_ABNORMAL_STOP, FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_battery_logs_v10;"});

                    // Trip rows gain NULL COST_KWH and COST_LT just before ID_GRP; every other
                    // value is carried over.
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_trip_logs " +
                            "SELECT ID, VIN, ID_APP, START_DATE, END_DATE, START_ODOMETER, END_ODOMETER, " +
                            "AVG_SPEED, MAX_SPEED, TOT_BATTERY_CHARGE, START_LATITUDE, START_LONGITUDE, " +
                            "END_LATITUDE, END_LONGITUDE, TOT_CLIMB, TOT_DESCENT, MIN_ALTITUDE, " +
                            "MAX_ALTITUDE, TOT_CONSUMED_AH, TOT_ICE_CHARGED_AH, TOT_REGENERATED_AH, " +
                            "TOT_RECHARGED_AH, TOT_CONSUMED_KWH, TOT_ICE_CHARGED_KWH, TOT_REGENERATED_KWH, " +
                            "TOT_RECHARGED_KWH, TOT_CONSUMED_KWH_NO_CHARGE, TOT_CONSUMED_LT, TOT_ICE_FIRED, " +
                            "MAX_COOLANT_TEMP, MIN_BATTERY_VOLTAGE, MAX_BATTERY_VOLTAGE, MAX_BATTERY_INPUT, " +
                            "MAX_BATTERY_OUTPUT, MAX_BATTERY_OBS_INPUT, MAX_BATTERY_OBS_OUTPUT, " +
                            "MAX_FRONT_MOTOR_POWER, MAX_REAR_MOTOR_POWER, MAX_COMB_MOTOR_POWER, " +
                            "TOT_KMS_EV_1ST_CHARGE, TOT_KMS_EV, REFILL_ODOMETER, " +
                            "PCT_FUEL_LEVEL, TIME_STOPPED, TIME_NON_ELECTRIC, TIME_ELECTRIC, TIME_GLIDE, " +
                            "TIME_REGEN_BRAKE, MAX_MOTOR_REGEN_BRAKE, AVG_MOTOR_REGEN_BRAKE, " +
                            "AVG_MOTOR_RATIO, AVG_WHEEL_RATIO, MIN_CELL_VOLTAGE_ID, MIN_CELL_VOLTAGE, " +
                            "MAX_CELL_VOLTAGE_ID, MAX_CELL_VOLTAGE, MAX_CELL_DIFF_VOLTAGE, " +
                            "MIN_MODULE_TEMP_ID, MIN_MODULE_TEMP, MAX_MODULE_TEMP_ID, MAX_MODULE_TEMP, " +
                            "AVG_MODULE_TEMP, MAX_COOL_FAN_PWM_OUT, " +

                            "TOT_INTEGRATED_CURRENT, " +
                            "NULL AS COST_KWH, NULL AS COST_LT, " +

                            "ID_GRP, TOT_OBD_COMMANDS, TOT_OBD_ERRORS, TXT_OBSERVATION, FLAG_SYNCED " +
                            "FROM " + schemaPrefix + "phevwd_trip_logs_v10;"});
                    execStatements(db, new String[]{"INSERT INTO " + schemaPrefix + "phevwd_dtcode_logs SELECT * FROM " + schemaPrefix + "phevwd_dtcode_logs_v10;"});
                    execStatements(db, new String[]{"DROP TABLE " + schemaPrefix + "phevwd_dtcode_logs_v10;"});

                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_battery_logs_v9;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v1;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v2;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v3;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v4;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v5;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v6;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v7;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v8;"});
                    execStatements(db, new String[]{"DROP TABLE IF EXISTS " + schemaPrefix + "phevwd_trip_logs_v9;"});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    db.endTransaction();
                    logger.logError(tag, e.getMessage());
                    return false;
                }
                db.endTransaction();

                v++;
                if (toVersion == v) {
                    logger.logDebug(tag, "db upgraded successfully.");
                    return true;
                }

        }

        // Reached when fromVersion matches no case, in which case no step runs, or when the steps
        // ran through 10 without v ever equalling toVersion.
        logger.logDebug(tag, "db upgraded successfully.");
        return true;
    }

    /**
     * Copies the database file byte for byte to Downloads/dirname/backups, creating the folders
     * when missing. fname names the copy; null yields a name in the yyyyMMdd_HHmmss_ pattern
     * followed by phevwd_logs.db. An existing file with that name is overwritten. Returns true
     * after a full copy, and false after logging on any exception, with the streams closed either
     * way.
     */
    public boolean backupDatabase(String dirname, String fname) {

        PreferenceManager.getDefaultSharedPreferences(context);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // getDatabasePath resolves the file SQLiteOpenHelper opened under DATABASE_NAME, so
            // the copy is taken from the open database's own file.
            File dbFileName = context.getDatabasePath(DATABASE_NAME);
            fis = new FileInputStream(dbFileName);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            // Same folder layout that restoreBackup reads from.
            File directory = new File(path + File.separator + dirname + File.separator + "backups");
            if (!directory.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // FileOutputStream below throws and the method returns false.
                directory.mkdirs();
            }

            logger.logDebug(tag, "Path for database backup is " + directory.getCanonicalPath());

            // The timestamp comes from the local clock and ends in an underscore, so the default
            // name reads as date, time and then the database file name.
            String outFileName = fname == null ? new SimpleDateFormat("yyyyMMdd_HHmmss_").format(new Date(System.currentTimeMillis())) + dbFileName.getName() : fname;
            File outDatabase = new File(directory, outFileName);

            fos = new FileOutputStream(outDatabase);
            logger.logDebug(tag, "Database backup initialized");
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop. Each pass writes only the bytes
            // actually read, so a final partial 1024-byte block is copied exactly.
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            //Close the streams
            fos.flush();
            // On the success path the streams close here, output first. If closing throws, the
            // catch closes them again and returns false.
            fos.close();
            fis.close();

            logger.logDebug(tag, "Database backup successful");

        } catch (Exception e) {
            logger.logError(tag, "Database backup failed");
            // Closes whichever streams were opened before the failure. Errors while closing are
            // swallowed, so the false result is still returned.
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    /**
     * Runs a drop statement and then a create statement for each of the battery, trip and dtcode
     * tables, using the toVersion layout in the given schema. Callers that need the rows copy them
     * out first, as each upgrade step does for the battery and trip tables, and steps 8 to 10
     * also for the dtcode table. schema is "" for the
     * main database or an attached name such as BACKUP. Returns false after logging when a
     * statement raises SQLException.
     */
    public boolean createTables(SQLiteDatabase db, String schema, int toVersion) {

        logger.logDebug(tag, "creating new db tables for version " + String.valueOf(toVersion) + "...");

        // Create statements are listed by version with the newest last. Worked example with
        // DATABASE_VERSION 11: toVersion 11 picks the last entry and toVersion 9 the third from
        // last; in an 11-entry array that is index 8, the version minus one.
        String[] batteryCreateStatements = BatteryLogStore.createStatements;
        // The battery statement index is used for the trip and dtcode tables as well
        int index = batteryCreateStatements.length - 1 - (DATABASE_VERSION - toVersion);

        // Each table name gets the schema and a dot only when schema is not blank, so an empty
        // schema targets the main database and BACKUP targets the attached one.
        String batteryTable = "phevwd_battery_logs";
        if (!schema.trim().isEmpty()) {
            batteryTable = schema + "." + batteryTable;
        }

        String tripTable = "phevwd_trip_logs";
        if (!schema.trim().isEmpty()) {
            tripTable = schema + "." + tripTable;
        }

        String dtcodeTable = "phevwd_dtcode_logs";
        if (!schema.trim().isEmpty()) {
            dtcodeTable = schema + "." + dtcodeTable;
        }

        try {

            // The table name has no regex metacharacters, so replaceAll matches it literally, and
            // it prefixes every occurrence in the statement. Only the first drop statement of each
            // store is used.
            execStatements(db, new String[] {
                BatteryLogStore.dropStatements[0].replaceAll("phevwd_battery_logs", batteryTable)});

            execStatements(db, new String[] {
                batteryCreateStatements[index].replaceAll("phevwd_battery_logs", batteryTable)});

            execStatements(db, new String[]{
                TripLogStore.DROP_STATEMENTS[0].replaceAll("phevwd_trip_logs", tripTable)});

            // Because TripLogStore shares the battery index, its CREATE_STATEMENTS must hold one
            // entry per version, aligned from the end with BatteryLogStore's array.
            execStatements(db, new String[]{
                TripLogStore.CREATE_STATEMENTS[index].replaceAll("phevwd_trip_logs", tripTable)});

            execStatements(db, new String[]{DtcodeLogSql.dropStatements[0].replaceAll("phevwd_dtcode_logs", dtcodeTable)});

            // DtcodeLogSql.createStatements is indexed the same way, so it too needs an entry for
            // every version down to the lowest one an upgrade step asks for.
            execStatements(db, new String[]{
                DtcodeLogSql.createStatements[index].replaceAll("phevwd_dtcode_logs", dtcodeTable)});

        } catch (SQLException e) {
            // No transaction is opened here, and the first failing statement stops the rest, so
            // tables handled before it are already dropped or recreated. Upgrade steps call this
            // inside their own transaction, which rolls those drops back if a later statement of
            // the step fails.
            logger.logError(tag, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Runs before onCreate, onUpgrade and onOpen on each open. disableWriteAheadLogging exists
     * only from API 16, hence the check. With write-ahead logging off, committed changes are
     * written into the main database file rather than a separate log file, which is the file
     * backupDatabase copies.
     */
    @Override
    public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT >= 16) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * context is stored before getWritableDatabase because that call may run onUpgrade, whose
     * upgradeFromVersion reads resources and the database path through it. The static database
     * field is assigned only after the open, including any upgrade and onOpen cleanup, has
     * returned.
     */
    private LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        database = this.getWritableDatabase();
    }

    /**
     * A new database file gets the newest layout of all three tables in the main schema directly,
     * with no migration steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        createTables(db, "", DATABASE_VERSION);
    }

    /**
     * Runs on every open, after any create or upgrade. Removes battery rows with a blank VIN, a
     * negative ODOMETER or a negative ID. Removes trips with a blank VIN, a negative start or end
     * odometer, a negative ID or no distance, for example start and end both at 1500. A VIN of
     * spaces trims to an empty string and is removed; a NULL VIN compares as NULL and stays.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

        logger.logDebug(tag, "patching db.");
        db.beginTransaction();
        try {

            execStatements(db, new String[]{
                "DELETE FROM phevwd_battery_logs WHERE TRIM(VIN) = '' OR ODOMETER < 0 OR ID < 0; "});
            execStatements(db, new String[]{
                "DELETE FROM phevwd_trip_logs WHERE TRIM(VIN) = '' OR START_ODOMETER < 0 OR END_ODOMETER < 0 OR (END_ODOMETER-START_ODOMETER = 0) OR ID < 0; "});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // On failure, for example a missing log table, the deletes roll back. onCreate then
            // runs createTables, which drops and recreates all three tables in the newest layout,
            // so any rows still in them are discarded.
            logger.logError(tag, e.getMessage());
            db.endTransaction();
            try {
                onCreate(db);
            } catch (SQLException ex) {
                logger.logError(tag, ex.getMessage());
            }
            // The transaction has already been ended
            return;
        }
        db.endTransaction();
    }

    /**
     * Migrates the main database. The platform passes oldVersion from the stored user_version and
     * newVersion as DATABASE_VERSION. If a step fails, earlier steps stay committed, and
     * createTables then drops and recreates all three tables at newVersion, removing their rows.
     * The timestamped file copy written at the start of upgradeFromVersion still holds those rows
     * if that copy succeeded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The db argument is passed with the main schema because the static database field is
        // still null during this callback.
        if (!upgradeFromVersion(db, "", oldVersion, newVersion)) {

            createTables(db, "", newVersion);
        }
    }

}
