/*
 * Plots live trip readings as line charts in two panes, and a spinner picks which of eight series
 * each pane shows. EventBus delivers StringArrayResult readings. onEvent converts each one to the
 * current unit system and holds it as a pending value. A pending value becomes a point once the
 * trip distance (or the trip time, for charge and temperature) has moved past that series' last
 * point, and then any pane showing the series is redrawn through updateChart. A FlagHolder event
 * with a true flag clears every series and range. Spinner choices are saved to shared preferences
 * and restored when the view is created.
 */
package phev.watchdog.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model.FlagHolder;
import app.model.StringArrayResult;
import app.model.StringTriple;
import app.stats.NumberUtils;
import app.stats.RunningAverage;
import app.status.UnitConversion;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import phev.watchdog.R;
import phev.watchdog.widget.CustomLineChart;
import phev.watchdog.widget.PointMarkerView;
import phev.watchdog.widget.PointerMarkerView;
import phev.watchdog.widget.ValueMarkerView;

/**
 * Both panes read the same entry lists, stats and ranges, so a series picked in both panes shows
 * identical data and axes.
 */
public class ChartFragment extends Fragment {
    private CustomLineChart upperChart, lowerChart;
    private MaterialSpinner upperSpinner, lowerSpinner;
    private View rootView;
    private String xUnit, upperYUnit, lowerYUnit;
    /**
     * Assigned in onCreateView and first read in onViewCreated, which runs after it; holds the
     * saved spinner positions under the upper and lower chart keys.
     */
    private SharedPreferences preferences;

    /**
     * Trip distance in the current unit, rounded to a whole number; it is the x value for series 0
     * to 5. It starts at 0, so no distance-keyed point is added until a positive distance arrives.
     */
    private float distance;
    // -9999 marks a missing value.
    private float tripTime = -9999.0f;
    /**
     * Trip time in minutes of the last charge point; a new charge point needs a strictly larger
     * trip time.
     */
    private float lastTripTime;

    /**
     * These running averages feed the dashed average line. EV range, HV range and charge have no
     * stats object, so their charts never show that line. All five are created in onViewCreated
     * before any listener can use them.
     */
    private RunningAverage electricityStats;
    private RunningAverage fuelStats;
    private RunningAverage altitudeStats;
    private RunningAverage speedStats;
    private RunningAverage temperatureStats;

    /**
     * Last x at which each series got a point. A reset sets them to -9999 so the first positive x
     * passes. lastEvRangeDistance is shared by EV and HV range, and lastTemperatureDistance holds
     * a trip time in minutes.
     */
    private float lastElectricityDistance;
    private float lastFuelDistance;
    private float lastAltitudeDistance;
    private float lastSpeedDistance;
    private float lastEvRangeDistance;
    private float lastTemperatureDistance;

    /**
     * Pending readings: onEvent(StringArrayResult) sets them, and they go back to -9999 once
     * plotted, so each reading yields at most one point.
     */
    private float electricityConsumption;
    /**
     * Each series keeps a max and min pair that sets its y axis. A reset puts them at 50 and 0,
     * matching the axis range configureChart starts with.
     */
    private float electricityMax;
    private float electricityMin;
    private float fuelConsumption;
    private float fuelMax;
    private float fuelMin;
    private float batteryCharge;
    private float batteryChargeMax;
    private float batteryChargeMin;
    private float moduleTemperature = -9999.0f;
    private float temperatureMax;
    private float temperatureMin;

    private float evRange;
    private float evRangeMax;
    private float evRangeMin;
    private float hvRange;
    private float hvRangeMax;
    private float hvRangeMin;
    private float altitude = -9999.0f;
    private float altitudeMax;
    private float altitudeMin;
    private float averageSpeed;
    private float speedMax;
    private float speedMin;

    private String distanceUnit;
    private String fuelUnit;
    // The altitude unit is always "m" and in case of an imperial system needs to be converted to "ft".
    private String altitudeUnit;
    // The speed unit is always "km/h" and in case of an imperial system needs to be converted to "mph".
    private String speedUnit;
    // The electricity unit is always "kWh/100km" and in case of an imperial system needs to be converted to mpkWh.
    private String electricityUnit;
    private String chargeUnit;
    // The temperature unit is always "°C" and in case of an imperial system needs to be converted to "°F".
    private String temperatureUnit;
    private String timeUnit;

    // Define the line data set for the charts.
    private ArrayList<Entry> electricityEntries = new ArrayList<>();
    private ArrayList<Entry> fuelEntries = new ArrayList<>();
    private ArrayList<Entry> evRangeEntries = new ArrayList<>();
    private ArrayList<Entry> hvRangeEntries = new ArrayList<>();
    private ArrayList<Entry> altitudeEntries = new ArrayList<>();
    private ArrayList<Entry> speedEntries = new ArrayList<>();
    private ArrayList<Entry> chargeEntries = new ArrayList<>();
    private ArrayList<Entry> temperatureEntries = new ArrayList<>();

