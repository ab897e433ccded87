package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Number of cells being balanced, from the battery ECU.
 */
public class CellBalanceReader extends ObdCommand {
    private float[] values = new float[1];

    public CellBalanceReader() {
        super("21 06");
        units = Arrays.asList("#");
        parameterNames = Arrays.asList(TripColumn.CELLS_BALANCING.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (float value : values) {
                    this.add(value == (int) value ? String.format("%d", (int) value) : String.format("%s", value));
                }
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.CELLS_BALANCING.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4);
    }
}
