/*
 * Shows live trip statistics in one of two layouts and keeps them current from EventBus events.
 * onCreateView loads the default preferences and picks the plain or gauge layout from the
 * show-widgets option. onViewCreated then builds a ValueWidget for each statistic with its unit
 * formulas and stores it in widgetsByKey, so it needs the prefs and rootView set by the earlier
 * callback. Between onResume and onPause the handlers receive values (StringArrayResult), unit
 * changes (StringTriple), resets of the running gauge values (FlagHolder) and an enable state
 * (OptionFlag). All lookups go through rootView by tag or id.
 */
package phev.watchdog.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sccomponents.widgets.ScArcGauge;
import com.sccomponents.widgets.ScLinearGauge;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.FlagHolder;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.model.StringTriple;
import app.stats.NumberUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.widget.ValueWidget;

/**
 * Keeps running copies of some statistics in fields so that gauges drawn on a shared scale can be
 * redrawn together whenever one of their inputs arrives.
 */
public class TripFragment extends Fragment {
    /**
     * Maps preference keys to their ValueWidget. One per fragment, so it goes with the fragment;
     * every new view replaces the entries with its own widgets.
     */
    private HashMap<String, ValueWidget> widgetsByKey = new HashMap<String, ValueWidget>();

    /**
     * Inflated in onCreateView; every handler finds its views through it, so events must not be
     * handled before the view exists.
     */
    private View rootView;

    /**
     * Default shared preferences, also used to store the unit chosen for each statistic under that
     * statistic's own key.
     */
    private SharedPreferences prefs;

    /**
     * Read from the show-widgets option; when true the gauge layout is used and the gauge branch
     * of onEvent runs, when false the leaf icons are driven instead.
     */
    private boolean showWidgets;

    /**
     * Kept as fields because the unit handlers change a widget other than the one named in the
     * event.
     */
    private ValueWidget avgElectricityWidget;
    private ValueWidget avgFuelWidget;
    private ValueWidget instantConsumptionWidget;
    private ValueWidget climbWidget;
    private ValueWidget descentWidget;
    private ValueWidget avgSpeedWidget;
    private ValueWidget maxSpeedWidget;

    /**
     * Eco score icons, set only while showWidgets is false.
     */
    private ImageView leaf1;
    private ImageView leaf2;
    private ImageView leaf3;
    private ImageView leaf4;
    private ImageView leaf5;

    /**
     * Starts with the running gauge values at zero and the instant consumption widget in electric
     * mode.
     */
    public TripFragment() {
        DebugLogger.getInstance();
        showWidgets = false;
        eRegeneratedPercent = 0;
        glidePercent = 0;
        avgSpeedValue = 0.0;
        maxSpeedValue = 0;
        climbValue = 0;
        descentValue = 0;
        showAlternateUnits = false;
    }

    /**
     * Takes no arguments; all state comes from preferences and events.
     */
    public static TripFragment newInstance() {
        return new TripFragment();
    }

    /**
     * Last glide and regenerated percentages; both arcs use their sum as the maximum, so glide 30
     * and regenerated 20 draw as 30 of 50 and 20 of 50.
     */
    private double eRegeneratedPercent;
    private double glidePercent;
    /**
     * Average speed as last received; the speed arc is drawn at ten times this value.
     */
    private double avgSpeedValue;
    /**
     * Only grows, through Math.max, until a FlagHolder reset; it sets the speed arc maximum times
     * ten.
     */
    private int maxSpeedValue;
    /**
     * Last climb and descent in metres; their sum is the maximum of both arcs.
     */
    private int climbValue, descentValue;
    /**
     * True when the instant consumption widget shows a fuel unit instead of an electric one; it
     * decides which average widget the instant unit follows and which item feeds the instant
     * gauge.
     */
    private boolean showAlternateUnits;

