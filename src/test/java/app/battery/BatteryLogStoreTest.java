/*
 * Runs BatteryLogStore against the log database: a full check and a bare check of one VIN are
 * created, read back, re-saved, then deleted one at a time and by VIN. LogDbReset runs before and
 * after, so data from other tests does not bleed in.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.obd.core.data.TripColumn;

@RunWith(RobolectricTestRunner.class)
public class BatteryLogStoreTest {

    private static final String VIN = "TESTVIN0000000001";

    private BatteryLogStore store;

    @Before
    public void setUp() throws Exception {
        LogDbReset.reset();
        store = BatteryLogStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        LogDbReset.reset();
    }

    private List<BatteryData> readVin() {
        // Reads only this VIN's rows through a raw WHERE clause. The rows come back highest
        // odometer first, and the indexes below rely on that.
        return store.readRecords2(null, "VIN='" + VIN + "'", null, null, null, null);
    }

    @Test
    public void batteryCheckIsStoredReadUpdatedSyncedAndDeleted() {
        BatteryData check = new BatteryData();
        check.putValue(TripColumn.VIN.name(), VIN);
        check.putInt(TripColumn.ODOMETER.name(), 12345);
        // the reported SOC differs from charge / capacity (18.1 / 36.2 = 50 %)
        check.putFloat(TripColumn.BATTERY_SOC.name(), 55.5f);
        check.putFloat(TripColumn.BATTERY_CAPACITY.name(), 36.2f);
        check.putFloat(TripColumn.BATTERY_CHARGE.name(), 18.1f);
        check.putFloat(TripColumn.BATTERY_VOLTAGE.name(), 352.4f);
        check.putFloat(TripColumn.IGCT_POWER_SUPPLY.name(), 13.6f);
        check.putFloat(TripColumn.BMU_POWER_SUPPLY.name(), 12.1f);
        check.putInt(TripColumn.CELL_MAX_VOLTAGE_ID.name(), 17);
        check.putFloat(TripColumn.CELL_MAX_VOLTAGE.name(), 4.05f);
        check.setRecordType(1);
        check.setAppId("app-1");
        // The read-back below shows that creating fills the record id and update time into the
        // object that was passed in.
        assertNotNull(store.createRecord2(check));

        // a second check of the same car with no voltage and no type
        BatteryData bare = new BatteryData();
        bare.putValue(TripColumn.VIN.name(), VIN);
        bare.putInt(TripColumn.ODOMETER.name(), 12000);
        assertNotNull(store.createRecord2(bare));

        List<BatteryData> rows = readVin();
        assertEquals(2, rows.size());
        BatteryData read = rows.get(0);   // highest odometer first
        assertEquals(check.getRecordId(), read.getRecordId());
        assertEquals(check.getUpdateTime(), read.getUpdateTime());
        assertEquals(12345, read.getOdometerValue());
        assertEquals(55.5f, read.getStateOfCharge(), 0.001f);
        assertEquals(36.2f, read.getFloat(TripColumn.BATTERY_CAPACITY.name()), 0.001f);
        assertEquals(18.1f, read.getFloat(TripColumn.BATTERY_CHARGE.name()), 0.001f);
        assertEquals(352.4f, read.getVoltage(), 0.001f);
        assertEquals(13.6f, read.getPowerSupply(), 0.001f);
        assertEquals(12.1f, read.getAuxVoltage(), 0.001f);
        assertEquals(17, read.getInt(TripColumn.CELL_MAX_VOLTAGE_ID.name()));
        assertEquals(4.05f, read.getFloat(TripColumn.CELL_MAX_VOLTAGE.name()), 0.001f);
        assertEquals(1, read.getRecordType());
        assertEquals("app-1", read.getAppId());
        // A newly created check starts unsynced.
        assertFalse(read.isSynced());

        // re-saving what was read changes nothing but what the caller changed
        read.putFloat(TripColumn.BATTERY_CAPACITY.name(), 35.0f);
        read.setSynced(true);
        assertTrue(store.updateRecord(read));
        // The bare row is re-saved untouched, showing that columns never set stay unset instead of
        // being written as zeros.
        BatteryData bareRead = readVin().get(1);
        assertTrue(store.updateRecord(bareRead));

        rows = readVin();
        BatteryData updated = rows.get(0);
        assertEquals(35.0f, updated.getFloat(TripColumn.BATTERY_CAPACITY.name()), 0.001f);
        assertTrue(updated.isSynced());
        // Columns the update did not touch keep their stored values.
        assertEquals(55.5f, updated.getStateOfCharge(), 0.001f);
        assertEquals(13.6f, updated.getPowerSupply(), 0.001f);
        assertEquals(352.4f, updated.getVoltage(), 0.001f);
        BatteryData bareUpdated = rows.get(1);
        // An unset float and an unset int both read back as -9999; the bare row still has no
        // voltage and no type after its update.
        assertEquals(-9999f, bareUpdated.getVoltage(), 0.001f);
        assertEquals(-9999, bareUpdated.getRecordType());
        assertEquals(12000, bareUpdated.getOdometerValue());

        // one check deleted, then every check of the VIN
        assertTrue(store.deleteRecords2("ID=" + updated.getRecordId()));
        assertEquals(1, readVin().size());
        // Deleting by VIN removes the one remaining check, the bare one.
        assertTrue(store.deleteRecords2("VIN='" + VIN + "'"));
        assertEquals(0, readVin().size());
    }
}
