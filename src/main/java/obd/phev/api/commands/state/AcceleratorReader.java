/*
 * Sends 01 49 and scales the byte at index 4 from 0-255 to a percent rounded to one decimal.
 */
package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Accelerator pedal position (standard PID 49) in percent.
 */
public class AcceleratorReader extends FloatValuesReader {
    public AcceleratorReader() {
        super("01 49 1", 1);
        units = Arrays.asList("%");
        parameterNames = Arrays.asList(TripColumn.ACCELERATOR_POSITION.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.ACCELERATOR_POSITION.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 128 gives round(501.96) = 502, so 50.2%. 255 gives 100.0, shown as "100".
        values[0] = Math.round(response.get(4) * 1000f / 255) / 10f;
    }
}
