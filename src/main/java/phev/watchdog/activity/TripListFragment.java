/*
 * Shows a vehicle's logged trips as one summary row per trip group and opens a detail dialog for a
 * tapped row. onAttach keeps the activity, then onCreateView reads the VIN, gets the TripLogStore,
 * runs buildTripList to aggregate rows sharing ID_GRP, newest first, and hands the result to a
 * TripAdapter. A tap passes the list position to showTripDetail, which converts units, fills the
 * dialog and wires tooltips through setupTooltips. LabeledIntPair events, received only between
 * onStart and onStop, edit, regroup or delete database rows, and on success rebuild trips and push
 * it into the adapter.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.battery.TripLogStore;
import app.battery.VehicleStats;
import app.model.LabeledIntPair;
import app.stats.NumberUtils;
import app.stats.TimeUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import app.vehicle.model.BatteryType;
import app.obd.core.data.TripColumn;
import app.vehicle.spec.VehicleSpecs;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import phev.watchdog.R;
import phev.watchdog.widget.ToastHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The trips list is the state shared by the list view, the detail dialog and onEvent, which all
 * index it by list position. It is built in onCreateView and replaced by a fresh query after every
 * event that ends without an error message, so positions stay valid only while the adapter holds
 * that same list.
 */
public class TripListFragment extends Fragment  {

    /**
     * Parsed from vin in onCreateView. It picks which motor rows the dialog shows, the temperature
     * offset, the spec torques and the CO2 reference value; it must be non-null because
     * showTripDetail switches on it.
     */
    protected BatteryType carModel;           // car model based on VIN

    /**
     * One aggregated summary per ID_GRP, ordered newest first. Null until onCreateView runs;
     * afterwards the list itself is replaced by a new query result rather than changed, while
     * onEvent may still set prices or notes on its entries.
     */
    protected List<VehicleStats> trips = null;    // trip list results
    /**
     * Inflated in onCreateView; onEvent finds the list view through getActivity() instead of this
     * view.
     */
    protected View rootView = null;           // this fragment view
    /**
     * Set in onAttach and used as the Context for the store, the adapter, the tooltips and the
     * dialog, so it must be set before onCreateView runs.
     */
    protected Activity activity;              // main activity
    /**
     * Obtained in onCreateView from TripLogStore.getInstance; every query, update and delete in
     * this class goes through it.
     */
    protected TripLogStore tripDatabase = null; // Trip logs database
    /**
     * Read from the fragment arguments. An empty value drops the VIN condition from the list query
     * and from the update filters of cases 0, 1, 2, 4 and 5 in onEvent, so those then cover every
     * VIN; it must not be null because equals is called on it.
     */
    protected String vin;                     // current car VIN

    /**
     * Built once in onCreateView; onEvent reaches it through the list view's adapter and swaps its
     * data with replaceTrips.
     */
    protected TripAdapter tripAdapter = null;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one
     * takes no parameters; getInstance is called only so the logger exists before any other code
     * here runs.
     */
    public TripListFragment() {
        // make sure the logger is initialized
        DebugLogger.getInstance();
    }

    // instantiate fragment
    public static TripListFragment newInstance( ) {

        // instantiate fragment
        TripListFragment fragment = new TripListFragment( );

        // return fragment
        return fragment;
    }

    // build list of trips
    private List<VehicleStats> buildTripList(){
        // The query filters on this column only when vin is non-empty, groups rows by ID_GRP and
        // orders the groups by their aggregated START_DATE, the earliest start in each group,
        // descending, so index 0 is the newest group. Each result row is one group, built from the
        // column expressions assembled below.
        String colVin = TripColumn.VIN.name();

        // Slot i holds the expression for COLUMN_NAMES[i], aliased back to the same name, and the
        // three slots after them hold TOT_TRIPS and the two recharge-during totals. The length
        // must grow with any new extra column, or the assignments below throw
        // ArrayIndexOutOfBoundsException.
        String colExps[] = new String[ TripLogStore.COLUMN_NAMES.length+3 ];
        // The first matching rule wins, so exact names must stay ahead of the prefix rules: moving
        // the AVG_ prefix test above the weighted list would turn AVG_SPEED into a plain AVG, and
        // moving the TOT_ prefix test up would sum the recharges of every trip. Names matching no
        // rule fall through to MAX. For the weighted averages, 10 km at 30 and 30 km at 70 give
        // (300 + 2100) / 40 = 60, and a group with zero distance gives 0 instead of dividing by
        // zero.
        for ( int i = 0 ; i < TripLogStore.COLUMN_NAMES.length ; i++ ) {
            String colName = TripLogStore.COLUMN_NAMES[i];
            // END_DATE becomes the earliest start plus the summed trip durations, so gaps between
            // trips are left out: trips of 20 and 30 minutes starting an hour apart give an
            // END_DATE 50 minutes after the first start, not 90. END_ODOMETER is built the same
            // way from distances, so the group's end minus start equals the distance driven across
            // its trips.
            if ( colName.equals("END_DATE") ){
                // END_DATE is trip duration...
                colExps[i] = "MIN(START_DATE)+SUM(END_DATE-START_DATE) as "+colName;
            }else
            if ( colName.equals("END_ODOMETER") ){
                // END_ODOMETER is trip delta...
                colExps[i] = "MIN(START_ODOMETER)+SUM(END_ODOMETER-START_ODOMETER) as "+colName;
            }else
            if ( colName.equals("AVG_SPEED")
              || colName.equals("AVG_MOTOR_REGEN_BRAKE")
              || colName.equals("AVG_MOTOR_RATIO")
              || colName.equals("AVG_WHEEL_RATIO")
                    ){
                // Weighted (by trip distance) average
                colExps[i] = "CASE WHEN SUM(END_ODOMETER-START_ODOMETER) = 0 THEN 0 ELSE SUM((END_ODOMETER-START_ODOMETER)*" + colName + ")/SUM(END_ODOMETER-START_ODOMETER) END as " + colName;
            }else
            if ( colName.startsWith("AVG_") || colName.startsWith("PCT_") ){
                // simple average
                colExps[i] = "AVG(" + colName + ") as " + colName;
            }else
            if ( colName.equals("TOT_KMS_EV_1ST_CHARGE")  ) {
                // EV distance on 1st charge
                colExps[i] =   "COALESCE( "
                                    + "SUM(CASE WHEN ID = ID_GRP OR TOT_RECHARGED_AH <= 0 THEN TOT_KMS_EV_1ST_CHARGE ELSE NULL END), "
                                    + "SUM(CASE WHEN ID = ID_GRP THEN TOT_KMS_EV_1ST_CHARGE ELSE 0 END) "
                                 +") as "+colName;
            }else
            if ( colName.equals("TOT_BATTERY_CHARGE") ) {
                // use stored ending battery charge for the group's first trip, otherwise
                // battery balance = recharged + engine charged + regenerated - consumed
                colExps[i] = "SUM( CASE WHEN ID = ID_GRP THEN TOT_BATTERY_CHARGE ELSE "
                           +     "TOT_RECHARGED_AH+TOT_ICE_CHARGED_AH+TOT_REGENERATED_AH-TOT_CONSUMED_AH "
                           + "END) as " + colName;
            }else
            if ( colName.equals("TOT_RECHARGED_AH") || colName.equals("TOT_RECHARGED_KWH") ) {
                // recharge counted only on the group's first trip
                colExps[i] =  "SUM( CASE WHEN ID = ID_GRP THEN " + colName + " ELSE 0 END) as " + colName;
            }else
            if ( colName.startsWith("TOT_") || colName.startsWith("TIME_") ) {
                // simple total
                colExps[i] = "SUM(" + colName + ") as " + colName;
            }else
            if ( colName.startsWith("START_") || colName.startsWith("MIN_")  || colName.equals("MAX_MOTOR_REGEN_BRAKE") ) {
                // minimum
                colExps[i] = "MIN(" + colName + ") as " + colName;
            }else{
                // maximum
                colExps[i] = "MAX(" + colName + ") as " + colName;
            }
        } // for each column

        // extra aggregate columns
        colExps[ TripLogStore.COLUMN_NAMES.length+0 ] = "COUNT(*) as TOT_TRIPS";
        // A row whose ID equals its ID_GRP is the group's first trip; after a merge the rows of
        // the larger group id stop matching, because they take the smaller id. TOT_RECHARGED_AH
        // and TOT_RECHARGED_KWH count only that row, and these two columns count every other row,
        // so together they add up to the full recharge. TOT_BATTERY_CHARGE likewise starts from
        // that row's stored value and adds each later row's balance: an end charge of 20 Ah
        // followed by a trip with 0 + 3 + 2 − 10 gives 15 Ah.
        colExps[ TripLogStore.COLUMN_NAMES.length+1 ] = "SUM( CASE WHEN ID <> ID_GRP THEN TOT_RECHARGED_AH ELSE 0 END) as TOT_RECHARGED_AH_DURING";
        // TOT_KMS_EV_1ST_CHARGE sums the first trip and every later trip without a recharge
        // (TOT_RECHARGED_AH <= 0), so trips after a recharge drop out: 20 km first, 15 km with no
        // recharge and 10 km after a recharge give 35 km. SQL SUM returns NULL when all its inputs
        // are NULL, and COALESCE then falls back to the first-trip value alone, which is 0 when
        // that value is NULL too.
        colExps[ TripLogStore.COLUMN_NAMES.length+2 ] = "SUM( CASE WHEN ID <> ID_GRP THEN TOT_RECHARGED_KWH ELSE 0 END) as TOT_RECHARGED_KWH_DURING";

        // load trips
        return tripDatabase.readRecords3(
                colExps,
                ( vin.equals("") ? "" :
                        colVin + "='" + vin + "'"
                ),
                "ID_GRP", null, "START_DATE DESC", null
        );
    }

