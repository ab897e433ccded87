/*
 * Sends 22 11 04 and stores the raw byte at index 5 as the regeneration level, with no scaling or
 * offset. Index 5 follows the header, length, service and the two id bytes.
 */
package obd.phev.api.commands.drive;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Regenerative braking level selected by the driver.
 */
public class RegenerationStateReader extends FloatValuesReader {
    public RegenerationStateReader() {
        super("22 11 04", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.REGENERATION_LEVEL.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.REGENERATION_LEVEL.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
