/*
 * Adapts a list of battery records to list rows with two row layouts: record types 1 and 4 use the
 * capacity layout, and all others use the charge layout. getView reuses or inflates the row and
 * colours its header by record type and weekday. It then fills date, odometer, capacity, charge,
 * pack voltage, cell voltage range and module temperature range. Distances and temperatures switch
 * to miles and Fahrenheit when the configured unit system is non-zero, and missing values show as
 * a dash.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import app.battery.BatteryData;
import app.stats.NumberUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import phev.watchdog.R;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;
import app.obd.core.data.TripColumn;

/**
 * List adapter for battery records, using two row layouts chosen by record type.
 */
public class BatteryListAdapter extends ArrayAdapter<BatteryData> {
    // Row header colours per record type, picked by weekday
    private static final String[] tealColors = new String[] {"#009688", "#006064", "#00796b", "#00838f", "#00695c", "#004d40", "#0097a7" };
    private static final String[] redColors = new String[] {"#800020", "#80000b", "#800b00", "#802000", "#800035", "#80004b", "#800060" };
    private static final String[] blueColors = new String[] {"#0a3063", "#143b6e", "#15487b", "#062e63", "#2626ff", "#4C4Cff", "#103970" };
    private static final String[] yellowColors = new String[] {"#dbc300", "#bda800", "#dbc300", "#bda800", "#dbc300", "#bda800", "#dbc300" };
    private final Activity activity;
    /**
     * The same list is handed to the ArrayAdapter base, so positions here match the adapter's own.
     */
    private List<BatteryData> batteries;

    public BatteryListAdapter(Activity activity, List<BatteryData> batteries) {
        // The layout passed to the base class is not used for rows, since getView inflates its
        // own.
        super(activity, R.layout.row_battery_list_capacity, batteries);

        DebugLogger.getInstance();
        PreferenceManager.getDefaultSharedPreferences(this.getContext());

        this.activity    = activity;
        this.batteries   = batteries;
    }

