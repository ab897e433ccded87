package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shift position byte from the transmission control unit (753).
 */
public class AtcuReader extends ObdCommand {
    private float[] values = new float[1];

    public AtcuReader() {
        super("21 01");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.SHIFT_POSITION.getColumnName());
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
        return TripColumn.SHIFT_POSITION.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4);
    }
}
