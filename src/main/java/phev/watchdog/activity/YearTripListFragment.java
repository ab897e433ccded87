/*
 * Shows trip statistics summed per calendar year, in the same list, adapter and detail screens
 * that the parent uses for single trips. onCreateView reads the VIN from the fragment arguments
 * and derives carModel. It then builds one SQL aggregate expression per trip column, each aliased
 * back to that column's name, asks the trip store for rows grouped by local year, and wraps them
 * in a TripAdapter. setupTooltips adds help popups for the detail rows on top of the parent's. The
 * activity field must already be set when these run, since the store, the adapter and every
 * tooltip use it.
 */
package phev.watchdog.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.battery.TripLogStore;
import app.util.DebugLogger;
import app.vehicle.spec.VehicleSpecs;
import app.obd.core.data.TripColumn;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import phev.watchdog.R;

/**
 * Lists trips summed per calendar year, reusing the parent's adapter, detail view and tooltips.
 */
public class YearTripListFragment extends TripListFragment {

    /**
     * Kept public and argument-free because Android recreates fragments through a no-argument
     * constructor, for example after a configuration change, so any state must come from the
     * arguments bundle rather than from constructor parameters.
     */
    public YearTripListFragment(){
        DebugLogger.getInstance(); // result unused; called for its side effect
    }

    /**
     * Takes no arguments; the caller must still supply the arguments bundle read in onCreateView, which
     * holds the VIN.
     */
    public static YearTripListFragment newInstance(){
        // Nothing is put into the arguments here, so getArguments() in onCreateView returns null
        // unless setArguments is called before the view is created, and the VIN read then throws a
        // NullPointerException.
        return new YearTripListFragment();
    }

