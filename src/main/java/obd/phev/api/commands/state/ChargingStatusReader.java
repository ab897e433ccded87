package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plug-in charging status byte from the engine ECU (0 = not charging).
 */
public class ChargingStatusReader extends ObdCommand {
    private float[] values = new float[1];

    public ChargingStatusReader() {
        super("22 11 02");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.CHARGING_STATUS.getColumnName());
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
        return TripColumn.CHARGING_STATUS.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
