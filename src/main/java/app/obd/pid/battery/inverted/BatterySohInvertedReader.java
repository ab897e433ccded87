/*
 * Decodes a state-of-health percentage from the reply to "21 05" at bytes 50–51. Readings below 50
 * are folded to their complement from 100.
 */
package app.obd.pid.battery.inverted;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatterySohInvertedReader extends ObdCommand {
    private float[] sohValues = new float[1];

    public BatterySohInvertedReader() {
        super("21 05");
        units = Arrays.asList("%");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOH.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < sohValues.length; i++) {
                    this.add(sohValues[i] == (int) sohValues[i] ? String.format("%d", (int) sohValues[i]) : String.format("%s", sohValues[i]));
                }
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.BATTERY_SOH.getColumnName();
    }



    @Override
    protected void parseResponse() {
        // Tenths in a big-endian pair, e.g. 0x03 0xC0 = 960 gives 96.0 %.
        sohValues[0] = (response.get(50) * 256 + response.get(51)) / 10.0f;
        // A reading of 12.5 becomes 87.5; readings of 50.0 and above stay as read.
        if (sohValues[0]<50){
            sohValues[0]=100-sohValues[0];
        }
    }
}
