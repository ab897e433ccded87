package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Battery management unit temperature (7E3), offset 40.
 */
public class BmsTemperatureReader extends ObdCommand {
    private float[] values = new float[1];

    public BmsTemperatureReader() {
        super("21 01");
        units = Arrays.asList("\u00baC");
        parameterNames = Arrays.asList(TripColumn.BMS_TEMPERATURE.getColumnName());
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
        return TripColumn.BMS_TEMPERATURE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4) - 40;
    }
}
