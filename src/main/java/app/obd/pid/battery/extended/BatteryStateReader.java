/*
 * Decodes 23 battery-pack readings from the reply to "21 01". They cover capacity, charge, current
 * and voltage, the extreme cell voltages and temperatures with their locations, resistances, power
 * limits and supply voltages. parseResponse writes each reading into a fixed slot of
 * batteryStates. The constructor's units and parameterNames lists are index-aligned with those
 * slots, so all three must change together. Raw cell and module positions pass through toCellIndex
 * and toTempIndex before storage; getValues formats every slot, and getParameterName gives one
 * group name for the set.
 */
package app.obd.pid.battery.extended;

import app.obd.core.pid.ObdCommand;
import app.obd.core.data.TripColumn;

import java.util.ArrayList;
import java.util.Arrays;

public class BatteryStateReader extends ObdCommand {
    private float[] batteryStates = new float[23];

    public BatteryStateReader() {
        super("21 01");
        units = Arrays.asList("Ah", "Ah", "A", "V", "#", "V", "#", "V", "#", "\u00baC", "#", "\u00baC", "Mohm", "Mohm", "kW", "kW", "V", "V", "V", "V", "%", "V", "Mohm");
        parameterNames = Arrays.asList(TripColumn.BATTERY_CAPACITY.getColumnName(), TripColumn.BATTERY_CHARGE.getColumnName(), TripColumn.BATTERY_CURRENT.getColumnName(), TripColumn.BATTERY_VOLTAGE.getColumnName(), TripColumn.CELL_MAX_VOLTAGE_ID.getColumnName(),
                TripColumn.CELL_MAX_VOLTAGE.getColumnName(), TripColumn.CELL_MIN_VOLTAGE_ID.getColumnName(), TripColumn.CELL_MIN_VOLTAGE.getColumnName(), TripColumn.MODULE_MAX_TEMP_ID.getColumnName(), TripColumn.MODULE_MAX_TEMP.getColumnName(), TripColumn.MODULE_MIN_TEMP_ID.getColumnName(),
                TripColumn.MODULE_MIN_TEMP.getColumnName(), TripColumn.CELL_MAX_INT_RESISTANCE.getColumnName(), TripColumn.CELL_MIN_INT_RESISTANCE.getColumnName(), TripColumn.BATTERY_MAX_IN_POWER.getColumnName(), TripColumn.BATTERY_MAX_OUT_POWER.getColumnName(),
                TripColumn.CELL_MAX_DIF_VOLT.getColumnName(), TripColumn.TARGET_CELL_VOLTAGE.getColumnName(), TripColumn.BMU_POWER_SUPPLY.getColumnName(), TripColumn.IGCT_POWER_SUPPLY.getColumnName(), TripColumn.BATTERY_COOL_FAN_PWM_OUT.getColumnName(),
                TripColumn.MAX_VOLT_DIF_FAIL_JUDGE.getColumnName(), TripColumn.MAX_INT_RESISTANCE_DIF.getColumnName());
    }

    /**
     * Maps a raw cell position to a cell number by subtracting a per-band offset. The top of each
     * band lands on a multiple of 8: 7 becomes 8, 19 becomes 16, 55 becomes 40, 79 becomes 48 and
     * 127 becomes 80. Values above 127 are returned unchanged.
     */
    private int toCellIndex(int value) {
        if (value <= 7) value++;
        else if (value <= 19) value -= 3;
        else if (value <= 31) value -= 7;
        else if (value <= 43) value -= 11;
        else if (value <= 55) value -= 15;
        else if (value <= 79) value -= 31;
        else if (value <= 91) value -= 35;
        else if (value <= 103) value -= 39;
        else if (value <= 115) value -= 43;
        else if (value <= 127) value -= 47;

        return value;
    }

    /**
     * Maps a raw sensor position to a module number 1–10 by band. Most bands are six wide (5–10
     * gives 2, 11–16 gives 3), but 29–40 gives 6. Values above 64 are returned unchanged.
     */
    private int toTempIndex(int value) {
        if (value <= 4) value = 1;
        else if (value <= 10) value = 2;
        else if (value <= 16) value = 3;
        else if (value <= 22) value = 4;
        else if (value <= 28) value = 5;
        else if (value <= 40) value = 6;
        else if (value <= 46) value = 7;
        else if (value <= 52) value = 8;
        else if (value <= 58) value = 9;
        else if (value <= 64) value = 10;

        return value;
    }

    @Override
    public ArrayList<String> getValues() {
        return new ArrayList<String>() {
            {
                for (int i = 0; i < batteryStates.length; i++) {
                    // Whole-number floats print as integers, e.g. 25.0 becomes "25", while 3.912
                    // stays "3.912".
                    this.add(batteryStates[i] == (int) batteryStates[i] ? String.format("%d", (int) batteryStates[i]) : String.format("%s", batteryStates[i]));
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
        batteryStates[0] = (response.get(40) * 256 + response.get(41)) / 10.0f; // capacity
        batteryStates[1] = (response.get(42) * 256 + response.get(43)) / 10.0f; // charge
        // The 400 offset makes the reading signed: raw 400 gives 0 A, and raw 350 gives -50 A.
        batteryStates[2] = (response.get(23) * 256 + response.get(24) - 400) * 1.0f; // current
        batteryStates[3] = (response.get(15) * 256 + response.get(16)) / 10.0f; // voltage
        batteryStates[4] = toCellIndex(response.get(11) * 1); // Max Cell Voltage ID
        // Millivolt pair divided by 1000, e.g. 0x0F 0x50 = 3920 gives 3.92 V.
        batteryStates[5] = (response.get(7) * 256 + response.get(8)) / 1000.0f; // Max Cell Voltage
        batteryStates[6] = toCellIndex(response.get(14) * 1); // Min Cell Voltage ID
        batteryStates[7] = (response.get(12) * 256 + response.get(13)) / 1000.0f; // Min Cell Voltage
        batteryStates[8] = toTempIndex(response.get(20) * 1); // Max Temp Module ID
        // Temperature bytes carry a 50-degree offset, e.g. 75 gives 25 °C.
        batteryStates[9] = response.get(17) * 1 - 50.0f; // Max Temperature
        batteryStates[10] = toTempIndex(response.get(22) * 1); // Min Temp Module ID
        batteryStates[11] = response.get(21) * 1 - 50.0f; // Min Temperature
        batteryStates[12] = response.get(38) / 10.0f; // Max Internal Resistance
        batteryStates[13] = response.get(39) / 10.0f; // Min Internal Resistance
        // Quarter-kW steps, e.g. 200 gives 50.0 kW.
        batteryStates[14] = response.get(44) / 4.0f; // Battery Max  In Power
        batteryStates[15] = response.get(47) / 4.0f; // Battery Max Out Power
        batteryStates[16] = (response.get(48) * 256 + response.get(49)) / 1000.0f; // Max Cell Diff Voltage
        batteryStates[17] = (response.get(50) * 256 + response.get(51)) / 1000.0f; // Target Cell Voltage
        batteryStates[18] = response.get(52) / 10.0f;  // BMU Power Supply
        batteryStates[19] = response.get(53) / 10.0f;  // IGCT Power Supply
        // The byte is inverted against 100: a raw 30 gives 70 %.
        batteryStates[20] = 100 - response.get(56);  // Battery Cooler Fan PWM OUT
        batteryStates[21] = (response.get(69) * 256 + response.get(70)) / 1000.0f;  // Max Voltage Difference Failure Judgement
        batteryStates[22] = response.get(71) / 10.0f;  // Max Internal Resistance Difference
    }
}