    /**
     * Called with the view that holds the detail rows. Each row becomes a tap target that pops up
     * an explanation, using the shared activity field as the tooltip's context.
     */
    @Override
    protected void setupTooltips(View view) {
        // The parent's tooltips are set up first. Each row below finds its view by id, and
        // findViewById returns null when the layout lacks that id, which would make the later
        // setOnClickListener call throw.
        super.setupTooltips(view);
        // All eighteen lookups run against the passed view, not rootView, so the caller decides
        // which layout the rows come from. A row missing from that layout leaves its variable null
        // here.
        LinearLayout llyAboutTripDuration = view.findViewById(R.id.llyAboutTripDuration);
        LinearLayout llyAboutTripDistanceTraveled = view.findViewById(R.id.llyAboutTripDistanceTraveled);
        LinearLayout llyAboutTripElevationStats = view.findViewById(R.id.llyAboutTripElevationStats);
        LinearLayout llyAboutTripMeteoSeason = view.findViewById(R.id.llyAboutTripMeteoSeason);
        LinearLayout llyAboutTripDataResolution = view.findViewById(R.id.llyAboutTripDataResolution);
        LinearLayout llyAboutTripGlidePercent = view.findViewById(R.id.llyAboutTripGlidePercent);
        LinearLayout llyAboutTripERegeneratedPercent = view.findViewById(R.id.llyAboutTripERegeneratedPercent);
        LinearLayout llyAboutTripStoppedPercent = view.findViewById(R.id.llyAboutTripStoppedPercent);
        LinearLayout llyAboutTripEVDistance1stCharge = view.findViewById(R.id.llyAboutTripEVDistance1stCharge);
        LinearLayout llyAboutTripEVDistanceTotal = view.findViewById(R.id.llyAboutTripEVDistanceTotal);
        LinearLayout llyAboutTripStartEndCharge = view.findViewById(R.id.llyAboutTripStartEndCharge);
        LinearLayout llyAboutTripBatteryRecharged = view.findViewById(R.id.llyAboutTripBatteryRecharged);
        LinearLayout llyAboutTripBatteryConsumed = view.findViewById(R.id.llyAboutTripBatteryConsumed);
        LinearLayout llyAboutTripBatteryRegenerated = view.findViewById(R.id.llyAboutTripBatteryRegenerated);
        LinearLayout llyAboutTripAverageFuelConsumption = view.findViewById(R.id.llyAboutTripAverageFuelConsumption);
        LinearLayout llyAboutTripTotalConsumption = view.findViewById(R.id.llyAboutTripTotalConsumption);
        LinearLayout llyAboutTripTotalEmissions = view.findViewById(R.id.llyAboutTripTotalEmissions);
        LinearLayout llyAboutTripEngineTime = view.findViewById(R.id.llyAboutTripEngineTime);

        // Each listener is an anonymous inner class that keeps a reference to this fragment. It
        // reads activity and calls getString when tapped, not when registered, so the fragment
        // must still be attached at tap time.
        llyAboutTripDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip is built again on every tap and shown above its anchor. The anchor
                // is looked up inside the tapped row, so the icon must sit within that row.
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripDuration))
                        .text(getString(R.string.tooltip_group_duration))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // Same builder chain as the duration row; only the anchor id and the string resource
        // change. A new row needs both ids in the layout plus one more block like this.
        llyAboutTripDistanceTraveled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripDistanceTraveled))
                        .text(getString(R.string.tooltip_group_distance_traveled))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // Registered before the data-resolution and elevation rows. The order does not matter,
        // because each listener is bound to its own row.
        llyAboutTripMeteoSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripMeteoSeason))
                        .text(getString(R.string.tooltip_group_meteo_season))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripDataResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripDataResolution))
                        .text(getString(R.string.tooltip_group_data_resolution))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // This row's text resource is tooltip_group_ascent_descent_elevation, whose name does not
        // match the row id, so renaming either side means updating this block by hand.
        llyAboutTripElevationStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripElevationStats))
                        .text(getString(R.string.tooltip_group_ascent_descent_elevation))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // From here to the engine-time row, each block differs only in the anchor icon id and the
        // text resource. The contentView layout and its text id are shared, so changing
        // simpletooltip_custom restyles every popup at once.
        llyAboutTripGlidePercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripGlidePercent))
                        .text(getString(R.string.tooltip_group_glide_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripERegeneratedPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripERegeneratedPercent))
                        .text(getString(R.string.tooltip_group_regenerated_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripStoppedPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripStoppedPercent))
                        .text(getString(R.string.tooltip_group_stopped_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripEVDistance1stCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripEVDistance1stCharge))
                        .text(getString(R.string.tooltip_group_ev_distance_1st_charge))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripEVDistanceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripEVDistanceTotal))
                        .text(getString(R.string.tooltip_group_ev_distance))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripStartEndCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row anchors to the end-charge text view instead of an icon; that id must
                // stay inside the row for the lookup to find it.
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.tvwAboutTripEndCharge))
                        .text(getString(R.string.tooltip_group_charge_at_start_end))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // Every block passes its own Gravity.TOP, so moving one row's popup to another side means
        // changing only that block.
        llyAboutTripBatteryRecharged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripBatteryRecharged))
                        .text(getString(R.string.tooltip_group_recharged))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripBatteryConsumed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripBatteryConsumed))
                        .text(getString(R.string.tooltip_group_consumed))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripBatteryRegenerated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripBatteryRegenerated))
                        .text(getString(R.string.tooltip_group_regenerated))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripAverageFuelConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripAverageFuelConsumption))
                        .text(getString(R.string.tooltip_group_average_fuel_consumption))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripTotalConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripTotalConsumption))
                        .text(getString(R.string.tooltip_group_total_consumption))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        llyAboutTripTotalEmissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripTotalEmissions))
                        .text(getString(R.string.tooltip_group_emissions))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

        // Last row registered. setOnClickListener replaces any earlier listener on a view, so
        // calling setupTooltips twice on the same view leaves one listener per row, not two.
        llyAboutTripEngineTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(v.findViewById(R.id.ivwAboutTripEngineTime))
                        .text(getString(R.string.tooltip_group_engine_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });

    }

    /**
     * Builds the whole year list in one pass: it derives carModel, inflates the layout, builds the
     * aggregate select list, runs the query and attaches the adapter. Nothing is cached between
     * calls, so every new view runs the query again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must hold a non-null VIN string, because it goes into parseModelFromVin
        // and is later compared with equals, which would throw on null. An empty string is
        // accepted and means all vehicles.
        String VIN = getArguments().getString("VIN");
        // Set before inflating, from the VIN in the fragment arguments.
        carModel = VehicleSpecs.parseModelFromVin(VIN);
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself. Passing container still lets the layout's root take its layout parameters from
        // it.
        rootView = inflater.inflate(R.layout.fragment_trips_list, container, false);

        int i;
        String columnName;
        // Stays empty unless a VIN is given. An empty selection is what the query receives when
        // there is no filter.
        String selection ="";

        PreferenceManager.getDefaultSharedPreferences(activity);

        ListView listView = rootView.findViewById(R.id.lvwTripList);

        // Obtained from the application context, so the store does not hold on to the activity.
        tripDatabase = TripLogStore.getInstance(activity.getApplicationContext());

        // Slot i holds the expression for COLUMN_NAMES[i], and each one is aliased back to that
        // name. The year rows therefore carry the same column names and order as single trips and
        // can go to the same adapter.
        String[] columns = new String[TripLogStore.COLUMN_NAMES.length];

        // Aggregate each trip column per year
        for (i = 0; i < TripLogStore.COLUMN_NAMES.length; i++) {
            // Each name is tested against the branches below in order, and the first match wins;
            // END_ODOMETER, for example, would otherwise fall through to MAX. For
            // TOT_BATTERY_CHARGE, each trip's START_DATE is zero-padded to 20 characters and the
            // charge is appended. The string MAX then picks the latest trip, and SUBSTR from
            // position 21 strips the prefix before the cast back to REAL. Example: dates 5 and 12
            // become strings ending in 05 and 12, each followed by its charge, and the 12 string
            // wins. That ordering holds only for non-negative dates.
            columnName = TripLogStore.COLUMN_NAMES[i];

            // Checked before the prefix rules so END_DATE gets this sum instead of a plain MAX.
            // The year row's end becomes its first start plus the total driving time, so end minus
            // start gives the summed trip durations. Example: 10:00–10:30 and 14:00–14:20 give an
            // end of 10:50, not 14:20.
            if (columnName.equals("END_DATE")) {
                // Dates are stored in milliseconds, as the year grouping's division by 1000 shows,
                // so this arithmetic stays in milliseconds and the result is a timestamp in the
                // same unit.
                columns[i] = "MIN(START_DATE)+SUM(END_DATE-START_DATE) as " + columnName;

            } else if (columnName.equals("END_ODOMETER")) {
                // Same idea for distance: the first start odometer plus the summed trip distances.
                // Example: 1000–1020 and 1500–1530 give 1050, so end minus start is 50 km and the
                // gap between trips is left out.
                columns[i] = "MIN(START_ODOMETER)+SUM(END_ODOMETER-START_ODOMETER) as " + columnName;

            } else if (columnName.equals("AVG_SPEED") ||
                    columnName.equals("AVG_MOTOR_REGEN_BRAKE") ||
                    columnName.equals("AVG_MOTOR_RATIO") ||
                    columnName.equals("AVG_WHEEL_RATIO")) {
                // These four are weighted by each trip's distance, so long trips count more.
                // Example: 10 km at 50 and 30 km at 90 give (500+2700)/40 = 80, not the plain mean
                // 70. The CASE returns 0 when the year's total distance is zero, so the division
                // never sees a zero divisor.
                columns[i] = "CASE WHEN SUM(END_ODOMETER-START_ODOMETER) = 0 THEN 0 ELSE" +
                    " SUM((END_ODOMETER-START_ODOMETER)*" + columnName + ")/SUM(END_ODOMETER-START_ODOMETER) END" +
                    " as " + columnName;

            } else if (columnName.startsWith("AVG_") || columnName.startsWith("PCT_")){
                // These four names are matched earlier, so they never reach this rule. Every other
                // AVG_ or PCT_ column is an unweighted mean over the year's trips.
                columns[i] = "AVG(" + columnName + ") as " + columnName;

            } else if (columnName.equals("TOT_BATTERY_CHARGE")) {
                // The charge at the end of the year is the one stored with its last trip.
                columns[i] = "CAST(SUBSTR(MAX(printf('%020d', START_DATE) || TOT_BATTERY_CHARGE), 21) AS REAL) as " + columnName;

            } else if (columnName.startsWith("TOT_") || columnName.startsWith("TIME_")){
                // Totals and durations are summed across the year. Example: three trips with
                // values 2.5, 4.0 and 1.5 give 8.0.
                columns[i] = "SUM(" + columnName + ") as " + columnName;

            } else if (columnName.startsWith("TXT_")){
                // Text columns have no useful aggregate, so each year row gets an empty string.
                columns[i] = "'' as " + columnName;

            } else if (columnName.startsWith("START_") || columnName.startsWith("MIN_") || columnName.equals("MAX_MOTOR_REGEN_BRAKE")){
                // MAX_MOTOR_REGEN_BRAKE is named here, so it gets the minimum even though its
                // prefix would otherwise send it to MAX below. The order of these branches decides
                // which rule a name gets.
                columns[i] = "MIN(" + columnName + ") as " + columnName;

            } else {
                // Any name that no rule above matches, including new columns, falls back to MAX.
                columns[i] = "MAX(" + columnName + ") as " + columnName;
            }
        }

        // An empty VIN adds no filter, so the totals span every vehicle in the store.
        if (!VIN.equals("")) {
            // The filter compares the VIN column, whose name is taken from the TripColumn enum,
            // with the VIN placed between single quotes in the SQL text.
            selection = TripColumn.VIN.name() + "='" + VIN + "'";
        }

        // Returns one row per year, newest year first, since rows are ordered by START_DATE
        // descending.
        trips = tripDatabase.readRecords3(
                columns,
                selection,
                "strftime('%Y',date(START_DATE/1000,'unixepoch','localtime'))",
                null,
                "START_DATE DESC",
                null);

        // The year rows given to the adapter were grouped by an expression that divides START_DATE
        // by 1000 to get seconds and takes the four-digit year of the local-time date. A trip just
        // after local midnight at New Year therefore counts in the new year even while UTC is
        // still in the old one. Because every column keeps its single-trip alias, the adapter
        // reads these rows unchanged.
        tripAdapter = new TripAdapter(activity, trips);

        // setAdapter replaces any earlier adapter on this list view, so each newly created view
        // shows the fresh year rows.
        listView.setAdapter(tripAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Positions here index year rows, not single trips.
                showTripDetail(position);
            }
        });

        return rootView;
    }

    /**
     * onStart and onStop call the parent's named helpers rather than super.onStart and
     * super.onStop, so changes to the start and stop path belong in those helpers.
     */
    @Override
    public void onStart() {
        // Delegates straight to the parent's start handling; no extra work is done here.
        super.superOnStart();

    }

    @Override
    public void onStop() {
        // Delegates straight to the parent's stop handling.
        super.superOnStop();

    }
}
