/*
 * Sends 21 01 and reads the byte at index 4, the first data byte after the header, length, service
 * and id, minus 40.
 */
package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Battery management unit temperature (7E3), offset 40.
 */
public class BmsTemperatureReader extends FloatValuesReader {
    public BmsTemperatureReader() {
        super("21 01", 1);
        units = Arrays.asList("\u00baC");
        parameterNames = Arrays.asList(TripColumn.BMS_TEMPERATURE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BMS_TEMPERATURE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 0x41 (65) gives 25, and the whole range runs from -40 to 215.
        values[0] = response.get(4) - 40;
    }
}
