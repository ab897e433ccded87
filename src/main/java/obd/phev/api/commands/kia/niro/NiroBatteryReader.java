package obd.phev.api.commands.kia.niro;

import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Battery state of the Niro/Ioniq battery ECU: the Optima layout moved on by one byte.
 */
public class NiroBatteryReader extends ObdCommand {
    private float[] values = new float[6];

    public NiroBatteryReader() {
        super("21 01");
        units = Arrays.asList("%", "A", "V", "\u00baC", "\u00baC", "V");
        parameterNames = Arrays.asList(TripColumn.BATTERY_SOC.getColumnName(), TripColumn.BATTERY_CURRENT.getColumnName(), TripColumn.BATTERY_VOLTAGE.getColumnName(), TripColumn.MODULE_MAX_TEMP.getColumnName(), TripColumn.MODULE_MIN_TEMP.getColumnName(), TripColumn.AUX_BATTERY_VOLTAGE.getColumnName());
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
        return TripColumn.BATTERY_STATE.getColumnName();
    }

    @Override
    protected void parseResponse() {
        values[0] = response.get(6) / 2f;
        values[1] = (short) (response.get(12) * 256 + response.get(13)) / 10f;
        values[2] = (response.get(14) * 256 + response.get(15)) / 10f;
        values[3] = (byte) response.get(16).intValue();
        values[4] = (byte) response.get(17).intValue();
        values[5] = response.get(21) / 10f;
    }
}
