/*
 * Decodes 80 cell voltages from the reply to "21 02" and reports them as one comma-joined value
 * with a single "V" unit. parseResponse walks the response with a cursor that skips certain
 * positions. For longer responses, the cursor also jumps ahead at fixed cell counts. getValues
 * joins the resulting array.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import app.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class CellVoltagesReader extends ObdCommand {
    private float[] cellVoltages;

    public CellVoltagesReader() {
        super("21 02");
        DebugLogger.log();
        this.cellVoltages = new float[80];
        units = new ArrayList<String>() {{
            add("V");
        }};
        parameterNames = Arrays.asList(TripColumn.CELLS_VOLTAGE_1_MAP.getColumnName());
    }

    @Override
    public ArrayList<String> getUnits() {
        ArrayList<String> units = new ArrayList<>();
        units.add("V");

        return units;
    }

    @Override
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        String allValues = "";
        for (int i = 0; i < cellVoltages.length; i++) {
            allValues = allValues.concat(String.valueOf(cellVoltages[i]));
            if (i+1 < cellVoltages.length) {
                allValues = allValues.concat(",");
            }
        }

        values.add(allValues);

        return values;
    }

    @Override
    public String getParameterName() {
        return TripColumn.CELLS_VOLTAGE_1_MAP.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Responses of 378 entries or more take the jump path; shorter ones read 80 successive
        // byte pairs.
        boolean MOVTH = response.size() < 378;
        int offset = 3;
        int currentCell = 4;

        for (int mod = 0; mod < 80; mod++) {
            int iter = 1;
            // On the longer path, every eighth cell after the first skips four extra pairs. Cell
            // 40 skips sixteen, because 17 overrides 5 there.
            if (!MOVTH && mod != 0 && mod % 8 == 0) iter = 5;
            if (!MOVTH && mod == 40) iter = 17;
            for (int i = 0; i < iter; i++) {
                currentCell++;
                // Positions whose index mod 9 is 0 or 1 are stepped over, e.g. 9 becomes 11, so
                // the third cell (mod 2) reads bytes 11 and 12.
                if (currentCell % 9 < 2) currentCell += 2 - (currentCell % 9);
                offset = currentCell;
                currentCell++;
                if (currentCell % 9 < 2) currentCell += 2 - (currentCell % 9);
            }

            // High byte at offset, low byte at currentCell, in millivolts: 0x0F 0xA0 = 4000 gives
            // 4.0 V.
            cellVoltages[mod] = ((response.get(offset) * 256) + response.get(currentCell)) / 1000.0f;
        }
    }
}
