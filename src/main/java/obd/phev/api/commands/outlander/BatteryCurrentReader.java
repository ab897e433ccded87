package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pack current from the BMU: offset 32768, hundredths of an ampere (positive = discharge).
 */
public class BatteryCurrentReader extends ObdCommand {
    private float[] values = new float[1];

    public BatteryCurrentReader() {
        super("21 07");
        units = Arrays.asList("A");
        parameterNames = Arrays.asList(TripColumn.BATTERY_CURRENT.getColumnName());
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
        return TripColumn.BATTERY_CURRENT.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = (response.get(4) * 256 + response.get(5) - 32768) / 100f;
    }
}
