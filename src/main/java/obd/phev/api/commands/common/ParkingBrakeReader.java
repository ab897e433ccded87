/*
 * Sends 22 11 01 and keeps only the lowest bit of the byte at index 5. That index is the first
 * data byte after the header, length, service and the two id bytes.
 */
package obd.phev.api.commands.common;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Parking brake applied (1) or released (0), from the engine ECU.
 */
public class ParkingBrakeReader extends FloatValuesReader {
    public ParkingBrakeReader() {
        super("22 11 01", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.PARKING_BRAKE.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.PARKING_BRAKE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // 0x03 gives 1 and 0x02 gives 0.
        values[0] = response.get(5) & 1;
    }
}
