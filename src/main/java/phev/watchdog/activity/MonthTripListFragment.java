/*
 * Shows a vehicle's trips merged into one row per local calendar month, newest month first, using
 * the base trip list's adapter, detail view and lifecycle helpers. onCreateView reads the "VIN"
 * argument and turns every stored trip column into an SQL aggregate aliased back to its own name.
 * It then asks TripLogStore for rows grouped by year and month, and hands them to a TripAdapter
 * through the inherited trips and tripAdapter fields. That way the same adapter and showTripDetail
 * serve month rows. setupTooltips gives each column-group row of the given view a click handler
 * that pops up a help text above the group's icon.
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
 * Trip list variant that shows one row per calendar month, each row combining all trips started in
 * that month, plus tooltips explaining each column group.
 */
public class MonthTripListFragment extends TripListFragment {

    /**
     * Returns a fragment with no arguments Bundle attached. The caller has to set one holding a
     * "VIN" string before the view is created, because onCreateView reads that key and fails
     * without it.
     */
    public static MonthTripListFragment newInstance() {
        MonthTripListFragment fragment = new MonthTripListFragment();
        return fragment;
    }

    /**
     * Android re-creates fragments through this public no-argument constructor, so any input must
     * travel in the arguments Bundle, which survives re-creation, and not in constructor
     * parameters.
     */
    public MonthTripListFragment() {
        DebugLogger.getInstance();
    }

