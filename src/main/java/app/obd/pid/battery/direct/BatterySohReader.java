/*
 * Decodes one state-of-health percentage from the reply to command "21 05". parseResponse fills a
 * one-element array and getValues formats it, so parseResponse must run before values are read.
 */
package app.obd.pid.battery.direct;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatterySohReader extends ObdCommand {
    private float[] sohValues = new float[1];

    public BatterySohReader() {
        super("21 05");
        units = Arrays.asList("%");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOH.getColumnName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < sohValues.length; i++) {
                    // Whole numbers print without a decimal: 100.0 becomes "100", while 97.5 stays
                    // "97.5".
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
        // Big-endian byte pair in tenths, e.g. 0x03 0xE8 = 1000 gives 100.0 %.
        sohValues[0] = (response.get(47) * 256 + response.get(48)) / 10.0f;
    }
}