    static {
        new HashMap<>();
    }

    /**
     * 0 is metric. 1 and 2 both use miles, feet, mph, mpkWh and °F, and differ only in fuel
     * economy, which uses the UK or the US gallon factor. Refreshed by setupSpinners and by every
     * FlagHolder event.
     */
    int unitSystem;

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    /**
     * Sets the empty starting look: x from 0 to 10, y from 0 to 50, no right axis, no description,
     * white text and "..." while there is no data. updateChart widens the axes later, and the
     * method ends by attaching markers for the given units.
     */
    private void configureChart(CustomLineChart chart, String xUnit, String yUnit) {
        chart.setTouchEnabled(true);
        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10.0f, 10.0f, 0.0f);

        xAxis.setAxisMaximum(10.0f);
        xAxis.setAxisMinimum(0.0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLimitLinesBehindData(true);
        xAxis.setAxisLineColor(getResources().getColor(R.color.White));
        xAxis.setTextColor(getResources().getColor(R.color.White));

        YAxis leftAxis = chart.getAxisLeft();
        // Clears any average line left on the axis before the chart gets data.
        leftAxis.removeAllLimitLines();
        leftAxis.setAxisMaximum(50.0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisLineColor(getResources().getColor(R.color.White));
        leftAxis.setTextColor(getResources().getColor(R.color.White));
        leftAxis.setZeroLineColor(getResources().getColor(R.color.White));
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        chart.getDescription().setEnabled(false);

        chart.getLegend().setTextColor(getResources().getColor(R.color.White));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setNoDataText("...");

        setupMarkers(chart, xUnit, yUnit);
    }

    /**
     * Updates the chart with the given entries, axis ranges and average line,
     * or creates its data set when the chart has none yet.
     */
    private void updateChart(BarLineChartBase chart, ArrayList<Entry> entries, RunningAverage stats, float distance, float minY, float maxY) {
        // Only the chart's first data set is used; a chart with no data, or with data but no sets,
        // takes the else branch and gets a new set.
        if (chart.getData() != null && ((LineData) chart.getData()).getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);

            set.setValues(entries);

            // The x axis runs to half again the newest x but never below 10: distance 20 gives 30,
            // distance 4 gives 10.
            chart.getXAxis().setAxisMaximum(Math.max(10.0f, distance * 1.5f));
            // The y range is pushed away from the data on both sides: a minimum of 20 gives 10,
            // -10 gives -15, and 0 stays 0; a maximum of 50 gives 75, and -4 gives -2.
            chart.getAxisLeft().setAxisMinimum(minY < 0.0f ? minY * 1.5f : minY * 0.5f);
            chart.getAxisLeft().setAxisMaximum(maxY < 0.0f ? maxY * 0.5f : maxY * 1.5f);

            // The old average line is removed before the new one is added, so at most one shows. A
            // null stats, or one with a count of 0, leaves the axis with no line.
            if (stats != null && stats.getCount() > 0) {
                chart.getAxisLeft().removeAllLimitLines();

                // The label shows the average passed through NumberUtils.roundFloat with 1 as its
                // second argument.
                LimitLine averageLine = new LimitLine(stats.getAverage(), "average = " + NumberUtils.roundFloat(stats.getAverage(), 1L));
                averageLine.setLineWidth(2f);
                averageLine.enableDashedLine(10.0f, 10.0f, 0.0f);
                averageLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                averageLine.setTextSize(10f);
                averageLine.setTextColor(getResources().getColor(R.color.White));
                averageLine.setLineColor(getResources().getColor(R.color.LightGrey));
                chart.getAxisLeft().addLimitLine(averageLine);
            } else
                chart.getAxisLeft().removeAllLimitLines();

            ((LineData) chart.getData()).notifyDataChanged();
        } else {
            // First call for this chart: the stats, minY and maxY arguments are not used on this
            // path. The y axis gets the fixed 0 to 50 range, while the x maximum still follows
            // distance.
            chart.getLegend().setEnabled(false);

            chart.getXAxis().setAxisMaximum(Math.max(10.0f, distance * 1.5f));

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            leftAxis.setAxisMaximum(50.0f);
            leftAxis.setAxisMinimum(0.0f);

            // Filled curve with no circles or value labels. Highlighting stays enabled so a tapped
            // point can be highlighted and show the markers.
            LineDataSet set = new LineDataSet(entries, "");
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set.setDrawFilled(true);

            set.setFillColor(getResources().getColor(R.color.Teal));
            set.setDrawHighlightIndicators(true);
            set.setLineWidth(1.95f);
            set.setCircleRadius(5f);
            set.setDrawCircleHole(false);
            set.setDrawCircles(false);
            set.setColor(getResources().getColor(R.color.LightTeal));
            set.setHighLightColor(getResources().getColor(R.color.LightTeal));
            set.setDrawValues(false);
            set.setDrawIcons(false);
            set.setValueTextSize(9.0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);

            LineData data = new LineData(dataSets);

            chart.setData(data);
        }

        // Runs on both branches, so the chart redraws with the new values and axes.
        chart.invalidate();
        chart.notifyDataSetChanged();
    }

