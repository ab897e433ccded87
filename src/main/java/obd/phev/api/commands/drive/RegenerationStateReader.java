package obd.phev.api.commands.drive;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Regenerative braking level selected by the driver.
 */
public class RegenerationStateReader extends ObdCommand {
    private float[] values = new float[1];

    public RegenerationStateReader() {
        super("22 11 04");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.REGENERATION_LEVEL.getColumnName());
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
        return TripColumn.REGENERATION_LEVEL.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