    @Override
    public int getItemViewType(int position) {
        int recordType = batteries.get(position).getRecordType();

        return ((recordType == 1)? 0 : (recordType == 4)? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values from getItemViewType, so the ListView keeps a
        // separate recycle pool per layout.
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BatteryData bd = batteries.get(position);
        BatteryType model = VehicleSpecs.parseModelFromVin(bd.getVin());

        if (view == null) {
            view = activity.getLayoutInflater().inflate((getItemViewType(position) == 0)?
                R.layout.row_battery_list_capacity : R.layout.row_battery_list_charge, null);
        }

        TextView tvwDate = view.findViewById(R.id.tvwCardBattDate);
        TextView tvwOdometer = view.findViewById(R.id.tvwCardBattOdometter);
        TextView tvwCapacity = view.findViewById(R.id.tvwCardBattCapacity);
        TextView tvwCharge = view.findViewById(R.id.tvwCardBattCharge);
        TextView tvwVoltage = view.findViewById(R.id.tvwCardBattVoltage);
        TextView tvwCellsVoltage = view.findViewById(R.id.tvwCardBattCellsVoltage);
        TextView tvwModuleTemperature = view.findViewById(R.id.tvwCardBatteryModulesTemperature);

        final int unitSystem = ConfigActivity.getUnitSystem();
        // Any non-zero unit system is treated as imperial, for distances and temperatures alike.
        final float distUnits = (unitSystem != 0)?
            (float)UnitConversion.KILOMETER_TO_MILE.getFactor() : 1.0f;

        // Header colour follows record type: 2 is blue, 3 red, 4 yellow, anything else teal.
        // Date.getDay returns 0..6, so the index always fits the seven entries. The header is
        // taken to be the first child of the row's first child.
        if (bd.getRecordType() == 2) {
            ((ViewGroup)((ViewGroup)view).getChildAt(0)).getChildAt(0).setBackgroundColor(
                Color.parseColor(blueColors[bd.getUpdateTime().getDay() % 7]));
        } else if (bd.getRecordType() == 3) {
            ((ViewGroup)((ViewGroup)view).getChildAt(0)).getChildAt(0).setBackgroundColor(
                Color.parseColor(redColors[bd.getUpdateTime().getDay() % 7]));
        } else if (bd.getRecordType() == 4) {
            ((ViewGroup)((ViewGroup)view).getChildAt(0)).getChildAt(0).setBackgroundColor(
                Color.parseColor(yellowColors[bd.getUpdateTime().getDay() % 7]));
        } else {
            ((ViewGroup)((ViewGroup)view).getChildAt(0)).getChildAt(0).setBackgroundColor(
                Color.parseColor(tealColors[bd.getUpdateTime().getDay() % 7]));
        }

        final String NO_DATA = getContext().getString(R.string.text_dash);
        getContext().getString(R.string.text_question);

        // Records of type 4 show a fixed text instead of the date.
        tvwDate.setText((bd.getRecordType() == 4)? getContext().
            getString(R.string.text_dbcam_performed) : (new SimpleDateFormat(
                "yyyy-MM-dd HH:mm")).format(bd.getUpdateTime()));
        // Distance is rounded to a whole number after conversion; for example, 12345.6 km with a
        // factor of 1.0 shows as "12346 km".
        tvwOdometer.setText(((Integer)Math.round(bd.getOdometerValue() * distUnits)).toString() +
                " " + ((unitSystem != 0)? "mi" : "km"));

        // For types 1 and 4, capacity breaks onto a second line and charge uses " = "; for all
        // other types the two separators swap.
        tvwCapacity.setText(bd.getBatteryHealth()  + "%" +
            ((bd.getRecordType() != 1) && (bd.getRecordType() != 4)? " = " : "\n") +
                bd.getRawValue(TripColumn.BATTERY_CAPACITY.name())  + "Ah");

        tvwCharge.setText(bd.getStateOfCharge()  + "%" +
            ((bd.getRecordType() != 1) && (bd.getRecordType() != 4)? "\n" : " = ") +
                bd.getRawValue(TripColumn.BATTERY_CHARGE.name())  + "Ah");

        float voltage = bd.getVoltage();
        // Missing or unparseable cell voltages become -9999 and are rounded to three decimals. Any
        // value that is not positive shows as a dash.
        float cMinVoltage = NumberUtils.roundFloat(NumberUtils.parseFloatOr(bd.getRawValue(TripColumn.CELL_MIN_VOLTAGE.name()), -9999.0f), 3);
        float cMaxVoltage = NumberUtils.roundFloat(NumberUtils.parseFloatOr(bd.getRawValue(TripColumn.CELL_MAX_VOLTAGE.name()), -9999.0f), 3);

        tvwVoltage.setText((voltage > 0? voltage : NO_DATA) +  "V");
        tvwCellsVoltage.setText("[ " + (cMinVoltage > 0? cMinVoltage : NO_DATA) +  " : " +
                (cMaxVoltage > 0? cMaxVoltage : NO_DATA) +  " ] V");

        int minTemp = NumberUtils.parseIntOr(bd.getRawValue(TripColumn.MODULE_MIN_TEMP.name()), -9999);
        int maxTemp = NumberUtils.parseIntOr(bd.getRawValue(TripColumn.MODULE_MAX_TEMP.name()), -9999);

        // The model's temperature offset is added only to a value that is present. Conversion then
        // rounds, so for example 25 °C after the offset gives 25 × 9 / 5 + 32 = 77 °F.
        if (minTemp != -9999) {
            minTemp += VehicleSpecs.getTemperatureOffset(model);

            if (unitSystem != 0)
                minTemp = Math.round(minTemp * 9f / 5f + 32f);
        }

        if (maxTemp != -9999) {
            maxTemp += VehicleSpecs.getTemperatureOffset(model);

            if (unitSystem != 0)
                maxTemp = Math.round(maxTemp * 9f / 5f + 32f);
        }

        String degrees = (unitSystem != 0)? "\u00baF" : "\u00baC";

        tvwModuleTemperature.setText("[ " + (minTemp != -9999? minTemp : NO_DATA) +
                " : " + (maxTemp != -9999? maxTemp : NO_DATA) + " ] " + degrees);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