    /**
     * Derives every unit label from the unit system and writes the same eight items to both
     * spinners. The item order fixes positions 0 to 7, which the selection listeners, xUnitOf,
     * yUnitOf, the reset switches and the plotting code all use, so a new series needs the same
     * index in each of them. Needs rootView, so it can only run after onCreateView.
     */
    private void setupSpinners() {
        unitSystem = ConfigActivity.getUnitSystem();

        // Any non-zero system uses miles; only fuel tells 1 (mpg) apart from 2 (mpgUS).
        distanceUnit = unitSystem != 0 ? "mi" : "km";
        // Minutes, matching the millisecond-to-minute conversion of the trip time in onEvent.
        timeUnit = "min";

        fuelUnit = unitSystem == 0 ? "L/100km" : unitSystem == 1 ? "mpg" : "mpgUS";

        electricityUnit = unitSystem != 0 ? "mpkWh" : "kWh/100km";
        altitudeUnit = unitSystem != 0 ? "ft" : "m";
        speedUnit = unitSystem != 0 ? "mph" : "km/h";
        chargeUnit = "kWh";
        temperatureUnit = unitSystem != 0 ? "°F" : "°C";

        String[] items = {"Electricity (" + electricityUnit + ") X (" + distanceUnit + ")",
                "Fuel (" + fuelUnit + ") X (" + distanceUnit + ")",
                "EV Range (" + distanceUnit + ") X (" + distanceUnit + ")",
                "HV Range (" + distanceUnit + ") X (" + distanceUnit + ")",
                "Altitude (" + altitudeUnit + ") X (" + distanceUnit + ")",
                "Speed (" + speedUnit + ") X (" + distanceUnit + ")",
                "Charge (" + chargeUnit + ") X (" + timeUnit + ")",
                "Temperature (" + temperatureUnit + ") X (" + timeUnit + ")"};

        // The spinners are looked up again on every call. setItems replaces the labels, which is
        // how a unit change reaches them.
        upperSpinner = rootView.findViewById(R.id.spvUpperChart);
        upperSpinner.setItems(items);

        lowerSpinner = rootView.findViewById(R.id.spvLowerChart);
        lowerSpinner.setItems(items);
    }

    /**
     * The x unit of the series a spinner shows: minutes for charge and temperature (6 and 7),
     * distance for the others.
     */
    private String xUnitOf(MaterialSpinner spinner) {
        // Index 6 gives "min", while index 5 gives "km" in metric or "mi" otherwise.
        return spinner.getSelectedIndex() >= 6 ? timeUnit : distanceUnit;
    }

    /** The y unit of series 0 to 7, in the spinner order. */
    private String yUnitOf(int index) {
        // A stored position outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return new String[]{electricityUnit, fuelUnit, distanceUnit, distanceUnit, altitudeUnit, speedUnit, chargeUnit, temperatureUnit}[index];
    }

    /* Fragment methods */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs first, because it creates the spinners and the unit strings used by every step
        // below.
        setupSpinners();
        // The xUnit field is only set here; markers take their x unit from xUnitOf instead.
        xUnit = distanceUnit;

        electricityStats = new RunningAverage();
        fuelStats = new RunningAverage();
        altitudeStats = new RunningAverage();
        speedStats = new RunningAverage();
        temperatureStats = new RunningAverage();

