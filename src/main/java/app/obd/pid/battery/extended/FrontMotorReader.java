/*
 * Decodes front motor torque and speed from the reply to "21 02 1" and rejects implausible
 * readings through isValid. The decoding is identical to GeneratorStateReader's; only the column
 * names and the validity check differ.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class FrontMotorReader extends ObdCommand {
    private int[] frontMotorValues = new int[2];

    public FrontMotorReader() {
        super("21 02 1");
        units = Arrays.asList("Nm", "rpm");
        parameterNames = Arrays.asList(TripColumn.FRONT_MOTOR_TORQUE.getColumnName(), TripColumn.FRONT_MOTOR_RPM.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < frontMotorValues.length; i++) {
                    this.add(String.format("%d", frontMotorValues[i]));
                }
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.MOTOR_STATE_1.getColumnName();
    }

    @Override
    public boolean isValid() {
        // Accepts torque from -150 up to 149 Nm and speed from 0 up to 9999 rpm.
        return frontMotorValues[0] >= -150 && frontMotorValues[0] < 150 && frontMotorValues[1] >= 0 && frontMotorValues[1] < 10000;
    }

    @Override
    protected void parseResponse() {
        // The 10000 offset gives signed tenths of Nm, and int division truncates toward zero:
        // 11234 gives 123, and 8766 gives -123.
        frontMotorValues[0] = ((response.get(5) * 256) + response.get(6) - 10000) / 10; // torque
        // The 20000 offset is subtracted and negatives are clamped to 0: 21500 gives 1500 rpm, and
        // 19000 gives 0.
        frontMotorValues[1] = Math.max(0, ((response.get(7) * 256) + response.get(8) - 20000)); // rpm
    }
}
