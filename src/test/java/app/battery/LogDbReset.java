/*
 * Resets the log database singletons between Robolectric tests. It closes the open database first,
 * then nulls the static fields through reflection, so no instance built for an earlier test's
 * application survives.
 */
package app.battery;

import java.lang.reflect.Field;

/**
 * Test helper: the helper and both stores are process singletons, while Robolectric gives each
 * test a fresh application and data folder. Closes the open database and forgets the instances.
 */
public final class LogDbReset {

    private LogDbReset() {}

    public static void reset() throws Exception {
        // The database is closed before its field is nulled, because nulling it first would leave
        // the handle open with nothing left to reach it.
        if (LogDatabaseHelper.getDatabase() != null) {
            LogDatabaseHelper.getDatabase().close();
        }
        clear(LogDatabaseHelper.class, "instance");
        clear(LogDatabaseHelper.class, "database");
        clear(BatteryLogStore.class, "instance");
        clear(TripLogStore.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static; a wrong field name throws
        // NoSuchFieldException, which reset passes on.
        field.set(null, null);
    }
}
