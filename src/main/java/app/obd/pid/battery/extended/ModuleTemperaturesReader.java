/*
 * Decodes 50 module temperatures from the reply to "21 03" and reports them as one comma-joined
 * value with a single °C unit. parseResponse advances a byte cursor that skips fixed positions.
 * Responses of 99 or more entries add a further skip pattern. getValues joins the array.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import app.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class ModuleTemperaturesReader extends ObdCommand {
    private float[] moduleTemperatures;

    public ModuleTemperaturesReader() {
        super("21 03");
        DebugLogger.log();
        this.moduleTemperatures = new float[50];
        units = new ArrayList<String>() {{
            add("\u00baC");
        }};
        parameterNames = Arrays.asList(TripColumn.MODULES_TEMPERATURE_1_MAP.getColumnName());
    }

    @Override
    public ArrayList<String> getUnits() {
        ArrayList<String> units = new ArrayList<>();
        units.add("\u00baC");

        return units;
    }

    @Override
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        String allValues = "";
        for (int i = 0; i < moduleTemperatures.length; i++) {
            allValues = allValues.concat(String.valueOf(moduleTemperatures[i]));
            if (i+1 < moduleTemperatures.length) {
                allValues = allValues.concat(",");
            }
        }

        values.add(allValues);

        return values;
    }

    @Override
    public String getParameterName() {
        return TripColumn.MODULES_TEMPERATURE_1_MAP.getColumnName();
    }

    @Override
    protected void parseResponse() {
        boolean MOVTH = response.size() < 99;
        int offset = 4;
        for (int i = 0; i < 50; i++) {
            offset++;
            // Positions whose index mod 9 is 0 or 1 are stepped over, so the cursor runs 5, 6, 7,
            // 8, 11, 12.
            if (offset % 9 < 2) offset += 2 - (offset % 9);
            if (!MOVTH) {
                // In the longer layout, one extra byte is skipped before every fifth module after
                // the first. Module 25 restarts at position 51.
                if (i != 0 && i%5 == 0) offset++;
                if (offset % 9 < 2) offset += 2 - (offset % 9);
                if (i == 25) offset = 51;
                if (offset % 9 < 2) offset += 2 - (offset % 9);
            }
            // Byte minus 50, e.g. 70 gives 20.0 °C.
            moduleTemperatures[i] = response.get(offset) - 50.0f;
        }
    }
}
