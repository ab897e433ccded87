package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Battery state of charge (real and displayed) from the BMU, half percent per bit.
 */
public class StateOfChargeReader extends ObdCommand {
    private float[] values = new float[2];

    public StateOfChargeReader() {
        super("21 06");
        units = Arrays.asList("%", "%");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOC.getColumnName(), TripColumn.BATTERY_SOC_DISPLAY.getColumnName());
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
        return TripColumn.BATTERY_SOC.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4) / 2f;
        values[1] = response.get(5) / 2f;
    }
}
