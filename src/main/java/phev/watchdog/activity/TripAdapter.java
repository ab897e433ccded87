/*
 * Fills one card per trip in a list from a list of VehicleStats records. The constructor hands the
 * caller's list to ArrayAdapter and also keeps it, so both read the same object. replaceTrips
 * changes the data by mutating that list in place. getView reads one trip, converts distances,
 * speeds and fuel to the unit system from ConfigActivity, combines charge and fuel costs, and
 * shows the note row only when the note is not blank.
 */
package phev.watchdog.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.battery.VehicleStats;
import app.status.UnitConversion;
import app.stats.NumberUtils;
import app.util.DebugLogger;
import phev.watchdog.R;

public class TripAdapter extends ArrayAdapter<VehicleStats> {
   private final Activity activity;
   /**
    * Card colours are picked by getTripStart().getDay() modulo 7, so any non-negative day value
    * lands on one of these seven entries.
    */
   private static final String[] cardColors = {"#009688", "#006064", "#00796b", "#00838f", "#00695c", "#004d40", "#0097a7"};
   /**
    * This is the same list object that ArrayAdapter holds, so edits made here are the data the
    * adapter shows.
    */
   private List<VehicleStats> trips;

   public TripAdapter(Activity activity, List<VehicleStats> trips) {
      super(activity, R.layout.row_trip_list, trips);

      DebugLogger.getInstance();
      PreferenceManager.getDefaultSharedPreferences(getContext());

      this.activity = activity;
      this.trips = trips;
   }

   /**
    * The list is cleared before addAll runs, so passing the adapter's own list in leaves it empty.
    * Changes also show up in the list the caller gave the constructor.
    */
   public void replaceTrips(List<VehicleStats> trips) {
      this.trips.clear();
      this.trips.addAll(trips);
      notifyDataSetChanged();
   }

