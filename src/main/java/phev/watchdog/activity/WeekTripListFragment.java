/*
 * Shows the vehicle's trips merged into one row per local calendar week, newest week first, using
 * the base trip list's adapter, detail view and lifecycle helpers. onCreateView builds one SQL
 * aggregate per stored trip column, each aliased to its own name. It groups the matching trips by
 * year and Monday-based week number and hands the rows to a TripAdapter through the inherited
 * trips and tripAdapter fields. setupTooltips gives every column-group row of the given view a
 * click handler that shows a help text above that group's icon. Row taps go to the inherited
 * showTripDetail with a week-row position.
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
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import phev.watchdog.R;
import app.vehicle.spec.VehicleSpecs;
import app.obd.core.data.TripColumn;

/**
 * Trip list that merges trips into one row per calendar week instead of listing each trip.
 */
public class WeekTripListFragment extends TripListFragment {

   /**
    * Public no-argument constructor that Android needs to re-create the fragment; inputs must
    * therefore come through the arguments Bundle.
    */
   public WeekTripListFragment() {
      DebugLogger.getInstance();
   }

   /**
    * No arguments are set here, so whoever adds the fragment must supply a Bundle with a "VIN"
    * string before onCreateView runs.
    */
   public static WeekTripListFragment newInstance() {
      return new WeekTripListFragment();
   }

