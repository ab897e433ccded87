/*
 * Feeds reader values into a trip in three timed phases: standing, gliding on the battery and
 * running the engine, with Robolectric's clock advanced before each sample closes. It then checks
 * the distances, charge, energy, time split, engine starts, speeds and fuel the trip derives from
 * them.
 */
package app.battery;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VehicleStatsTest {

    /**
     * Advancing the shadow clock before new Date() makes the sample fall the given seconds after
     * the previous one.
     */
    private static void tick(VehicleStats trip, long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        trip.onSampleTime(new Date());
    }

    @Test
    public void readerValuesBecomeTripFigures() {
        VehicleStats trip = new VehicleStats();
        trip.applyValue("VIN", "TESTVIN0000000001");
        trip.applyValue("BATTERY_CURRENT", "10");
        trip.applyValue("BATTERY_VOLTAGE", "360");
        trip.applyValue("BATTERY_CHARGE", "30");
        trip.applyValue("ODOMETER", "1000");
        trip.applyValue("SPEED", "0");
        tick(trip, 60);                          // one minute standing, engine off

        trip.applyValue("SPEED", "60");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
        trip.applyValue("ODOMETER", "1010");
        trip.applyValue("BATTERY_CHARGE", "27"); // 3 Ah at 360 V
        trip.onSampleTime(new Date());           // ten minutes gliding on the battery

        trip.applyValue("ENGINE_RPM", "1500");
        trip.applyValue("MAF", "10");
        trip.applyValue("SPEED", "60");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        trip.applyValue("ODOMETER", "1015");
        trip.applyValue("MAF", "10");
        trip.onSampleTime(new Date());           // five minutes on the engine

        assertEquals(15f, trip.getOdometerDelta(), 0.001f);
        // Travel distance is 10 while the odometer moved 15, so the five kilometres driven on the
        // engine are not counted in it.
        assertEquals(10f, trip.getTravelDistance(), 0.001f);
        assertEquals(3f, trip.getConsumedAh(), 0.001f);
        assertEquals(1.1f, trip.getEnergyOut(), 0.001f);
        assertEquals(60000L, trip.getStoppedTimeMs());
        // Electric time is the standing minute plus the ten gliding minutes, 60 + 600 = 660 s; 660
        // of the 960 s total is 68.75 %, within 0.06 of the 68.8 asserted below.
        assertEquals(660000L, trip.getElectricTimeMs());
        assertEquals(300000L, trip.getEngineTimeMs());
        assertEquals(600000L, trip.getGlideTimeMs());
        assertEquals(68.8f, trip.getElectricPercent(), 0.06f);
        // The one rise in ENGINE_RPM counts as one engine start.
        assertEquals(1, trip.getEngineStartCount());
        assertEquals(54.5f, trip.getAverageSpeedValue(), 0.001f);
        assertEquals(60, trip.getMaxSpeedReached());
        assertEquals(0.3f, trip.getFuelLitres(), 0.001f);
    }
}
