/*
 * Reads vehicle speed in km/h from one response byte and presents it in km/h or mph, depending on
 * the inherited imperial flag. getUnits and getValues both consult that flag, so unit and value
 * follow the same setting.
 */
package app.obd.pid.vehicle;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;

public class VehicleSpeedReader extends ObdCommand {
    private int speedKmh = 0;

    public VehicleSpeedReader() {
        super("01 0D 1");
        // Overwrites the first inherited parameter name with the speed column name.
        parameterNames.set(0, getParameterName());
    }


    public float getSpeedMph() {
        // For example, 100 km/h gives about 62.137 mph.
        return speedKmh * 0.6213712f;
    }

    public int getSpeedKmh() {
        return speedKmh;
    }

    @Override
    public ArrayList<String> getUnits() {
        return new ArrayList<String>() {
            {
                add(imperial ? "mph" : "km/h");
            }
        };
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                add(imperial ? String.valueOf(getSpeedMph()) : String.valueOf(getSpeedKmh()));
            }
        };
    }

    @Override
    public String getParameterName() {
        return TripColumn.SPEED.getColumnName();
    }

    @Override
    public boolean isValid() {
        // Readings outside 0–250 km/h are reported invalid.
        return speedKmh >= 0 && speedKmh <= 250;
    }

    @Override
    protected void parseResponse() {
        speedKmh = response.get(4);
    }
}
