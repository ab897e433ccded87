/*
 * Sends 01 A6 and joins bytes 4 to 7, big-endian, into tenths of a kilometre.
 */
package obd.phev.api.commands.odometer;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Odometer (standard PID A6): four bytes in tenths of a km.
 */
public class OdometerReader extends FloatValuesReader {
    public OdometerReader() {
        super("01 A6 1", 1);
        units = Arrays.asList("km");
        parameterNames = Arrays.asList(TripColumn.ODOMETER.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.ODOMETER.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 00 01 86 A0 is 100000, so 10000.0 km, which getValues shows as "10000".
        values[0] = ((response.get(4) << 24) + (response.get(5) << 16) + (response.get(6) << 8) + response.get(7)) / 10f;
    }
}
