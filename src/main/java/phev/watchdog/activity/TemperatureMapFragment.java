/*
 * Shows a battery's per-module temperature map as a grid of colored cell views, laid out for the
 * vehicle model decoded from a VIN argument. onCreateView reads the module, cell and sensor counts
 * and inflates a 10, 12 or 24 module layout. onViewCreated then binds the cell views and module
 * tap handlers by their numbered resource names. While resumed, the fragment listens on the
 * EventBus: a comma-separated reading string rebuilds the module stats, legends and cell colors, a
 * fan PWM event stores a value shown at the next rebuild, and a flag event enables or disables the
 * map. Readings are treated as Celsius and converted for display.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.stats.NumberUtils;
import app.model.StringArrayResult;
import app.model.StringPair;
import app.model.ValueFlag;
import app.util.DebugLogger;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;
import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import phev.watchdog.widget.Tooltip;

public class TemperatureMapFragment extends Fragment {

    /**
     * Holds the fragment most recently made by newInstance.
     */
    private static TemperatureMapFragment instance;

    protected Activity activity;
    protected View rootView;

    private Tooltip tooltip;

    /**
     * Counts for the decoded model, set in onCreateView; they size cellViews and modules and drive
     * the sensor mapping, so they must be set before onViewCreated runs.
     */
    private int moduleCount, cellsPerModule, sensorsPerModule;

    private String vin;
    private BatteryType vehicleType;
    /**
     * 9999 and -9999 are sentinels for no reading yet. fanPwm stays negative until a PWM event
     * parses, and its legend then shows "-".
     */
    private double minTemp, maxTemp, fanPwm;
    /**
     * Non-zero selects Fahrenheit. It is read once in onViewCreated, so a unit change shows only
     * when the view is rebuilt.
     */
    private int fahrenheit;

    /**
     * Flat and module-major: cell k of module j, both counted from 0, sits at j * cellsPerModule +
     * k; j = 1, k = 2 with 8 cells per module gives slot 10.
     */
    private ImageView[] cellViews;

    private TextView lowLegendText, highLegendText, diffLegendText, fanPwmLegendText;
    
    /**
     * One ModuleStats per module, in module order, rebuilt whole on each map update; the tap
     * handler reads it by module index.
     */
    List<ModuleStats> modules;

    public TemperatureMapFragment() {
        DebugLogger.getInstance();
        vin = "";
        vehicleType = BatteryType.UNKNOWN;
        moduleCount = cellsPerModule = sensorsPerModule = 0;
        minTemp = 9999;
        maxTemp = -9999;
        fanPwm = -9999;
    }

    public static TemperatureMapFragment newInstance() {
        TemperatureMapFragment fragment = new TemperatureMapFragment();
        instance = fragment;
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference, so a closed screen's fragment, activity and views can go.
        if (instance == this) instance = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        lowLegendText = (TextView) rootView.findViewById(R.id.tvwLowLegend);
        highLegendText = (TextView) rootView.findViewById(R.id.tvwHighLegend);
        diffLegendText = (TextView) rootView.findViewById(R.id.tvwDiffLegend);
        fanPwmLegendText = (TextView) rootView.findViewById(R.id.tvwFanPWMLegend);
        // Sized from the counts that onCreateView reads before this runs.
        cellViews = new ImageView[moduleCount * cellsPerModule];
        // find module layouts and cell views
        for (int moduleIndex = 1;moduleIndex <= moduleCount;moduleIndex++) {
            // Each layout must contain ids llyModuleMap1 up to llyModuleMapN, since a missing one
            // gives a null layout here.
            LinearLayout ll = (LinearLayout) rootView.findViewById(getResources().getIdentifier("llyModuleMap" + String.valueOf(moduleIndex), "id", getActivity().getPackageName()));
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String viewName = view.getResources().getResourceName(view.getId());
                    // The module number comes from the digits of the tapped layout's id name:
                    // llyModuleMap3 gives 3 and list index 2. A name with no digits parses to 0,
                    // and the tap is ignored.
                    int moduleCode = NumberUtils.parseIntOr(viewName.replaceAll("\\D", ""), 0);
                    int index = moduleCode - 1;
                    if (index >= 0) {
                        // Fahrenheit is C * 9 / 5 + 32, so 20 gives 68. The text reads "#3 = 20
                        // ... 25ºC", or just "#3 = 20ºC" when the module's min and max match.
                        int minTemp = (int)Math.round((fahrenheit != 0) ? (modules.get(index).getMin() * 9) / 5 + 32 : modules.get(index).getMin());
                        int maxTemp = (int)Math.round((fahrenheit != 0) ? (modules.get(index).getMax() * 9) / 5 + 32 : modules.get(index).getMax());
                        String info = "#" + String.valueOf(modules.get(index).index) + " = " + String.valueOf(minTemp) + ((modules.get(index).getMin() != modules.get(index).getMax()) ? " ... " + String.valueOf(maxTemp) : "") + ((fahrenheit != 0) ? "ºF" : "ºC");
                        // An open tooltip is reused and moved to the tapped module so taps do not
                        // stack new ones.
                        if (tooltip != null && tooltip.isShowing()) {
                            tooltip.setTooltipText(info);
                        }
                        else {
                            tooltip = new Tooltip(activity, 1, info);
                        }
                        tooltip.showAt(view, 1, 0);
                    }
                }
            });
            for (int sensorIndex = 1;sensorIndex <= cellsPerModule;sensorIndex++) {
                ImageView iv = (ImageView) rootView.findViewById(getResources().getIdentifier("ivwCellMap" + String.valueOf(moduleIndex) + "_" + String.valueOf(sensorIndex), "id", getActivity().getPackageName()));
                // A cell id missing from the layout leaves its slot null.
                if (iv != null) cellViews[(moduleIndex - 1) * cellsPerModule + (sensorIndex - 1)] = iv;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(activity);
        fahrenheit = ConfigActivity.getTemperatureUnit();
        // default values
        modules = new ArrayList<ModuleStats>();
        ImageView ivw = (ImageView) rootView.findViewById(R.id.ivwLegend);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getResources().getColor(R.color.DarkTeal), getResources().getColor(R.color.Yellow)});
        ivw.setImageDrawable(gd);
        modules.clear();
        // Placeholder stats of zeros, so a tap before the first update shows 0. These need
        // sensorsPerModule above zero, since ModuleStats reads values[0].
        for (int j = 0;j < moduleCount;j++) {
            modules.add(j, new ModuleStats(j + 1, new int[sensorsPerModule]));
        }
        lowLegendText.setText("-");
        highLegendText.setText("-");
        new ScreenCapture(activity);
    }

    /**
     * Collects every descendant depth-first, each parent before its children, without the view
     * itself. A view that is not a group yields an empty list.
     */
    public List<View> getAllChildViews(View view) {
        List<View> allChildren = new ArrayList<>();
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            for (int i = 0;i < vg.getChildCount();i++) {
                final View child = vg.getChildAt(i);
                allChildren.add(child);
                allChildren.addAll(getAllChildViews(child));
            }
        }
        return allChildren;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vin = getArguments().getString("VIN");
        vehicleType = VehicleSpecs.parseModelFromVin(vin);
        moduleCount = VehicleSpecs.getModuleCount(vehicleType);
        cellsPerModule = VehicleSpecs.getCellsPerModule(vehicleType);
        sensorsPerModule = VehicleSpecs.getTempSensorsPerModule(vehicleType);
        // Any other module count leaves rootView null, so the fragment has no view and the map
        // update returns early.
        if (moduleCount == 10) rootView = inflater.inflate(R.layout.fragment_map_10_modules, container, false);
        else if (moduleCount == 12) rootView = inflater.inflate(R.layout.fragment_map_12_modules, container, false);
        else if (moduleCount == 24) rootView = inflater.inflate(R.layout.fragment_map_24_modules, container, false);
        return rootView;
    }

    @Subscribe
    public void onEvent(ValueFlag arg) {
        // Only the flag keyed flyCellsTemperatureMap applies; it sets the enabled state of every
        // descendant of the map.
        if (arg.getText().equals("flyCellsTemperatureMap")) {
            ViewGroup vg = (ViewGroup) rootView;
            for (View child : this.getAllChildViews(vg)) {
                child.setEnabled(arg.getEnabled());
            }
        }
    }

    @Subscribe
    public void onEvent(StringPair arg) {
        // The update is skipped while rootView holds a view tagged with the event's key, or when
        // the model has no map layout.
        if (rootView == null || rootView.findViewWithTag(arg.getFirst()) != null) return;
        if (arg.getFirst().equals("MODULES_TEMPERATURE_MAP")) {
            // The string must hold at least sensorsPerModule * moduleCount values, since the last
            // cell reads the last of those entries.
            String[] values = arg.getSecond().split(",");
            double minTemp = 9999, maxTemp = -9999;
            modules.clear();
            for (int j = 0;j < moduleCount;j++) {
                int[] cellTemperatures = new int[cellsPerModule];
                for (int k = 0;k < cellsPerModule;k++) {
                    // Spreads the cells evenly over the sensors using integer division, which
                    // floors. With 2 modules of 4 cells and 2 sensors each, cells 0 to 7 map to
                    // sensors 0,0,0,1,1,2,2,3, so the first and last cells read the first and last
                    // sensors.
                    int sensorPos = Math.round((j * cellsPerModule + k) * (sensorsPerModule * moduleCount - 1) / (cellsPerModule * moduleCount - 1));
                    // An unparsable value becomes -9999. It is left out of the overall min and max
                    // but is still stored in the module's cells. The int cast drops fractions, so
                    // 21.7 becomes 21.
                    int value = (int) NumberUtils.parseFloatOr(values[sensorPos], (float) -9999);
                    if (value > -9999) {
                        minTemp = Math.min(minTemp, (double) value);
                        maxTemp = Math.max(maxTemp, (double) value);
                    }
                    cellTemperatures[k] = value;
                }
                modules.add(j, new ModuleStats(j + 1, cellTemperatures));
            }
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
            String temperatureLabel = (fahrenheit != 0) ? "ºF" : "ºC";
            lowLegendText.setText(String.valueOf(Math.round((fahrenheit != 0) ? (this.minTemp * 9) / 5 + 32 : this.minTemp)) + temperatureLabel);
            highLegendText.setText(String.valueOf(Math.round((fahrenheit != 0) ? (this.maxTemp * 9) / 5 + 32 : this.maxTemp)) + temperatureLabel);
            // The spread converts with the 9/5 scale alone, without the +32 offset, so a 5ºC
            // spread reads 9ºF.
            diffLegendText.setText("[" + String.valueOf(Math.round((fahrenheit != 0) ? ((this.maxTemp - this.minTemp) * 9) / 5 : this.maxTemp - this.minTemp)) + temperatureLabel + "]");
            fanPwmLegendText.setText((this.fanPwm >= 0) ? String.valueOf(Math.round(this.fanPwm)) + "%" : "-");
            for (int j = 0;j < moduleCount;j++) {
                for (int k = 0;k < cellsPerModule;k++) {
                    // Shades are interpolated inside the module in steps of (max - min) /
                    // cellsPerModule, so the last cell stops one step short of max. Min 20 and max
                    // 24 over 4 cells give 20, 21, 22 and 23.
                    double cellTemperature = modules.get(j).min + (modules.get(j).max - modules.get(j).min) / (double) cellsPerModule * (double) k;
                    // p places the cell on the overall range, 0 at the coolest reading and 1 at
                    // the hottest.
                    double p = (cellTemperature - minTemp) / (maxTemp - minTemp);
                    // [0,96,96] -> [255,255,0]
                    int r = (int)Math.round(255 * p);
                    // p = 0.5 gives rgb(128, 176, 48). When all readings are equal, p is 0/0,
                    // which is NaN; Math.round turns that into 0, so every cell gets the low
                    // color.
                    int g = 96 + (int)Math.round(159 * p);
                    int b = 96 - (int)Math.round(96 * p);
                    // mutate() gives this cell its own drawable state, so setting its color does
                    // not recolor other cells that share the same drawable resource.
                    GradientDrawable gd = (GradientDrawable) cellViews[j * cellsPerModule + k].getDrawable().mutate();
                    gd.setColor(Color.rgb(r, g, b));
                }
            }

            // update tooltip info if applicable
            if (tooltip != null && tooltip.isShowing()) {
                // The open tooltip is refreshed for the module it is anchored to, found by the
                // same digit parsing as the tap handler. This text always shows the min ... max
                // range.
                String viewName = getResources().getResourceName(tooltip.getAnchorView().getId());
                int moduleCode = NumberUtils.parseIntOr(viewName.replaceAll("\\D", ""), 0);
                int index = moduleCode - 1;
                if (index >= 0) {
                    int minTempU = (int)Math.round((fahrenheit != 0) ? (modules.get(index).getMin() * 9) / 5 + 32 : modules.get(index).getMin());
                    int maxTempU = (int)Math.round((fahrenheit != 0) ? (modules.get(index).getMax() * 9) / 5 + 32 : modules.get(index).getMax());
                    String info = "#" + String.valueOf(modules.get(index).index) + " = " + String.valueOf(minTempU) + " ... " + String.valueOf(maxTempU) + temperatureLabel;
                    tooltip.setTooltipText(info);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(StringArrayResult arg) {
        if (arg.getName().equals("MODULES_TEMPERATURE_MAP_FAN_PWM")) {
            // Only the first item is read; an unparsable value stores -9999, which the legend
            // shows as "-".
            fanPwm = NumberUtils.parseDoubleOr(arg.getItems()[0], -9999d);
        }
    }

    @Override
    public void onPause() {
        // Events are handled only between onResume and onPause, and readings sent while paused are
        // never applied.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    public static class ModuleStats {
        private int index;
        private int min, max;
        private double average;

        ModuleStats(int index, int[] values) {
            this.index = index;
            // The mean is taken before sorting. An empty array makes it NaN, and values[0] then
            // throws.
            for (int i = 0;i < values.length;i++) {
                average += (double)values[i];
            }
            average /= (double)values.length;
            // Sorts the caller's array in place, so min and max are its two ends.
            Arrays.sort(values);
            min = values[0];
            max = values[values.length - 1];
        }

        public double getMax() {
            return max;
        }

        public double getMin() {
            return min;
        }
    }

}
