/*
 * Decodes generator torque in Nm and speed in rpm from the reply to "21 02 1". It uses the same
 * byte positions and offsets as FrontMotorReader but has no validity override.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class GeneratorStateReader extends ObdCommand {
    private int[] generatorValues = new int[2];

    public GeneratorStateReader() {
        super("21 02 1");
        units = Arrays.asList("Nm", "rpm");
        parameterNames = Arrays.asList(TripColumn.GENERATOR_TORQUE.getColumnName(), TripColumn.GENERATOR_RPM.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < generatorValues.length; i++) {
                    this.add(String.format("%d", generatorValues[i]));
                }
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.GENERATOR_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        // Signed through a 10000 offset, then tenths truncated toward zero: 10500 gives 50 Nm, and
        // 9500 gives -50 Nm.
        generatorValues[0] = ((response.get(5) * 256) + response.get(6) - 10000) / 10; // torque
        // Clamped at 0 below the 20000 offset, e.g. 20800 gives 800 rpm.
        generatorValues[1] = Math.max(0, ((response.get(7) * 256) + response.get(8) - 20000)); // rpm
    }
}