    /**
     * Attaches one click handler to each column-group row in dialogView, so a tap anywhere in a
     * row opens that group's help text above its icon. The handlers read the activity field and
     * string resources only when a click arrives, not when they are created.
     */
    @Override
    protected void setupTooltips( final View dialogView ) {

        // The base class sets up its tooltips first. Any row below that the base class also wires
        // gets its listener replaced, because a view keeps only one click listener.
        super.setupTooltips( dialogView );
        // All eighteen rows must exist in dialogView's layout: findViewById returns null for a
        // missing id, and the matching setOnClickListener call below would then throw a
        // NullPointerException and stop the wiring of every later row.
        LinearLayout llyAboutTripDuration = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripDuration );
        LinearLayout llyAboutTripDistanceTraveled = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripDistanceTraveled );
        // The elevation row is looked up here but wired after data resolution; the wiring order
        // has no effect because each row receives its own listener.
        LinearLayout llyAboutTripElevationStats = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripElevationStats );
        LinearLayout llyAboutTripMeteoSeason = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripMeteoSeason );
        LinearLayout llyAboutTripDataResolution = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripDataResolution );
        LinearLayout llyAboutTripGlidePercent = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripGlidePercent );
        LinearLayout llyAboutTripERegeneratedPercent = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripERegeneratedPercent );
        LinearLayout llyAboutTripStoppedPercent = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripStoppedPercent );
        LinearLayout llyAboutTripEVDistance1stCharge = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripEVDistance1stCharge );
        LinearLayout llyAboutTripEVDistanceTotal = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripEVDistanceTotal );
        LinearLayout llyAboutTripStartEndCharge = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripStartEndCharge );
        LinearLayout llyAboutTripBatteryRecharged = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripBatteryRecharged );
        LinearLayout llyAboutTripBatteryConsumed = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripBatteryConsumed );
        LinearLayout llyAboutTripBatteryRegenerated = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripBatteryRegenerated );
        LinearLayout llyAboutTripAverageFuelConsumption = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripAverageFuelConsumption );
        LinearLayout llyAboutTripTotalConsumption = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripTotalConsumption );
        LinearLayout llyAboutTripTotalEmissions = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripTotalEmissions );
        LinearLayout llyAboutTripEngineTime = ( LinearLayout ) dialogView.findViewById( R.id.llyAboutTripEngineTime );

        // The one variable is reassigned for each row. That does not disturb rows already wired,
        // since setOnClickListener keeps the listener instance it was given, not the variable.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // The anchor is looked up inside the clicked row, so the icon must be a child of
                // that LinearLayout; otherwise anchorView receives null.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripDuration ) )
                        .text( getString( R.string.tooltip_group_duration ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                // Each tap builds and shows a new tooltip, and no reference to it is kept, so
                // nothing here dismisses an earlier one.
                tooltip.show();
            }
        };

        // The listener goes on the whole row rather than on the icon, so a tap on the row's label
        // text also opens the tooltip.
        llyAboutTripDuration.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // Gravity.TOP places the popup above the anchor, and contentView makes the library
                // inflate simpletooltip_custom and put the text into its simpletooltip_text view.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripDistanceTraveled ) )
                        .text( getString( R.string.tooltip_group_distance_traveled ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripDistanceTraveled.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // getString resolves through the fragment's host context, so it throws
                // IllegalStateException if a click reaches this handler after the fragment has
                // been detached.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripMeteoSeason ) )
                        .text( getString( R.string.tooltip_group_meteo_season ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripMeteoSeason.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // activity is read from the inherited field when the row is tapped, not when this
                // handler is created, so it must be set by the time of the click.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripDataResolution ) )
                        .text( getString( R.string.tooltip_group_data_resolution ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripDataResolution.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // A single string resource covers ascent, descent and elevation together, so this
                // row shows one tooltip for all three values.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripElevationStats ) )
                        .text( getString( R.string.tooltip_group_ascent_descent_elevation ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripElevationStats.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripGlidePercent ) )
                        .text( getString( R.string.tooltip_group_glide_time ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripGlidePercent.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripERegeneratedPercent ) )
                        .text( getString( R.string.tooltip_group_regenerated_time ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripERegeneratedPercent.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripStoppedPercent ) )
                        .text( getString( R.string.tooltip_group_stopped_time ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripStoppedPercent.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // Only the row, the anchor id and the string differ between these handlers. A new
                // group needs a row id, an icon id inside that row and a string kept in step,
                // because a wrong icon id hands the builder null as anchor.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripEVDistance1stCharge ) )
                        .text( getString( R.string.tooltip_group_ev_distance_1st_charge ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripEVDistance1stCharge.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripEVDistanceTotal ) )
                        .text( getString( R.string.tooltip_group_ev_distance ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripEVDistanceTotal.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // This group anchors on the end-charge text view rather than an icon, so the
                // tooltip points at the second of the two charge values.
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.tvwAboutTripEndCharge ) )
                        .text( getString( R.string.tooltip_group_charge_at_start_end ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        // The charge row's layout must contain tvwAboutTripEndCharge, since no icon id is searched
        // for this group.
        llyAboutTripStartEndCharge.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripBatteryRecharged ) )
                        .text( getString( R.string.tooltip_group_recharged ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripBatteryRecharged.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripBatteryConsumed ) )
                        .text( getString( R.string.tooltip_group_consumed ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripBatteryConsumed.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripBatteryRegenerated ) )
                        .text( getString( R.string.tooltip_group_regenerated ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripBatteryRegenerated.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripAverageFuelConsumption ) )
                        .text( getString( R.string.tooltip_group_average_fuel_consumption ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripAverageFuelConsumption.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripTotalConsumption ) )
                        .text( getString( R.string.tooltip_group_total_consumption ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripTotalConsumption.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripTotalEmissions ) )
                        .text( getString( R.string.tooltip_group_emissions ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        llyAboutTripTotalEmissions.setOnClickListener( onClickListener );

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder( activity )
                        .anchorView( view.findViewById( R.id.ivwAboutTripEngineTime ) )
                        .text( getString( R.string.tooltip_group_engine_time ) )
                        .contentView( R.layout.simpletooltip_custom, R.id.simpletooltip_text )
                        .gravity( Gravity.TOP )
                        .build();

                tooltip.show();
            }
        };

        // Once the engine time row is wired the override returns. Any row that the base class
        // wired and this method does not touch keeps the base class's listener.
        llyAboutTripEngineTime.setOnClickListener( onClickListener );
    }

    /**
     * Builds the month view in one pass: VIN and model, layout inflation, aggregate column list,
     * grouped query and adapter. readRecords3 returns its rows directly, so the read finishes
     * before this method returns the view.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // The arguments must hold a non-null "VIN". getArguments() is null when no Bundle was set,
        // and getString is null for a missing key; either leads to a NullPointerException, at
        // VIN.equals below at the latest.
        String VIN = getArguments().getString( "VIN" );
        // carModel is the inherited field, set here from the VIN before the adapter is created
        // below.
        carModel = VehicleSpecs.parseModelFromVin( VIN );
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; container only supplies layout parameters.
        rootView = inflater.inflate( R.layout.fragment_trips_list, container, false );

        PreferenceManager.getDefaultSharedPreferences( activity );

        // lvwTripList must be a ListView inside fragment_trips_list, or this cast fails or
        // setAdapter below meets null.
        ListView tripList = ( ListView ) rootView.findViewById( R.id.lvwTripList );
        // The application context is passed rather than the activity, so the store is not handed a
        // reference to this activity.
        tripDatabase = TripLogStore.getInstance( activity.getApplicationContext() );

        // Aggregate each trip column over all trips of the same month
        String columns[] = new String[TripLogStore.COLUMN_NAMES.length];
        // Builds one aggregate expression per column, in COLUMN_NAMES order, and aliases it back
        // to the column name so each month row has the same shape as a single trip row. Branch
        // order matters: the exact names are tested before the prefix rules that would otherwise
        // catch them.
        for( int f = 0; f < TripLogStore.COLUMN_NAMES.length; f++ ) {
            // For the four distance-weighted averages, trips with odometer distances 30 and 10 at
            // AVG_SPEED 40 and 80 give (1200+800)/40 = 50, where a plain AVG would give 60. A
            // month whose trips add up to zero distance gets 0 instead of a division by zero.
            // MAX_MOTOR_REGEN_BRAKE is caught by name in the MIN branch, and a column that matches
            // no rule, such as other END_ values, takes the month's MAX. SQLite's AVG, MIN and MAX
            // skip NULL values.
            String columnName = TripLogStore.COLUMN_NAMES[f];
            // END_DATE is the earliest start plus the summed trip durations, not the latest end,
            // so gaps between trips are left out. Example: trips from 08:00 to 08:30 and from
            // 17:00 to 17:45 give a start of 08:00 and an end of 09:15 (75 minutes of driving).
            if( columnName.equals( "END_DATE" ) )
                columns[f] = "MIN(START_DATE)+SUM(END_DATE-START_DATE) as " + columnName;
            else if( columnName.equals( "END_ODOMETER" ) )
                columns[f] = "MIN(START_ODOMETER)+SUM(END_ODOMETER-START_ODOMETER) as " + columnName;

            else if( columnName.equals( "AVG_SPEED" ) || columnName.equals( "AVG_MOTOR_REGEN_BRAKE" ) ||
                    columnName.equals( "AVG_MOTOR_RATIO" ) || columnName.equals( "AVG_WHEEL_RATIO" ) )
                columns[f] = "CASE WHEN SUM(END_ODOMETER-START_ODOMETER) = 0 THEN 0 ELSE SUM((END_ODOMETER-START_ODOMETER)*" + columnName + ")/SUM(END_ODOMETER-START_ODOMETER) END as " + columnName;
            else if( columnName.startsWith( "AVG_" ) || columnName.startsWith( "PCT_" ) )
                columns[f] = "AVG(" + columnName + ") as " + columnName;
            else if( columnName.equals( "TOT_BATTERY_CHARGE" ) ) // end charge of the month's last trip
                columns[f] = "CAST(SUBSTR(MAX(printf('%020d', START_DATE) || TOT_BATTERY_CHARGE), 21) AS REAL) as " + columnName;
            else if( columnName.startsWith( "TOT_" ) || columnName.startsWith( "TIME_" ) )
                columns[f] = "SUM(" + columnName + ") as " + columnName;
            else if( columnName.startsWith( "TXT_" ) )
                columns[f] = "'' as " + columnName;
            else if( columnName.startsWith( "START_" ) || columnName.startsWith( "MIN_" ) || columnName.equals( "MAX_MOTOR_REGEN_BRAKE" ) )
                columns[f] = "MIN(" + columnName + ") as " + columnName;

            else
                columns[f] = "MAX(" + columnName + ") as " + columnName;
        }

        // An empty VIN leaves the filter empty, so trips of every vehicle are combined into the
        // same monthly rows.
        String whereClause = "";
        // Single quotes in the VIN are doubled so they stay inside the SQL string literal.
        if( !VIN.equals( "" ) ) whereClause = TripColumn.VIN.name() + "='" + VIN.replace( "'", "''" ) + "'";
        // The strftime expression turns each trip's start into a year-month key such as 202403.
        // START_DATE is in milliseconds, hence the division by 1000 for 'unixepoch'. 'localtime'
        // makes months split at local midnight rather than UTC, so a trip just after midnight on
        // the 1st counts in the new month. Ordering by START_DATE uses the aliased
        // MIN(START_DATE), putting the newest month first.
        trips = tripDatabase.readRecords3( columns, whereClause,
                "strftime('%Y%m',date(START_DATE/1000,'unixepoch','localtime'))", null, "START_DATE DESC", null );
        // The adapter receives grouped month rows in place of single trips. In them
        // TOT_BATTERY_CHARGE comes from the month's latest-starting trip: START_DATE is
        // zero-padded to 20 digits so that text order equals numeric order, the charge is
        // appended, MAX picks the latest string, and SUBSTR from position 21 strips the prefix.
        // For example, start 1234 with charge 45.5 gives 00000000000000001234 followed by 45.5,
        // which reads back as 45.5. Two trips with the same START_DATE are decided by comparing
        // their charge text.
        tripAdapter = new TripAdapter( activity, trips );
        // The ListView then draws one row per month through TripAdapter, in the query's
        // newest-first order.
        tripList.setAdapter( tripAdapter );
        // Only the list position reaches showTripDetail; the row view and id arguments are not
        // used.
        tripList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The position is a month row of the grouped result, not a single trip.
                showTripDetail( position );
            }
        } );

        // The same view is also held in the inherited rootView field, so it stays reachable
        // through that field after this returns.
        return rootView;
    }

    /**
     * super.onStart() is not called here; the base class's superOnStart helper runs in its place.
     */
    @Override
    public void onStart() {
        super.superOnStart();
    }

    /**
     * onStop mirrors onStart and calls the base class's superOnStop helper instead of
     * super.onStop().
     */
    @Override
    public void onStop() {
        super.superOnStop();
    }

}
