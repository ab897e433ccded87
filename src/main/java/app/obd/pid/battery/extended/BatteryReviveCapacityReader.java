/*
 * Reads ten capacity figures in Ah from the reply to "21 14" and reports them as one comma-joined
 * value under a single column. parseResponse decodes byte pairs into the array. getValues and
 * getUnits then each return a one-entry list, matching the single name in parameterNames.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatteryReviveCapacityReader extends ObdCommand {
    private float[] reviveCapacities = new float[10];

    public BatteryReviveCapacityReader() {
        super("21 14");
        units = new ArrayList<String>() {{
            add("Ah");
        }};
        parameterNames = Arrays.asList(TripColumn.BATTERY_REVIVE_CAPACITIES.getColumnName());
    }

    @Override
    public ArrayList<String> getUnits() {
        ArrayList<String> units = new ArrayList<>();
        units.add("Ah");

        return units;
    }

    @Override
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        String allValues = "";
        // Joins with commas and no trailing comma; String.valueOf keeps the decimal, giving text
        // such as "30.0,29.5".
        for (int i = 0; i < reviveCapacities.length; i++) {
            allValues = allValues.concat(String.valueOf(reviveCapacities[i]));
            if (i+1 < reviveCapacities.length) {
                allValues = allValues.concat(",");
            }
        }

        values.add(allValues);

        return values;
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_REVIVE_CAPACITIES.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Each value is a big-endian byte pair in tenths, e.g. 0x01 0x2C = 300 gives 30.0 Ah.
        // Positions 9–10, 18–19 and 27–28 are never read, so reviveCapacities[5] pairs byte 17
        // with byte 20.
        reviveCapacities[0] = (float) (response.get(5) * 256 + response.get(6)) / 10;
        reviveCapacities[1] = (float) (response.get(7) * 256 + response.get(8)) / 10;
        reviveCapacities[2] = (float) (response.get(11) * 256 + response.get(12)) / 10;
        reviveCapacities[3] = (float) (response.get(13) * 256 + response.get(14)) / 10;
        reviveCapacities[4] = (float) (response.get(15) * 256 + response.get(16)) / 10;
        reviveCapacities[5] = (float) (response.get(17) * 256 + response.get(20)) / 10;
        reviveCapacities[6] = (float) (response.get(21) * 256 + response.get(22)) / 10;
        reviveCapacities[7] = (float) (response.get(23) * 256 + response.get(24)) / 10;
        reviveCapacities[8] = (float) (response.get(25) * 256 + response.get(26)) / 10;
        reviveCapacities[9] = (float) (response.get(29) * 256 + response.get(30)) / 10;

    }
}
