/*
 * Decodes seven battery usage counters from the reply to "21 11", each built from four bytes read
 * most significant first. parseResponse stores them in a double array whose order matches the
 * units and parameterNames lists set in the constructor. getValues formats the array, and
 * getParameterName names the group.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatteryUsageReader extends ObdCommand {
    private double[] batteryUsages = new double[7];

    public BatteryUsageReader() {
        super("21 11");
        units = Arrays.asList("mn", "mn", "Ah", "Ah", "Ah", "%", "%");
        parameterNames = Arrays.asList(TripColumn.BATTERY_TIME_BACKUP.getColumnName(),
                TripColumn.BATTERY_TIME_BACKUP_TO_STOP.getColumnName(),
                TripColumn.ACDC_CHARGED_CURRENT.getColumnName(),
                TripColumn.DCDC_CHARGED_CURRENT.getColumnName(),
                TripColumn.CHARGED_DISCHARGED_CURRENT.getColumnName(),
                TripColumn.CAPACITY_SECULAR_DETERIORATION.getColumnName(),
                TripColumn.CAPACITY_CYCLE_DETERIORATION.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < batteryUsages.length; i++) {
                    // Whole values print with %d after an int cast, so 1234.0 becomes "1234".
                    this.add(batteryUsages[i] == (int) batteryUsages[i] ? String.format("%d", (int) batteryUsages[i]) : String.format("%s", batteryUsages[i]));
                }
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_USAGE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Each value is b0·16777216 + b1·65536 + b2·256 + b3 in int arithmetic, widened to double
        // afterwards; bytes 0,0,1,0 give 256. A leading byte of 128 or more wraps the sum
        // negative. Positions 9–10, 18–19, 27–28 and 36–37 are never read, so some values span
        // those gaps (17 with 20, 26 with 29, 35 with 38).
        batteryUsages[0] = response.get(5) * 16777216 + response.get(6) * 65536 + response.get(7) * 256 + response.get(8); // Time to Backup Mode
        batteryUsages[1] = response.get(21) * 16777216 + response.get(22) * 65536 + response.get(23) * 256 + response.get(24); // Time backup to stop
        batteryUsages[2] = response.get(11) * 16777216 + response.get(12) * 65536 + response.get(13) * 256 + response.get(14); // AC-DC Charged
        batteryUsages[3] = response.get(15) * 16777216 + response.get(16) * 65536 + response.get(17) * 256 + response.get(20); // DC-DC Charged
        batteryUsages[4] = response.get(25) * 16777216 + response.get(26) * 65536 + response.get(29) * 256 + response.get(30); // Charged Discharged
        batteryUsages[5] = response.get(31) * 16777216 + response.get(32) * 65536 + response.get(33) * 256 + response.get(34);  // Secular Deterioration
        batteryUsages[6] = response.get(35) * 16777216 + response.get(38) * 65536 + response.get(39) * 256 + response.get(40);  // Cycle Deterioration
    }
}
