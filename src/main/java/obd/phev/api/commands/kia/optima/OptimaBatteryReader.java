/*
 * Sends 21 01 and decodes six values: SoC, current, voltage, maximum and minimum module
 * temperature, and aux voltage. It decodes them through parseFrom, so a subclass can shift the
 * whole layout at once.
 */
package obd.phev.api.commands.kia.optima;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Battery state of the Optima/XCeed battery ECU. The reply spans several frames; frame n carries its data from index 9n+2 on.
 */
public class OptimaBatteryReader extends FloatValuesReader {
    public OptimaBatteryReader() {
        super("21 01", 6);
        units = Arrays.asList("%", "A", "V", "\u00baC", "\u00baC", "V");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOC.getColumnName(), TripColumn.BATTERY_CURRENT.getColumnName(), TripColumn.BATTERY_VOLTAGE.getColumnName(), TripColumn.MODULE_MAX_TEMP.getColumnName(), TripColumn.MODULE_MIN_TEMP.getColumnName(), TripColumn.AUX_BATTERY_VOLTAGE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        parseFrom(5);
    }

    /** Reads the values of the layout whose SoC byte is at index first. */
    protected void parseFrom(int first) {
        // Half a percent per bit, e.g. 0x9B (155) gives 77.5%.
        values[0] = response.get(first) / 2f;
        // Indexes run over the whole flattened reply, headers included. With first 5, index 11 is
        // the first data byte of frame 1 (9·1+2). The short cast makes the value signed: FF 38 is
        // -200, so -20.0 A.
        values[1] = (short) (response.get(first + 6) * 256 + response.get(first + 7)) / 10f;
        // 0E 10 is 3600, so 360.0 V.
        values[2] = (response.get(first + 8) * 256 + response.get(first + 9)) / 10f;
        // The byte cast makes the temperature signed, e.g. 0xFB gives -5.
        values[3] = (byte) response.get(first + 10).intValue();
        values[4] = (byte) response.get(first + 11).intValue();
        // With first 5 this is index 20, the first data byte of frame 2. 0x8C (140) gives 14.0 V.
        values[5] = response.get(first + 15) / 10f;
    }
}
