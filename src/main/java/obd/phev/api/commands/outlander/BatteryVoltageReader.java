package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pack voltage from the BMU in tenths of a volt.
 */
public class BatteryVoltageReader extends ObdCommand {
    private float[] values = new float[1];

    public BatteryVoltageReader() {
        super("21 08");
        units = Arrays.asList("V");
        parameterNames = Arrays.asList(TripColumn.BATTERY_VOLTAGE.getColumnName());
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
        return TripColumn.BATTERY_VOLTAGE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = (response.get(4) * 256 + response.get(5)) / 10f;
    }
}
