/*
 * Sends 22 01 01 and reads bytes 5 and 6 as one big-endian count of minutes.
 */
package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Minutes left to full charge, from the battery ECU.
 */
public class RemainingTimeReader extends FloatValuesReader {
    public RemainingTimeReader() {
        super("22 01 01", 1);
        units = Arrays.asList("mn");
        parameterNames = Arrays.asList(TripColumn.CHARGE_REMAINING_TIME.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.CHARGE_REMAINING_TIME.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 01 2C is 256 + 44 = 300 minutes.
        values[0] = response.get(5) * 256 + response.get(6);
    }
}