    /**
     * Builds every ValueWidget on the freshly created view. Each one gets its units as text
     * formulas over var0 and later variables, selects the unit saved under its key (null if none)
     * and goes into widgetsByKey under that same key, which events also use as a view tag.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leaf1 = (ImageView) rootView.findViewById(R.id.ivwTripLeaf1);
        leaf2 = (ImageView) rootView.findViewById(R.id.ivwTripLeaf2);
        leaf3 = (ImageView) rootView.findViewById(R.id.ivwTripLeaf3);
        leaf4 = (ImageView) rootView.findViewById(R.id.ivwTripLeaf4);
        leaf5 = (ImageView) rootView.findViewById(R.id.ivwTripLeaf5);

        // The first unit is the raw value var0 in kWh/100km; energy per distance units multiply
        // var0 by a factor, built by appending the factor to the formula text.
        avgElectricityWidget = new ValueWidget(rootView, getResources().getString(R.string.view_average_electricity_consumption_key), -999.0, 999.0, 50);
        avgElectricityWidget.addValue("kWh/100km", "var0", 1, false);
        avgElectricityWidget.addValue("kWh/km", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_KM.getFactor(), 1, false);
        avgElectricityWidget.addValue("kWh/100mi", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_100MI.getFactor(), 1, false);
        avgElectricityWidget.addValue("kWh/mi", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_MI.getFactor(), 1, false);
        // Distance per energy units are inverse, so the formula divides the factor by var0 rather
        // than multiplying.
        avgElectricityWidget.addValue("km/kWh", UnitConversion.KILOWATTHOUR_PER_100KM_TO_KM_PER_KILOWATTHOUR.getFactor() + "/var0", 1, false);
        avgElectricityWidget.addValue("mpkWh", UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_KILLOWATHOUR.getFactor() + "/var0", 1, false);
        avgElectricityWidget.addValue("MPGe", UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_GALLON_EQUIVALENT.getFactor() + "/var0", 1, false);
        // A missing preference passes null to select, leaving the choice to ValueWidget.
        avgElectricityWidget.select(prefs.getString(getResources().getString(R.string.view_average_electricity_consumption_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_average_electricity_consumption_key), avgElectricityWidget);

        // Fuel units after L/100km are all distance per volume, so every one of them divides a
        // factor by var0.
        avgFuelWidget = new ValueWidget(rootView, getResources().getString(R.string.view_average_fuel_consumption_key), -999.0, 999.0, 50);
        avgFuelWidget.addValue("L/100km", "var0", 1, false);
        avgFuelWidget.addValue("km/L", UnitConversion.LITER_PER_100KM_TO_KM_PER_LITER.getFactor() + "/var0", 1, false);
        avgFuelWidget.addValue("mi/L", UnitConversion.LITER_PER_100KM_TO_MILES_PER_LITER.getFactor() + "/var0", 1, false);
        avgFuelWidget.addValue("mpg", UnitConversion.LITER_PER_100KM_TO_UK_MILES_PER_GALLON.getFactor() + "/var0", 1, false);
        avgFuelWidget.addValue("mpgUS", UnitConversion.LITER_PER_100KM_TO_US_MILES_PER_GALLON.getFactor() + "/var0", 1, false);
        avgFuelWidget.addValue("km/gal", UnitConversion.LITER_PER_100KM_TO_KM_PER_UK_GALLON.getFactor() + "/var0", 1, false);
        avgFuelWidget.addValue("km/USgal", UnitConversion.LITER_PER_100KM_TO_KM_PER_US_GALLON.getFactor() + "/var0", 1, false);
        avgFuelWidget.select(prefs.getString(getResources().getString(R.string.view_average_fuel_consumption_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_average_fuel_consumption_key), avgFuelWidget);

        // Holds three inputs: electric units are formulas on var0, volume per distance units on
        // var1 and volume per hour units on var2, so the selected unit decides which item of the
        // event is shown.
        instantConsumptionWidget = new ValueWidget(rootView, getResources().getString(R.string.view_instant_consumption_key), -999.0, 999.0, 10, false);
        instantConsumptionWidget.addValue("kWh/100km", "var0", 1, false);
        instantConsumptionWidget.addValue("kWh/km", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_KM.getFactor(), 1, false);
        instantConsumptionWidget.addValue("kWh/100mi", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_100MI.getFactor(), 1, false);
        instantConsumptionWidget.addValue("kWh/mi", "var0*" + UnitConversion.KILOWATTHOUR_PER_100KM_TO_KILOWATTHOUR_PER_MI.getFactor(), 1, false);
        instantConsumptionWidget.addValue("km/kWh", UnitConversion.KILOWATTHOUR_PER_100KM_TO_KM_PER_KILOWATTHOUR.getFactor() + "/var0", 1, false);
        instantConsumptionWidget.addValue("mpkWh", UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_KILLOWATHOUR.getFactor() + "/var0", 1, false);
        instantConsumptionWidget.addValue("MPGe", UnitConversion.KILOWATTHOUR_PER_100KM_TO_MILES_PER_GALLON_EQUIVALENT.getFactor() + "/var0", 1, false);
        instantConsumptionWidget.addValue("L/100km", "var1", 1, false);
        instantConsumptionWidget.addValue("km/L", UnitConversion.LITER_PER_100KM_TO_KM_PER_LITER.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("mi/L", UnitConversion.LITER_PER_100KM_TO_MILES_PER_LITER.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("mpg", UnitConversion.LITER_PER_100KM_TO_UK_MILES_PER_GALLON.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("mpgUS", UnitConversion.LITER_PER_100KM_TO_US_MILES_PER_GALLON.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("km/gal", UnitConversion.LITER_PER_100KM_TO_KM_PER_UK_GALLON.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("km/USgal", UnitConversion.LITER_PER_100KM_TO_KM_PER_US_GALLON.getFactor() + "/var1", 1, false);
        instantConsumptionWidget.addValue("L/h", "var2", 1, false);
        instantConsumptionWidget.addValue("gal/h", "var2*" + UnitConversion.LITER_TO_UK_GALLON.getFactor(), 1, false);
        instantConsumptionWidget.addValue("USgal/h", "var2*" + UnitConversion.LITER_TO_US_GALLON.getFactor(), 1, false);
        // Starts on the unit the average electricity widget shows rather than on a saved instant
        // unit, matching the electric mode.
        instantConsumptionWidget.select(avgElectricityWidget.getUnit());
        widgetsByKey.put(getResources().getString(R.string.view_instant_consumption_key), instantConsumptionWidget);

        // Height units are shown with no decimals; feet come from multiplying metres by a factor.
        climbWidget = new ValueWidget(rootView, getResources().getString(R.string.view_climb_key), 0.0, 9999.0);
        climbWidget.addValue("m", "var0", 0, false);
        climbWidget.addValue("ft", "var0*" + UnitConversion.METER_TO_FEET.getFactor(), 0, false);
        climbWidget.select(prefs.getString(getResources().getString(R.string.view_climb_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_climb_key), climbWidget);

        descentWidget = new ValueWidget(rootView, getResources().getString(R.string.view_descent_key), 0.0, 9999.0);
        descentWidget.addValue("m", "var0", 0, false);
        descentWidget.addValue("ft", "var0*" + UnitConversion.METER_TO_FEET.getFactor(), 0, false);
        descentWidget.select(prefs.getString(getResources().getString(R.string.view_descent_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_descent_key), descentWidget);

        // Average and maximum speed share the same two units, which the unit handler keeps in step
        // in the gauge layout.
        avgSpeedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_average_speed_key), 0.0, 999.0);
        avgSpeedWidget.addValue("km/h", "var0", 0, false);
        avgSpeedWidget.addValue("mph", "var0*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), 0, false);
        avgSpeedWidget.select(prefs.getString(getResources().getString(R.string.view_average_speed_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_average_speed_key), avgSpeedWidget);

        maxSpeedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_maximum_speed_key), 0.0, 999.0);
        maxSpeedWidget.addValue("km/h", "var0", 0, false);
        maxSpeedWidget.addValue("mph", "var0*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), 0, false);
        maxSpeedWidget.select(prefs.getString(getResources().getString(R.string.view_maximum_speed_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_maximum_speed_key), maxSpeedWidget);

        // Only the gauge layout has the eco score gauge, so the feature named ScGauge_Notches is
        // raised to the top there alone.
        if (showWidgets) {
            ((ScLinearGauge) rootView.findViewById(R.id.wlgTripEcoScore)).bringOnTop("ScGauge_Notches");
        }
    }

    /**
     * Runs before onViewCreated and sets prefs and rootView, both needed there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        prefs.getString(getResources().getString(R.string.pref_other_units_option_key), "0");

        // The choice is made once per view; changing the option takes effect only when the view is
        // created again.
        showWidgets = prefs.getBoolean(getResources().getString(R.string.pref_other_show_widgets_option_key), false);
        int layout = showWidgets ? R.layout.fragment_trip_w : R.layout.fragment_trip;

        // Not attached here, the fragment host attaches the returned view to the container.
        rootView = inflater.inflate(layout, container, false);

        return rootView;
    }

    /**
     * Applies only to flags with empty text. Every TextView, ImageView and gauge anywhere in the
     * tree is dimmed to 0.4 alpha when the flag is disabled and set back to full alpha when
     * enabled.
     */
    @Subscribe
    public void onEvent(OptionFlag flag) {
        if (!flag.getText().equals(""))
            return;

        // Walks the whole tree, not just direct children, since the views sit in nested groups.
        List<View> list = getAllChildViews((ViewGroup) rootView);

        for (View view : list) {
            if (view instanceof TextView || view instanceof ImageView || view instanceof ScLinearGauge || view instanceof ScArcGauge) {
                view.setAlpha(flag.getEnabled() ? 1.0F : 0.4F);
            }
        }
    }

