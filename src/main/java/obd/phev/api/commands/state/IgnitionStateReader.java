/*
 * Sends 01 0C and reads bytes 4 and 5 as one big-endian count of quarter rpm.
 */
package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Engine state as its speed (standard PID 0C, quarter rpm); 0 rpm is engine off.
 */
public class IgnitionStateReader extends FloatValuesReader {
    public IgnitionStateReader() {
        super("01 0C 1", 1);
        units = Arrays.asList("rpm");
        parameterNames = Arrays.asList(TripColumn.ENGINE_RPM.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.IGNITION_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Integer division gives whole rpm: 1A F8 is 6904, so 1726 rpm.
        values[0] = (response.get(4) * 256 + response.get(5)) / 4;
    }
}
