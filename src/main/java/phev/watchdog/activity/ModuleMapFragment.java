/*
 * Shows a battery voltage map in which each cell image is tinted on a teal scale between the
 * lowest and highest cell voltage, grouped into clickable module layouts. onCreateView derives the
 * module and per-module cell counts from the VIN's battery type and inflates a 10, 12 or 24 module
 * layout. onViewCreated then finds each cell image by resource name and fills modules with zeroed
 * placeholders. While resumed, the fragment listens on the default EventBus: a cell voltage list
 * rebuilds modules and recolors the cells, a fan PWM value is stored for the next such update, and
 * a flag enables or disables every view.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model.StringArrayResult;
import app.model.StringPair;
import app.model.ValueFlag;
import app.stats.NumberUtils;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import phev.watchdog.widget.Tooltip;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleMapFragment extends Fragment
{
    private final DebugLogger log = DebugLogger.getInstance();

    // Singleton.
    private static ModuleMapFragment instance;

    // Main app components.
    protected Activity activity;
    protected View rootView;

    // Car specifics on which this component depend: VIN, battery type, number of modules and cells.
    private String vin = "";
    private BatteryType batteryType = BatteryType.UNKNOWN;

    /**
     * The voltage extremes start at sentinels that any parsed positive voltage replaces; fanPwm
     * stays negative until a PWM value arrives, which the legend shows as "-".
     */
    private int moduleCount = 0;
    private int cellsPerModule = 0;
    private float minVoltage = 9999.0f;
    private float maxVoltage = -9999.0f;
    private float fanPwm = -9999.0f;
    private Tooltip cellPopup;

    /**
     * Flat array of cell images, with module i and cell j (both from 1) at (i - 1) *
     * cellsPerModule + (j - 1); with 8 cells per module, module 2 cell 3 lands at index 10.
     */
    private ImageView[] cellImages;

    private TextView lowLegend;
    private TextView highLegend;
    private TextView diffLegend;
    private TextView fanPwmLegend;

    /**
     * Entry k holds module number k + 1; both the tap handler and the popup refresh index this
     * list by the digits of a module layout's resource name.
     */
    List<ModuleVoltages> modules;
    public static class ModuleVoltages {
        private float[] voltages;
        private float min, max, average;
        private int moduleNumber;

        /**
         * An empty array gives a NaN average and then fails at values[0], so every module needs at
         * least one cell.
         */
        ModuleVoltages(int number, float[] values) {
            moduleNumber = number;
            voltages = values.clone();
            for (int i = 0; i < values.length; i++) average += values[i];
            average = average / values.length;
            // Sorts the caller's array in place, not the clone, so getVoltage keeps the original
            // cell order while min and max come from the sorted copy.
            Arrays.sort(values);
            min = values[0];
            max = values[values.length - 1];
        }

        public float getVoltage(int cellIndex) {
            return voltages[cellIndex];
        }

        public float getMax() {
            return max;
        }

        public float getMin() {
            return min;
        }
    }

    // Fragment factory.
    public static ModuleMapFragment newInstance()
    {
        instance = new ModuleMapFragment();
        return instance;
    }

    /**
     * Collects descendants depth-first, each parent before its children, without the starting
     * view; a view that is not a ViewGroup yields an empty list.
     */
    public List<View> getAllChildViews(View view) {
        List<View> result = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                result.add(v);
                result.addAll(getAllChildViews(v));
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lowLegend = rootView.findViewById(R.id.tvwLowLegend);
        highLegend = rootView.findViewById(R.id.tvwHighLegend);
        diffLegend = rootView.findViewById(R.id.tvwDiffLegend);
        fanPwmLegend = rootView.findViewById(R.id.tvwFanPWMLegend);

        // Lookups rely on layout ids named llyModuleMapN and ivwCellMapN_M matching the counts set
        // in onCreateView; a name not found resolves to id 0.
        cellImages = new ImageView[cellsPerModule * moduleCount];
        for (int i = 1; i <= moduleCount; i++) {
            LinearLayout moduleLayout = rootView.findViewById(getResources().getIdentifier("llyModuleMap" + String.valueOf(i), "id", getActivity().getPackageName()));
            moduleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String moduleName = view.getResources().getResourceName(view.getId());
                    // Keeps only the digits of the resource name, so "llyModuleMap7" gives 7 and
                    // index 6; a name without digits parses to 0, index -1, and the tap is
                    // ignored.
                    int index = NumberUtils.parseIntOr(moduleName.replaceAll("\\D", ""), 0) - 1;
                    if (index >= 0) {
                        // Shows a single value when the module's lowest and highest cells are
                        // equal, otherwise the range.
                        String text = "#" + String.valueOf(modules.get(index).moduleNumber) + " = " + String.valueOf(modules.get(index).getMin())
                                + (modules.get(index).getMin() != modules.get(index).getMax() ? " ... " + String.valueOf(modules.get(index).getMax()) : "") + "V";
                        // An open tooltip is reused, its text replaced and moved to the tapped
                        // module, so repeated taps do not stack popups.
                        if (cellPopup != null && cellPopup.isShowing()) {
                            cellPopup.setTooltipText(text);
                        } else {
                            cellPopup = new Tooltip(activity, 1, text);
                        }
                        cellPopup.showAt(view, 1, 0);
                    }
                }
            });

            for (int j = 1; j <= cellsPerModule; j++) {
                cellImages[(i - 1) * cellsPerModule + (j - 1)] = rootView.findViewById(getResources().getIdentifier("ivwCellMap" + String.valueOf(i) + "_" + String.valueOf(j), "id", getActivity().getPackageName()));
            }
        }
        modules = new ArrayList<>();

        // Set the gradient drawables.
        ImageView imageView = rootView.findViewById(R.id.ivwLegend);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {getResources().getColor(R.color.DarkTeal), getResources().getColor(R.color.LightTeal) });
        imageView.setImageDrawable(gd);

        // Initialize.
        modules.clear();
        // Zeroed placeholders let a tap before the first voltage update still find an entry,
        // reading 0.0V.
        for (int x = 0; x < moduleCount; x++)
            modules.add(x, new ModuleVoltages(x + 1, new float[cellsPerModule]));
        lowLegend.setText("-");
        highLegend.setText("-");

        new ScreenCapture(activity);
    }

    // Keep a reference to the host activity.
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    // Before creating the view, gather input arguments (vin) and compute component properties.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Gather input arguments.
        vin = getArguments().getString("VIN");

        // Calculate configs such as number of cells based on battery.
        batteryType = VehicleSpecs.parseModelFromVin(vin);
        // Only 10, 12 and 24 modules have a layout; for any other count rootView is left unset and
        // the returned view is null.
        moduleCount = VehicleSpecs.getModuleCount(batteryType);
        cellsPerModule = VehicleSpecs.getCellsPerModule(batteryType);

        // Inflate the component layout without attaching it to the root.
        if (moduleCount == 10) {
            rootView = inflater.inflate(R.layout.fragment_map_10_modules, container, false);
        } else if (moduleCount == 12) {
            rootView = inflater.inflate(R.layout.fragment_map_12_modules, container, false);
        } else if (moduleCount == 24) {
            rootView = inflater.inflate(R.layout.fragment_map_24_modules, container, false);
        }

        // Return the view.
        return rootView;
    }

    @Subscribe
    public void onEvent(ValueFlag e) {

        // Enable/disable all controls on this panel.
        if (e.getText().equals("flyCellsVoltageMap")) {

            List<View> allChildren = getAllChildViews((ViewGroup) rootView);
            for (View v : allChildren) {
                v.setEnabled(e.getEnabled());
            }

        }

    }

    // Parse and show the message.
    @Subscribe
    public void onEvent(final StringPair e) {

        // Models with no map layout have no view to update.
        if (rootView == null || rootView.findViewWithTag(e.getFirst()) != null) {
            // The update goes on only when no view in this layout carries the event's name as a
            // tag.
            return;
        }

        if (!e.getFirst().equals("CELLS_VOLTAGE_MAP")) {
            return;
        }

        // Parse the response items.
        String[] voltages = e.getSecond().split(",");

        // Results.
        float vMin = 9999;
        float vMax = -9999;

        // Each update rebuilds every module from the incoming list, replacing the placeholders.
        modules.clear();
        for (int i = 0; i < moduleCount; i++) {
            float[] cellList = new float[cellsPerModule];

            for (int j = 0; j < cellsPerModule; j++) {
                // Voltages are read flat, module by module: with 8 cells per module, i = 1 and j =
                // 0 read item 8. An unparsable item becomes 0 and, not being positive, is left out
                // of the extremes.
                float vCell = NumberUtils.roundFloat(NumberUtils.parseFloatOr(voltages[i*cellsPerModule + j], 0.0f), 3);

                // Keep track of the extreme values.
                if (vCell > 0.0f) {
                    vMin = Math.min(vMin, vCell);
                    vMax = Math.max(vMax, vCell);
                }

                cellList[j] = vCell;
            }

            // Rebuild the array.
            modules.add(i, new ModuleVoltages(i + 1, cellList));
        }

        // If no cell is positive the sentinels remain and the legends show 9999.0V and -9999.0V.
        minVoltage = vMin;
        maxVoltage = vMax;
        lowLegend.setText(String.valueOf(NumberUtils.roundFloat(minVoltage, 3)) + "V");
        highLegend.setText(String.valueOf(NumberUtils.roundFloat(maxVoltage, 3)) + "V");
        diffLegend.setText("[" + String.valueOf(NumberUtils.roundFloat(maxVoltage - minVoltage, 3)) + "V]");
        fanPwmLegend.setText(fanPwm >= 0 ? String.valueOf(Math.round(fanPwm)) + "%" : "-");
        for (int i = 0; i < moduleCount; i++) {
            for (int j = 0; j < cellsPerModule; j++) {
                // The factor maps a cell linearly from the lowest voltage (0, dark teal 0,96,96)
                // to the highest (1, 0,255,255); with 3.9V to 4.1V, a 4.0V cell gets factor 0.5
                // and green and blue 96 + 80 = 176. Equal extremes give 0/0 = NaN, which
                // Math.round turns into 0.
                float step = modules.get(i).getVoltage(j) - minVoltage;
                float range = maxVoltage - minVoltage;
                float factor = step / range;
                // mutate() gives each image its own drawable state, so setting one cell's color
                // does not spread to images sharing the same drawable.
                GradientDrawable gd = (GradientDrawable) cellImages[i * cellsPerModule + j].getDrawable().mutate();
                gd.setColor(Color.rgb(0, 96 + Math.round(factor * 159), 96 + Math.round(factor * 159)));
            }
        }

        // An open tooltip is rewritten for its anchor module with three-decimal values, always in
        // range form, unlike the text built on tap.
        if (cellPopup != null && cellPopup.isShowing()) {
            String moduleName = getResources().getResourceName(cellPopup.getAnchorView().getId());
            int index = NumberUtils.parseIntOr(moduleName.replaceAll("\\D", ""), 0) - 1;
            if (index >= 0) {
                String text = "#" + String.valueOf(modules.get(index).moduleNumber) + " = "
                        + String.format("%.3f", modules.get(index).getMin()) + " ... "
                        + String.format("%.3f", modules.get(index).getMax()) + "V";
                cellPopup.setTooltipText(text);
            }
        }
    }

    @Subscribe
    public void onEvent(StringArrayResult e) {

        // The PWM value is only stored here; the legend shows it at the next cell voltage update.
        if (e.getName().equals("MODULES_TEMPERATURE_MAP_FAN_PWM")) {
            fanPwm = NumberUtils.parseFloatOr(e.getItems()[0], -9999.0f);
        }
    }

    @Override
    public void onPause() {
        // Events are received only between onResume and onPause, so updates sent while paused are
        // not applied.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference, so a closed screen's fragment, activity and views can go.
        if (instance == this) instance = null;
    }
}
