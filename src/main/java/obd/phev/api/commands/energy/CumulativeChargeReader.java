/*
 * Sends 22 11 05 and joins bytes 5 to 8, big-endian, into one count of tenths of a kWh.
 */
package obd.phev.api.commands.energy;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Energy charged into the battery over the car's life: four bytes in tenths of a kWh.
 */
public class CumulativeChargeReader extends FloatValuesReader {
    public CumulativeChargeReader() {
        super("22 11 05", 1);
        units = Arrays.asList("kWh");
        parameterNames = Arrays.asList(TripColumn.CUMULATIVE_CHARGE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.CUMULATIVE_CHARGE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 00 00 30 39 is 12345, so 1234.5 kWh.
        values[0] = ((response.get(5) << 24) + (response.get(6) << 16) + (response.get(7) << 8) + response.get(8)) / 10f;
    }
}
