/*
 * Sends 21 01 and reports the byte at index 4, the first data byte after the header, length,
 * service and id. It is stored as the shift position, unscaled.
 */
package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Shift position byte from the transmission control unit (753).
 */
public class AtcuReader extends FloatValuesReader {
    public AtcuReader() {
        super("21 01", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.SHIFT_POSITION.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.SHIFT_POSITION.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4);
    }
}