    /**
     * A true flag zeroes the running values, so the next gauge scales start fresh; for example the
     * maximum speed can drop again. Text already shown is left as is.
     */
    @Subscribe
    public void onEvent(FlagHolder holder) {

        if (holder.getFlag()) {
            eRegeneratedPercent = 0;
            glidePercent = 0;
            avgSpeedValue = 0.0;
            maxSpeedValue = 0;
            climbValue = 0;
            descentValue = 0;
        }
    }

    /**
     * The result name is both the view tag and the widget key, and items[0] holds the value, with
     * "-9999" meaning no value. A tagged text view is updated and may flash; afterwards, in the
     * gauge layout, the matching gauge is redrawn, so one event can do both.
     */
    @Subscribe()
    public void onEvent(StringArrayResult result) {
        View view = rootView.findViewWithTag(result.getName());

        if (view != null) {
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // Taken before the update so a change is caught on the widget path as well as the
                // plain text path.
                String valueBefore = tv.getText().toString();

                if (widgetsByKey.containsKey(result.getName())) {
                    ValueWidget vw = widgetsByKey.get(result.getName());
                    // The widget gets every item, which is what lets the instant widget switch
                    // between var0, var1 and var2.
                    vw.setVariablesFromStrings(result.getItems());
                } else {
                    // Untracked values are shown as text directly, with the "-9999" sentinel
                    // turned into a dash.
                    tv.setText(result.getItems()[0].equals("-9999") ? getResources().getText(R.string.text_dash) : result.getItems()[0]);
                }
                String valueAfter = tv.getText().toString();

                // A changed value flashes only when the result is enabled.
                if (result.getEnabled()) { // Animate if value has changed
                    if (!valueBefore.equals(valueAfter)) {
                        int highlightColor = getResources().getColor(R.color.LightTeal);

                        // Skipped while already at the highlight colour, so a new change during a
                        // flash does not start a second animation from the teal.
                        if (tv.getCurrentTextColor() != highlightColor) {
                            ValueAnimator colorAnimator = ObjectAnimator.ofInt(tv, "TextColor",
                                    tv.getCurrentTextColor(), highlightColor);
                            // One repeat in reverse takes the colour to teal and back, 250 ms each
                            // way, 500 ms in all.
                            colorAnimator.setDuration(250);
                            colorAnimator.setEvaluator(new ArgbEvaluator());
                            colorAnimator.setRepeatCount(1);
                            colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
                            colorAnimator.start();
                        }
                    }
                }
            }
        } else {
            // In the plain layout the eco score has no tagged view and drives the five leaf icons
            // instead.
            if (!showWidgets && result.getName().equals("TRIP_ECO_SCORE")) {
                // Unparseable text becomes 0, which leaves every leaf at 0.2.
                float value = NumberUtils.parseFloatOr(result.getItems()[0], 0.0F); // scale from 0 to 5

                // Leaf n is full at a score of n or more, 0.6 from n minus 0.5, otherwise 0.2,
                // except that leaf 5 is full only at exactly 5. A score of 3.7 gives leaves 1 to 3
                // full, leaf 4 at 0.6 and leaf 5 at 0.2.
                var leaf5_alpha = value == 5.0F ? 1.0F : (value >= 4.5F ? 0.6F : 0.2F);
                var leaf4_alpha = value >= 4.0F ? 1.0F : (value >= 3.5F ? 0.6F : 0.2F);
                var leaf3_alpha = value >= 3.0F ? 1.0F : (value >= 2.5F ? 0.6F : 0.2F);
                var leaf2_alpha = value >= 2.0F ? 1.0F : (value >= 1.5F ? 0.6F : 0.2F);
                var leaf1_alpha = value >= 1.0F ? 1.0F : (value >= 0.5F ? 0.6F : 0.2F);

                leaf1.setAlpha(leaf1_alpha);
                leaf2.setAlpha(leaf2_alpha);
                leaf3.setAlpha(leaf3_alpha);
                leaf4.setAlpha(leaf4_alpha);
                leaf5.setAlpha(leaf5_alpha);
            }
        }

