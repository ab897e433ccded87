package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * On-board charger temperature (7E2), offset 40.
 */
public class ObcTemperatureReader extends ObdCommand {
    private float[] values = new float[1];

    public ObcTemperatureReader() {
        super("21 01");
        units = Arrays.asList("\u00baC");
        parameterNames = Arrays.asList(TripColumn.OBC_TEMPERATURE.getColumnName());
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
        return TripColumn.OBC_TEMPERATURE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4) - 40;
    }
}
