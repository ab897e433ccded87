package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Charge mode byte (the driver's battery save/charge selection).
 */
public class ChargeModeReader extends ObdCommand {
    private float[] values = new float[1];

    public ChargeModeReader() {
        super("22 11 03");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.CHARGE_MODE.getColumnName());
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
        return TripColumn.CHARGE_MODE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
