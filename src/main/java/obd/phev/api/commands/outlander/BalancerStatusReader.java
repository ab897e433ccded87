/*
 * Sends 21 01 and reports the byte at index 4, the first data byte after the header, length,
 * service and id. It is stored as the balancer status, unscaled.
 */
package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import obd.phev.api.commands.FloatValuesReader;

import java.util.Arrays;

/**
 * Cell balancer status byte from ECU 724 (0 = idle).
 */
public class BalancerStatusReader extends FloatValuesReader {
    public BalancerStatusReader() {
        super("21 01", 1);
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.BALANCER_STATUS.getColumnName());
    }

    @Override
    public String getParameterName() {
        return TripColumn.BALANCER_STATUS.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(4);
    }
}
