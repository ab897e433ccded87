package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Minutes left to full charge, from the battery ECU.
 */
public class RemainingTimeReader extends ObdCommand {
    private float[] values = new float[1];

    public RemainingTimeReader() {
        super("22 01 01");
        units = Arrays.asList("mn");
        parameterNames = Arrays.asList(TripColumn.CHARGE_REMAINING_TIME.getColumnName());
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
        return TripColumn.CHARGE_REMAINING_TIME.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5) * 256 + response.get(6);
    }
}