    ///////////////////////////////////////////////////////////////
    // TOOLTIP MANAGEMENT
    ///////////////////////////////////////////////////////////////

    // Setup Tooltip on every field listed in trip details dialog
    protected void setupTooltips(View v) {

        // get all parameter cells details
        LinearLayout llyAboutTripDuration = (LinearLayout) v.findViewById(R.id.llyAboutTripDuration);
        // Every id must exist in the inflated dialog view: findViewById returns null for a missing
        // id, and the setOnClickListener call below would then throw. The casts require each cell
        // to be a LinearLayout.
        LinearLayout llyAboutTripDistanceTraveled = (LinearLayout) v.findViewById(R.id.llyAboutTripDistanceTraveled);
        LinearLayout llyAboutTripSpeedStats = (LinearLayout) v.findViewById(R.id.llyAboutTripSpeedStats);
        LinearLayout llyAboutTripElevationStats = (LinearLayout) v.findViewById(R.id.llyAboutTripElevationStats);
        LinearLayout llyAboutTripEcoScore = (LinearLayout) v.findViewById(R.id.llyAboutTripEcoScore);
        LinearLayout llyAboutTripMeteoSeason = (LinearLayout) v.findViewById(R.id.llyAboutTripMeteoSeason);
        LinearLayout llyAboutTripDataResolution = (LinearLayout) v.findViewById(R.id.llyAboutTripDataResolution);
        LinearLayout llyAboutTripGlidePercent = (LinearLayout) v.findViewById(R.id.llyAboutTripGlidePercent);
        LinearLayout llyAboutTripERegeneratedPercent = (LinearLayout) v.findViewById(R.id.llyAboutTripERegeneratedPercent);
        LinearLayout llyAboutTripStoppedPercent = (LinearLayout) v.findViewById(R.id.llyAboutTripStoppedPercent);
        LinearLayout llyAboutTripEVDistance1stCharge = (LinearLayout) v.findViewById(R.id.llyAboutTripEVDistance1stCharge);
        LinearLayout llyAboutTripEVDistanceTotal = (LinearLayout) v.findViewById(R.id.llyAboutTripEVDistanceTotal);
        LinearLayout llyAboutTripStartEndCharge = (LinearLayout) v.findViewById(R.id.llyAboutTripStartEndCharge);
        LinearLayout llyAboutTripMaxInOutPower = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxInOutPower);
        LinearLayout llyAboutTripBatteryVoltage = (LinearLayout) v.findViewById(R.id.llyAboutTripBatteryVoltage);
        LinearLayout llyAboutTripCellsVoltage = (LinearLayout) v.findViewById(R.id.llyAboutTripCellsVoltage);
        LinearLayout llyAboutTripCellsVoltageMaxDiff = (LinearLayout) v.findViewById(R.id.llyAboutTripCellsVoltageMaxDiff);
        LinearLayout llyAboutTripModuleTemperature = (LinearLayout) v.findViewById(R.id.llyAboutTripModuleTemperature);
        LinearLayout llyAboutTripMaxFanPWMOut = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxFanPWMOut);
        LinearLayout llyAboutTripBatteryRecharged = (LinearLayout) v.findViewById(R.id.llyAboutTripBatteryRecharged);
        LinearLayout llyAboutTripBatteryConsumed = (LinearLayout) v.findViewById(R.id.llyAboutTripBatteryConsumed);
        LinearLayout llyAboutTripBatteryRegenerated = (LinearLayout) v.findViewById(R.id.llyAboutTripBatteryRegenerated);
        LinearLayout llyAboutTripAverageElectricConsumption = (LinearLayout) v.findViewById(R.id.llyAboutTripAverageElectricConsumption);
        LinearLayout llyAboutTripAverageElectricConsumptionNoCharge = (LinearLayout) v.findViewById(R.id.llyAboutTripAverageElectricConsumptionNoCharge);
        LinearLayout llyAboutTripAverageFuelConsumption = (LinearLayout) v.findViewById(R.id.llyAboutTripAverageFuelConsumption);
        LinearLayout llyAboutTripTotalConsumption = (LinearLayout) v.findViewById(R.id.llyAboutTripTotalConsumption);
        LinearLayout llyAboutTripTotalCost = (LinearLayout) v.findViewById(R.id.llyAboutTripTotalCost);
        LinearLayout llyAboutTripTotalEmissions = (LinearLayout) v.findViewById(R.id.llyAboutTripTotalEmissions);
        LinearLayout llyAboutTripEngineTime = (LinearLayout) v.findViewById(R.id.llyAboutTripEngineTime);

        // The motor cells below get listeners for every car model; showTripDetail later hides only
        // the values and icons of some of them, not these cells.
        LinearLayout llyAboutTripMaxCoolantTemp = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxCoolantTemp);
        LinearLayout llyAboutTripMaxMotorRegenBrake = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxMotorRegenBrake);
        LinearLayout llyAboutTripMaxFrontMotorPower = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxFrontMotorPower);
        LinearLayout llyAboutTripMaxRearMotorPower = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxRearMotorPower);
        LinearLayout llyAboutTripMaxCombMotorPower = (LinearLayout) v.findViewById(R.id.llyAboutTripMaxCombMotorPower);
        LinearLayout llyAboutTripAvgMotorRatio = (LinearLayout) v.findViewById(R.id.llyAboutTripAvgMotorRatio);
        LinearLayout llyAboutTripAvgWheelRatio = (LinearLayout) v.findViewById(R.id.llyAboutTripAvgWheelRatio);

        // add specific tooltip to each parameter cell
        llyAboutTripDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds and shows a new tooltip. view is the clicked cell, so the
                // anchor icon is searched only inside it and must be one of its descendants. The
                // text comes from a string resource and is shown in the custom tooltip layout,
                // above the anchor.
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripDuration))
                        .text(getString(R.string.tooltip_duration))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        // The remaining cells repeat this pattern; only the anchor id and the string resource
        // change, so adding a row means one lookup above and one listener block here.
        llyAboutTripDistanceTraveled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripDistanceTraveled))
                        .text(getString(R.string.tooltip_distance_traveled))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripSpeedStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripSpeedStats))
                        .text(getString(R.string.tooltip_average_max_speed))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripEcoScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripEcoScore))
                        .text(getString(R.string.tooltip_eco_score))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMeteoSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMeteoSeason))
                        .text(getString(R.string.tooltip_meteo_season))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripDataResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripDataResolution))
                        .text(getString(R.string.tooltip_data_resolution))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripElevationStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripElevationStats))
                        .text(getString(R.string.tooltip_ascent_descent_elevation))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripGlidePercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripGlidePercent))
                        .text(getString(R.string.tooltip_glide_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripERegeneratedPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripERegeneratedPercent))
                        .text(getString(R.string.tooltip_regenerated_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripStoppedPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripStoppedPercent))
                        .text(getString(R.string.tooltip_stopped_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripEVDistance1stCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripEVDistance1stCharge))
                        .text(getString(R.string.tooltip_ev_distance_1st_charge))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripEVDistanceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripEVDistanceTotal))
                        .text(getString(R.string.tooltip_ev_distance))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        // This cell anchors to the end-charge value text instead of an icon, so the tooltip points
        // at the number itself.
        llyAboutTripStartEndCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.tvwAboutTripEndCharge))
                        .text(getString(R.string.tooltip_charge_at_start_end))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxInOutPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxInOutPower))
                        .text(getString(R.string.tooltip_battery_in_out_power))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripBatteryVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripBatteryVoltage))
                        .text(getString(R.string.tooltip_min_max_battery_voltage))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripCellsVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripCellsVoltage))
                        .text(getString(R.string.tooltip_min_max_cells_voltage))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripCellsVoltageMaxDiff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxCellsVoltageDiff))
                        .text(getString(R.string.tooltip_max_cells_voltage_diff))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripModuleTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripModuleTemperature))
                        .text(getString(R.string.tooltip_min_max_modules_temperature))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripBatteryRecharged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripBatteryRecharged))
                        .text(getString(R.string.tooltip_recharged))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripBatteryConsumed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripBatteryConsumed))
                        .text(getString(R.string.tooltip_consumed))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxFanPWMOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxFanPWMOut))
                        .text(getString(R.string.tooltip_cooling_fan_pwm_output_power))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripBatteryRegenerated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripBatteryRegenerated))
                        .text(getString(R.string.tooltip_regenerated))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripAverageElectricConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripAverageElectricConsumption))
                        .text(getString(R.string.tooltip_average_electric_consumption))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripAverageElectricConsumptionNoCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripAverageElectricConsumptionNoCharge))
                        .text(getString(R.string.tooltip_average_electric_consumption_no_charge))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripAverageFuelConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripAverageFuelConsumption))
                        .text(getString(R.string.tooltip_average_fuel_consumption))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripTotalConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripTotalConsumption))
                        .text(getString(R.string.tooltip_total_consumption))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripTotalCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripTotalCost))
                        .text(getString(R.string.tooltip_total_cost))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripTotalEmissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripTotalEmissions))
                        .text(getString(R.string.tooltip_emissions))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripEngineTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripEngineTime))
                        .text(getString(R.string.tooltip_engine_time))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxCoolantTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxCoolantTemp))
                        .text(getString(R.string.tooltip_max_coolant_temp))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxMotorRegenBrake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxMotorRegenBrake))
                        .text(getString(R.string.tooltip_motor_regen_brake))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxMotorRegenBrake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxMotorRegenBrake))
                        .text(getString(R.string.tooltip_motor_regen_brake))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxFrontMotorPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxFrontMotorPower))
                        .text(getString(R.string.tooltip_front_torque_motor))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxRearMotorPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxRearMotorPower))
                        .text(getString(R.string.tooltip_rear_torque_motor))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripMaxCombMotorPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripMaxCombMotorPower))
                        .text(getString(R.string.tooltip_combined_torque_motors))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripAvgMotorRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripAvgMotorRatio))
                        .text(getString(R.string.tooltip_average_motor_ratio))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
        llyAboutTripAvgWheelRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleTooltip.Builder(activity)
                        .anchorView(view.findViewById(R.id.ivwAboutTripAvgWheelRatio))
                        .text(getString(R.string.tooltip_average_wheel_ratio))
                        .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                        .gravity(Gravity.TOP)
                        .build()
                        .show();
            }
        });
    }

    ///////////////////////////////////////////////////////////////
    // TRIP DETAIL DIALOG
    ///////////////////////////////////////////////////////////////

    // Show details dialog for a trip
    protected void showTripDetail(int tripSelected) {

        // get the trip at the selected list position
        VehicleStats tripData =  trips.get(tripSelected);

        // build the dialog view
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_trip_detail, null, false);

        // setup balloon info
        setupTooltips(v);

        // get all parameter fields
        TextView tvwAboutTripStartDate = (TextView) v.findViewById(R.id.tvwAboutTripStartDate);
        // tripSelected is the position passed from the list click and indexes trips directly, so
        // trips must be the same list the adapter shows, and an out-of-range value throws. Each id
        // looked up here must exist in dialog_trip_detail, since the setText calls below do not
        // check for null.
        TextView tvwAboutTripStartHour = (TextView) v.findViewById(R.id.tvwAboutTripStartHour);
        TextView tvwAboutTripDuration = (TextView) v.findViewById(R.id.tvwAboutTripDuration);
        TextView tvwAboutTripDistanceTraveled = (TextView) v.findViewById(R.id.tvwAboutTripDistanceTraveled);
        TextView tvwAboutTripSpeedStats = (TextView) v.findViewById(R.id.tvwAboutTripSpeedStats);
        TextView tvwAboutTripElevationStats = (TextView) v.findViewById(R.id.tvwAboutTripElevationStats);
        TextView tvwAboutTripEcoScore= (TextView) v.findViewById(R.id.tvwAboutTripEcoScore);
        TextView tvwAboutTripWeatherSeason = (TextView) v.findViewById(R.id.tvwAboutTripWeatherSeason);
        TextView tvwAboutTripDataResolution = (TextView) v.findViewById(R.id.tvwAboutTripDataResolution);
        TextView tvwAboutTripElectricPercent = (TextView) v.findViewById(R.id.tvwAboutTripElectricPercent);
        TextView tvwAboutTripGlidePercent = (TextView) v.findViewById(R.id.tvwAboutTripGlidePercent);
        TextView tvwAboutTripERegeneratedPercent = (TextView) v.findViewById(R.id.tvwAboutTripERegeneratedPercent);
        TextView tvwAboutTripStoppedPercent = (TextView) v.findViewById(R.id.tvwAboutTripStoppedPercent);
        TextView tvwAboutTripEVDistance1stCharge = (TextView) v.findViewById(R.id.tvwAboutTripEVDistance1stCharge);
        TextView tvwAboutTripEVDistanceTotal = (TextView) v.findViewById(R.id.tvwAboutTripEVDistanceTotal);
        TextView tvwAboutTripStartCharge = (TextView) v.findViewById(R.id.tvwAboutTripStartCharge);
        TextView tvwAboutTripEndCharge = (TextView) v.findViewById(R.id.tvwAboutTripEndCharge);
        TextView tvwAboutTripMaxInOutPower = (TextView) v.findViewById(R.id.tvwAboutTripMaxInOutPower);
        TextView tvwAboutTripBatteryVoltage = (TextView) v.findViewById(R.id.tvwAboutTripBatteryVoltage);
        TextView tvwAboutTripCellsVoltage = (TextView) v.findViewById(R.id.tvwAboutTripCellsVoltage);
        TextView tvwAboutTripMaxCellsVoltageDiff = (TextView) v.findViewById(R.id.tvwAboutTripMaxCellsVoltageDiff);
        TextView tvwAboutTripModuleTemperature = (TextView) v.findViewById(R.id.tvwAboutTripModuleTemperature);
        TextView tvwAboutTripBatteryRecharged = (TextView) v.findViewById(R.id.tvwAboutTripBatteryRecharged);
        TextView tvwAboutTripBatteryConsumed = (TextView) v.findViewById(R.id.tvwAboutTripBatteryConsumed);
        TextView tvwAboutTripBatteryRegenerated = (TextView) v.findViewById(R.id.tvwAboutTripBatteryRegenerated);
        TextView tvwAboutTripMaxFanPWMOut = (TextView) v.findViewById(R.id.tvwAboutTripMaxFanPWMOut);
        TextView tvwAboutTripAverageElectricConsumption = (TextView) v.findViewById(R.id.tvwAboutTripAverageElectricConsumption);
        TextView tvwAboutTripAverageElectricConsumptionNoCharge = (TextView) v.findViewById(R.id.tvwAboutTripAverageElectricConsumptionNoCharge);
        TextView tvwAboutTripAverageFuelConsumption = (TextView) v.findViewById(R.id.tvwAboutTripAverageFuelConsumption);
        TextView tvwAboutTripTotalConsumption = (TextView) v.findViewById(R.id.tvwAboutTripTotalConsumption);
        TextView tvwAboutTripTotalCost = (TextView) v.findViewById(R.id.tvwAboutTripTotalCost);
        TextView tvwAboutTripTotalEmissions = (TextView) v.findViewById(R.id.tvwAboutTripTotalEmissions);
        TextView tvwAboutTripEngineTime = (TextView) v.findViewById(R.id.tvwAboutTripEngineTime);
        TextView tvwAboutTripMaxCoolantTemp = (TextView) v.findViewById(R.id.tvwAboutTripMaxCoolantTemp);

        // These motor views exist for every model, but the switch below hides four of them, with
        // their icons, for models outside the listed set; their values are still computed and set.
        TextView tvwAboutTripMaxMotorRegenBrake = (TextView) v.findViewById(R.id.tvwAboutTripMaxMotorRegenBrake);
        TextView tvwAboutTripMaxFrontMotorPower = (TextView) v.findViewById(R.id.tvwAboutTripMaxFrontMotorPower);
        TextView tvwAboutTripMaxRearMotorPower = (TextView) v.findViewById(R.id.tvwAboutTripMaxRearMotorPower);
        TextView tvwAboutTripMaxCombMotorPower = (TextView) v.findViewById(R.id.tvwAboutTripMaxCombMotorPower);
        TextView tvwAboutTripAvgMotorRatio = (TextView) v.findViewById(R.id.tvwAboutTripAvgMotorRatio);
        TextView tvwAboutTripAvgWheelRatio = (TextView) v.findViewById(R.id.tvwAboutTripAvgWheelRatio);

        // 0 selects metric units; 1 and 2 both use miles, feet and Fahrenheit and differ only in
        // fuel, 1 using UK gallons and mpg and 2 US gallons and mpgUS. Any other nonzero value
        // follows the imperial branches but keeps a fuel factor of 1.
        int syst = ConfigActivity.getUnitSystem();
        // Switching on a null enum throws NullPointerException, so carModel must have been parsed.
        // Only the eight listed models keep every motor row; any other model falls to default.
        switch ( carModel ){
            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                // all fields ok
                break;

            // Only the rear motor, combined motor and both ratio rows lose their value text and
            // icon; the front motor row stays for every model.
            default:
                // hide some fields
                tvwAboutTripMaxRearMotorPower.setVisibility(View.GONE);
                v.findViewById(R.id.ivwAboutTripMaxRearMotorPower).setVisibility(View.GONE);
                tvwAboutTripMaxCombMotorPower.setVisibility(View.GONE);
                v.findViewById(R.id.ivwAboutTripMaxCombMotorPower).setVisibility(View.GONE);
                tvwAboutTripAvgMotorRatio.setVisibility(View.GONE);
                v.findViewById(R.id.ivwAboutTripAvgMotorRatio).setVisibility(View.GONE);
                tvwAboutTripAvgWheelRatio.setVisibility(View.GONE);
                v.findViewById(R.id.ivwAboutTripAvgWheelRatio).setVisibility(View.GONE);
        }

        // parse and setup trip details
        String startDateTime = TimeUtils.formatDateTime( tripData.getTripStart().getTime() );
        // Both parts come from splitting on a space, so formatDateTime must return date and time
        // separated by one; without a space, index 1 throws ArrayIndexOutOfBoundsException.
        String startDate = startDateTime.split(" ")[0];
        String startTime = startDateTime.split(" ")[1];

        // get unit conversion factors
        float distUnitFactor  = (syst==0 ? 1.f : (float) UnitConversion.KILOMETER_TO_MILE.getFactor());
        // Metric keeps factor 1; every other system converts distance, altitude and torque with
        // the same factor, whether UK or US.
        float altMtUnitFactor = (syst==0 ? 1.f : (float) UnitConversion.METER_TO_FEET.getFactor());
        float torqUnitFactor = (syst==0 ? 1.f : (float) UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor());
        // Starts at 1 for litres, then syst 1 and 2 each overwrite it. It scales only the fuel
        // cost below, not the consumption figures, which come from unit-specific getters.
        float fuelUnitFactor = 1.f;
        fuelUnitFactor = (syst==1 ? (float) UnitConversion.LITER_TO_UK_GALLON.getFactor() : fuelUnitFactor);
        fuelUnitFactor = (syst==2 ? (float) UnitConversion.LITER_TO_US_GALLON.getFactor() : fuelUnitFactor);

        // unit conversion
        String distUnit = ( syst==0 ? "km" : "mi" );
        String speedUnit = ( syst==0 ? "km/h" : "mph" );
        String altMtUnit = ( syst==0 ? "m" : "ft" );
        // engUnit and fuelUnit switch direction with the system: metric figures are amount per 100
        // km and imperial ones are distance per amount, which is why the totals below multiply in
        // one case and divide in the other.
        String engUnit   = ( syst==0 ? "kWh/100km" : "mpkWh" );
        String fuelUnit  = ( syst==0 ? "L/100km" : (syst==1 ? "mpg" : "mpgUS") );
        String fuelTank  = ( syst==0 ? "L" : (syst==1 ? "gal" : "USgal") );
        String tmpUnit   = ( syst==0 ? "°C" : "°F" );
        String trqUnit   = ( syst==0 ? "Nm" : "lbf.ft" );
        // na is the text shown in place of any value that fails its range check below.
        String na = getString(R.string.text_dash);

        //  get raw data labels and convert values to fit desired unit system:

        // Distances and related parameters
        float totDistance = NumberUtils.roundFloat( distUnitFactor * tripData.getOdometerDelta(), 1 );
        // Distances are scaled, then rounded to one decimal; speed uses the same distance factor,
        // since km/h and mph differ only in their distance part.
        float odoDistance = NumberUtils.roundFloat( distUnitFactor * tripData.getOdometerValue(), 1 );
        float avgSpeedKph = NumberUtils.roundFloat( distUnitFactor * tripData.getAverageSpeedValue(), 1 );
        // Max speed is rounded to a whole number while the average keeps one decimal; the display
        // later shows the average only when it is below this rounded maximum.
        int maxSpeedKph = Math.round( distUnitFactor * tripData.getMaxSpeedReached() );
        int maxAscent = Math.round( altMtUnitFactor * tripData.getTotalClimb() );
        int maxDescent = Math.round( altMtUnitFactor * tripData.getTotalDescent() );
        // The elevation span is max minus min altitude, not ascent plus descent, so a trip
        // climbing 100 m and descending 100 m back to its start has a span of 100.
        int maxDelta = Math.round( altMtUnitFactor * ( tripData.getMaxAltitude() - tripData.getMinAltitude() ) );

        // Eco Score, Travel Weather Conditions & Resolution
        float ecoScore = NumberUtils.roundFloat( tripData.getScore(), 1 );
        // The ratio is the OBD command count over the trip length in seconds. For example, 600 over
        // 1,200,000 ms gives 0.5. An empty duration yields 0, which the display treats as na.
        float dataResolution = ( ( tripData.getTotalTimeMs() > 0 ) ? NumberUtils.roundFloat( tripData.getObdCommandCount() / (tripData.getTotalTimeMs()/1000.f), 1 ) : 0.f );
        // The error percent is the OBD error count as a percentage of the commands. For example, 450 over 600 gives
        // 75.0.
        float obdErrorPercent = ( ( tripData.getTotalTimeMs() > 0 ) ? NumberUtils.roundFloat( (float) tripData.getObdErrorCount() / tripData.getObdCommandCount() * 100.f, 1 ) : 0.f );
        // Indexed by getSeasonCode() when filling the season field, so the code must be below the
        // array length.
        String []meteoSeasons = getResources().getStringArray(R.array.list_weather_seasons);

        // Travel data
        float electricPercent =  tripData.getElectricPercent();
        // These percentages are shown as stored; the checks below compare glide and regeneration
        // against the electric percent.
        float glidePercent = tripData.getGlidePercent();
        float regeneratedPercent = tripData.getRegenBrakePercent();
        float stopTime =  tripData.getStoppedTimePercent();

        // EV extra distance
        float driveDistance = NumberUtils.roundFloat( distUnitFactor * tripData.getTravelDistance(), 1 );
        // driveDistancePct is the EV distance as a share of the whole trip: 18 of 24 gives 75.0; a
        // zero total yields 0.
        float driveDistancePct = NumberUtils.roundFloat( ( totDistance!=0.f ? (driveDistance / totDistance * 100.f) : 0.f ), 1 );
        float driving1stDistance = NumberUtils.roundFloat( distUnitFactor * tripData.getDrivingDistance(), 1 );
        // driving1stDistancePct is the first-charge distance as a share of the EV distance, not of
        // the trip: 12 of 18 gives 66.7, and zero EV distance yields 0.
        float driving1stDistancePct = NumberUtils.roundFloat( ( driveDistance!=0.f ? (driving1stDistance / driveDistance) * 100.f : 0.f ), 1 );

        // SOC data
        float socAtStart = NumberUtils.roundFloat(
                tripData.getBatteryCharge()
                        + tripData.getConsumedAh()
                        - tripData.getEngineChargedAh()
                        - tripData.getRegeneratedAh(),
                1);
        // The start charge is rebuilt backwards from the end charge: end plus consumed, minus
        // engine-charged, minus regenerated. For example, 20.0 + 15.0 − 3.0 − 2.0 gives 30.0 Ah.
        // Values at or below 0 display as na.
        float socAtEnd = NumberUtils.roundFloat( tripData.getBatteryCharge(), 1);

        // Battery data
        float minBattVolt = tripData.getMinBatteryVoltage();
        // Voltages and powers are shown as VehicleStats returns them; only the cell voltage
        // difference is rounded, to four decimals.
        float maxBattVolt = tripData.getMaxBatteryVoltage();
        float minCellVolt = tripData.getMinCellVoltage();
        float maxCellVolt = tripData.getMaxCellVoltageValue();
        float maxDiff = NumberUtils.roundFloat( tripData.getMaxCellDiffVolt(), 4 );
        int minTemp = tripData.getMinModuleTempValue();
        int avgTemp = tripData.getModuleTempAverage();
        int maxTemp = tripData.getMaxModuleTemp();
        // -9999 marks a missing module temperature and is left unchanged; other values get the
        // model's temperature offset and are rounded to whole degrees.
        minTemp = ( minTemp == -9999 ? minTemp : Math.round( minTemp + VehicleSpecs.getTemperatureOffset( carModel ) ) );
        avgTemp = ( avgTemp == -9999 ? avgTemp : Math.round( avgTemp + VehicleSpecs.getTemperatureOffset( carModel ) ) );
        maxTemp = ( maxTemp == -9999 ? maxTemp : Math.round( maxTemp + VehicleSpecs.getTemperatureOffset( carModel ) ) );
        // The Fahrenheit conversion uses integer arithmetic, so fractions are dropped: 21 gives
        // 189 / 5 = 37, plus 32 is 69, not 69.8. The -9999 sentinel is converted too, to -17966,
        // which still falls outside the display range below and shows as na.
        minTemp = (syst==0 ? minTemp : minTemp * 9 / 5 +32);
        avgTemp = (syst==0 ? avgTemp : avgTemp * 9 / 5 +32);
        maxTemp = (syst==0 ? maxTemp : maxTemp * 9 / 5 +32);
        float maxInPower = tripData.getMaxInPowerValue();
        float maxOutPower = tripData.getMaxOutPower();
        // Coolant temperature and fan PWM stay raw here; the coolant value is converted just
        // before it is displayed.
        int maxCoolant = tripData.getMaxCoolantTemp();
        int maxFanPwm = tripData.getCoolFanPwm();

        // Battery balance data
        float battAhEngineCharged = tripData.getEngineChargedAh();
        // Recharged amounts come from getChargeEnergy in Ah and getChargeEnergyStoredValue in kWh;
        // consumed ones come from getConsumedAh and getEnergyOut.
        float battAhRecharged = tripData.getChargeEnergy();
        float battAhConsumed = tripData.getConsumedAh();
        float battKWhRecharged = tripData.getChargeEnergyStoredValue();
        float battKWhConsumed = tripData.getEnergyOut();
        float battAhRegenerated = tripData.getRegeneratedAh();
        // The total shown is engine-charged plus regenerated. For example, 3.2 + 1.1 gives 4.3 Ah.
        float battAhNet = NumberUtils.roundFloat( battAhEngineCharged + battAhRegenerated, 1 );

        // Average consumption in the selected unit system
        float avgElectricEffic = NumberUtils.roundFloat( ( syst!=0 ? tripData.getEfficiencyMilesKwh() : tripData.getRegenPercent() ), 1 );
        float avgElectricDeffic = Math.abs( NumberUtils.roundFloat( ( syst!=0 ? tripData.getEfficiencyKwhKm() : tripData.getDischargePercentValue() ), 1 ) );
        float avgFuelEffic = NumberUtils.roundFloat( ( syst!=0 ? ( syst==1 ? tripData.getFuelEconomyUk() : tripData.getFuelEconomyUs() ) : tripData.getFuelLitresPer100Km() ), 1 );
        // Totals turn rates back into amounts. Metric multiplies the per-100 km rate by distance:
        // 15.0 over 40 km gives 6.0 kWh. Other systems divide distance by the per-kWh or
        // per-gallon rate: 26 mi at 4.0 gives 6.5. The fuel total keeps two decimals, the electric
        // ones one.
        float totElectricCharge = NumberUtils.roundFloat(( syst!=0 ? (avgElectricEffic!=0 ? totDistance/avgElectricEffic : 0.f) : ( (totDistance!=0 ? avgElectricEffic * totDistance / 100.f : 0.f ) ) ), 1 );
        float totElectricDeffic = NumberUtils.roundFloat(( syst!=0 ? totDistance/avgElectricDeffic                          : ( (totDistance!=0 ? avgElectricDeffic * totDistance / 100.f : 0.f ) ) ), 1 );
        float totFuelConsumption = NumberUtils.roundFloat( ( syst!=0 ? totDistance/avgFuelEffic                             : ( (totDistance!=0 ? avgFuelEffic * totDistance / 100.f : 0.f ) ) ), 2 );

        // Power and fuel cost estimate in user's currency, CO2 emissions
        float electricCost = 0.f;
        // The cost is computed only when a label is stored. The amount is getEnergyOut() minus
        // getRegeneratedKwh(). For example, 12.0 − 2.0 kWh at a price of 0.25 gives 2.50.
        if ( tripData.getChargePrice() != null && ! tripData.getChargePrice().equals("") ) {
            float kwhAmount = ( tripData.getEnergyOut() - tripData.getRegeneratedKwh() );
            float kwhPrice = ConfigActivity.parseChargePrice(tripData.getChargePrice());
            electricCost = NumberUtils.roundFloat( kwhAmount * kwhPrice, 2);
        }
        // The fuel price, like the charge price, is parsed from the stored label only when one is
        // present; otherwise the cost stays 0. Litres are scaled by fuelUnitFactor before the
        // price is applied, so in imperial systems the price is taken per gallon: in metric, 3.0 L
        // at 1.80 gives 5.40.
        float fuelCost = 0.f;
        if ( tripData.getFuelPrice() != null && ! tripData.getFuelPrice().equals("") ) {
            float fuelAmount = ( tripData.getFuelLitres() * fuelUnitFactor );
            float fuelPrice = ConfigActivity.parseFuelPrice(tripData.getFuelPrice());
            fuelCost = NumberUtils.roundFloat( fuelAmount * fuelPrice, 2);
        }
        // Emissions always use the litres-per-100 km figure, whatever the unit system: 5.0 L/100
        // km gives 5.0 × 23.33 = 116.65 before rounding to one decimal.
        float CO2Emissions = NumberUtils.roundFloat( tripData.getFuelLitresPer100Km() * 23.33F, 1); // CO2 g/km from fuel consumption

        // Engine data
        int engineTimeSec = (int) tripData.getEngineTimeMs()/1000;
        int engineStartCount = tripData.getEngineStartCount();

        // Motor readings
        int frontSpecTorque = VehicleSpecs.getFrontMotorTorqueNm( carModel );
        // Spec torques come from the model's specs and are converted further down; the measured
        // maxima are converted right here.
        int rearSpecTorque = VehicleSpecs.getRearMotorTorqueNm( carModel );
        int frontMaxTorque = Math.round( tripData.getMaxFrontMotorTorqueValue() * torqUnitFactor );
        int rearMaxTorque = Math.round( tripData.getMaxRearMotorTorque() * torqUnitFactor );
        int totMaxTorque = Math.round( tripData.getMaxMotorTorque() * torqUnitFactor );
        // The sum is taken before frontSpecTorque and rearSpecTorque are converted in place on the next two
        // lines. If those lines moved above this one, the factor would be applied twice. For
        // example, with 60 and 80 and a factor of 0.5, the total is 70; moving the lines would
        // give 35.
        int totSpecTorque = Math.round( (frontSpecTorque + rearSpecTorque) * torqUnitFactor );
        frontSpecTorque = Math.round( frontSpecTorque * torqUnitFactor );
        rearSpecTorque = Math.round( rearSpecTorque * torqUnitFactor );
        // Regeneration powers are read as negative numbers: the display shows their magnitudes
        // only when the average is below 0 and the peak is no higher than the average.
        float avgRegenPower = NumberUtils.roundFloat( tripData.getAverageRegenPower(), 1 );
        float peakRegenPower = NumberUtils.roundFloat( tripData.getPeakRegenPower(), 1 );
        // The front share is a 0–1 fraction turned into two complementary percentages: 0.6 gives
        // 60.0 and 40.0. The avg pair below is built the same way from getRearTorqueShare().
        float maxFwdRatio = NumberUtils.roundFloat( tripData.getFrontTorqueShare()* 100.f, 1 );
        float maxRevRatio = NumberUtils.roundFloat( ( 1.f - tripData.getFrontTorqueShare() )* 100.f, 1 );
        float avgFwdRatio = NumberUtils.roundFloat( tripData.getRearTorqueShare()* 100.f, 1 );
        float avgRevRatio = NumberUtils.roundFloat( ( 1.f - tripData.getRearTorqueShare() )* 100.f, 1 );

        // fill dialog number fields
        tvwAboutTripStartDate.setText( startDate );
        tvwAboutTripStartHour.setText( startTime );
        tvwAboutTripDuration.setText( tripData.getFormattedTotalTime() );

        // With a non-negative distance the text reads the delta, then the odometer value and unit
        // in parentheses, such as 12.3 ( 45678.9km ); the unit follows the odometer value with no
        // space.
        tvwAboutTripDistanceTraveled.setText( (totDistance >= 0.f ? ( String.valueOf( totDistance ) + " ( " + odoDistance ) : na) + distUnit + " )" );
        // The average is shown only when it is below the maximum, so an average of 42.5 against a
        // rounded maximum of 40 displays na / 40.
        tvwAboutTripSpeedStats.setText(
            ( avgSpeedKph >=0 && avgSpeedKph < maxSpeedKph ?  (String.valueOf(avgSpeedKph)) : na )
                 + " / "
             + ( maxSpeedKph >=0 ?  (String.valueOf(maxSpeedKph)) : na )
                 + " " + speedUnit );

        // Ascent, descent and span each show na when negative and share one unit suffix.
        tvwAboutTripElevationStats.setText(
                "↑ " + ( maxAscent>=0 ?  (String.valueOf(maxAscent)) : na )
                + " " + "↓ " + (maxDescent>=0 ? String.valueOf(maxDescent) : na )
                + " " + "Δ " + (maxDelta>=0 ? String.valueOf(maxDelta) : na )
                + " " + altMtUnit );
        // The score reads as out of 5; a negative score shows na.
        tvwAboutTripEcoScore.setText(
                (ecoScore >= 0 ?  (String.valueOf(ecoScore) ) : na )
                + " of 5" );
        // A season is shown only when its code is non-negative and all four bounding coordinates
        // differ from the -9999 sentinel; otherwise na.
        tvwAboutTripWeatherSeason.setText(
                ( tripData.getSeasonCode() >= 0
                    && tripData.getMinLatitude() != -9999.f
                    && tripData.getMaxLongitude() != -9999.f
                    && tripData.getMaxLatitude() != -9999.f
                    && tripData.getMinLongitude() != -9999.f )
                    ? meteoSeasons[tripData.getSeasonCode()] : na );
        // A resolution of 0, which is what a zero duration produces above, shows only na without
        // the error part; otherwise the error percent follows in parentheses.
        tvwAboutTripDataResolution.setText(
                ( dataResolution > 0.f ?
                  ( String.valueOf(dataResolution)
                      + " ( " + (obdErrorPercent >= 0 ? ( String.valueOf(obdErrorPercent) + "% )" ) : na) )
                    : na ) );
        // Travel data -------------------------------------------------------------------------------------
        tvwAboutTripElectricPercent.setText( (electricPercent>=0 && electricPercent<=100 ? String.valueOf(electricPercent) : na) + "%" );
        // Glide and regeneration percentages are shown only when between 0 and the electric
        // percent; an electric percent outside 0–100 shows na but still bounds these checks.
        tvwAboutTripGlidePercent.setText( (glidePercent<=electricPercent && glidePercent>=0 ? String.valueOf(glidePercent) : na) + "%" );
        tvwAboutTripERegeneratedPercent.setText( (regeneratedPercent<=electricPercent && regeneratedPercent>=0 ? ( String.valueOf(regeneratedPercent) ) : na) + "%" );
        tvwAboutTripStoppedPercent.setText( (stopTime>=0 && stopTime<=100 ? String.valueOf(stopTime) : na) + "%" );
        // The percentage suffix is left out when it is exactly 100, so an all-electric trip shows
        // only its distance.
        tvwAboutTripEVDistanceTotal.setText( (driveDistance>=0 ? String.valueOf(driveDistance) : na) + " " + distUnit + (driveDistancePct!=100 ? (" ( " + (driveDistancePct>=0 ? String.valueOf(driveDistancePct) : na) + "% )") : "") );
        tvwAboutTripEVDistance1stCharge.setText( (driving1stDistance>=0 ? String.valueOf(driving1stDistance) : na) + " " + distUnit + (driving1stDistancePct!=100 ? (" ( " + (driving1stDistancePct>=0 ? String.valueOf(driving1stDistancePct) : na) + "% ) ") : ""));

        // Start-end charge --------------------------------------------------------------------------------
        tvwAboutTripStartCharge.setText( ( socAtStart>0 ? ( String.valueOf( socAtStart )) : na ) + " Ah" );
        // Charges at or below 0 Ah show na.
        tvwAboutTripEndCharge.setText( ( socAtEnd>0 ? ( String.valueOf( socAtEnd )) : na ) + " Ah" );

        // Battery data ------------------------------------------------------------------------------------
        tvwAboutTripBatteryVoltage.setText("[ " + (minBattVolt>=0 ? String.valueOf( minBattVolt) : na)
                + " : " + (maxBattVolt>=0 ? String.valueOf( maxBattVolt) : na)
                + " ] V" );
        tvwAboutTripCellsVoltage.setText("[ " + (minCellVolt>=0 ? String.valueOf( minCellVolt) : na)
                + " : " + (maxCellVolt>=0 ? String.valueOf( maxCellVolt) : na)
                + " ] V" );
        tvwAboutTripMaxCellsVoltageDiff.setText((maxDiff>=0 ? String.valueOf( maxDiff) : na) +" V");
        // Module temperatures must lie strictly between -99 and 99 in the displayed unit; this
        // range also rejects converted sentinels.
        tvwAboutTripModuleTemperature.setText("[ " +
                ((minTemp > -99 && minTemp < 99 ) ? String.valueOf( minTemp) : na)
                + " : " + ((avgTemp > -99 && avgTemp < 99 ) ? String.valueOf( avgTemp) : na)
                + " : " + ((maxTemp > -99 && maxTemp < 99 ) ? String.valueOf(maxTemp) : na)
                + " ] " + tmpUnit );
        // Negative powers show na inside the [ in : out ] kW pair.
        tvwAboutTripMaxInOutPower.setText("[ " + (maxInPower>=0 ? String.valueOf( maxInPower) : na)
                + " : " + (maxOutPower>=0 ? String.valueOf( maxOutPower) : na)
                + " ] kW" );
        tvwAboutTripMaxFanPWMOut.setText( (maxFanPwm>=0 ? String.valueOf( maxFanPwm) : na) +"%");
        // Values above -9999 are shown, positive ones with a leading +; -9999 or lower shows na.
        tvwAboutTripBatteryRecharged.setText(
                ( (battAhRecharged > -9999) ? ((battAhRecharged > 0) ? "+" : "") + (String.valueOf( battAhRecharged)) : na  )
                    + " Ah ( "
                    + ( (battKWhRecharged > -9999) ? ((battKWhRecharged > 0) ? "+" : "") + (String.valueOf( battKWhRecharged)) : na )
                    + " kWh )" );
        // Consumption is shown with a leading minus when positive, so a stored 10.0 reads -10.0
        // Ah.
        tvwAboutTripBatteryConsumed.setText(
                ( (battAhConsumed > -9999) ? ((battAhConsumed > 0) ? "-" : "") + (String.valueOf( battAhConsumed)) : na )
                    + " Ah ( "
                    + ( (battKWhConsumed > -9999) ? ((battKWhConsumed > 0) ? "-" : "") + (String.valueOf( battKWhConsumed)) : na )
                    + " kWh )" );

        // Battery balance data -----------------------------------------------------------------------------
        tvwAboutTripBatteryRegenerated.setText( ( battAhEngineCharged>=0 ? String.valueOf( battAhEngineCharged) : na)
                                                  + " + "  + ( battAhRegenerated>=0 ? String.valueOf( battAhRegenerated) : na)
                                                  + " = +" + ( battAhNet>=0 ? String.valueOf( battAhNet) : na)
                                                  + " Ah" );

        // Electric car engine data -------------------------------------------------------------------------
        tvwAboutTripAverageElectricConsumption.setText(
                ( avgElectricEffic>=0 && tripData.getRegenPercent() <= 50  ? String.valueOf( avgElectricEffic) : na )
                    + " " + engUnit );
        // Both consumption fields are gated on their metric source being at most 50 in every unit
        // system, because the checks read getRegenPercent() and getDischargePercentValue()
        // directly rather than the converted figures.
        tvwAboutTripAverageElectricConsumptionNoCharge.setText(
                ( avgElectricDeffic>-9999 && tripData.getDischargePercentValue() <= 50 ? String.valueOf( avgElectricDeffic) : na )
                    + " " + engUnit );

        // Hybrid car IC engine data (if available) ----------------------------------------------------------
        tvwAboutTripAverageFuelConsumption.setText(
                ( avgFuelEffic>-9999 && avgFuelEffic<=99 ? String.valueOf( avgFuelEffic) : na )
                    + " " + fuelUnit );

        // Power and fuel usage data and costs ---------------------------------------------------------------
        tvwAboutTripTotalConsumption.setText(
                ( totElectricCharge >= 0.f ? String.valueOf( totElectricCharge) : na )
                        + " ( "
                        + (totElectricDeffic >= -9999 && totElectricDeffic <= 20.0 ? String.valueOf( totElectricDeffic) : na)
                        + " ) kWh"
                        + " + "
                        + (totFuelConsumption >= 0 && totFuelConsumption <= 50.0 ? String.valueOf( totFuelConsumption) : na)
                        + " " + fuelTank );
        // Zero on both costs shows na, and a single cost at or below 0 shows na in its place. When
        // the charge price prefix and suffix equal the fuel ones, both costs are shown bare, then summed and
        // wrapped once by the charge pair. For example, 2.5 + 4.0 = 6.5. Otherwise, each cost is wrapped
        // by its own pair and no total is shown.
        tvwAboutTripTotalCost.setText(
            (electricCost == 0 && fuelCost == 0 ? na : ( // if both are 0 then show na
              ! (ConfigActivity.getChargePricePrefix(null).equals(ConfigActivity.getFuelPricePrefix(null)) && ConfigActivity.getChargePriceSuffix(null).equals(ConfigActivity.getFuelPriceSuffix(null)) )
                ? (
                ( electricCost > 0 ? (ConfigActivity.getChargePricePrefix(null) + electricCost + ConfigActivity.getChargePriceSuffix(null)) : na )
                   + " + "
                   + ( fuelCost > 0 ? ( ConfigActivity.getFuelPricePrefix(null) + fuelCost + ConfigActivity.getFuelPriceSuffix(null)) : na )
                    )
                : // same electric/fuel currency symbols -> show totals
                (
                ( electricCost > 0 ? electricCost : na )
                    + " + "
                    + ( fuelCost > 0 ? fuelCost : na )
                    + " = "
                    + ConfigActivity.getChargePricePrefix(null)
                    + (NumberUtils.roundFloat(electricCost + fuelCost,2))
                    + ConfigActivity.getChargePriceSuffix(null)
                )
                )
            )
        );
        // Shows the computed g/km beside the model's reference value from VehicleSpecs.
        tvwAboutTripTotalEmissions.setText( ( CO2Emissions>=0 ? String.valueOf( CO2Emissions) : na )
                + " / " + VehicleSpecs.getCo2Emissions( carModel ) + " g/km" );

        // Engine data ---------------------------------------------------------------------------------------
        tvwAboutTripEngineTime.setText( (engineTimeSec > 0 ?
            tripData.getFormattedEngineTime()
                    + " ( " + (engineStartCount > 0 ? (engineStartCount) : na ) + " )"
            : na ) );
        // Coolant temperature is converted only here, with the same integer truncation, and
        // without the model offset or sentinel check used for module temperatures; values of -99
        // or lower show na.
        maxCoolant = (syst==0 ? maxCoolant : maxCoolant * 9 / 5 +32);
        tvwAboutTripMaxCoolantTemp.setText( ( maxCoolant > -99 ? String.valueOf( maxCoolant ) : na )+ tmpUnit );

        // Motor readings ------------------------------------------------------------------------------------
        tvwAboutTripMaxMotorRegenBrake.setText(( avgRegenPower > -9999 && avgRegenPower < 0 ? String.valueOf( Math.abs( avgRegenPower ) ) : na )
                                              + " / " + ( peakRegenPower <= 0 && peakRegenPower > -9999 && peakRegenPower <= avgRegenPower ? String.valueOf( Math.abs( peakRegenPower ) ) : na ) + " kW");

        // A negative spec torque replaces the front row's numbers with na before the unit;
        // otherwise it shows measured over spec maximum.
        tvwAboutTripMaxFrontMotorPower.setText(( frontSpecTorque>=0
                                                 ? (String.valueOf( frontMaxTorque ) + " / "
                                                              +     String.valueOf( frontSpecTorque )
                                                               + " " )
                                                 : na )+ trqUnit );
        // Same form as the front row, gated on the rear spec torque.
        tvwAboutTripMaxRearMotorPower.setText(( rearSpecTorque>=0
                                                ? (String.valueOf( rearMaxTorque ) + " / "
                                                         +     String.valueOf( rearSpecTorque )
                                                         + " " )
                                                : na )+ trqUnit );
        // The combined row has no range check, so it always shows measured over spec, even for
        // models whose row the default case above has hidden.
        tvwAboutTripMaxCombMotorPower.setText(( String.valueOf( totMaxTorque ) + " / "
                                                    +     String.valueOf( totSpecTorque ) )
                                                + " " +trqUnit
        );
        // Both ratio rows need a non-negative share and a non-negative rear spec torque; a
        // negative rear spec value shows na.
        tvwAboutTripAvgMotorRatio.setText("[ "
                                              + (tripData.getFrontTorqueShare() >= 0 && rearSpecTorque>=0 ? ( String.valueOf( maxFwdRatio ) + " : "
                                                                                               + String.valueOf( maxRevRatio ) + " ] %" ) : na ) );
        tvwAboutTripAvgWheelRatio.setText("[ "
                                              + (tripData.getRearTorqueShare() >= 0 && rearSpecTorque>=0 ? ( String.valueOf( avgFwdRatio ) + " : "
                                                                                              + String.valueOf( avgRevRatio ) + " ] %" ) : na ) );

        // Fill in alert dialog builder with all fields
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Each call inflates a fresh view and builds a new dialog, so tooltips and values never
        // carry over between trips.
        dialogBuilder.setView( v );
        dialogBuilder.create();
        // show() on the builder creates and displays the dialog.
        dialogBuilder.show();
    }


    ///////////////////////////////////////////////////////////////
    // ACTIVITY LIFECYCLE MANAGEMENT
    ///////////////////////////////////////////////////////////////

    // direct access to the base class start/stop handlers

    public void superOnStart() {
        // This calls the base handler directly and skips this class's onStart override, so the EventBus
        // registration done there does not happen. superOnStop likewise skips the unregistration
        // in onStop. The two should be used as a pair.
        super.onStart();
    }

    public void superOnStop() {
        super.onStop();
    }

    /**
     * Runs before onCreateView, so the activity reference is available there and in every later
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The VIN is read from getArguments() under key "VIN", and the car model is parsed from it. tripDatabase
     * must be assigned before buildTripList runs. activity must already be set by onAttach, because the
     * database, the adapter and the tooltips use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get car VIN and model
        vin = getArguments().getString("VIN");
        // carModel must be parsed before any dialog opens, since showTripDetail switches on it.
        carModel = VehicleSpecs.parseModelFromVin(vin);
        // Inflated without attaching, since the container attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_trips_list, container, false);
        PreferenceManager.getDefaultSharedPreferences(activity);

        // get trip list view
        final ListView lvwTripsList = (ListView) rootView.findViewById(R.id.lvwTripList);

        // get database connector reference
        tripDatabase = TripLogStore.getInstance(activity);

        // get user selected trips list
        trips = buildTripList();

        // inject trip list into trip adapter
        tripAdapter = new TripAdapter(activity, trips);

        // setup trip adapter in view
        lvwTripsList.setAdapter( tripAdapter );

        registerForContextMenu(lvwTripsList);

        // handle clicks on trip log list -> show trip details
        lvwTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // selectedItem is the adapter position and is used directly as an index into trips.
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int selectedItem, long id) {

                // show trip details
                showTripDetail( selectedItem );
            }
        });

        // returns the complete layout
        return rootView;
    }

    ///////////////////////////////////////////////////////////////
    // TRIP ACTION CALLBACK
    ///////////////////////////////////////////////////////////////

    // check the cost label (optional currency before or after the number) and store it
    private void validateAndUpdateCurrency(VehicleStats trip, String label, ContentValues fields, String column) {
        // Spaces are stripped first. A label may carry a currency sign or letters before or after
        // the number, but not both. For example, "€ 0.25" is accepted as "€0.25", while "$0.25€"
        // throws. Any throw happens before the cost is set and the puts, so nothing is changed on bad
        // input. The stored value is the whole stripped label, not the parsed number. An empty
        // label finds no match and is stored as it is.
        String cost = label.replace(" ", "");
        // Groups 1 and 3 take any run of currency symbols, letters and the literal '|', which the
        // character-class union admits; group 2 needs at least one digit, with an optional dot and
        // decimals. For 0.25€ the groups are empty, 0.25 and €.
        Matcher matcher = Pattern.compile("([\\p{Sc}|[a-zA-Z]]*)(\\d+\\.?\\d*)([\\p{Sc}|[a-zA-Z]]*)")
                .matcher(cost);
        // find() walks every match and skips characters that fit no group: 0,25 yields the matches
        // 0 and 25, each valid, and the label is kept as 0,25. A match with a sign on both sides
        // throws.
        while (matcher.find()) {
            if (matcher.groupCount() != 3 || matcher.group(2).equals("")
                    || !matcher.group(1).equals("") && !matcher.group(3).equals("")) {
                throw new RuntimeException();
            }
            // parseFloat serves only as validation; its result is discarded.
            Float.parseFloat(matcher.group(2));
        }
        // COST_KWH updates the charge price and any other column the fuel price, so the in-memory
        // trip matches what is written.
        if ( column.equals("COST_KWH") ) trip.setChargePrice(cost); else trip.setFuelPrice(cost);
        // FLAG_SYNCED is cleared with every cost change, marking the group's rows as unsynced.
        fields.put("FLAG_SYNCED", 0);
        fields.put(column, cost);
    }

    /**
     * The action code selects what to do and the position is the list position. The
     * actions are 0 kWh cost, 1 fuel cost, 2 trip note, 3 split, 4 merge, 5 resync and 6 delete;
     * other codes do nothing and count as success. trips must not be empty, because get(0) on an
     * empty list throws. A negative position reads entry 0, which case 6 relies on.
     */
    @Subscribe
    public void onEvent(LabeledIntPair intent) {

        int message = intent.getAction();
        int trip = intent.getPosition();
        int numEntries = trips.size();

        // get selected trip data
        VehicleStats tripSelected = trips.get( Math.max(0, trip) );
        // The next entry is clamped to the last index, so on the last row tripNext equals
        // tripSelected: with 5 entries and position 4, min(5, 4) gives 4.
        VehicleStats tripNext = trips.get( Math.max(0, Math.min( trip+1, numEntries-1 ) ) );

        // get extra info from intent
        String label = intent.getLabel();

        // setup new values and modify database
        ContentValues tripFields = new ContentValues();
        // notSql, the empty string, serves both as the empty-VIN test and as the empty prefix when
        // no VIN filter is wanted.
        String notSql = "";
        String sqlVin = TripColumn.VIN.name();
        // 0 means success; any other value is a string resource shown as a warning toast after the
        // switch.
        int errMsg = 0;
        switch ( message ) {

            // The parse message is set first. If validation throws, it remains and the database is
            // not touched. Only a failed update switches it to the edit message. The whole group
            // whose ID_GRP equals getGroupId() is updated.
            case 0:
                // update this trip group's electricity cost (COST_KWH)
                if ( tripSelected != null )
                {
                    errMsg = R.string.message_failed_parse_trip_kwh_cost;
                    try {
                        // parse value
                        validateAndUpdateCurrency( tripSelected, label, tripFields,"COST_KWH" );

                        // update data on database
                        if (tripDatabase.updateRecords2(
                                tripFields,
                                (vin.equals(notSql) ? notSql :
                                        (sqlVin + "='" + vin + "' AND ")
                                ) + "ID_GRP=" + tripSelected.getGroupId()
                        ))
                            errMsg = 0;
                        else
                            errMsg = R.string.message_failed_edit_trip_kwh_cost;
                    }catch ( Exception e ){
                        // keep the parse error message
                    }
                }
                break;

            // Same flow as case 0 for the fuel price, with COST_LT and its own parse and edit
            // messages.
            case 1:
                // update this trip group's fuel cost (COST_LT)
                if ( tripSelected != null )
                {
                    errMsg = R.string.message_failed_parse_trip_lt_cost;
                    try {
                        // parse value
                        validateAndUpdateCurrency( tripSelected, label, tripFields,"COST_LT" );

                        // update data on database
                        if (tripDatabase.updateRecords2(
                                tripFields,
                                (vin.equals(notSql) ? notSql :
                                        (sqlVin + "='" + vin + "' AND ")
                                ) + "ID_GRP=" + tripSelected.getGroupId()
                        ))
                            errMsg = 0;
                        else
                            errMsg = R.string.message_failed_edit_trip_lt_cost;
                    }catch ( Exception e ){
                        // keep the parse error message
                    }
                }
                break;

            // The note goes only to the row whose ID equals the group id, not to every row of the
            // group. The list is reloaded afterwards only when the update succeeds.
            case 2:
                // update this trip:
                // - set status message to new trip note
                if ( tripSelected != null )
                {
                    // update in memory data
                    tripSelected.setStatusMessage( label );
                    // prepare new data
                    tripFields.put( "FLAG_SYNCED", 0 );
                    // TXT_OBSERVATION carries the note, and FLAG_SYNCED 0 marks the row as
                    // unsynced.
                    tripFields.put( "TXT_OBSERVATION", label );
                    // update data on database
                    errMsg = R.string.message_failed_edit_trip_note;
                    if (tripDatabase.updateRecords2(
                            tripFields,
                            (vin.equals(notSql) ? notSql :
                                    (sqlVin + "='" + vin + "' AND ")
                            ) + "ID=" + tripSelected.getGroupId()
                    ))
                        errMsg = 0;
                }
                break;

            // Setting ID_GRP to ID makes every row of the group its own group again, and each row
            // gets the selected summary's note, escaped as an SQL string literal. Here the VIN
            // condition uses the trip's own VIN rather than the fragment's vin.
            case 3:
                // split grouped trips back into single trips
                {
                    errMsg = R.string.message_failed_split;
                    String sql = "";
                    sql += "ID_GRP=ID";
                    sql += "," + "TXT_OBSERVATION=" + DatabaseUtils.sqlEscapeString( tripSelected.getStatusMessageValue() );
                    sql += "," + "FLAG_SYNCED=0";
                    // wxhere selects every row of this group for the selected trip's VIN.
                    String wxhere = sqlVin + "='" + tripSelected.getVin() + "' AND ID_GRP=" + tripSelected.getGroupId();

                    // updateWithSql receives the assignment list built above and this filter.
                    if (tripDatabase.updateWithSql( sql, wxhere ))
                        errMsg = 0;
                }
                break;

            // ID_GRP is written back with its current value, so only FLAG_SYNCED changes, for
            // every row of the group.
            case 5:
                // mark this trip group for a new sync
                {
                    int maxTripId = tripSelected.getGroupId();
                    // update data on database
                    errMsg = R.string.message_failed_resync;
                    tripFields.put( "ID_GRP", maxTripId );
                    tripFields.put( "FLAG_SYNCED", 0);
                    if (tripDatabase.updateRecords2(
                        tripFields,
                        (vin.equals(notSql) ? notSql : (sqlVin + "='" + vin + "' AND "))
                                + "ID_GRP" + "=" + String.valueOf(maxTripId)
                    ))
                        errMsg = 0;
                }
                break;

            // Both groups end up with the smaller group id. Only rows whose ID_GRP equals the
            // larger id are rewritten, and only those rows lose their note and get FLAG_SYNCED=0.
            // For example, selected group 57 and next group 42 move the rows of 57 into 42.
            // Because the list is newest first, the next entry is normally the older group. On the
            // last entry, tripNext is the same trip, so min and max are equal. That group's rows
            // are then reassigned to themselves and only their sync flag is reset.
            case 4:
                // merge this trip group with the next one
                {
                    int maxTripId = Math.max(tripNext.getGroupId(), tripSelected.getGroupId());
                    int minTripId = Math.min(tripNext.getGroupId(), tripSelected.getGroupId());
                    // update data on database
                    errMsg = R.string.message_failed_merge;
                    tripFields.put("ID_GRP", minTripId);
                    tripFields.put("FLAG_SYNCED", 0 );
                    if ( maxTripId != minTripId ) tripFields.put("TXT_OBSERVATION", "" );   // wipe captions on merged trips
                    if (
                        tripDatabase.updateRecords2(
                        tripFields,
                        (vin.equals(notSql) ? notSql : (sqlVin + "='" + vin + "' AND "))
                                + "ID_GRP=" + String.valueOf(maxTripId)
                    ))
                        errMsg = 0;
                }
                break;

            // A non-negative position deletes every row in the selected group, with no VIN
            // condition; a negative one reads entry 0 and deletes all rows carrying that entry's
            // VIN.
            case 6:
                // delete this trip group, or all trips of this VIN for a negative index
                errMsg = R.string.message_failed_delete;
                if (
                    trip >= 0
                            ? tripDatabase.deleteRecords3( "ID_GRP=" + tripSelected.getGroupId() )
                            : tripDatabase.deleteRecords3( sqlVin +"='"+ tripSelected.getVin() +"'" )
                )
                    errMsg = 0;
                break;
            // Unknown codes keep errMsg at 0 and so still reload the list.
            default:
                break;
        }
        // update view and show toast
        if ( errMsg != 0 ){
            // An error shows a warning toast and leaves trips and the list view as they were.
            ToastHelper mToastHelper = new ToastHelper(getActivity());
            mToastHelper.showToast(
                R.drawable.ic_warning,
                getString(errMsg)
            );

        }else{

            // update trip data in local cache, refresh view
            final ListView lvwVehicleStatsList = (ListView) getActivity().findViewById(R.id.lvwTripList);
            // On success trips is replaced by a fresh query, the adapter gets the new list, and
            // invalidateViews redraws the visible rows, so the fragment and adapter agree on
            // positions again.
            trips = buildTripList();
            ((TripAdapter) lvwVehicleStatsList.getAdapter()).replaceTrips(trips);
            lvwVehicleStatsList.invalidateViews();
        }
    }

    /**
     * This registration must stay paired with the unregistration in onStop.
     */
    @Override
    public void onStart(){
        // Lifecycle management: EventBus listener registration
        EventBus.getDefault().register(this);

        // Registration happens before the base onStart; EventBus throws on a second register of
        // the same subscriber, so every onStart must be matched by an onStop.
        super.onStart();
    }

    // stop the fragment
    @Override
    public void onStop() {

        // Unregistering after the base onStop stops event delivery until the next onStart.
        super.onStop();
        // Lifecycle management: EventBus listener cleanup
        EventBus.getDefault().unregister(this);
    }

}