   /**
    * Adds a tooltip handler to each column-group row of the view passed in. The parameter hides
    * the inherited rootView field, so every lookup searches the passed view, whichever view that
    * is.
    */
   @Override
   protected void setupTooltips(final View rootView) {
      // The parent's tooltips are set up first. Each handler below looks up its anchor inside the
      // clicked row, so that row's layout must contain the anchor id.
      super.setupTooltips(rootView);

      //meteo
      final LinearLayout llyAboutTripDuration = rootView.findViewById(R.id.llyAboutTripDuration);
      // The generic findViewById infers LinearLayout from the target, so a view of another type
      // under this id fails with ClassCastException here. A missing id leaves null, and
      // setOnClickListener below then throws.
      final LinearLayout llyAboutTripDistanceTraveled = rootView.findViewById(R.id.llyAboutTripDistanceTraveled);
      final LinearLayout llyAboutTripMeteoSeason = rootView.findViewById(R.id.llyAboutTripMeteoSeason);
      final LinearLayout llyAboutTripDataResolution = rootView.findViewById(R.id.llyAboutTripDataResolution);
      final LinearLayout llyAboutTripElevationStats = rootView.findViewById(R.id.llyAboutTripElevationStats);
      final LinearLayout llyAboutTripGlidePercent = rootView.findViewById(R.id.llyAboutTripGlidePercent);
      final LinearLayout llyAboutTripERegeneratedPercent = rootView.findViewById(R.id.llyAboutTripERegeneratedPercent);
      final LinearLayout llyAboutTripStoppedPercent = rootView.findViewById(R.id.llyAboutTripStoppedPercent);

      //battery
      final LinearLayout llyAboutTripEVDistance1stCharge = rootView.findViewById(R.id.llyAboutTripEVDistance1stCharge);
      final LinearLayout llyAboutTripEVDistanceTotal = rootView.findViewById(R.id.llyAboutTripEVDistanceTotal);
      final LinearLayout llyAboutTripStartEndCharge = rootView.findViewById(R.id.llyAboutTripStartEndCharge);
      final LinearLayout llyAboutTripBatteryRecharged = rootView.findViewById(R.id.llyAboutTripBatteryRecharged);
      final LinearLayout llyAboutTripBatteryConsumed = rootView.findViewById(R.id.llyAboutTripBatteryConsumed);
      final LinearLayout llyAboutTripBatteryRegenerated = rootView.findViewById(R.id.llyAboutTripBatteryRegenerated);

      //engine
      final LinearLayout llyAboutTripAverageFuelConsumption = rootView.findViewById(R.id.llyAboutTripAverageFuelConsumption);
      final LinearLayout llyAboutTripTotalConsumption = rootView.findViewById(R.id.llyAboutTripTotalConsumption);
      final LinearLayout llyAboutTripTotalEmissions = rootView.findViewById(R.id.llyAboutTripTotalEmissions);
      final LinearLayout llyAboutTripEngineTime = rootView.findViewById(R.id.llyAboutTripEngineTime);

      //region -------- Meteo/Season --------

      llyAboutTripDuration.setOnClickListener(new View.OnClickListener() {
         // Each setupTooltips call creates these anonymous handlers anew. Calling it again
         // replaces every row's handler, since a view holds a single click listener.
         @Override
         public void onClick(View v) {
            // build() and show() are chained, so no reference to the tooltip is kept and each tap
            // opens a new one; nothing in this fragment dismisses it.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripDuration))
                  .text(getString(R.string.tooltip_group_duration))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripDuration.setOnClickListener

      llyAboutTripDistanceTraveled.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Gravity.TOP places the popup above the anchor icon, and contentView makes the
            // library fill simpletooltip_text inside the simpletooltip_custom layout with the
            // string.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripDistanceTraveled))
                  .text(getString(R.string.tooltip_group_distance_traveled))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripDistanceTraveled.setOnClickListener

      llyAboutTripMeteoSeason.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // getString needs the fragment to be attached to its host; a click handled after
            // detachment makes it throw IllegalStateException.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripMeteoSeason))
                  .text(getString(R.string.tooltip_group_meteo_season))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripMeteoSeason.setOnClickListener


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
         }//onClick
      });//llyAboutTripDataResolution.setOnClickListener

      llyAboutTripElevationStats.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // One string covers ascent, descent and elevation together, so this row has a single
            // tooltip for all three values.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripElevationStats))
                  .text(getString(R.string.tooltip_group_ascent_descent_elevation))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripElevationStats.setOnClickListener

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
         }//onClick
      });//llyAboutTripGlidePercent.setOnClickListener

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
         }//onClick
      });//llyAboutTripERegeneratedPercent.setOnClickListener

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
         }//onClick
      });//llyAboutTripStoppedPercent.setOnClickListener

      //endregion Meteo/Season

      //region -------- Battery --------

      llyAboutTripEVDistance1stCharge.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Each handler differs only in its row, its icon id and its string. Adding a group
            // means keeping all three matched, because a wrong icon id hands the builder null as
            // anchor.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripEVDistance1stCharge))
                  .text(getString(R.string.tooltip_group_ev_distance_1st_charge))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripEVDistance1stCharge.setOnClickListener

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
         }//onClick
      });//llyAboutTripEVDistanceTotal.setOnClickListener

      llyAboutTripStartEndCharge.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // This row has no icon of its own, so the tooltip anchors on the end-charge text view.
            // Keep that id if the row layout changes.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.tvwAboutTripEndCharge))
                  .text(getString(R.string.tooltip_group_charge_at_start_end))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripStartEndCharge.setOnClickListener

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
         }//onClick
      });//llyAboutTripBatteryRecharged.setOnClickListener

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
         }//onClick
      });//llyAboutTripBatteryConsumed.setOnClickListener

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
         }//onClick
      });//llyAboutTripBatteryRegenerated.setOnClickListener

      //endregion Battery

      //region -------- Engine --------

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
         }//onClick
      });//llyAboutTripAverageFuelConsumption.setOnClickListener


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
         }//onClick
      });//llyAboutTripTotalConsumption.setOnClickListener

      llyAboutTripTotalEmissions.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Like every handler here, this one reads the inherited activity field at click time,
            // so that field must be set when the row is tapped.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripTotalEmissions))
                  .text(getString(R.string.tooltip_group_emissions))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripTotalEmissions.setOnClickListener

      llyAboutTripEngineTime.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // This is the last row wired. Rows that the base class handles and this method does
            // not touch keep the base class's listener.
            new SimpleTooltip.Builder(activity)
                  .anchorView(v.findViewById(R.id.ivwAboutTripEngineTime))
                  .text(getString(R.string.tooltip_group_engine_time))
                  .contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
                  .gravity(Gravity.TOP)
                  .build()
                  .show();
         }//onClick
      });//llyAboutTripEngineTime.setOnClickListener

      //endregion Engine

   }//setupTooltips

   /**
    * Builds the weekly list in this order: model from the VIN, layout, aggregate columns, grouped
    * query, adapter and click handler. The rows come back directly from readRecords3, so the query
    * runs before the view is returned.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // An empty VIN means no vehicle filter; see the WHERE clause below.
      String filterVIN = getArguments().getString("VIN");
      // The arguments must contain a non-null "VIN"; a missing Bundle or key ends in a
      // NullPointerException, at filterVIN.equals below at the latest. The parsed model goes to
      // the inherited carModel field.
      carModel = VehicleSpecs.parseModelFromVin(filterVIN);

      // this.rootView names the inherited field, which the setupTooltips parameter of the same
      // name hides. attachToRoot is false because the fragment manager attaches the returned view
      // itself.
      this.rootView = inflater.inflate(R.layout.fragment_trips_list, container, false);
      PreferenceManager.getDefaultSharedPreferences(activity);

      // lvwTripList must exist in fragment_trips_list as a ListView, or setAdapter below meets
      // null.
      final ListView list = rootView.findViewById(R.id.lvwTripList);

      // The application context, not the activity, is handed to the store, so the store gets no
      // reference to this activity.
      tripDatabase = TripLogStore.getInstance(activity.getApplicationContext());
      // SQLite resolves START_DATE in ORDER BY to the MIN(START_DATE) result alias, so weeks sort
      // by their earliest trip, newest week first.
      String sOrderBy = "START_DATE DESC";
      // Stays empty unless a VIN is given below; readRecords3 then receives an empty string, not
      // null.
      String sWhere = "";
      // One expression per stored column, in the same order. Each expression is aliased back to
      // its column name, so grouped rows read like single trips.
      String[] columns = new String[TripLogStore.COLUMN_NAMES.length];
      // Branch order matters. The exact names END_DATE, END_ODOMETER and the four weighted
      // averages must be tested before the generic prefix rules, or they would fall into AVG() or
      // MAX().
      for (int i = 0; i < TripLogStore.COLUMN_NAMES.length; i++) {
         // For TOT_BATTERY_CHARGE, printf('%020d') pads START_DATE to 20 digits so that text order
         // matches numeric order. The charge is appended, MAX keeps the string of the week's
         // latest start, SUBSTR from position 21 cuts off the padded start, and CAST turns the
         // rest into a number. For example, start 987 with charge 62.5 gives 00000000000000000987
         // followed by 62.5, which reads back as 62.5. Two trips with the same START_DATE are
         // decided by comparing their charge text.
         String sColumn = TripLogStore.COLUMN_NAMES[i];
         // Names are compared with equals, so they must match the spelling in COLUMN_NAMES
         // exactly, case included. SQLite's AVG, MIN and MAX skip NULL values, so a NULL is left
         // out of that column's result.
         if (sColumn.equals("END_DATE")) {
            // The merged end is the first start plus the summed trip durations, so end minus start
            // gives total driving time, not the wall-clock span. Trips 10:00-10:30 and 14:00-14:20
            // become 10:00-10:50.
            columns[i] = "MIN(START_DATE)+SUM(END_DATE-START_DATE) as " + sColumn;
         } else if (sColumn.equals("END_ODOMETER")) {
            // Same idea for distance. The end odometer is the lowest start plus the summed trip
            // distances, so gaps between trips are not counted. Trips 1000→1020 and 1500→1510
            // become 1000→1030.
            columns[i] = "MIN(START_ODOMETER)+SUM(END_ODOMETER-START_ODOMETER) as " + sColumn;
         } else if (sColumn.equals("AVG_SPEED") ||
               sColumn.equals("AVG_MOTOR_REGEN_BRAKE") ||
               sColumn.equals("AVG_MOTOR_RATIO") ||
               sColumn.equals("AVG_WHEEL_RATIO")) {
            // These averages are weighted by distance driven. Example: 20 km at 60 and 10 km at 30
            // gives (1200+300)/30 = 50, not 45. A week with zero total distance yields 0 rather
            // than dividing by zero.
            columns[i] = "CASE WHEN SUM(END_ODOMETER-START_ODOMETER) = 0 THEN 0 ELSE SUM((END_ODOMETER-START_ODOMETER)*" + sColumn + ")/SUM(END_ODOMETER-START_ODOMETER) END as " + sColumn;
         } else if (sColumn.startsWith("AVG_") ||
               sColumn.startsWith("PCT_")) {
            // Other AVG_ and PCT_ columns use a plain per-trip average, where a short trip counts
            // as much as a long one.
            columns[i] = "AVG(" + sColumn + ") as " + sColumn;
         } else if (sColumn.equals("TOT_BATTERY_CHARGE")) {
            // The charge at the end of the week is the one stored with its last trip.
            columns[i] = "CAST(SUBSTR(MAX(printf('%020d', START_DATE) || TOT_BATTERY_CHARGE), 21) AS REAL) as " + sColumn;
         } else if (sColumn.startsWith("TOT_") ||
               sColumn.startsWith("TIME_")) {
            // Totals and durations add up across the week's trips.
            columns[i] = "SUM(" + sColumn + ") as " + sColumn;
         } else if (sColumn.startsWith("TXT_")) {
            // Text columns cannot be merged, so grouped rows carry an empty string for them.
            columns[i] = "'' as " + sColumn;
         } else if (sColumn.startsWith("START_") ||
               sColumn.startsWith("MIN_") ||
               sColumn.equals("MAX_MOTOR_REGEN_BRAKE")) {
            // Start values and MIN_ columns keep the week's lowest value. MAX_MOTOR_REGEN_BRAKE is
            // matched by name here, so it takes the lowest value as well instead of the MAX
            // default below.
            columns[i] = "MIN(" + sColumn + ") as " + sColumn;
         } else {
            // Everything else keeps the week's highest value, including END_ columns other than
            // END_DATE and END_ODOMETER.
            columns[i] = "MAX(" + sColumn + ") as " + sColumn;
         }
      }//for all columns
      // The VIN is inlined as a SQL literal, so single quotes are doubled to keep it inside the
      // string.
      if (!filterVIN.equals(""))
         sWhere = TripColumn.VIN.name() + "='" + filterVIN.replace("'", "''") + "'";
      // %W counts weeks with Monday as the first day. Days before the year's first Monday are week
      // 00, so a week that spans New Year becomes two rows, e.g. 202352 and 202400. 'localtime'
      // makes the device time zone decide where a week starts.
      String sGroupBy = "strftime('%Y%W',date(START_DATE/1000,'unixepoch','localtime'))"; //merge trips by week/year; this requires a cast from epoch ms to epoch sec (divide by 1000)
      // The result has one row per year/week key, newest first by START_DATE.
      trips = tripDatabase.readRecords3(columns, sWhere, sGroupBy, null, sOrderBy, null);
      // The adapter receives week rows shaped like trip rows. Their END_DATE minus START_DATE
      // gives driving time and their TXT_ fields are empty, so whatever the adapter shows from
      // those fields reflects the merged values.
      tripAdapter = new TripAdapter(activity, trips);
      // Rows appear in the query's order, newest week first.
      list.setAdapter(tripAdapter);

      // Only the position reaches showTripDetail; the view and id arguments are not used.
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The position indexes the weekly rows the adapter holds, not the individual trips.
            showTripDetail(position);
         }//onItemClick
      });

      // The same view stays in the inherited rootView field, so it remains reachable through that
      // field after this returns.
      return rootView;
   }//onCreateView

   /**
    * super.onStart() is not called; the base class's superOnStart helper runs in its place.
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
   }//onStop

}//WeekTripListFragment
