/*
 * Sends 21 08 and reads bytes 4 and 5 as one big-endian count of tenths of a volt.
 */
package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Pack voltage from the BMU in tenths of a volt.
 */
public class BatteryVoltageReader extends FloatValuesReader {
    public BatteryVoltageReader() {
        super("21 08", 1);
        units = Arrays.asList("V");
        parameterNames = Arrays.asList(TripColumn.BATTERY_VOLTAGE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_VOLTAGE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 0E 10 is 3600, so 360.0 V.
        values[0] = (response.get(4) * 256 + response.get(5)) / 10f;
    }
}
