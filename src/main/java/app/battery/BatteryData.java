/*
 * Keeps one snapshot of a traction battery's readings, fed as name/value strings through putValue
 * or in bulk from a VehicleStats by updateFromVehicle. Each non-null value is kept as text in a
 * raw map. When its name is a TripColumn constant with a case in putValue, it is also parsed into
 * a typed field through an update method and its setter. Capacity, health, charge and state of
 * charge are derived from each other using the spec for the battery type, and only a VIN sets that
 * type, so the VIN must be put before them. Numeric fields use -9999 to mean not yet known.
 */
package app.battery;

import app.stats.NumberUtils;
import app.stats.TimeUtils;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;
import app.obd.core.data.TripColumn;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BatteryData
{
    private int odometer;
    /**
     * Percent of capacity; -9999 until it is set directly or derived by setCharge.
     */
    private float stateOfCharge;
    private float voltage;
    /**
     * Percent of the spec capacity for batteryType, kept in step with capacity by setCapacity and
     * setBatteryHealth.
     */
    private float health;
    /**
     * Fed by both ISOLATION_RESISTANCE and CELL_MAX_INT_RESISTANCE, so whichever is put last wins.
     */
    private float maxIntResistance;
    private float minIntResistance;

    private Date updateTime;

    /**
     * Selects the spec capacity, cell count and usable and gross amp-hours; UNKNOWN until
     * updateVin runs.
     */
    private BatteryType batteryType;
    private boolean synced;
    /**
     * Fed by both AUX_BATTERY_VOLTAGE and BMU_POWER_SUPPLY; the last one put wins.
     */
    private float auxVoltage;
    /**
     * Fed by both IGCT_POWER_SUPPLY and INVERTER_CAPACITOR_POWER_SUPPLY; the last one put wins.
     */
    private float powerSupply;

    private float capacity;
    private float charge;
    private int recordType;
    private String vin;
    private String appId;
    /**
     * Null until setRecordId, unlike the other numeric fields, which start at -9999.
     */
    private Integer recordId;
    /**
     * Every non-null value given to putValue, keyed by name and kept as text; read back through
     * getRawValue and the typed getters.
     */
    HashMap<String, String> rawValues;


    public BatteryData()
    {
        // -9999 marks a reading as unknown. Because it is negative, the capacity > 0 and
        // stateOfCharge < 0 tests in the setters treat these fields as unset.
        batteryType = BatteryType.UNKNOWN;
        rawValues = new HashMap<String, String>();
        odometer = -9999;
        recordType = -9999;
        health = -9999;
        capacity = -9999;
        stateOfCharge = -9999;
        charge = -9999;
        voltage = -9999;
        auxVoltage = -9999;
        powerSupply = -9999;
        minIntResistance = -9999;
        maxIntResistance = -9999;

        // Stamped at creation; updateFromVehicle stamps it again.
        this.setUpdateTime(TimeUtils.currentDate());

        synced = false;
        appId = "";
    }


    public void putFloat(String name, float val)
    {
        // Stored as text through putValue, so 3.7f goes in as "3.7".
        putValue(name, String.valueOf(val));
    }


    public void putInt(String name, int val)
    {
        putValue(name, String.valueOf(val));
    }


    public void putValue(String name, String value)
    {
        // A null value leaves both the raw map and the typed fields unchanged, so
        // updateFromVehicle can pass readings the vehicle lacks.
        if (value == null) return;

        // Stored before any parsing, so the raw text is kept even when the name or the value
        // cannot be parsed.
        rawValues.put(name, value);
        try
        {
            // valueOf throws IllegalArgumentException for a name that is not a TripColumn
            // constant; the catch below then leaves the value in the raw map only.
            TripColumn column = TripColumn.valueOf(name);
            switch (column)
            {
                case VIN:
                    updateVin(value);
                    break;
                case ODOMETER:
                    updateOdometer(value);
                    break;
                case BATTERY_CHARGE:
                    updateCharge(value);
                    break;
                case BATTERY_SOC:
                    updateStateOfCharge(value);
                    break;
                case BATTERY_CAPACITY:
                    updateCapacity(value);
                    break;
                case BATTERY_SOH:
                    updateBatteryHealth(value);
                    break;
                case BATTERY_VOLTAGE:
                    updateVoltage(value);
                    break;
                case IGCT_POWER_SUPPLY:
                case INVERTER_CAPACITOR_POWER_SUPPLY:
                    updatePowerSupply(value);
                    break;
                case CELL_MIN_INT_RESISTANCE:
                    updateMinIntResistance(value);
                    break;
                case AUX_BATTERY_VOLTAGE:
                case BMU_POWER_SUPPLY:
                    updateAuxVoltage(value);
                    break;
                case ISOLATION_RESISTANCE:
                case CELL_MAX_INT_RESISTANCE:
                    updateMaxIntResistance(value);
                    break;
                // Columns without a case, such as cell voltages and temperatures, stay as raw text
                // only.
                default:
                    break;
            }
        } catch (java.lang.IllegalArgumentException x)
        {
        }
    }


    public void setAuxVoltage(float val)
    {
        auxVoltage = val;
    }


    /**
     * Also recomputes health as a percentage of the spec capacity for the current battery type: 30
     * of 40 Ah gives 75.0.
     */
    public void setCapacity(float val)
    {
        capacity = val;

        health = NumberUtils.roundFloat((capacity / VehicleSpecs.getBatteryCapacityAh(batteryType)) * 100, 1);
    }


    public void setCharge(float val)
    {
        charge = val;

        // State of charge is derived only while it is still unset and capacity is known: 24 of 40
        // gives 60.0. Once it is set, later charges leave it unchanged.
        if (stateOfCharge < 0 && capacity > 0)
        {
            stateOfCharge = NumberUtils.roundFloat((charge / this.getCapacity()) * 100, 1);
        }
    }


    public void setRecordType(int recordType)
    {
        this.recordType = recordType;
    }


    public void setPowerSupply(float powerSupply)
    {
        this.powerSupply = powerSupply;
    }


    public void setRecordId(Integer recordId)
    {
        this.recordId = recordId;
    }

    /**
     * The inverse of setCapacity, and it overwrites capacity: health 75 with a 40 Ah spec gives
     * 30.0.
     */
    public void setBatteryHealth(float val)
    {
        health = val;
        capacity = NumberUtils.roundFloat((health / 100) * VehicleSpecs.getBatteryCapacityAh(batteryType), 1);
    }


    public void setStateOfCharge(float val)
    {
        stateOfCharge = val;
        // Charge follows from capacity: 60 percent of 40 gives 24.0. setCharge then keeps this
        // state of charge, since a non-negative one is not recomputed there.
        if (this.getCapacity() > 0)
        {
            setCharge(NumberUtils.roundFloat((stateOfCharge / 100) * this.getCapacity(), 1));
        }
    }


    public void setVoltage(float val)
    {
        voltage = val;
    }



    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }

    public void setOdometer(int val)
    {
        odometer = val;
    }


    public void setMaxIntResistance(float val)
    {
        maxIntResistance = val;
    }


    public void setMinIntResistance(float val)
    {
        minIntResistance = val;
    }


    public void setAppId(String appId)
    {
        this.appId = appId;
    }


    public void setUpdateTime(Date updateTime)
    {
        this.updateTime = updateTime;
    }


    public float getAuxVoltage()
    {
        // Getters round to one decimal, so 12.46 reads as 12.5, and the -9999 marker comes back as
        // -9999.0.
        return NumberUtils.roundFloat(auxVoltage, 1);
    }


    public float getCapacity()
    {
        // setCharge and setStateOfCharge use this rounded capacity, not the raw field.
        return NumberUtils.roundFloat(capacity, 1);
    }


    public float getCharge()
    {
        return NumberUtils.roundFloat(charge, 1);
    }


    public Integer getRecordId()
    {
        return recordId;
    }


    /**
     * Uses the cell count from the spec for the battery type: 360 V over 96 cells gives 3.75.
     */
    public float getAverageCellVoltage()
    {
        return NumberUtils.roundFloat((this.voltage / VehicleSpecs.getCellCount(batteryType)), 3);
    }


    public float getStateOfCharge()
    {
        return NumberUtils.roundFloat(stateOfCharge, 1);
    }


    public float getBatteryHealth()
    {
        return NumberUtils.roundFloat(health, 1);
    }


    public float getVoltage()
    {
        return NumberUtils.roundFloat(voltage, 1);
    }


    public int getRecordType()
    {
        return recordType;
    }


    public int getOdometerValue()
    {
        return odometer;
    }


    public float getMaxIntResistance()
    {
        return NumberUtils.roundFloat(maxIntResistance, 1);
    }


    public float getMinIntResistance()
    {
        return NumberUtils.roundFloat(minIntResistance, 1);
    }


    public String getRawValue(String name)
    {
        // SOH and SOC are read from the fields rather than the raw map, so callers see the values
        // the setters derived, such as health recomputed from capacity. A name that was never put
        // returns null.
        if (name.equals(TripColumn.BATTERY_SOH.name()))
            return String.valueOf(health);
        if (name.equals(TripColumn.BATTERY_SOC.name()))
            return String.valueOf(stateOfCharge);
        else return rawValues.get(name);
    }


    public String getAppId()
    {
        return appId;
    }


    public Date getUpdateTime()
    {
        return updateTime;
    }


    public String getUpdateDate()
    {
        // Day-month-year text of updateTime, using a new formatter on each call.
        return (new SimpleDateFormat("dd-MM-yyyy")).format(updateTime);
    }


    public String getVin()
    {
        return vin;
    }


    public double getDouble(String name)
    {
        // Missing or unparsable text gives -9999, the same marker the fields use.
        return NumberUtils.parseDoubleOr(getRawValue(name), -9999);
    }


    public float getFloat(String name)
    {
        return NumberUtils.parseFloatOr(getRawValue(name), -9999f);
    }


    public int getInt(String name)
    {
        // Text with a decimal part fails Integer.parseInt, so "12.5", or SOH read back as "75.0",
        // gives -9999.
        return NumberUtils.parseIntOr(getRawValue(name), -9999);
    }


    public float getTypeFactor()
    {
        // Spec usable amp-hours for the battery type; it keeps the UNKNOWN type's value until a
        // VIN is put.
        return VehicleSpecs.getUsableBatteryAh(batteryType);
    }


    public float getTypeLimit()
    {
        // Spec gross amp-hours for the battery type, selected the same way.
        return VehicleSpecs.getGrossBatteryAh(batteryType);
    }


    public float getPowerSupply()
    {
        return NumberUtils.roundFloat(powerSupply, 1);
    }


    public boolean isSynced()
    {
        return synced;
    }


    /**
     * Average cell voltage minus the minimum cell voltage, to 3 decimals: 3.75 − 3.70 gives 0.05.
     * Returns -9999 unless min is positive and the average not below it.
     */
    public float getCellMinVoltageDiff()
    {
        float min = NumberUtils.parseFloatOr(this.getRawValue(TripColumn.CELL_MIN_VOLTAGE.name()), -9999f);
        // An unset voltage makes this average negative, so any positive minimum fails the test
        // below and the method returns -9999.
        float average = this.getAverageCellVoltage();
        return (min <= average && min > 0) ? NumberUtils.roundFloat(average - min, 3) : -9999;
    }


    /**
     * Midpoint of the min and max cell voltages: 3.70 and 3.80 give 3.75. Returns -9999 when min
     * is not positive or min exceeds max.
     */
    public float getCellMidVoltage()
    {
        float min = NumberUtils.parseFloatOr(this.getRawValue(TripColumn.CELL_MIN_VOLTAGE.name()), -9999f);
        float max = NumberUtils.parseFloatOr(this.getRawValue(TripColumn.CELL_MAX_VOLTAGE.name()), -9999f);

        return (min <= max && min > 0) ? NumberUtils.roundFloat((min + max) / 2f, 3) : -9999;
    }


    public void updateFromVehicle(VehicleStats vehicleStats)
    {
        // Stamps the time first, then feeds every reading through putValue, so each one goes
        // through the same parsing and derivation as a single put.
        this.setUpdateTime(TimeUtils.currentDate());
        // The VIN goes first so the battery type, and with it the spec capacity, is known before
        // the health and capacity readings below.
        putValue(TripColumn.VIN.name(), vehicleStats.getVin());
        // Floored because updateOdometer uses Integer.parseInt, which rejects decimals: 12345.8 is
        // put as "12345".
        putInt(TripColumn.ODOMETER.name(), (int) Math.floor(vehicleStats.getOdometerValue()));
        putFloat(TripColumn.BATTERY_SOH.name(), vehicleStats.getSohPercent());
        putFloat(TripColumn.BATTERY_SOC.name(), vehicleStats.getStateOfChargeValue());
        // Put after SOH and SOC, so this capacity replaces the one setBatteryHealth derived and
        // health is recomputed from it. The charge put next replaces the charge derived from SOC,
        // while SOC stays because it is already set.
        putFloat(TripColumn.BATTERY_CAPACITY.name(), vehicleStats.getBatteryCapacity());
        putFloat(TripColumn.BATTERY_CHARGE.name(), vehicleStats.getBatteryCharge());
        putFloat(TripColumn.BATTERY_VOLTAGE.name(), vehicleStats.getBatteryVoltage());
        // Kept as raw text only; getAverageCellVoltage computes its own value from the pack
        // voltage.
        putFloat(TripColumn.CELL_AVG_VOLTAGE.name(), vehicleStats.getAverageCellVoltage());
        putFloat(TripColumn.IGCT_POWER_SUPPLY.name(), vehicleStats.getPowerSupply());
        putFloat(TripColumn.BMU_POWER_SUPPLY.name(), vehicleStats.getSupplyVoltage());
        putFloat(TripColumn.CELL_MAX_INT_RESISTANCE.name(), vehicleStats.getMaxInternalResistance());
        putFloat(TripColumn.CELL_MIN_INT_RESISTANCE.name(), vehicleStats.getMinInternalResistance());
        putFloat(TripColumn.BATTERY_SOC_DISPLAY.name(), vehicleStats.getDisplayStateOfCharge());
        // From here on the vehicle's own text is copied, and putValue skips any reading that is
        // null.
        putValue(TripColumn.BATTERY_CURRENT.name(), vehicleStats.getDataValue(TripColumn.BATTERY_CURRENT.name()));
        putValue(TripColumn.CELL_MAX_VOLTAGE.name(), vehicleStats.getDataValue(TripColumn.CELL_MAX_VOLTAGE.name()));
        putValue(TripColumn.CELL_MAX_VOLTAGE_ID.name(), vehicleStats.getDataValue(TripColumn.CELL_MAX_VOLTAGE_ID.name()));
        putValue(TripColumn.CELL_MIN_VOLTAGE.name(), vehicleStats.getDataValue(TripColumn.CELL_MIN_VOLTAGE.name()));
        putValue(TripColumn.CELL_MIN_VOLTAGE_ID.name(), vehicleStats.getDataValue(TripColumn.CELL_MIN_VOLTAGE_ID.name()));
        putValue(TripColumn.MODULE_MAX_TEMP.name(), vehicleStats.getDataValue(TripColumn.MODULE_MAX_TEMP.name()));
        putValue(TripColumn.MODULE_MAX_TEMP_ID.name(), vehicleStats.getDataValue(TripColumn.MODULE_MAX_TEMP_ID.name()));
        putValue(TripColumn.MODULE_MIN_TEMP.name(), vehicleStats.getDataValue(TripColumn.MODULE_MIN_TEMP.name()));
        putValue(TripColumn.MODULE_MIN_TEMP_ID.name(), vehicleStats.getDataValue(TripColumn.MODULE_MIN_TEMP_ID.name()));
        putValue(TripColumn.BATTERY_MAX_OUT_POWER.name(), vehicleStats.getDataValue(TripColumn.BATTERY_MAX_OUT_POWER.name()));
        putValue(TripColumn.BATTERY_MAX_IN_POWER.name(), vehicleStats.getDataValue(TripColumn.BATTERY_MAX_IN_POWER.name()));
        putValue(TripColumn.CELL_MAX_DIF_VOLT.name(), vehicleStats.getDataValue(TripColumn.CELL_MAX_DIF_VOLT.name()));
        putValue(TripColumn.TARGET_CELL_VOLTAGE.name(), vehicleStats.getDataValue(TripColumn.TARGET_CELL_VOLTAGE.name()));
        // This and BMU_POWER_SUPPLY, just below and also put earlier from getSupplyVoltage, all
        // feed auxVoltage, so it ends with the last of the three that is not null.
        putValue(TripColumn.AUX_BATTERY_VOLTAGE.name(), vehicleStats.getDataValue(TripColumn.AUX_BATTERY_VOLTAGE.name()));
        putValue(TripColumn.BMU_POWER_SUPPLY.name(), vehicleStats.getDataValue(TripColumn.BMU_POWER_SUPPLY.name()));
        putValue(TripColumn.BATTERY_COOL_FAN_PWM_OUT.name(), vehicleStats.getDataValue(TripColumn.BATTERY_COOL_FAN_PWM_OUT.name()));
        putValue(TripColumn.MAX_VOLT_DIF_FAIL_JUDGE.name(), vehicleStats.getDataValue(TripColumn.MAX_VOLT_DIF_FAIL_JUDGE.name()));
        putValue(TripColumn.MAX_INT_RESISTANCE_DIF.name(), vehicleStats.getDataValue(TripColumn.MAX_INT_RESISTANCE_DIF.name()));
        putValue(TripColumn.BATTERY_TIME_BACKUP.name(), vehicleStats.getDataValue(TripColumn.BATTERY_TIME_BACKUP.name()));
        putValue(TripColumn.ACDC_CHARGED_CURRENT.name(), vehicleStats.getDataValue(TripColumn.ACDC_CHARGED_CURRENT.name()));
        putValue(TripColumn.DCDC_CHARGED_CURRENT.name(), vehicleStats.getDataValue(TripColumn.DCDC_CHARGED_CURRENT.name()));
        putValue(TripColumn.BATTERY_TIME_BACKUP_TO_STOP.name(), vehicleStats.getDataValue(TripColumn.BATTERY_TIME_BACKUP_TO_STOP.name()));
        putValue(TripColumn.CHARGED_DISCHARGED_CURRENT.name(), vehicleStats.getDataValue(TripColumn.CHARGED_DISCHARGED_CURRENT.name()));
        putValue(TripColumn.CAPACITY_SECULAR_DETERIORATION.name(), vehicleStats.getDataValue(TripColumn.CAPACITY_SECULAR_DETERIORATION.name()));
        putValue(TripColumn.CAPACITY_CYCLE_DETERIORATION.name(), vehicleStats.getDataValue(TripColumn.CAPACITY_CYCLE_DETERIORATION.name()));
    }


    public void updateVin(String val)
    {
        this.vin = val;
        // Changing the type does not recompute the capacity or health already stored; only later
        // puts use the new spec values.
        batteryType = VehicleSpecs.parseModelFromVin(val);
    }


    public void updateOdometer(String val)
    {
        // A parse failure, such as "12.5" or null, leaves the previous odometer in place.
        try
        {
            setOdometer(Integer.parseInt(val));
        } catch (Exception x)
        {
        }
    }


    public void updateAuxVoltage(String val)
    {
        try
        {
            setAuxVoltage(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateCharge(String val)
    {
        // Text that does not parse as a float leaves this field and anything derived from it
        // unchanged; the other float update methods behave the same way.
        try
        {
            setCharge(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updatePowerSupply(String val)
    {
        try
        {
            setPowerSupply(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateVoltage(String val)
    {
        try
        {
            setVoltage(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateCapacity(String val)
    {
        try
        {
            // Goes through setCapacity, so health is recomputed too.
            setCapacity(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateBatteryHealth(String val)
    {
        try
        {
            // Goes through setBatteryHealth, which also overwrites capacity.
            setBatteryHealth(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateMaxIntResistance(String val)
    {
        try
        {
            setMaxIntResistance(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateMinIntResistance(String val)
    {
        try
        {
            setMinIntResistance(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }


    public void updateStateOfCharge(String val)
    {
        try
        {
            // Goes through setStateOfCharge, which also derives charge when capacity is known.
            setStateOfCharge(Float.parseFloat(val));
        } catch (Exception x)
        {
        }
    }
}
