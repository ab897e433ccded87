/*
 * Sends 22 B0 02 and joins bytes 5 to 7, big-endian, into a distance in kilometres.
 */
package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Odometer shown by the instrument cluster (7C6): three bytes in km.
 */
public class GmcReader extends FloatValuesReader {
    public GmcReader() {
        super("22 B0 02", 1);
        units = Arrays.asList("km");
        parameterNames = Arrays.asList(TripColumn.ODOMETER.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.GMC_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 01 86 A0 is 65536 + 34304 + 160 = 100000 km.
        values[0] = (response.get(5) << 16) + (response.get(6) << 8) + response.get(7);
    }
}