   @Override
   public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
   }

   @SuppressLint("SetTextI18n")
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;

      // A recycled row is reused as it is. Only a missing row is inflated, with no parent, and
      // every field below is rewritten so stale values from an earlier trip never remain.
      if (rowView == null) {
         LayoutInflater inflater = activity.getLayoutInflater();
         rowView = inflater.inflate(R.layout.row_trip_list, null);
      }

      // The colour line that follows assumes the row root and its first child are both ViewGroups.
      // The layout must keep that nesting, or the casts fail.
      VehicleStats trip = trips.get(position);

      ((ViewGroup)((ViewGroup)rowView).getChildAt(0)).getChildAt(0).setBackgroundColor(Color.parseColor(cardColors[trip.getTripStart().getDay()%7]));

      TextView    tvwTripStartDate = rowView.findViewById(R.id.tvwCardTripStartDate);
      TextView    tvwTripDuration = rowView.findViewById(R.id.tvwCardTripDuration);
      TextView    tvwTripElectricPercent = rowView.findViewById(R.id.tvwCardTripElectricPercent);
      TextView    tvwTripCost = rowView.findViewById(R.id.tvwCardTripCost);
      TextView    tvwTripCostKWh = rowView.findViewById(R.id.tvwCardTripCostPerkWh);
      TextView    tvwTripCostLt = rowView.findViewById(R.id.tvwCardTripCostPerLt);
      TextView    tvwTripGlidePercent = rowView.findViewById(R.id.tvwCardTripGlidePercent);
      TextView    tvwTripEregPercent = rowView.findViewById(R.id.tvwCardTripERegeneratedPercent);
      TextView    tvwTripSpeedStats = rowView.findViewById(R.id.tvwCardTripSpeedStats);
      TextView    tvwTripDistance = rowView.findViewById(R.id.tvwCardTripDistance);
      TextView    tvwTripEConsumptionStats = rowView.findViewById(R.id.tvwCardTripEConsumptionStats);
      TextView    tvwTripFConsumptionStats = rowView.findViewById(R.id.tvwCardTripFConsumptionStats);
      TextView    tvwTripNote = rowView.findViewById(R.id.tvwCardTripNote);
      LinearLayout    llyTripNote = rowView.findViewById(R.id.llyCardTripNote);

      tvwTripStartDate.setText(trip.getFormattedTripStart());
      // The trip count is added only when TOT_TRIPS parses to more than 1. For example, "3" gives
      // " (3)", while a missing or non-numeric value parses as 0 and adds nothing.
      tvwTripDuration.setText(
         trip.getFormattedTotalTime()
            + ( NumberUtils.parseIntOr( trip.getDataValue("TOT_TRIPS"), 0 ) > 1 ? " (" + trip.getDataValue("TOT_TRIPS") + ")" : "" )
      );

      String none = getContext().getString(R.string.text_dash);

      // A unit type of 0 keeps metric with factors of 1. A unit type of 1 means miles and UK
      // gallons, and any other value means miles and US gallons.
      int unit_type = ConfigActivity.getUnitSystem();
      float dist_units = unit_type==0 ? 1 : (float) UnitConversion.KILOMETER_TO_MILE.getFactor();
      float elev_units = unit_type==0 ? 1 : (float) UnitConversion.METER_TO_FEET.getFactor();
      float fuel_units = unit_type==0 ? 1 : unit_type==1 ? (float) UnitConversion.LITER_TO_UK_GALLON.getFactor() : (float) UnitConversion.LITER_TO_US_GALLON.getFactor();

      String dist_units_s = unit_type==0 ? "km" : "mi";
      // f_odo is the odometer distance rounded to whole display units. The kWh and fuel totals
      // below are derived from it.
      int f_odo = Math.round(trip.getOdometerDelta() * dist_units);

      tvwTripDistance.setText(
         String.valueOf(Math.round(trip.getTravelDistance()*dist_units))
            + " / "
            + String.valueOf(f_odo)
            + " "
            + dist_units_s
      );

      tvwTripElectricPercent.setText(String.valueOf(trip.getElectricPercent())+"% EV");
      tvwTripGlidePercent.setText(String.valueOf(trip.getGlidePercent())+"%");
      tvwTripEregPercent.setText(String.valueOf(trip.getRegenBrakePercent())+"%");

      String speed_units = unit_type==0 ? "km/h" : "mph";
      tvwTripSpeedStats.setText(
         String.valueOf(NumberUtils.roundFloat((trip.getAverageSpeedValue()*dist_units), 1))
            + " / "
            + String.valueOf(Math.round(trip.getMaxSpeedReached() * dist_units))
            + " "
            + speed_units
      );

      String s_price_charge = trip.getChargePrice(); // are costs calculated and displayed?
      String s_price_fuel = trip.getFuelPrice(); // are costs calculated and displayed?
      float f_price_charge = 0, f_price_fuel = 0;
      // Charge cost uses net energy, which is energy out minus regenerated kWh. For example, 10
      // kWh out with 2 regenerated at a price of 0.25 gives 2.0. An empty or null price string
      // leaves the cost at 0.
      if( s_price_charge!=null && !s_price_charge.equals("") ) f_price_charge = NumberUtils.roundFloat( (trip.getEnergyOut() - trip.getRegeneratedKwh()) * ConfigActivity.parseChargePrice(s_price_charge), 2 );
      if( s_price_fuel!=null && !s_price_fuel.equals("") ) f_price_fuel = NumberUtils.roundFloat( trip.getFuelLitres()*fuel_units * ConfigActivity.parseFuelPrice(s_price_fuel), 2 );

      tvwTripCostKWh.setText( (s_price_charge == null ? "" : s_price_charge) );
      tvwTripCostLt.setText( (s_price_fuel == null ? "" : s_price_fuel) );

      // When both costs are 0 a dash is shown. When both prices share a prefix and suffix, one
      // summed figure is shown. Otherwise the two costs are joined with "+", and a dash replaces
      // any zero part.
      if( f_price_charge==0 && f_price_fuel==0 ) tvwTripCost.setText(none);
      else if(
         ConfigActivity.getChargePricePrefix(s_price_charge).equals(ConfigActivity.getFuelPricePrefix(s_price_fuel)) &&
            ConfigActivity.getChargePriceSuffix(s_price_charge).equals(ConfigActivity.getFuelPriceSuffix(s_price_fuel))
         ) tvwTripCost.setText(
            ConfigActivity.getChargePricePrefix(s_price_charge)
               + NumberUtils.roundFloat(f_price_charge+f_price_fuel, 2)
               + ConfigActivity.getChargePriceSuffix(s_price_charge)
         );
      else tvwTripCost.setText(
         ( f_price_charge>0 ? ConfigActivity.getChargePricePrefix(s_price_charge) + f_price_charge + ConfigActivity.getChargePriceSuffix(s_price_charge) : none )
            + "+"
            + ( f_price_fuel>0 ? ConfigActivity.getFuelPricePrefix(s_price_fuel) + f_price_fuel + ConfigActivity.getFuelPriceSuffix(s_price_fuel) : none )
      );

      float eff_c = NumberUtils.roundFloat((float)(unit_type==0 ? trip.getRegenPercent() : trip.getEfficiencyMilesKwh()), 1);
      float dis = NumberUtils.roundFloat((float)(unit_type==0 ? trip.getDischargePercentValue() : trip.getEfficiencyKwhKm()), 1);
      // In metric, kWh is distance × rate / 100, so 80 km at 18 gives 14.4. In imperial, it is
      // distance / miles-per-kWh, so 50 mi at 4 gives 12.5. An imperial rate of 0 falls through to
      // the product formula and yields 0 instead of dividing by zero.
      float kwh = NumberUtils.roundFloat((float)((unit_type!=0 && eff_c!=0 ? (f_odo / eff_c) : (f_odo * eff_c / 100)) ), 1);

      float eff_f = NumberUtils.roundFloat((float)(unit_type==0 ? trip.getFuelLitresPer100Km() : (unit_type==1 ? trip.getFuelEconomyUk() : trip.getFuelEconomyUs())), 2);
      // The same rule applies to fuel. For example, 100 km at 5.5 L/100km gives 5.5 L, and 300 mi
      // at 40 mpg gives 7.5 gal.
      float liters = NumberUtils.roundFloat((float)((unit_type!=0 && eff_f!=0 ? (f_odo / eff_f) : (f_odo * eff_f / 100)) ), 1);

      String kwh100 = unit_type==0 ? "kWh/100km" : "mpkWh";
      tvwTripEConsumptionStats.setText(
         String.valueOf(eff_c)
         +" [ "+String.valueOf(dis)+" ] "
         +kwh100
         +" = "+String.valueOf(kwh)+" kWh"
      );

      String l100 = unit_type==0 ? "L/100km" : (unit_type==1 ? "mpg" : "mpgUS");
      String liters_unit = unit_type==0 ? "L" : (unit_type==1 ? "gal" : "USgal");
      // String.format uses the default locale, so the decimal separator here can differ from the
      // String.valueOf figures next to it.
      tvwTripFConsumptionStats.setText(
         String.format( "%.1f", eff_f )+" "+l100
            +" = "+String.valueOf(liters)+" "+liters_unit
      );

      tvwTripNote.setText(trip.getStatusMessageValue());
      // The note row is hidden when the note is blank after trimming; getStatusMessageValue() must not
      // return null here.
      llyTripNote.setVisibility(trip.getStatusMessageValue().trim().equals("") ? View.GONE : View.VISIBLE);

      return rowView;
   }
}
