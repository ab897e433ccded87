package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Accelerator pedal position (standard PID 49) in percent.
 */
public class AcceleratorReader extends ObdCommand {
    private float[] values = new float[1];

    public AcceleratorReader() {
        super("01 49 1");
        units = Arrays.asList("%");
        parameterNames = Arrays.asList(TripColumn.ACCELERATOR_POSITION.getColumnName());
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
        return TripColumn.ACCELERATOR_POSITION.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = Math.round(response.get(4) * 1000f / 255) / 10f;
    }
}
