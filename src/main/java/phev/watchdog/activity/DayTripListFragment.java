/*
 * Shows the trip list with one row per local calendar day, built from the same trip table as the
 * per-trip list it extends. onCreateView reads the VIN from the fragment arguments and turns every
 * trip column into an SQL aggregate under the same alias. It groups the rows by local day, newest
 * first, and hands them to the inherited TripAdapter, so a day row fills every field a trip row
 * does. setupTooltips runs after the base tooltip setup and puts a click-to-explain tooltip on
 * each summary row. The code works through fields held by the base class (activity, rootView,
 * carModel, tripDatabase, trips, tripAdapter), and the "VIN" argument must be set before the view
 * is created.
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
 * Trip list that shows one aggregated row per local calendar day instead of one row per trip.
 */
public class DayTripListFragment extends TripListFragment {

	/**
	 * The framework recreates fragments through this public no-argument constructor, so it must
	 * stay public and take no parameters.
	 */
	public DayTripListFragment() {
		DebugLogger.getInstance();
	}

	/**
	 * No arguments are set here. The caller must attach a bundle with "VIN" before the view is
	 * created.
	 */
	public static DayTripListFragment newInstance() {
		DayTripListFragment fragment = new DayTripListFragment();
		return fragment;
	}
		
	@Override
	protected void setupTooltips(View rootView) {
		// Runs after the base setup. Any listener the base class set on these same rows is
		// replaced by the ones below.
		super.setupTooltips(rootView);
		
		// Every id below must exist in the inflated layout. findViewById returns null for a
		// missing id, and the setOnClickListener call on that row would then throw a
		// NullPointerException.
		LinearLayout llyDuration = (LinearLayout) rootView.findViewById(R.id.llyAboutTripDuration);
		LinearLayout llyDistanceTraveled = (LinearLayout) rootView.findViewById(R.id.llyAboutTripDistanceTraveled);
		LinearLayout llyElevation = (LinearLayout) rootView.findViewById(R.id.llyAboutTripElevationStats);
		LinearLayout llyMeteo = (LinearLayout) rootView.findViewById(R.id.llyAboutTripMeteoSeason);
		LinearLayout llyDataResolutionStats = (LinearLayout) rootView.findViewById(R.id.llyAboutTripDataResolution);
		LinearLayout llyGlidePercent = (LinearLayout) rootView.findViewById(R.id.llyAboutTripGlidePercent);
		LinearLayout llyEReGenerationPercent = (LinearLayout) rootView.findViewById(R.id.llyAboutTripERegeneratedPercent);
		LinearLayout llyStoppedPercent = (LinearLayout) rootView.findViewById(R.id.llyAboutTripStoppedPercent);
		LinearLayout llyEvTripDistance1stCharge = (LinearLayout) rootView.findViewById(R.id.llyAboutTripEVDistance1stCharge);
		LinearLayout llyEvTripDistance = (LinearLayout) rootView.findViewById(R.id.llyAboutTripEVDistanceTotal);
		LinearLayout llyStartEndCharge = (LinearLayout) rootView.findViewById(R.id.llyAboutTripStartEndCharge);
		LinearLayout llyEnergyRecharged = (LinearLayout) rootView.findViewById(R.id.llyAboutTripBatteryRecharged);
		LinearLayout llyEnergyConsumed = (LinearLayout) rootView.findViewById(R.id.llyAboutTripBatteryConsumed);
		LinearLayout llyEnergyRegenerated = (LinearLayout) rootView.findViewById(R.id.llyAboutTripBatteryRegenerated);
		LinearLayout llyAverageFuelConsumption = (LinearLayout) rootView.findViewById(R.id.llyAboutTripAverageFuelConsumption);
		LinearLayout llyTotalFuelConsumption = (LinearLayout) rootView.findViewById(R.id.llyAboutTripTotalConsumption);
		LinearLayout llyTotalFuelEmissions = (LinearLayout) rootView.findViewById(R.id.llyAboutTripTotalEmissions);
		LinearLayout llyEngineTime = (LinearLayout) rootView.findViewById(R.id.llyAboutTripEngineTime);
		
		// Each row opens a tooltip above the icon found inside the clicked row. The remaining rows
		// follow the same pattern with their own icon and text.
		llyDuration.setOnClickListener( new View.OnClickListener() {    		    		  		
    		// The view passed in is the clicked row itself, so findViewById only searches that
    		// row's children. The icon must sit inside the row, not elsewhere in rootView.
    		@Override
    		public void onClick(View view) {
    			// A new tooltip is built on every click, so repeated clicks create separate
    			// instances.
    			SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
    					.anchorView(view.findViewById(R.id.ivwAboutTripDuration))
    					.text(getString(R.string.tooltip_group_duration))
    					.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
    					.gravity(Gravity.TOP)
    					.build();
    			tooltip.show();
    		}
    	});
		
		// Distance row: same pattern, anchored to its own icon, with the distance-traveled text.
		llyDistanceTraveled.setOnClickListener( new View.OnClickListener() {    		    		  		
    		@Override
    		public void onClick(View view) {
    			SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
    					.anchorView(view.findViewById(R.id.ivwAboutTripDistanceTraveled))
    					.text(getString(R.string.tooltip_group_distance_traveled))
    					.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
    					.gravity(Gravity.TOP)
    					.build();
    			tooltip.show();
    		}
    	});
		
		// The listeners are attached in a different order from the lookups above; each one stands
		// alone, so the order has no effect.
		llyMeteo.setOnClickListener( new View.OnClickListener() {    		    		  		
    		@Override
    		public void onClick(View view) {
    			SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
    					.anchorView(view.findViewById(R.id.ivwAboutTripMeteoSeason))
    					.text(getString(R.string.tooltip_group_meteo_season))
    					.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
    					.gravity(Gravity.TOP)
    					.build();
    			tooltip.show();
    		}
    	});
		
		llyDataResolutionStats.setOnClickListener( new View.OnClickListener() {    		    		  		
    		@Override
    		public void onClick(View view) {
    			SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
    					.anchorView(view.findViewById(R.id.ivwAboutTripDataResolution))
    					.text(getString(R.string.tooltip_group_data_resolution))
    					.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
    					.gravity(Gravity.TOP)
    					.build();
    			tooltip.show();
    		}
    	});
		
		// The elevation row's text key is the ascent/descent one, not one named after the row.
		llyElevation.setOnClickListener( new View.OnClickListener() {    		    		  		
    		@Override
    		public void onClick(View view) {
    			SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
    					.anchorView(view.findViewById(R.id.ivwAboutTripElevationStats))
    					.text(getString(R.string.tooltip_group_ascent_descent_elevation))
    					.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
    					.gravity(Gravity.TOP)
    					.build();
    			tooltip.show();
    		}
    	});
		
		// The three percentage rows (glide, regenerated, stopped) each anchor to their own icon
		// id. If two rows shared an anchor id, both tooltips would point at the same spot.
		llyGlidePercent.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripGlidePercent))
						.text(getString(R.string.tooltip_group_glide_time))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyEReGenerationPercent.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripERegeneratedPercent))
						.text(getString(R.string.tooltip_group_regenerated_time))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyStoppedPercent.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripStoppedPercent))
						.text(getString(R.string.tooltip_group_stopped_time))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		// There are two EV distance rows: this one for the first charge, the next one for the
		// total, each with its own icon and text.
		llyEvTripDistance1stCharge.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripEVDistance1stCharge))
						.text(getString(R.string.tooltip_group_ev_distance_1st_charge))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyEvTripDistance.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripEVDistanceTotal))
						.text(getString(R.string.tooltip_group_ev_distance))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyStartEndCharge.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				// This row anchors to the end-charge text view, not to an icon.
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.tvwAboutTripEndCharge))
						.text(getString(R.string.tooltip_group_charge_at_start_end))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		// The three battery energy rows (recharged, consumed, regenerated) follow; each anchors
		// inside its own row.
		llyEnergyRecharged.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripBatteryRecharged))
						.text(getString(R.string.tooltip_group_recharged))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
				 		
		llyEnergyConsumed.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripBatteryConsumed))
						.text(getString(R.string.tooltip_group_consumed))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyEnergyRegenerated.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripBatteryRegenerated))
						.text(getString(R.string.tooltip_group_regenerated))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		// The fuel rows (average, total, emissions) and the engine-time row close the list with
		// the same builder settings.
		llyAverageFuelConsumption.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripAverageFuelConsumption))
						.text(getString(R.string.tooltip_group_average_fuel_consumption))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyTotalFuelConsumption.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripTotalConsumption))
						.text(getString(R.string.tooltip_group_total_consumption))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyTotalFuelEmissions.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripTotalEmissions))
						.text(getString(R.string.tooltip_group_emissions))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
		
		llyEngineTime.setOnClickListener( new View.OnClickListener() {    		    		  		
			@Override
			public void onClick(View view) {
				SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
						.anchorView(view.findViewById(R.id.ivwAboutTripEngineTime))
						.text(getString(R.string.tooltip_group_engine_time))
						.contentView(R.layout.simpletooltip_custom, R.id.simpletooltip_text)
						.gravity(Gravity.TOP)
						.build();
				tooltip.show();
			}
		});
	}
	
	/**
	 * Builds the whole view itself and never calls the base onCreateView. It fills rootView,
	 * tripDatabase, trips and tripAdapter for the rest of the class and for the inherited code.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = getArguments();
	    
	    // The fragment must be given arguments holding a "VIN" string. A null bundle fails here,
	    // and a missing key fails at the query below.
	    String vin = args.getString("VIN");
	    // Sets the inherited carModel from the same VIN that filters the query below.
	    carModel = VehicleSpecs.parseModelFromVin(vin);
	    
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_trips_list, container, false);	    

		PreferenceManager.getDefaultSharedPreferences(activity);
	    
		// The list uses the same layout and list id as the per-trip screen; only the query behind
		// it differs.
		ListView lvwTripList = (ListView) rootView.findViewById (R.id.lvwTripList);
	    // Uses the application context so the store does not hold on to this activity.
	    tripDatabase = TripLogStore.getInstance(activity.getApplicationContext());
	    
		    // Build aggregate column expressions so that trips are summed up per day;
		    // ratio averages are weighted by the distance driven
		    String[] columns2 = new String[TripLogStore.COLUMN_NAMES.length];
		    // Branch order matters. The exact names are tested before the AVG_ prefix, and
		    // MAX_MOTOR_REGEN_BRAKE before the default MAX. Each expression is aliased back to its
		    // own column name and kept at the same index, so a grouped row has the same columns as
		    // a single trip row.
		    for (int i = 0; i < TripLogStore.COLUMN_NAMES.length; i++) {
		    	
		    	// Each name is matched against the chain below; the first branch that fits decides
		    	// the aggregate.
		    	String sColumn = TripLogStore.COLUMN_NAMES[i];
		    	
		    	if (sColumn.equals("END_DATE")) {
		    		// The synthetic end is the first start plus the summed trip durations, so end
		    		// minus start gives driving time, not the wall-clock span of the day. Trips
		    		// 08:00–08:30 and 17:00–17:20 give start 08:00 and end 08:50, which is 50
		    		// minutes.
		    		columns2[i] = "MIN(START_DATE)+SUM(END_DATE-START_DATE) as " + sColumn;
		    	} else if (sColumn.equals("END_ODOMETER")) {
		    		// Same construction for distance: odometer 1000→1020 and 1100→1105 give start
		    		// 1000 and end 1025, so end minus start is the 25 km actually driven.
		    		columns2[i] = "MIN(START_ODOMETER)+SUM(END_ODOMETER-START_ODOMETER) as " + sColumn;
		    	} else if (sColumn.equals("AVG_SPEED") ||
		    			   sColumn.equals("AVG_MOTOR_REGEN_BRAKE") ||
		    			   sColumn.equals("AVG_MOTOR_RATIO") ||
		    			   sColumn.equals("AVG_WHEEL_RATIO")) {
		    		// Distance-weighted mean, for example 10 km at 40 and 30 km at 80 gives
		    		// (400+2400)/40 = 70. The CASE returns 0 when the day's total distance is
		    		// zero, which avoids a division by zero.
		    		columns2[i] = "CASE WHEN SUM(END_ODOMETER-START_ODOMETER) = 0 THEN 0 ELSE SUM((END_ODOMETER-START_ODOMETER)*" + sColumn + ")/SUM(END_ODOMETER-START_ODOMETER) END as " + sColumn;
		    	} else if(sColumn.startsWith("AVG_") || sColumn.startsWith("PCT_")) {
		    		// Other AVG_ and PCT_ columns get a plain, unweighted mean across the day's
		    		// trips.
		    		columns2[i] = "AVG("+sColumn+") as " + sColumn;
		    	} else if (sColumn.equals("TOT_BATTERY_CHARGE")) {
		    		// the charge at the end of the day is the one stored with its last trip
		    		columns2[i] = "CAST(SUBSTR(MAX(printf('%020d', START_DATE) || TOT_BATTERY_CHARGE), 21) AS REAL) as " + sColumn;
		    	} else if(sColumn.startsWith("TOT_") || sColumn.startsWith("TIME_")) {
		    		// Totals and times add up across the day's trips: two trips with 3 and 5 in a
		    		// TOT_ column give 8. TOT_BATTERY_CHARGE never reaches here because the branch
		    		// above catches it first.
		    		columns2[i] = "SUM("+sColumn+") as " + sColumn;
		    	} else if(sColumn.startsWith("TXT_")) {
		    		// Text columns cannot be merged across trips, so every grouped row gets an
		    		// empty string.
		    		columns2[i] = "'' as " + sColumn;
		    	} else if(sColumn.startsWith("START_") || sColumn.startsWith("MIN_") || sColumn.equals("MAX_MOTOR_REGEN_BRAKE")) {
		    		// MIN on START_ columns gives the day's first reading, such as the earliest
		    		// start time or lowest start odometer, and on MIN_ columns the lowest value of
		    		// the day. START_DATE and START_ODOMETER therefore pair with the synthetic
		    		// END_ values above.
		    		columns2[i] = "MIN("+sColumn+") as " + sColumn;
		    	} else {
		    		// Every column no branch above matched, MAX_ columns included, takes the day's
		    		// highest value.
		    		columns2[i] = "MAX("+sColumn+") as " + sColumn;
		    	}
		    }
		    // Rows are grouped by year plus three-digit day of year. START_DATE is in
		    // milliseconds, hence the division by 1000. 'localtime' makes a day follow the
		    // device's time zone, not UTC. Single quotes in the VIN are doubled so they stay
		    // inside the literal. An empty VIN adds no filter. Newest days come first.
		    trips = tripDatabase.readRecords3(columns2, (!vin.equals("") ? TripColumn.VIN.name() +"='" + vin.replace("'", "''") + "'" : ""), "strftime('%Y%j',date(START_DATE/1000,'unixepoch','localtime'))", null, "START_DATE DESC", null);
			// The grouped rows go to the same adapter as single trips, which works only because
			// each aggregate keeps its column name and index.
			tripAdapter = new TripAdapter(activity, trips);
		    lvwTripList.setAdapter(tripAdapter);
		    // The clicked position indexes the grouped result, so the detail shown is for a whole
		    // day row.
		    lvwTripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
		    	{
		    		showTripDetail(position);
		       }
		    });
	    
		// The inflated view is also kept in rootView for setupTooltips and the other inherited
		// code.
		return rootView;
	}
	
	@Override
	public void onStart() {
		// Start and stop go through the base class helpers superOnStart and superOnStop, not
		// through super.onStart and super.onStop.
		this.superOnStart();
	}
	
	@Override
	public void onStop() {
		this.superOnStop();
	}	
}
