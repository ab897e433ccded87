/*
 * Exercises the trip store end to end against a Robolectric database. Trips are created and saved
 * through the store and read back by VIN. Their cost, note and group ids are then rewritten with
 * raw column updates to mimic editing, merging and splitting groups, and finally one group is
 * deleted. setUp and tearDown both reset the database singletons, so each test starts on an empty
 * database and leaves none open.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripLogStoreTest {

    /**
     * The VIN is pasted between single quotes into every selection string, so it must hold no
     * quote character.
     */
    private static final String VIN = "TESTVIN0000000001";

    private TripLogStore store;

    @Before
    public void setUp() throws Exception {
        LogDbReset.reset();
        store = TripLogStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        LogDbReset.reset();
    }

    /** A trip as the recorder keeps it: created at the start, saved again as it goes. */
    private VehicleStats recordTrip(float startOdometer, float endOdometer, float lat, float lon) {
        // The store creates the row first and hands back the record, and updateRecord then saves
        // the filled-in fields, as a running trip is saved.
        VehicleStats trip = store.createRecordForVin(VIN);
        assertNotNull(trip);
        // Start time grows by one minute per odometer unit, so a start odometer of 1000 gives
        // 1600000000000 + 60000000 ms, and later trips start later.
        trip.setTripStart(new Date(1600000000000L + (long) startOdometer * 60000L));
        trip.setStartOdometer(startOdometer);
        trip.setOdometer(endOdometer);
        // Each coordinate is updated twice, to the value and then one less, so the trip has a
        // range: lat 41 gives min 40 and max 41, lon -3 gives min -4 and max -3.
        trip.updateLatitude(lat);
        trip.updateLongitude(lon);
        trip.updateLatitude(lat - 1.0f);
        trip.updateLongitude(lon - 1.0f);
        trip.setEnergyOut(2.5f);
        trip.setChargePrice("0.15");
        trip.setFuelPrice("1.60");
        trip.setStatusMessage("to work");
        assertTrue(store.updateRecord(trip));
        return trip;
    }

    private List<VehicleStats> readVin() {
        return store.readRecords3(null, "VIN='" + VIN + "'", null, null, null, null);
    }

    @Test
    public void tripIsStoredReadEditedMergedSplitAndDeleted() {
        VehicleStats first = recordTrip(1000f, 1010f, 41.0f, -3.0f);
        VehicleStats second = recordTrip(1010f, 1030f, 42.0f, -2.0f);

        List<VehicleStats> trips = readVin();
        assertEquals(2, trips.size());
        VehicleStats read = trips.get(1);   // lowest start odometer last
        assertEquals(first.getRecordId(), read.getRecordId());
        assertEquals(VIN, read.getVin());
        assertEquals(first.getTripStart(), read.getTripStart());
        assertEquals(1000f, read.getStartOdometer(), 0.001f);
        assertEquals(1010f, read.getOdometerValue(), 0.001f);
        // 40 and -4 come from the second updates, 41 - 1 and -3 - 1; the maxima come from the
        // first ones.
        assertEquals(40.0f, read.getMinLatitude(), 0.001f);
        assertEquals(41.0f, read.getMaxLatitude(), 0.001f);
        assertEquals(-4.0f, read.getMinLongitude(), 0.001f);
        assertEquals(-3.0f, read.getMaxLongitude(), 0.001f);
        assertEquals(2.5f, read.getEnergyOut(), 0.001f);
        assertEquals("0.15", read.getChargePrice());
        assertEquals("1.60", read.getFuelPrice());
        assertEquals("to work", read.getStatusMessageValue());
        // each trip is its own group
        assertEquals(read.getRecordId(), read.getGroupId());

        // saving a trip read back keeps its coordinates
        assertTrue(store.updateRecord(read));
        VehicleStats again = readVin().get(1);
        assertEquals(40.0f, again.getMinLatitude(), 0.001f);
        assertEquals(-3.0f, again.getMaxLongitude(), 0.001f);

        // cost of the group and note of the trip, as TripListFragment edits them
        ContentValues cost = new ContentValues();
        // Every raw update also sets FLAG_SYNCED to 0, which the split step later checks through
        // isSynced.
        cost.put("FLAG_SYNCED", 0);
        cost.put("COST_KWH", "0.22");
        // The cost goes to every row of the group (ID_GRP), but the note only to the row whose ID
        // equals the group id; here both are the same row because each trip is its own group.
        assertTrue(store.updateRecords2(cost, "VIN='" + VIN + "' AND ID_GRP=" + read.getGroupId()));
        ContentValues note = new ContentValues();
        note.put("FLAG_SYNCED", 0);
        note.put("TXT_OBSERVATION", "back home");
        assertTrue(store.updateRecords2(note, "VIN='" + VIN + "' AND ID=" + read.getGroupId()));
        read = readVin().get(1);
        // COST_KWH is what getChargePrice returns, and TXT_OBSERVATION is read back as the status
        // message.
        assertEquals("0.22", read.getChargePrice());
        assertEquals("back home", read.getStatusMessageValue());

        // merge: the newer group joins the older one and loses its note
        int minGroup = Math.min(first.getGroupId(), second.getGroupId());
        int maxGroup = Math.max(first.getGroupId(), second.getGroupId());
        ContentValues merge = new ContentValues();
        merge.put("ID_GRP", minGroup);
        merge.put("FLAG_SYNCED", 0);
        merge.put("TXT_OBSERVATION", "");
        // Only rows of the higher group are moved and their note is blanked, so rows already in
        // the lower group keep theirs.
        assertTrue(store.updateRecords2(merge, "VIN='" + VIN + "' AND ID_GRP=" + maxGroup));
        for (VehicleStats trip : readVin()) {
            assertEquals(minGroup, trip.getGroupId().intValue());
        }

        // split: every trip of the group is its own group again
        assertTrue(store.updateWithSql("ID_GRP=ID,TXT_OBSERVATION='back home',FLAG_SYNCED=0",
                "VIN='" + VIN + "' AND ID_GRP=" + minGroup));
        // updateWithSql takes a raw SET clause, so ID_GRP=ID gives each row its own id back as its
        // group, and both rows get the note again.
        for (VehicleStats trip : readVin()) {
            assertEquals(trip.getRecordId(), trip.getGroupId());
            assertEquals("back home", trip.getStatusMessageValue());
            assertFalse(trip.isSynced());
        }

        // delete one group, then a row without a VIN still reads
        assertTrue(store.deleteRecords3("ID_GRP=" + second.getGroupId()));
        // After the split the second trip's group holds only itself, so deleting by ID_GRP removes
        // just that row.
        assertEquals(1, readVin().size());
        // The row is built from the store's own column mapping, with ID removed so the database
        // assigns one and VIN set to null, then inserted directly past the store.
        ContentValues noVin = store.toContentValues(new VehicleStats());
        noVin.remove("ID");
        noVin.putNull("VIN");
        LogDatabaseHelper.getDatabase().insert("phevwd_trip_logs", null, noVin);
        // The unfiltered read returns both the remaining trip and the VIN-less row.
        assertEquals(2, store.readRecords3(null, null, null, null, null, null).size());
    }
}
