/*
 * Sends 21 06 and halves two adjacent bytes: index 4 gives the real SoC and index 5 the displayed
 * one.
 */
package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Battery state of charge (real and displayed) from the BMU, half percent per bit.
 */
public class StateOfChargeReader extends FloatValuesReader {
    public StateOfChargeReader() {
        super("21 06", 2);
        units = Arrays.asList("%", "%");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOC.getColumnName(), TripColumn.BATTERY_SOC_DISPLAY.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_SOC.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 0xA0 (160) gives 80%, and 0x9F (159) gives 79.5%.
        values[0] = response.get(4) / 2f;
        values[1] = response.get(5) / 2f;
    }
}