        // Runs whether or not a tagged view was found above; each name maps to a gauge by id.
        if (showWidgets) {

            if (result.getName().equals("TRIP_ELECTRIC_PERCENT")) {
                view = rootView.findViewById(R.id.wagTripElectricPercent);
                // The fraction is dropped, so 57.9 shows as 57.
                int valueEp = (int) NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);
                ((ScArcGauge) view).setHighValue(valueEp);
            } else if (result.getName().equals("TRIP_GLIDE_PERCENT")) {
                view = rootView.findViewById(R.id.wagTripGlidePercent);
                double valueG = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);
                // Stored before the redraw so both arcs use the new sum; with glide 25 and
                // regenerated 15 each arc has a maximum of 40.
                glidePercent = valueG;
                ((ScArcGauge) view).setHighValue((int) glidePercent, 0, (int) (eRegeneratedPercent + glidePercent));
                ((ScArcGauge) rootView.findViewById(R.id.wagTripERegeneratedPercent)).setHighValue((int) eRegeneratedPercent, 0, (int) (glidePercent + eRegeneratedPercent));
            } else if (result.getName().equals("TRIP_EREGENERATED_PERCENT")) {
                view = rootView.findViewById(R.id.wagTripERegeneratedPercent);
                // Mirrors the glide branch: store first, then redraw both arcs on the common sum.
                double valueEr = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);
                eRegeneratedPercent = valueEr;
                ((ScArcGauge) view).setHighValue((int) eRegeneratedPercent, 0, (int) (glidePercent + eRegeneratedPercent));
                ((ScArcGauge) rootView.findViewById(R.id.wagTripGlidePercent)).setHighValue((int) glidePercent, 0, (int) (eRegeneratedPercent + glidePercent));
            } else if (result.getName().equals("TRIP_ECO_SCORE")) {
                view = rootView.findViewById(R.id.wlgTripEcoScore);

                double value = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0); // scale from 0 to 5

                // Maps the 0 to 5 score onto the 0 to 50 gauge, for example 3.74 becomes 37.4 and
                // then 37.
                value = (int) NumberUtils.round(value * 10, 0L);
                ((ScLinearGauge) view).setHighValue((int) value, 0, 50);
            } else if (result.getName().equals(getString(R.string.view_average_electricity_consumption_key))) {
                // The sentinel leaves the gauge as it was.
                if (!result.getItems()[0].equals("-9999")) {
                    ScLinearGauge gauge = (ScLinearGauge) rootView.findViewById(R.id.wlgAverageElectricityConsumption);

                    float value = NumberUtils.parseFloatOr(result.getItems()[0], 0.0F);

                    // The sign only picks the colour, green for zero or more and teal below zero;
                    // the length uses the absolute value.
                    if (value >= 0) {
                        gauge.setProgressColors(new int[]{getResources().getColor(R.color.Green)});
                    } else {
                        gauge.setProgressColors(new int[]{getResources().getColor(R.color.LightTeal)});
                    }

                    // Works out to twice the absolute value, so 25 kWh/100km draws 50 and -10
                    // draws 20.
                    float witdh = Math.abs(value) * 10.0F / 500.0F;
                    witdh = witdh * 100.0F;
                    gauge.setHighValue(witdh);
                }
            } else if (result.getName().equals(getString(R.string.view_instant_consumption_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScLinearGauge gauge = (ScLinearGauge) rootView.findViewById(R.id.wlgInstantConsumption);

                    float value;

                    // In electric mode items[0] feeds the gauge with the same colour and scale as
                    // the electric average.
                    if (!showAlternateUnits) {
                        value = NumberUtils.parseFloatOr(result.getItems()[0], 0.0F);
                        if (value >= 0) {
                            gauge.setProgressColors(new int[]{getResources().getColor(R.color.Green)});
                        } else {
                            gauge.setProgressColors(new int[]{getResources().getColor(R.color.LightTeal)});
                        }
                        float witdh = Math.abs(value) * 10.0F / 500.0F;
                        witdh = witdh * 100.0F;
                        gauge.setHighValue(witdh);
                    } else {
                        // In fuel mode items[1] is used, always orange, at five times its absolute
                        // value, so 6 draws 30.
                        value = NumberUtils.parseFloatOr(result.getItems()[1], 0.0F);
                        gauge.setProgressColors(new int[]{getResources().getColor(R.color.MediumLightOrange)});
                        float witdh = Math.abs(value) * 10.0F / 200.0F;
                        witdh = witdh * 100.0F;
                        gauge.setHighValue(witdh);
                    }
                }
            } else if (result.getName().equals(getString(R.string.view_average_fuel_consumption_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScLinearGauge gauge = (ScLinearGauge) rootView.findViewById(R.id.wlgAverageFuelConsumption);

                    float value;
                    value = NumberUtils.parseFloatOr(result.getItems()[0], 0.0F);
                    // Five times the absolute value, so 7.2 draws 36.
                    float witdh = Math.abs(value) * 10.0F / 200.0F;
                    witdh = witdh * 100.0F;
                    gauge.setHighValue(witdh);
                }
            } else if (result.getName().equals(getString(R.string.view_maximum_speed_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScArcGauge gauge = (ScArcGauge) rootView.findViewById(R.id.wagSpeed);

                    // Unparseable text becomes 0, which cannot lower the running maximum.
                    int value = NumberUtils.parseIntOr(result.getItems()[0], 0);

                    // Both speed keys redraw the same arc: the average times ten against the
                    // running maximum times ten, so average 52.5 and maximum 130 give 525 of 1300.
                    maxSpeedValue = Math.max(value, maxSpeedValue);
                    gauge.setHighValue((int) (avgSpeedValue * 10), 0, maxSpeedValue * 10);
                }
            } else if (result.getName().equals(getString(R.string.view_average_speed_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScArcGauge gauge = (ScArcGauge) rootView.findViewById(R.id.wagSpeed);

                    double value = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);

                    // Stored so the next maximum speed event redraws with it.
                    avgSpeedValue = value;
                    gauge.setHighValue((int) (avgSpeedValue * 10), 0, maxSpeedValue * 10);
                }
            } else if (result.getName().equals(getString(R.string.view_climb_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScArcGauge gauge = (ScArcGauge) rootView.findViewById(R.id.wagClimb);

                    // Climb and descent redraw both arcs on their sum; 120 and 80 draw as 120 of
                    // 200 and 80 of 200.
                    int value = (int) NumberUtils.parseIntOr(result.getItems()[0], 0);

                    climbValue = value;
                    gauge.setHighValue(climbValue, 0, climbValue + descentValue);
                    ((ScArcGauge) rootView.findViewById(R.id.wagDescent)).setHighValue(descentValue, 0, climbValue + descentValue);
                }
            } else if (result.getName().equals(getString(R.string.view_descent_key))) {
                if (!result.getItems()[0].equals("-9999")) {
                    ScArcGauge gauge = (ScArcGauge) rootView.findViewById(R.id.wagDescent);

                    int value = (int) NumberUtils.parseIntOr(result.getItems()[0], 0);

                    // Stored before the redraw so both arcs use the new sum.
                    descentValue = value;
                    gauge.setHighValue(descentValue, 0, climbValue + descentValue);
                    ((ScArcGauge) rootView.findViewById(R.id.wagClimb)).setHighValue(climbValue, 0, climbValue + descentValue);
                }
            }
        }
    }

    /**
     * The first item names the statistic and the third is the unit chosen. Nothing happens unless
     * a tagged TextView exists and the name is in widgetsByKey.
     */
    @Subscribe
    public void onEvent(StringTriple result) {
        View view = rootView.findViewWithTag(result.getFirst());

        if (view != null) {
            if (view instanceof TextView) {
                if (widgetsByKey.containsKey(result.getFirst())) {
                    // The instant consumption widget follows the unit of the average widget currently shown
                    if (result.getFirst().equals(getResources().getString(R.string.view_average_electricity_consumption_key))) {
                        // A new electric average unit is passed to the instant widget and saved
                        // under its key only while that widget is in electric mode.
                        if (!showAlternateUnits) {
                            instantConsumptionWidget.select(result.getThird());
                            prefs.edit().putString(getResources().getString(R.string.view_instant_consumption_key), result.getThird()).apply();
                        }
                    } else if (result.getFirst().equals(getResources().getString(R.string.view_average_fuel_consumption_key))) {
                        // Likewise, a new fuel average unit reaches the instant widget only while
                        // it is in fuel mode.
                        if (showAlternateUnits) {
                            instantConsumptionWidget.select(result.getThird());
                            prefs.edit().putString(getResources().getString(R.string.view_instant_consumption_key), result.getThird()).apply();
                        }
                    }

                    // In the gauge layout each pair shares a gauge, so the partner widget takes
                    // the same unit and saves it; the named widget itself is updated further down,
                    // leaving both on one unit.
                    if (showWidgets) {
                        if (result.getFirst().equals(getResources().getString(R.string.view_maximum_speed_key)) ||
                                result.getFirst().equals(getResources().getString(R.string.view_average_speed_key))) {

                            // Maximum speed is not the named key here, so the partner is maximum
                            // speed; otherwise it is average speed.
                            if (!result.getFirst().equals(getResources().getString(R.string.view_maximum_speed_key))) {
                                maxSpeedWidget.select(result.getThird());
                                prefs.edit().putString(getResources().getString(R.string.view_maximum_speed_key), result.getThird()).apply();
                            } else {
                                avgSpeedWidget.select(result.getThird());
                                prefs.edit().putString(getResources().getString(R.string.view_average_speed_key), result.getThird()).apply();
                            }
                        } else if (result.getFirst().equals(getResources().getString(R.string.view_climb_key)) ||
                                result.getFirst().equals(getResources().getString(R.string.view_descent_key))) {

                            // When descent is named, climb is the partner, and the reverse.
                            if (!result.getFirst().equals(getResources().getString(R.string.view_climb_key))) {
                                climbWidget.select(result.getThird());
                                prefs.edit().putString(getResources().getString(R.string.view_climb_key), result.getThird()).apply();
                            } else {
                                descentWidget.select(result.getThird());
                                prefs.edit().putString(getResources().getString(R.string.view_descent_key), result.getThird()).apply();
                            }
                        }
                    }

                    if (result.getFirst().equals(getResources().getString(R.string.view_instant_consumption_key))) {
                        // Choosing kWh/100km keeps electric mode and any other unit turns on fuel
                        // mode. The unit applied is then the current unit of the matching average
                        // widget, not the unit in the event.
                        showAlternateUnits = !result.getThird().equals("kWh/100km");

                        String unit;
                        unit = showAlternateUnits ? avgFuelWidget.getUnit() : avgElectricityWidget.getUnit();

                        instantConsumptionWidget.select(unit);
                        prefs.edit().putString(getResources().getString(R.string.view_instant_consumption_key), unit).apply();
                    } else {
                        // Every other key selects the unit on its own widget and keeps it under
                        // its own key.
                        ValueWidget vw = widgetsByKey.get(result.getFirst());
                        // Widgets are looked up by key, so a key present in widgetsByKey always
                        // finds its widget here.
                        vw.select(result.getThird());
                        prefs.edit().putString(result.getFirst(), result.getThird()).apply();
                        // Clears the stored sticky StringTriple once the unit has been applied and
                        // saved.
                        EventBus.getDefault().removeStickyEvent(StringTriple.class);
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Pairs with the registration in onResume, so no events are handled while the fragment is
     * paused and the shown values may lag until the next event.
     */
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Depth-first, each child placed before its own descendants; the view passed in is not
     * included and a view that is not a group gives an empty list. A root holding A, which holds
     * B, and then C yields A, B, C.
     */
    public List<View> getAllChildViews(View view) {
        List<View> result = new ArrayList<View>();

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View child = viewGroup.getChildAt(i);

                result.add(child);
                result.addAll(getAllChildViews(child));
            }
        }
        return result;
    }

    /**
     * Registers only once the view and widgets from onViewCreated exist, which every handler
     * relies on.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
