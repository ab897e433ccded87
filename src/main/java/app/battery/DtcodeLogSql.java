/*
 * Holds the SQL text for a diagnostic-code log table: one statement that drops the table if it
 * exists, and an array of create statements.
 */
package app.battery;

public class DtcodeLogSql {
    /**
     * Uses "if exists", so it can run whether or not the table is present.
     */
    public static final String[] dropStatements = new String[]{
            "drop table if exists phevwd_dtcode_logs;"
    };
    /**
     * Positions 0 to 5 hold empty strings, and 6 to 9 hold the same create statement. The create
     * has no "if not exists", so the table must be absent first, for example after the drop
     * statement runs.
     */
    public static final String[] createStatements = new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "create table phevwd_dtcode_logs ( ID integer primary key autoincrement, ID_APP tinytext, VIN text, START_ODOMETER integer, END_ODOMETER integer, CODE tinytext, CATEGORY tinytext, DESCRIPTION text, CAUSES text, FLAG_SYNCED boolean );",
            "create table phevwd_dtcode_logs ( ID integer primary key autoincrement, ID_APP tinytext, VIN text, START_ODOMETER integer, END_ODOMETER integer, CODE tinytext, CATEGORY tinytext, DESCRIPTION text, CAUSES text, FLAG_SYNCED boolean );",
            "create table phevwd_dtcode_logs ( ID integer primary key autoincrement, ID_APP tinytext, VIN text, START_ODOMETER integer, END_ODOMETER integer, CODE tinytext, CATEGORY tinytext, DESCRIPTION text, CAUSES text, FLAG_SYNCED boolean );",
            "create table phevwd_dtcode_logs ( ID integer primary key autoincrement, ID_APP tinytext, VIN text, START_ODOMETER integer, END_ODOMETER integer, CODE tinytext, CATEGORY tinytext, DESCRIPTION text, CAUSES text, FLAG_SYNCED boolean );"
    };
}
