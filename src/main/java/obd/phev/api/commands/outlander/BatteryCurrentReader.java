/*
 * Sends 21 07 and reads bytes 4 and 5 as an unsigned 16-bit value centred on 32768.
 */
package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Pack current from the BMU: offset 32768, hundredths of an ampere (positive = discharge).
 */
public class BatteryCurrentReader extends FloatValuesReader {
    public BatteryCurrentReader() {
        super("21 07", 1);
        units = Arrays.asList("A");
        parameterNames = Arrays.asList(TripColumn.BATTERY_CURRENT.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_CURRENT.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 80 C8 is 32968, so 2.0 A. 7F 38 is 32568, so -2.0 A.
        values[0] = (response.get(4) * 256 + response.get(5) - 32768) / 100f;
    }
}
