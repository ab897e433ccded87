/*
 * Sends 22 11 02 and stores the raw byte at index 5 as the charging status, with no scaling. Index
 * 5 follows the header, length, service and the two id bytes.
 */
package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Plug-in charging status byte from the engine ECU (0 = not charging).
 */
public class ChargingStatusReader extends FloatValuesReader {
    public ChargingStatusReader() {
        super("22 11 02", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.CHARGING_STATUS.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.CHARGING_STATUS.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
