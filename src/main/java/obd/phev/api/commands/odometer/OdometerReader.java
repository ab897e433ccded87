package obd.phev.api.commands.odometer;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Odometer (standard PID A6): four bytes in tenths of a km.
 */
public class OdometerReader extends ObdCommand {
    private float[] values = new float[1];

    public OdometerReader() {
        super("01 A6 1");
        units = Arrays.asList("km");
        parameterNames = Arrays.asList(TripColumn.ODOMETER.getColumnName());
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
        return TripColumn.ODOMETER.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = ((response.get(4) << 24) + (response.get(5) << 16) + (response.get(6) << 8) + response.get(7)) / 10f;
    }
}
