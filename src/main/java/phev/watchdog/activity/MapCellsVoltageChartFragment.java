package phev.watchdog.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.battery.FloatSample;
import app.model.StringArrayResult;
import app.model.ValueFlag;
import app.stats.NumberUtils;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import app.vehicle.spec.VehicleSpecs;
import app.vehicle.model.BatteryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapCellsVoltageChartFragment extends Fragment
{
    private final DebugLogger log = DebugLogger.getInstance();

    // Singleton.
    private static MapCellsVoltageChartFragment instance;

    // Main app components.
    protected Activity activity;
    protected View rootView;

    // Car specifics on which this component depend: VIN, battery type, number of modules and cells.
    private String vin = "";
    private BatteryType batteryType = BatteryType.UNKNOWN;

    // Number of cells and corresponding layouts.
    private int maxBarWidth = 0;
    private int cellCount = 0;
    private Map<String,LinearLayout> cellViews = new HashMap<>();

    private TextView minVoltageView;
    private TextView maxVoltageView;
    private TextView avgVoltageView;
    private TextView difVoltageView;
    private LinearLayout cellsMapLayout1;
    private LinearLayout cellsMapLayout2;
    private LinearLayout cellsMapLayout3;
    private LinearLayout cellsMapLayout4;
    private LinearLayout cellsMapLayout5;

    // Fragment factory.
    public static MapCellsVoltageChartFragment newInstance()
    {
        instance = new MapCellsVoltageChartFragment();
        return instance;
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
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups read from rootView, so the view returned by onCreateView must already be stored in
        // that field.
        minVoltageView = rootView.findViewById(R.id.tvwMinVoltage);
        maxVoltageView = rootView.findViewById(R.id.tvwMaxVoltage);
        avgVoltageView = rootView.findViewById(R.id.tvwAvgVoltage);
        difVoltageView = rootView.findViewById(R.id.tvwDifVoltage);

        // Five vertical layouts (one per column) hold the cell maps.
        cellsMapLayout1 = rootView.findViewById(R.id.llyCellsMap1);
        cellsMapLayout2 = rootView.findViewById(R.id.llyCellsMap2);
        cellsMapLayout3 = rootView.findViewById(R.id.llyCellsMap3);
        cellsMapLayout4 = rootView.findViewById(R.id.llyCellsMap4);
        cellsMapLayout5 = rootView.findViewById(R.id.llyCellsMap5);

        // Fit the grid map to the screen size.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Compute the grid resolution.
        cellCount = VehicleSpecs.getCellCount(batteryType);
        cellViews.clear();
        // Landscape uses five columns and portrait uses three. The update handler repeats this
        // rule and must stay in step with it.
        int cellsMapColumns = landscape ? 5 : 3;
        // Rows are rounded up so every cell gets a slot. For example, 80 cells in 3 columns give
        // 27 rows (81 slots), and in 5 columns give 16 rows.
        int cellsMapRows = (int) Math.ceil(cellCount / (float)cellsMapColumns);

        // Old cells are removed so that rebuilding the view does not add a second grid under the
        // first.
        if (cellsMapLayout1.getChildCount() > 0) {
            cellsMapLayout1.removeAllViews();
        }
        if (cellsMapLayout2.getChildCount() > 0) {
            cellsMapLayout2.removeAllViews();
        }
        if (cellsMapLayout3.getChildCount() > 0) {
            cellsMapLayout3.removeAllViews();
        }

        // Portrait mode uses only three columns.
        if (landscape) {
            if (cellsMapLayout4.getChildCount() > 0) {
                cellsMapLayout4.removeAllViews();
            }
            if (cellsMapLayout5.getChildCount() > 0) {
                cellsMapLayout5.removeAllViews();
            }
        }

        // We create several vertical layouts for theirs columns, and each with many "cell" layouts.
        for (int row = 0; row < cellsMapRows; row++)
        {
            for (int col = 0; col < cellsMapColumns; col++)
            {
                // Calculate the cell number (iterating by rows but listing by cols).
                int cellNumber = row + col * cellsMapRows + 1;
                String cellId = String.valueOf(cellNumber);

                // This is the containing layout for each cell.
                LinearLayout liCell = new LinearLayout(getContext());
                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                int height = 0;
                float weight = 1.0f;
                liCell.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
                liCell.setOrientation(LinearLayout.HORIZONTAL);

                // Voltage bar (the same drawable for all of them, duplicated below).
                Drawable voltageBar = getResources().getDrawable(R.drawable.bar_voltage);

                // Container for cell number.
                TextView txCell = new TextView(getContext());
                width = 0;
                height = LinearLayout.LayoutParams.MATCH_PARENT;
                // Weights 3 and 7 give the cell number 30% of the row width and the bar area 70%.
                weight = 3.0f;
                txCell.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
                // The bar and voltage tags below use the cell number as a suffix. The update
                // handler finds views by these exact strings, so both sides must build them the
                // same way.
                txCell.setTag("cellId" + cellId);
                txCell.setText("#" + cellId);
                txCell.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                txCell.setTextSize(0, getResources().getDimensionPixelSize(R.dimen._7ssp));   // todo: how to force this?
                txCell.setPadding(0, 0, 5, 0);
                liCell.addView(txCell);

                // Container for the voltage bar.
                LinearLayout liCellVoltageBar = new LinearLayout(getContext());
                width = 0;
                height = LinearLayout.LayoutParams.MATCH_PARENT;
                weight = 7.0f;
                liCellVoltageBar.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
                liCellVoltageBar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                // Container for the voltage bar color.
                FrameLayout flyCellVoltage = new FrameLayout(getContext());
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                flyCellVoltage.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                // Voltage bar.
                View vBarVoltage = new View(getContext());
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                vBarVoltage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                vBarVoltage.setTag("cellVoltageBar" + cellNumber);
                // Each bar gets its own Drawable created from the shared constant state, so one
                // Drawable object is never the background of several views.
                vBarVoltage.setBackgroundDrawable(voltageBar.getConstantState().newDrawable());
                flyCellVoltage.addView(vBarVoltage);

                // Container for cell voltage.
                TextView txCellVoltage = new TextView(getContext());
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                txCellVoltage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                txCellVoltage.setTag("cellVoltage" + cellNumber);
                // The dash stays until a reading above 1 V arrives.
                txCellVoltage.setText(getString(R.string.text_dash));
                txCellVoltage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                txCellVoltage.setTextSize(0, getResources().getDimensionPixelSize(R.dimen._7ssp));   // todo: how to force this?
                txCellVoltage.setPadding(5, 0, 0, 0);
                flyCellVoltage.addView(txCellVoltage);

                liCellVoltageBar.addView(flyCellVoltage);
                liCell.addView(liCellVoltageBar);

                // Hide the grid slots beyond the number of cells present.
                if (cellNumber > cellCount) {
                    liCell.setVisibility(View.INVISIBLE);
                }

                // Hidden slots are stored too. Keys are the cell number as a string, which is the
                // same key the update loop uses.
                cellViews.put(cellId, liCell);

                // Add the cell to the layout of its column.
                LinearLayout layoutOwner;
                switch (col)
                {
                    case 0:
                        layoutOwner = cellsMapLayout1;
                        break;

                    case 1:
                        layoutOwner = cellsMapLayout2;
                        break;

                    case 2:
                        layoutOwner = cellsMapLayout3;
                        break;

                    case 3:
                        layoutOwner = cellsMapLayout4;
                        break;

                    case 4:
                        layoutOwner = cellsMapLayout5;
                        break;

                    // Column indexes only reach 4, so this branch is never reached.
                    default:
                        continue;
                }

                layoutOwner.addView(liCell);

            }
        }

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

        // Determine the battery type from the VIN.
        batteryType = VehicleSpecs.parseModelFromVin(vin);
        VehicleSpecs.getModuleCount(batteryType);
        VehicleSpecs.getCellsPerModule(batteryType);

        // Inflate the component layout without attaching it to the root.
        rootView = inflater.inflate(R.layout.fragment_map_cells_voltage_chart, container, false);

        // Return the view.
        return rootView;
    }

    @Subscribe
    public void onEvent(ValueFlag e) {

        // Enable/disable all controls on this panel.
        if (e.getText().equals("flyCellsVoltageChartMap")) {

            List<View> allChildren = getAllChildViews((ViewGroup) rootView);
            for (View v : allChildren) {
                v.setEnabled(e.getEnabled());
            }

        }

    }

    // Parse and show the message.
    @Subscribe
    public void onEvent(final StringArrayResult e) {

        if (rootView.findViewWithTag(e.getName()) == null) {
            return;
        }

        // Only the cells voltage map message is handled. Any other name leaves the panel
        // unchanged.
        if (!e.getName().equals("CELLS_VOLTAGE_MAP")) {
            return;
        }

        // Parse the response items.
        String[] voltages = e.getItems()[0].split(",");

        // Results.
        float vMin = 9999;
        float vMax = -9999;
        float vAvg = 0.0f;

        // Fit the grid map to the screen size.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Collect all results.
        Map<String,FloatSample> cellsMap = new HashMap<>();

        // Loop to fill in all cell numbers and voltages.
        for (int i = 0; i < cellCount; i++)
        {
            // An unparsable entry counts as 0 V.
            float vCell = NumberUtils.parseFloatOr(voltages[i], 0.0f);

            // Average it all.
            vAvg += vCell;

            // Keep track of the extreme values.
            if (vCell > 0.0f) {
                vMin = Math.min(vMin, vCell);
                vMax = Math.max(vMax, vCell);
            }

            cellsMap.put(String.valueOf(i+1), new FloatSample(i + 1, vCell));
        }
        // The average is rounded to 3 decimals so the equality tests in the colouring step compare
        // like with like.
        vAvg = NumberUtils.roundFloat(vAvg / cellCount, 3);

        // Show the extremes.
        minVoltageView.setText(String.valueOf(vMin) + "V");
        maxVoltageView.setText(String.valueOf(vMax) + "V");
        avgVoltageView.setText(String.valueOf(vAvg) + "V");
        difVoltageView.setText(String.valueOf(NumberUtils.roundFloat(vMax - vMin, 3)) + "V");

        // Compute the grid resolution.
        int cellsMapColumns = landscape ? 5 : 3;
        int cellsMapRows = (int) Math.ceil(cellCount / (float)cellsMapColumns);

        // Fill up the voltage bars with values.
        for (int row = 0; row < cellsMapRows; row++)
        {
            for (int col = 0; col < cellsMapColumns; col++)
            {
                // Calculate the cell description.
                int cellNumber = col * cellsMapRows + row + 1;
                String cellId = String.valueOf(cellNumber);
                // Slots past the last cell have no entry in cellsMap and are skipped.
                if (cellNumber > cellCount) {
                    continue;
                }
                boolean useColor1 = col % 2 == 0;

                // Retrieve the current value (in volts).
                FloatSample cellVoltage = cellsMap.get(cellId);
                float voltage = NumberUtils.roundFloat(cellVoltage.value, 3);

                // Locate the bar voltage text.
                TextView cellVoltageText = (TextView) cellViews.get(cellId).findViewWithTag("cellVoltage" + cellId);
                cellVoltageText.setText(voltage > 1.0f ? String.valueOf(voltage) + "V" : getString(R.string.text_dash));

                // Locate the bar voltage drawable.
                View v = cellViews.get(cellId).findViewWithTag("cellVoltageBar" + cellId);
                final ViewGroup.LayoutParams params = v.getLayoutParams();

                // Apply the calculated size: 80% base width plus up to 20% by relative voltage.
                maxBarWidth = Math.max(v.getWidth(), maxBarWidth);
                // The integer division happens first. For maxBarWidth 203, the base is 40*4 = 160
                // plus 40 times the ratio: vMin gives 160, vMax gives 200, and equal extremes give
                // 180.
                double w = (maxBarWidth / 5 * 4 + (double) (maxBarWidth / 5) * (vMax - vMin != 0 ? (voltage - vMin) / (vMax - vMin) : 0.5));
                params.width = (int) w;
                v.setLayoutParams(params);

                // Locate and prepare the drawable for coloring.
                Drawable voltageDrawable = v.getBackground();
                voltageDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(voltageDrawable);

                // Adjust the colors according to the use case.
                int voltageColor = getResources().getColor(R.color.Teal);
                int textColor = getResources().getColor(R.color.Black);

                // Apply the colors.
                if (voltage < 1.0f) {
                    voltageColor = getResources().getColor(R.color.MediumDarkGrey);
                } else if (vMin != vAvg && voltage == vMin) {
                    voltageColor = getResources().getColor(R.color.LightRed);
                } else if (vMin != vAvg && voltage == vMax) {
                    voltageColor = getResources().getColor(R.color.LightBlue);
                } else if (voltage == vAvg) {
                    voltageColor = getResources().getColor(R.color.LightOrange);
                }

                // Apply the color.
                androidx.core.graphics.drawable.DrawableCompat.setTint(voltageDrawable.mutate(), voltageColor);
                voltageDrawable.invalidateSelf();

                cellVoltageText.setTextColor(textColor);
            }
        }

    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * This is a depth-first list of every descendant, each parent before its children. The root
     * itself is not included, and a non-group view yields an empty list.
     */
    public List<View> getAllChildViews(View view) {
        List<View> result = new ArrayList();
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
}
