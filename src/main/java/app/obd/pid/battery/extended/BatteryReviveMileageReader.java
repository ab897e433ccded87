/*
 * Reads ten mileage figures in km from the reply to "21 15", scaling each raw byte pair by 6.4 and
 * rounding to a whole number. Like the capacity reader, it reports all ten as one comma-joined
 * string with one unit. As a result, the lists from getValues and getUnits each hold exactly one
 * entry.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatteryReviveMileageReader extends ObdCommand {
    private int[] reviveMileages = new int[10];

    public BatteryReviveMileageReader() {
        super("21 15");
        units = new ArrayList<String>() {{
            add("km");
        }};
        parameterNames = Arrays.asList(TripColumn.BATTERY_REVIVE_MILEAGES.getColumnName());
    }

    @Override
    public ArrayList<String> getUnits() {
        ArrayList<String> units = new ArrayList<>();
        units.add("km");

        return units;
    }

    @Override
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        String allValues = "";
        // Builds text such as "6400,6394" with no trailing comma; ints print without a decimal.
        for (int i = 0; i < reviveMileages.length; i++) {
            allValues = allValues.concat(String.valueOf(reviveMileages[i]));
            if (i+1 < reviveMileages.length) {
                allValues = allValues.concat(",");
            }
        }

        values.add(allValues);

        return values;
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_REVIVE_MILEAGES.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Worked example: bytes 0x03 0xE8 = 1000, times 6.4, gives 6400 km; a raw 3 gives 19.2,
        // which Math.round turns into 19. The byte positions match the capacity reader, skipping
        // 9–10, 18–19 and 27–28.
        reviveMileages[0] = Math.round((float) (response.get(5) * 256 + response.get(6)) * 6.4f);
        reviveMileages[1] = Math.round((float) (response.get(7) * 256 + response.get(8)) * 6.4f);
        reviveMileages[2] = Math.round((float) (response.get(11) * 256 + response.get(12)) * 6.4f);
        reviveMileages[3] = Math.round((float) (response.get(13) * 256 + response.get(14)) * 6.4f);
        reviveMileages[4] = Math.round((float) (response.get(15) * 256 + response.get(16)) * 6.4f);
        reviveMileages[5] = Math.round((float) (response.get(17) * 256 + response.get(20)) * 6.4f);
        reviveMileages[6] = Math.round((float) (response.get(21) * 256 + response.get(22)) * 6.4f);
        reviveMileages[7] = Math.round((float) (response.get(23) * 256 + response.get(24)) * 6.4f);
        reviveMileages[8] = Math.round((float) (response.get(25) * 256 + response.get(26)) * 6.4f);
        reviveMileages[9] = Math.round((float) (response.get(29) * 256 + response.get(30)) * 6.4f);
    }
}
