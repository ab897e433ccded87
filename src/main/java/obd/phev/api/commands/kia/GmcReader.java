package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Odometer shown by the instrument cluster (7C6): three bytes in km.
 */
public class GmcReader extends ObdCommand {
    private float[] values = new float[1];

    public GmcReader() {
        super("22 B0 02");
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
        return TripColumn.GMC_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = (response.get(5) << 16) + (response.get(6) << 8) + response.get(7);
    }
}
