package obd.phev.api.commands.common;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parking brake applied (1) or released (0), from the engine ECU.
 */
public class ParkingBrakeReader extends ObdCommand {
    private float[] values = new float[1];

    public ParkingBrakeReader() {
        super("22 11 01");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.PARKING_BRAKE.getColumnName());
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
        return TripColumn.PARKING_BRAKE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5) & 1;
    }
}
