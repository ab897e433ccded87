/*
 * Sends 21 06 and reports the byte at index 4, the first data byte after the header, length,
 * service and id. The byte is an unscaled count with no offset.
 */
package obd.phev.api.commands.kia;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Number of cells being balanced, from the battery ECU.
 */
public class CellBalanceReader extends FloatValuesReader {
    public CellBalanceReader() {
        super("21 06", 1);
        units = Arrays.asList("#");
        parameterNames = Arrays.asList(TripColumn.CELLS_BALANCING.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.CELLS_BALANCING.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4);
    }
}