        // Restores the saved choice, with 0 (electricity) as the default for the upper pane.
        upperSpinner.setSelectedIndex(this.preferences.getInt(getResources().getString(R.string.view_chart_upper_key), 0));
        upperYUnit = yUnitOf(upperSpinner.getSelectedIndex());
        // The listener uses upperChart, which is assigned a few steps below, so it must not run
        // before that assignment.
        upperSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // Each position redraws the chart with that series' stored points, its x extent
                // (distance for 0 to 5, trip time for 6 and 7) and its range. The range and charge
                // series pass no stats, so they get no average line.
                switch (position) {
                    case 0:
                        updateChart(upperChart, electricityEntries, electricityStats, distance, electricityMin, electricityMax);
                        upperYUnit = electricityUnit;
                        break;
                    case 1:
                        updateChart(upperChart, fuelEntries, fuelStats, distance, fuelMin, fuelMax);
                        upperYUnit = fuelUnit;
                        break;
                    case 2:
                        updateChart(upperChart, evRangeEntries, null, distance, evRangeMin, evRangeMax);
                        upperYUnit = distanceUnit;
                        break;
                    case 3:
                        updateChart(upperChart, hvRangeEntries, null, distance, hvRangeMin, hvRangeMax);
                        upperYUnit = distanceUnit;
                        break;
                    case 4:
                        updateChart(upperChart, altitudeEntries, altitudeStats, distance, altitudeMin, altitudeMax);
                        upperYUnit = altitudeUnit;
                        break;
                    case 5:
                        updateChart(upperChart, speedEntries, speedStats, distance, speedMin, speedMax);
                        upperYUnit = speedUnit;
                        break;
                    case 6:
                        updateChart(upperChart, chargeEntries, null, tripTime, batteryChargeMin, batteryChargeMax);
                        upperYUnit = chargeUnit;
                        break;
                    case 7:
                        updateChart(upperChart, temperatureEntries, temperatureStats, tripTime, temperatureMin, temperatureMax);
                        upperYUnit = temperatureUnit;
                        break;
                }

                // Markers are rebuilt so the popup shows the units of the newly chosen series.
                setupMarkers(upperChart, xUnitOf(upperSpinner), upperYUnit);

