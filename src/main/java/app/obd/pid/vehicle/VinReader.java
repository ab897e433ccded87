/*
 * Reads the vehicle identification number from a multi-frame reply to "09 02". Each response entry
 * becomes a character, and three fixed slices are kept.
 */
package app.obd.pid.vehicle;

import app.obd.core.pid.MultiFramePid;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;

public class VinReader extends MultiFramePid {
    String vin = "";

    public VinReader() {
        super("09 02");
        parameterNames.set(0, getParameterName());
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                add(vin);
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.VIN.getColumnName();
    }

    @Override
    public void parseResponse() {
        StringBuilder groupBuilder = new StringBuilder(17);

        // Called before the loop, so response is read only after readFrames has run.
        readFrames();

        // Each entry becomes one char. The slices 6–8, 11–17 and 20–26 give 3 + 7 + 7 = 17
        // characters, so fewer than 27 entries throws StringIndexOutOfBoundsException.
        for (Integer i : response) {
            groupBuilder.append(String.valueOf((char) i.intValue()));
        }

        // remove wrong VIN characters
        vin = groupBuilder.substring(6, 9) + groupBuilder.substring(11, 18) + groupBuilder.substring(20, 27);
    }
}
