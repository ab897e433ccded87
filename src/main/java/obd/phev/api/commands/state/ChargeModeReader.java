/*
 * Sends 22 11 03 and stores the raw byte at index 5 as the charge mode, unscaled. Index 5 follows
 * the header, length, service and the two id bytes.
 */
package obd.phev.api.commands.state;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Charge mode byte (the driver's battery save/charge selection).
 */
public class ChargeModeReader extends FloatValuesReader {
    public ChargeModeReader() {
        super("22 11 03", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.CHARGE_MODE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.CHARGE_MODE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(5);
    }
}