                // apply() writes in the background; the stored position is what onViewCreated
                // restores next time.
                preferences.edit().putInt(getResources().getString(R.string.view_chart_upper_key), position).apply();
            }
        });

        upperChart = rootView.findViewById(R.id.mpaUpperChart);
        configureChart(upperChart, xUnitOf(upperSpinner), upperYUnit);
        upperChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Rebuilds the markers before highlighting, so they carry the current units, then
                // highlights the tapped point.
                if (upperChart.valuesToHighlight()) {
                    setupMarkers(upperChart, xUnitOf(upperSpinner), upperYUnit);

                    upperChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // The lower pane defaults to 1 (fuel), so a first run shows two different series.
        lowerSpinner.setSelectedIndex(this.preferences.getInt(getResources().getString(R.string.view_chart_lower_key), 1));
        lowerYUnit = yUnitOf(lowerSpinner.getSelectedIndex());
        // Same mapping as the upper listener, applied to the lower chart and its own saved key.
        lowerSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                switch (position) {
                    case 0:
                        updateChart(lowerChart, electricityEntries, electricityStats, distance, electricityMin, electricityMax);
                        lowerYUnit = electricityUnit;
                        break;
                    case 1:
                        updateChart(lowerChart, fuelEntries, fuelStats, distance, fuelMin, fuelMax);
                        lowerYUnit = fuelUnit;
                        break;
                    case 2:
                        updateChart(lowerChart, evRangeEntries, null, distance, evRangeMin, evRangeMax);
                        lowerYUnit = distanceUnit;
                        break;
                    case 3:
                        updateChart(lowerChart, hvRangeEntries, null, distance, hvRangeMin, hvRangeMax);
                        lowerYUnit = distanceUnit;
                        break;
                    case 4:
                        updateChart(lowerChart, altitudeEntries, altitudeStats, distance, altitudeMin, altitudeMax);
                        lowerYUnit = altitudeUnit;
                        break;
                    case 5:
                        updateChart(lowerChart, speedEntries, speedStats, distance, speedMin, speedMax);
                        lowerYUnit = speedUnit;
                        break;
                    case 6:
                        updateChart(lowerChart, chargeEntries, null, tripTime, batteryChargeMin, batteryChargeMax);
                        lowerYUnit = chargeUnit;
                        break;
                    case 7:
                        updateChart(lowerChart, temperatureEntries, temperatureStats, tripTime, temperatureMin, temperatureMax);
                        lowerYUnit = temperatureUnit;
                        break;
                }

                setupMarkers(lowerChart, xUnitOf(lowerSpinner), lowerYUnit);

                preferences.edit().putInt(getResources().getString(R.string.view_chart_lower_key), position).apply();
            }
        });

        lowerChart = rootView.findViewById(R.id.mpaLowerChart);
        configureChart(lowerChart, xUnitOf(lowerSpinner), lowerYUnit);
        lowerChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Same as the upper chart: markers with current units, then the highlight.
                if (lowerChart.valuesToHighlight()) {
                    setupMarkers(lowerChart, xUnitOf(lowerSpinner), lowerYUnit);

                    lowerChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        refreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        Context context = getActivity().getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_charts, container, false);

        return rootView;
    }

    /**
     * Handles every FlagHolder event. Units are always recomputed, but the series are cleared only
     * when the flag is true. chargeUnit and timeUnit are fixed and left alone, and the spinner
     * labels are not rebuilt here. Like the other handlers it runs on the posting thread,
     * EventBus's default mode, and it touches views, so events must be posted from the main
     * thread.
     */
    @Subscribe
    public void onEvent(FlagHolder event) {
        unitSystem = ConfigActivity.getUnitSystem();

        distanceUnit = unitSystem != 0 ? "mi" : "km";
        electricityUnit = unitSystem != 0 ? "mpkWh" : "kWh/100km";
        fuelUnit = unitSystem == 0 ? "L/100km" : unitSystem == 1 ? "mpg" : "mpgUS";
        altitudeUnit = unitSystem != 0 ? "ft" : "m";
        speedUnit = unitSystem != 0 ? "mph" : "km/h";
        temperatureUnit = unitSystem != 0 ? "°F" : "°C";

        if (event.getFlag()) {
            // Every pending reading and last x becomes -9999, so nothing is plotted until fresh
            // values arrive and the first new x beats -9999.
            distance = -9999.0f;

            electricityConsumption = -9999.0f;
            electricityMin = 0f;
            electricityMax = 50f;

            lastElectricityDistance = -9999.0f;

            fuelConsumption = -9999.0f;
            fuelMin = 0f;
            fuelMax = 50f;

            lastFuelDistance = -9999.0f;

            evRange = -9999.0f;
            evRangeMin = 0f;
            evRangeMax = 50f;

            hvRange = -9999.0f;
            hvRangeMin = 0f;
            hvRangeMax = 50f;

            lastEvRangeDistance = -9999.0f;

            altitude = -9999.0f;
            altitudeMin = 0f;
            altitudeMax = 50f;

            lastAltitudeDistance = -9999.0f;

            averageSpeed = -9999.0f;
            speedMin = 0f;
            speedMax = 50f;

            lastSpeedDistance = -9999.0f;

            tripTime = -9999.0f;

            batteryCharge = -9999.0f;
            batteryChargeMin = 0f;
            batteryChargeMax = 50f;

            lastTripTime = -9999.0f;

            moduleTemperature = -9999.0f;
            temperatureMin = 0f;
            temperatureMax = 50f;

            lastTemperatureDistance = -9999.0f;

            electricityStats.reset();
            fuelStats.reset();

            altitudeStats.reset();
            speedStats.reset();
            temperatureStats.reset();

            electricityEntries.clear();
            fuelEntries.clear();
            evRangeEntries.clear();
            hvRangeEntries.clear();

            altitudeEntries.clear();
            speedEntries.clear();
            chargeEntries.clear();
            temperatureEntries.clear();

            // Recomputes the y unit of each pane's current series with the new unit strings, using
            // the same mapping as yUnitOf.
            int upperIndex = upperSpinner.getSelectedIndex();
            int lowerIndex = lowerSpinner.getSelectedIndex();

            switch (upperIndex) {
                case 0:
                    upperYUnit = electricityUnit;
                    break;
                case 1:
                    upperYUnit = fuelUnit;
                    break;
                case 2:
                case 3:
                    upperYUnit = distanceUnit;
                    break;
                case 4:
                    upperYUnit = altitudeUnit;
                    break;
                case 5:
                    upperYUnit = speedUnit;
                    break;
                case 6:
                    upperYUnit = chargeUnit;
                    break;
                case 7:
                    upperYUnit = temperatureUnit;
                    break;
            }

            switch (lowerIndex) {
                case 0:
                    lowerYUnit = electricityUnit;
                    break;
                case 1:
                    lowerYUnit = fuelUnit;
                    break;
                case 2:
                case 3:
                    lowerYUnit = distanceUnit;
                    break;
                case 4:
                    lowerYUnit = altitudeUnit;
                    break;
                case 5:
                    lowerYUnit = speedUnit;
                    break;
                case 6:
                    lowerYUnit = chargeUnit;
                    break;
                case 7:
                    lowerYUnit = temperatureUnit;
                    break;
            }

            // Empty charts with distance 10: both branches give an x maximum of max(10, 15) = 15.
            // On the update branch the y axis becomes 0 to 75 (0 * 0.5 and 50 * 1.5) and the
            // average line is removed.
            updateChart(upperChart, new ArrayList<>(), null, 10.0f, 0.0f, 50.0f);
            updateChart(lowerChart, new ArrayList<>(), null, 10.0f, 0.0f, 50.0f);
        }
    }

    /**
     * Stores one named reading in its pending field, converted to the current unit system, then
     * tries to append a point to every series. The event name picks the branch and its items carry
     * the values as strings. An index past the end of the items array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Subscribe
    public void onEvent(StringArrayResult event) {
        String name = event.getName();

        rootView.findViewWithTag(name);

        // Check the unit of the values and convert values from Kilometers to Miles if required.
        float distanceFactor = unitSystem != 0 ? (float) UnitConversion.KILOMETER_TO_MILE.getFactor() : 1;
        // Altitude arrives in metres and becomes feet for any non-zero system.
        float altitudeFactor = unitSystem != 0 ? (float) UnitConversion.METER_TO_FEET.getFactor() : 1;

        if (event.getName().equals(getResources().getString(R.string.view_distance_traveled_key))) {
            // Rounded to whole units: 12.6 km in metric becomes 13. An unparsable value becomes 0,
            // which blocks every distance-keyed series.
            distance = Math.round(NumberUtils.parseFloatOr(event.getItems()[0], 0.0f) * distanceFactor);
        } else if (event.getName().equals(getResources().getString(R.string.view_trip_time_key))) {
            // Milliseconds to whole minutes: 90000 ms is 1.5 min and rounds to 2. An unparsable
            // value stays -9999 and blocks the time-keyed series.
            tripTime = NumberUtils.parseLongOr(event.getItems()[0], -9999L);
            tripTime = tripTime != -9999 ? Math.round(tripTime / 1000f / 60f) : -9999;
        } else if (event.getName().equals(getResources().getString(R.string.view_average_electricity_consumption_key))) {
            // An unparsable value becomes 1.0. The imperial value is a factor divided by the
            // consumption, because mpkWh is the reciprocal of kWh/100km: doubling consumption
            // halves the converted figure. A zero stays 0 and, as in metric, is not plotted.
            electricityConsumption = NumberUtils.parseFloatOr(event.getItems()[0], 1.0f);
            // Convert the value based on the selected unit system.
            if (unitSystem != 0 && electricityConsumption > 0) electricityConsumption = NumberUtils.roundFloat((float) UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_KILLOWATHOUR.getFactor() / electricityConsumption, 1L);
        } else if (event.getName().equals(getResources().getString(R.string.view_average_fuel_consumption_key))) {
            // Works like electricity: an unparsable value becomes 1.0. For systems 1 and 2 the
            // result is the UK or US gallon factor divided by the consumption, while system 0
            // keeps L/100km. A zero stays 0 and is not plotted.
            fuelConsumption = NumberUtils.parseFloatOr(event.getItems()[0], 1.0f);
            // Convert the value based on the selected unit system.
            if (unitSystem == 1 && fuelConsumption > 0) fuelConsumption = NumberUtils.roundFloat((float) UnitConversion.LITER_PER_100KM_TO_UK_MILES_PER_GALLON.getFactor() / fuelConsumption, 1L);
            else if (unitSystem == 2 && fuelConsumption > 0) fuelConsumption = NumberUtils.roundFloat((float) UnitConversion.LITER_PER_100KM_TO_US_MILES_PER_GALLON.getFactor() / fuelConsumption, 1L);
        } else if (event.getName().equals(getResources().getString(R.string.view_mileage_key))) {
            // items[1] is the EV range and items[2] the HV range, both in distance units; items[0]
            // is not read.
            evRange = Math.round(NumberUtils.parseFloatOr(event.getItems()[1], 0.0f) * distanceFactor);
            hvRange = Math.round(NumberUtils.parseFloatOr(event.getItems()[2], 0.0f) * distanceFactor);
        } else if (event.getName().equals(getResources().getString(R.string.view_average_altitude_key))) {
            // An unparsable altitude becomes 0, which is still plotted, because altitude accepts
            // any value above -9999.
            altitude = Math.round(NumberUtils.parseFloatOr(event.getItems()[0], 0.0f) * altitudeFactor);
        } else if (event.getName().equals(getResources().getString(R.string.view_average_speed_key))) {
            // Speed uses the distance factor, since km/h to mph has the same ratio as km to mi.
            averageSpeed = Math.round(NumberUtils.parseFloatOr(event.getItems()[0], 0.0f) * distanceFactor);
        } else if (event.getName().equals(getResources().getString(R.string.view_battery_charge_key))) {
            // The product of the first two items divided by 1000, passed through roundFloat. An
            // unparsable item makes the product 0, and no charge point is added for it.
            batteryCharge = NumberUtils.roundFloat(NumberUtils.parseFloatOr(event.getItems()[0], 0.0f) * NumberUtils.parseFloatOr(event.getItems()[1], 0.0f) / 1000f, 1L);
        } else if (event.getName().equals(getResources().getString(R.string.view_max_module_temperature_key))) {
            moduleTemperature = NumberUtils.parseFloatOr(event.getItems()[0], 0.0f);
            // Convert the value based on the selected unit system.
            if (unitSystem != 0) moduleTemperature = Math.round(moduleTemperature * 9f / 5f + 32f);
        }

        // Append the new data points to the charts.

        if (distance > 0 && electricityConsumption > 0 && lastElectricityDistance < distance) {
            electricityStats.add(electricityConsumption);

            electricityEntries.add(new Entry(distance, electricityConsumption));
            lastElectricityDistance = distance;

            electricityMax = Math.max(electricityMax, electricityConsumption);
            // A minimum still at -9999 is replaced by the reading instead of compared with it.
            electricityMin = electricityMin != -9999 ? Math.min(electricityMin, electricityConsumption) : electricityConsumption;

            // Only a pane currently showing series 0 redraws; otherwise the point is just stored
            // and appears when the spinner selects it.
            if (upperSpinner.getSelectedIndex() == 0)
                updateChart(upperChart, electricityEntries, electricityStats, distance, electricityMin, electricityMax);
            if (lowerSpinner.getSelectedIndex() == 0)
                updateChart(lowerChart, electricityEntries, electricityStats, distance, electricityMin, electricityMax);

            // Clearing the pending value keeps the same reading from being plotted again at the
            // next distance.
            electricityConsumption = -9999.0f;
        }

        // Same rule as electricity, for fuel economy in the converted unit.
        if (distance > 0.0f && fuelConsumption > 0.0f && lastFuelDistance < distance) {
            fuelStats.add(fuelConsumption);

            fuelEntries.add(new Entry(distance, fuelConsumption));
            lastFuelDistance = distance;

            fuelMax = Math.max(fuelMax, fuelConsumption);
            fuelMin = fuelMin != -9999 ? Math.min(fuelMin, fuelConsumption) : fuelConsumption;

            if (upperSpinner.getSelectedIndex() == 1)
                updateChart(upperChart, fuelEntries, fuelStats, distance, fuelMin, fuelMax);
            if (lowerSpinner.getSelectedIndex() == 1)
                updateChart(lowerChart, fuelEntries, fuelStats, distance, fuelMin, fuelMax);

            fuelConsumption = -9999.0f;
        }

        // EV and HV points share lastEvRangeDistance and both are tested against it before either
        // is added. One event can add both at the same distance, but once either is plotted the
        // other waits for a larger distance.
        if (distance > 0.0f && (evRange > 0.0f || hvRange > 0.0f) && lastEvRangeDistance < distance) {
            if (evRange > 0.0f) {
                evRangeEntries.add(new Entry(distance, evRange));
                lastEvRangeDistance = distance;

                evRangeMax = Math.max(evRangeMax, evRange);
                evRangeMin = evRangeMin != -9999 ? Math.min(evRangeMin, evRange) : evRange;

                if (upperSpinner.getSelectedIndex() == 2)
                    updateChart(upperChart, evRangeEntries, null, distance, evRangeMin, evRangeMax);
                if (lowerSpinner.getSelectedIndex() == 2)
                    updateChart(lowerChart, evRangeEntries, null, distance, evRangeMin, evRangeMax);

                evRange = -9999.0f;
            }

            if (hvRange > 0.0f) {
                hvRangeEntries.add(new Entry(distance, hvRange));
                lastEvRangeDistance = distance;

                hvRangeMax = Math.max(hvRangeMax, hvRange);
                hvRangeMin = hvRangeMin != -9999 ? Math.min(hvRangeMin, hvRange) : hvRange;

                if (upperSpinner.getSelectedIndex() == 3)
                    updateChart(upperChart, hvRangeEntries, null, distance, hvRangeMin, hvRangeMax);
                if (lowerSpinner.getSelectedIndex() == 3)
                    updateChart(lowerChart, hvRangeEntries, null, distance, hvRangeMin, hvRangeMax);

                hvRange = -9999.0f;
            }
        }

        // Zero and negative altitudes are plotted; only the -9999 marker is skipped.
        if (distance > 0.0f && altitude > -9999 && lastAltitudeDistance < distance) {
            altitudeStats.add(altitude);

            altitudeEntries.add(new Entry(distance, altitude));
            lastAltitudeDistance = distance;

            altitudeMax = Math.max(altitudeMax, altitude);
            altitudeMin = altitudeMin != -9999 ? Math.min(altitudeMin, altitude) : altitude;

            if (upperSpinner.getSelectedIndex() == 4)
                updateChart(upperChart, altitudeEntries, altitudeStats, distance, altitudeMin, altitudeMax);
            if (lowerSpinner.getSelectedIndex() == 4)
                updateChart(lowerChart, altitudeEntries, altitudeStats, distance, altitudeMin, altitudeMax);

            altitude = -9999.0f;
        }

        // Speed needs a positive value, so a reading of 0 is never plotted.
        if (distance > 0.0f && averageSpeed > 0.0f && lastSpeedDistance < distance) {
            speedStats.add(averageSpeed);

            speedEntries.add(new Entry(distance, averageSpeed));
            lastSpeedDistance = distance;

            speedMax = Math.max(speedMax, averageSpeed);
            speedMin = speedMin != -9999 ? Math.min(speedMin, averageSpeed) : averageSpeed;

            if (upperSpinner.getSelectedIndex() == 5)
                updateChart(upperChart, speedEntries, speedStats, distance, speedMin, speedMax);
            if (lowerSpinner.getSelectedIndex() == 5)
                updateChart(lowerChart, speedEntries, speedStats, distance, speedMin, speedMax);

            averageSpeed = -9999.0f;
        }

        // Charge points use trip time in minutes as x and carry no average.
        if (tripTime > 0.0f && batteryCharge > 0.0f && lastTripTime < tripTime) {
            chargeEntries.add(new Entry(tripTime, batteryCharge));
            lastTripTime = tripTime;

            batteryChargeMax = Math.max(batteryChargeMax, batteryCharge);
            batteryChargeMin = batteryChargeMin != -9999 ? Math.min(batteryChargeMin, batteryCharge) : batteryCharge;

            if (upperSpinner.getSelectedIndex() == 6)
                updateChart(upperChart, chargeEntries, null, tripTime, batteryChargeMin, batteryChargeMax);
            if (lowerSpinner.getSelectedIndex() == 6)
                updateChart(lowerChart, chargeEntries, null, tripTime, batteryChargeMin, batteryChargeMax);

            batteryCharge = -9999.0f;
        }

        // Temperature is keyed by trip time. It accepts any value above -9999, so 0 °C and below
        // are plotted.
        if (tripTime > 0.0f && moduleTemperature > -9999 && lastTemperatureDistance < tripTime) {
            temperatureStats.add(moduleTemperature);

            temperatureEntries.add(new Entry(tripTime, moduleTemperature));
            lastTemperatureDistance = tripTime;

            temperatureMax = Math.max(temperatureMax, moduleTemperature);
            temperatureMin = temperatureMin != -9999 ? Math.min(temperatureMin, moduleTemperature) : moduleTemperature;

            if (upperSpinner.getSelectedIndex() == 7)
                updateChart(upperChart, temperatureEntries, temperatureStats, tripTime, temperatureMin, temperatureMax);
            if (lowerSpinner.getSelectedIndex() == 7)
                updateChart(lowerChart, temperatureEntries, temperatureStats, tripTime, temperatureMin, temperatureMax);

            moduleTemperature = -9999.0f;
        }
    }

    /**
     * Rebuilds spinner labels and units when the first string names a chart key and the view
     * tagged with it is a CustomLineChart; other triples are ignored. Points already stored keep
     * the units they were converted to.
     */
    @Subscribe
    public void onEvent(StringTriple event) {
        View childView = rootView.findViewWithTag(event.getFirst());

        if (childView instanceof CustomLineChart) {
            if (event.getFirst().equals(getString(R.string.view_chart_upper_key)) || event.getFirst().equals(getString(R.string.view_chart_lower_key))) {
                setupSpinners();
            }
        }
    }

    @Override
    public void onPause() {
        // Events posted while the fragment is paused are not delivered to it, so readings sent
        // meanwhile never reach the charts.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, so the fragment is registered at most once; EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);

        refreshData();
    }

    public void refreshData() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes only when the fragment becomes visible while attached; a hint given before
        // attachment is ignored.
        if (isVisibleToUser && isAdded()) {
            refreshData();
        }
    }

    /**
     * Creates fresh marker views on every call, so the details marker always carries the x and y
     * units passed in; the position and point markers take no units. Needs getContext() to be
     * non-null, which holds while the fragment is attached.
     */
    public void setupMarkers(CustomLineChart chart, String xUnit, String yUnit) {
        ValueMarkerView detailsMarker = new ValueMarkerView(getContext());
        detailsMarker.setChartView(chart);
        detailsMarker.setXUnit(xUnit);
        detailsMarker.setYUnit(yUnit);
        chart.setDetailsMarkerView(detailsMarker);

        chart.setPositionMarker(new PointerMarkerView(getContext()));
        chart.setRoundMarker(new PointMarkerView(getContext()));
    }
}
