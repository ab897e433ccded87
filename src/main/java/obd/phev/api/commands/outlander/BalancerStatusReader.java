package obd.phev.api.commands.outlander;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cell balancer status byte from ECU 724 (0 = idle).
 */
public class BalancerStatusReader extends ObdCommand {
    private float[] values = new float[1];

    public BalancerStatusReader() {
        super("21 01");
        units = Arrays.asList("");
        parameterNames = Arrays.asList(TripColumn.BALANCER_STATUS.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (float value : values) {
                    this.add(value == (int) value ? String.format("%d", (int) value) : String.format("%s", value));
                }
            }
        };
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
