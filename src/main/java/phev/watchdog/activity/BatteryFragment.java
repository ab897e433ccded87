/*
 * Shows live battery readings from EventBus events, either as text fields or, when the widgets
 * option is set, as text plus arc and linear gauges. onCreateView loads preferences and inflates
 * one of two layouts into rootView; onViewCreated then binds a ValueWidget per preference key to
 * that view, so it must run after onCreateView. Events arrive only between onResume and onPause,
 * when the bus registration is active. The StringArrayResult handler updates text and gauges, and
 * shares six running totals with the FlagHolder handler, which resets them to the -9999 sentinel.
 * The StringTriple handler switches a widget's unit and stores the choice.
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
import com.sccomponents.widgets.ScGauge;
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

public class BatteryFragment extends Fragment {
    /**
     * One per fragment, so it goes with the fragment. Each onViewCreated replaces the entries
     * under the same preference keys with widgets bound to the newest rootView.
     */
    private HashMap<String, ValueWidget> widgetsByKey = new HashMap<>();
    /**
     * Set in onCreateView and read in onViewCreated to restore each widget's unit; the
     * StringTriple handler writes new unit choices back to it.
     */
    private SharedPreferences prefs;
    private ValueWidget capacityWidget;
    private ValueWidget socWidget;
    private ValueWidget sohWidget;
    private ValueWidget voltageWidget;
    private ValueWidget chargeWidget;
    private ValueWidget regeneratedWidget;
    private ValueWidget chargedWidget;
    private ValueWidget consumedWidget;
    private ValueWidget maxPowerInWidget;
    private ValueWidget maxPowerOutWidget;
    private ValueWidget coolFanPwmWidget;
    /**
     * Holds the inflated layout from onCreateView; every widget binding, tag lookup and gauge
     * lookup searches inside it.
     */
    private View rootView;
    // -9999 marks a value that has not been received yet
    private double regeneratedValue = -9999.0;
    private double chargedValue = -9999.0;
    private double consumedValue = -9999.0;
    private double maxPowerInValue = -9999.0;
    private double maxPowerOutValue = -9999.0;
    /**
     * Running maximum of voltage readings, used as the voltage gauge's upper bound; the sentinel
     * start lets the first reading become the maximum.
     */
    private double maxVoltageValue = -9999.0;
    /**
     * Read once per onCreateView; the gauge section of the StringArrayResult handler runs only
     * when it is true.
     */
    private boolean showWidgets = false;

    public BatteryFragment() {
        // The returned logger instance is not kept.
        DebugLogger.getInstance();
    }

    public static BatteryFragment newInstance() {
        // No arguments bundle is attached, so the fragment needs no restored arguments.
        BatteryFragment fragment = new BatteryFragment();
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        capacityWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_capacity_key), 0.0, 100.0);
        capacityWidget.addValue("Ah", "var0", 1, false);
        // kWh is var0 times var1 divided by 1000; for example var0 = 40 and var1 = 330 give 13.2.
        capacityWidget.addValue("kWh", "var0*var1/1000", 1, false);
        capacityWidget.select(prefs.getString(getResources().getString(R.string.view_battery_capacity_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_capacity_key), capacityWidget);

        socWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_soc_key), 0.0, 100.0);
        socWidget.addValue("%", "var0", 1, false);
        socWidget.select(prefs.getString(getResources().getString(R.string.view_battery_soc_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_soc_key), socWidget);

        chargeWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_charge_key), 0.0, 100.0);
        chargeWidget.addValue("Ah", "var0", 1, false);
        chargeWidget.addValue("kWh", "var0*var1/1000", 1, false);
        chargeWidget.select(prefs.getString(getResources().getString(R.string.view_battery_charge_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_charge_key), chargeWidget);

        sohWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_soh_key), 0.0, 150.0);
        sohWidget.addValue("%", "var0", 1, false);
        sohWidget.select(prefs.getString(getResources().getString(R.string.view_battery_soh_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_soh_key), sohWidget);

        voltageWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_voltage_key), 0.0, 400.0);
        voltageWidget.addValue("V", "var0", 1, false);
        voltageWidget.select(prefs.getString(getResources().getString(R.string.view_battery_voltage_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_voltage_key), voltageWidget);

        regeneratedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_regenerated_key), 0.0, 9999.0);
        regeneratedWidget.addValue("Ah", "var0", 1, false);
        // The kWh figure here is var1 as received, not computed from var0.
        regeneratedWidget.addValue("kWh", "var1", 1, false);
        regeneratedWidget.select(prefs.getString(getResources().getString(R.string.view_battery_regenerated_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_regenerated_key), regeneratedWidget);

        chargedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_charged_key), 0.0, 9999.0);
        chargedWidget.addValue("Ah", "var0", 1, false);
        chargedWidget.addValue("kWh", "var1", 1, false);
        chargedWidget.select(prefs.getString(getResources().getString(R.string.view_battery_charged_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_charged_key), chargedWidget);

        consumedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_consumed_key), 0.0, 9999.0);
        consumedWidget.addValue("Ah", "var0", 1, false);
        consumedWidget.addValue("kWh", "var1", 1, false);
        consumedWidget.select(prefs.getString(getResources().getString(R.string.view_battery_consumed_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_consumed_key), consumedWidget);

        maxPowerInWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_max_power_in_key), -9999.0, 0.0);
        maxPowerInWidget.addValue("kW", "var0", 1, true);
        // The formula is text, so the conversion factor enters it as its decimal string form.
        maxPowerInWidget.addValue("hp", "var0*" + String.valueOf(UnitConversion.KILOWATT_TO_HORSEPOWER.getFactor()), 1, true);
        maxPowerInWidget.select(prefs.getString(getResources().getString(R.string.view_battery_max_power_in_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_max_power_in_key), maxPowerInWidget);

        maxPowerOutWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_max_power_out_key), 0.0, 9999.0);
        maxPowerOutWidget.addValue("kW", "var0", 1, true);
        maxPowerOutWidget.addValue("hp", "var0*" + String.valueOf(UnitConversion.KILOWATT_TO_HORSEPOWER.getFactor()), 1, true);
        maxPowerOutWidget.select(prefs.getString(getResources().getString(R.string.view_battery_max_power_out_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_max_power_out_key), maxPowerOutWidget);

        coolFanPwmWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_cool_fan_pwm_out_key), -9999.0, 9999.0);
        coolFanPwmWidget.addValue("%", "var0", 1, false);
        coolFanPwmWidget.select(prefs.getString(getResources().getString(R.string.view_battery_cool_fan_pwm_out_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_cool_fan_pwm_out_key), coolFanPwmWidget);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Preferences come from the application context, so getActivity must be non-null here.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        showWidgets = prefs.getBoolean(getResources().getString(R.string.pref_other_show_widgets_option_key), false);

        // Only one layout is inflated, and it stays fixed until the view is created again; the
        // gauges looked up later are fetched only when showWidgets is true.
        rootView = (showWidgets ? inflater.inflate(R.layout.fragment_battery_w, container, false) :
                inflater.inflate(R.layout.fragment_battery, container, false));
        return rootView;
    }

    @Subscribe
    public void onEvent(OptionFlag opt) {
        if (opt.getText().equals("")) {
            List<View> views = collectChildViews((ViewGroup) rootView);
            float alpha = (opt.getEnabled())? 1.0f : 0.4f;

            for (View view : views) {
                if ((view instanceof TextView) || (view instanceof ImageView) ||
                    (view instanceof ScLinearGauge) || (view instanceof ScArcGauge)) {
                    view.setAlpha(alpha);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(FlagHolder holder) {
        if (holder.getFlag()) {
            regeneratedValue = -9999.0;
            chargedValue = -9999.0;
            consumedValue = -9999.0;
            maxPowerInValue = -9999.0;
            maxPowerOutValue = -9999.0;
            maxVoltageValue = -9999.0;
        }
    }

    @Subscribe
    public void onEvent(StringArrayResult result) {
        View view = rootView.findViewWithTag(result.getName());

        if ((view != null) && (view instanceof TextView)) {
            TextView tvDataField = (TextView)view;
            // The text is captured before the update so the flash fires only when the shown text
            // actually changes.
            String prevTextResult = tvDataField.getText().toString();

            if (widgetsByKey.containsKey(result.getName())) {
                widgetsByKey.get(result.getName()).setVariablesFromStrings(result.getItems());
            } else {
                tvDataField.setText(!result.getItems()[0].equals("-9999") ?
                        result.getItems()[0] : getResources().getText(R.string.text_dash));
            }

            String currentTextResult = tvDataField.getText().toString();

            if ((result.getEnabled()) && (!prevTextResult.equals(currentTextResult))) {
                final int originalColor = getResources().getColor(R.color.LightTeal);
                final int currentColor = tvDataField.getCurrentTextColor();

                // If the text is already LightTeal there is nothing to flash. Otherwise the colour
                // animates from the current colour to LightTeal and back: 250 ms each way, one
                // reverse repeat, so 500 ms in all.
                if (currentColor != originalColor) {
                    ValueAnimator animator = ObjectAnimator
                            .ofInt(tvDataField, "TextColor", currentColor, originalColor);

                    animator.setDuration(250);
                    // ArgbEvaluator blends each colour channel. A plain int evaluator would
                    // interpolate the packed colour number and pass through unrelated colours.
                    animator.setEvaluator(new ArgbEvaluator());
                    animator.setRepeatCount(1);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.start();
                }
            }
        }

        if ((showWidgets))  {
            if(result.getName().equals(getString(R.string.view_battery_soc_key))) {
                ScArcGauge wagBatterySOC = (ScArcGauge)rootView.findViewById(R.id.wagBatterySOC);

                // The gauge uses tenths over 0..1000, so 0..100 % maps at 0.1 resolution; "57.3"
                // becomes 573. Unparseable text falls back to 1.0, which gives 10.
                wagBatterySOC.setHighValue(Math.round(
                        NumberUtils.parseDoubleOr(result.getItems()[0], 1.0) * 10), 0.0f, 1000f);
            } else if(result.getName().equals(getString(R.string.view_battery_soh_key))) {
                ScArcGauge wagBatterySOH = (ScArcGauge)rootView.findViewById(R.id.wagBatterySOH);

                wagBatterySOH.setHighValue(Math.round(
                        NumberUtils.parseDoubleOr(result.getItems()[0], 1.0) * 10), 0.0f, 1000.0f);
            } else if(result.getName().equals(getString(R.string.view_battery_regenerated_key))) {
                ScLinearGauge wlgBatteryRegeneratedVSCharged = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryRegeneratedVSCharged);
                ScLinearGauge wlgBatteryChargedVSConsumed = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryChargedVSConsumed);

                // The sentinel check is true only for the first regenerated reading since creation
                // or a FlagHolder reset, so the bar colours are set once per cycle.
                if (regeneratedValue < -999.0) {
                    wlgBatteryRegeneratedVSCharged.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryRegeneratedVSCharged.setProgressColors(new int[] { getResources().getColor(R.color.Orange) });
                    wlgBatteryChargedVSConsumed.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryChargedVSConsumed.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
                }

                regeneratedValue = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);
                // Clamping turns the other totals' sentinels into 0 so they do not pull the sums
                // negative. This also ends their sentinel state.
                chargedValue = Math.max(0, chargedValue);
                consumedValue = Math.max(0, consumedValue);

                // The first bar shows charged out of charged plus regenerated, and the second
                // shows consumed out of all three, in tenths. For example, charged 12.5,
                // regenerated 3.2 and consumed 5.0 give 125 of 157, and 50 of 207.
                wlgBatteryRegeneratedVSCharged.setHighValue((int)(chargedValue * 10),
                    0, (int)((chargedValue + regeneratedValue) * 10));
                wlgBatteryChargedVSConsumed.setHighValue((int)(consumedValue * 10 ), 0,
                    (int)((chargedValue + regeneratedValue + consumedValue) * 10));
            } else if(result.getName().equals(getString(R.string.view_battery_charged_key))) {
                ScLinearGauge wlgBatteryRegeneratedVSCharged = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryRegeneratedVSCharged);
                ScLinearGauge wlgBatteryChargedVSConsumed = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryChargedVSConsumed);

                if (chargedValue < -999.0) {
                    wlgBatteryRegeneratedVSCharged.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryRegeneratedVSCharged.setProgressColors(new int[] { getResources().getColor(R.color.Orange) });
                    wlgBatteryChargedVSConsumed.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryChargedVSConsumed.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
                }

                regeneratedValue = Math.max(0, regeneratedValue);
                chargedValue = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);
                consumedValue = Math.max(0, consumedValue);

                wlgBatteryRegeneratedVSCharged.setHighValue((int)(chargedValue * 10),
                    0, (int)((chargedValue + regeneratedValue) * 10));
                wlgBatteryChargedVSConsumed.setHighValue((int)(consumedValue * 10),
                    0, (int)((chargedValue + regeneratedValue + consumedValue) * 10));
            } else if(result.getName().equals(getString(R.string.view_battery_consumed_key))) {
                ScLinearGauge wlgBatteryRegeneratedVSCharged = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryRegeneratedVSCharged);
                ScLinearGauge wlgBatteryChargedVSConsumed = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryChargedVSConsumed);

                // The clamps below end the sentinels of the other two totals, so the first bar is
                // coloured here too, as the regenerated and charged branches colour both bars.
                if (consumedValue < -999.0) {
                    wlgBatteryRegeneratedVSCharged.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryRegeneratedVSCharged.setProgressColors(new int[] { getResources().getColor(R.color.Orange) });
                    wlgBatteryChargedVSConsumed.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryChargedVSConsumed.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
                }

                regeneratedValue = Math.max(0, regeneratedValue);
                chargedValue = Math.max(0, chargedValue);
                consumedValue = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);

                // Only the second bar is refreshed here, because the first bar does not depend on
                // the consumed total.
                wlgBatteryChargedVSConsumed.setHighValue((int)(consumedValue * 10),
                    0, (int)((chargedValue + regeneratedValue + consumedValue) * 10));
            } else if(result.getName().equals(getString(R.string.view_battery_max_power_in_key))) {
                ScLinearGauge wlgBatteryMaxInVSMaxOut = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryMaxInVSMaxOut);

                if (maxPowerInValue < -999.0) {
                    wlgBatteryMaxInVSMaxOut.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryMaxInVSMaxOut.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
                }

                // Incoming power is stored as an absolute value, so -45.2 becomes 45.2. The bar
                // shows outgoing power as a share of in plus out: in 45.2 and out 60.0 give 600 of
                // 1052.
                maxPowerInValue = Math.abs(NumberUtils.parseDoubleOr(result.getItems()[0], 0.0));
                maxPowerOutValue = Math.max(0, maxPowerOutValue);

                wlgBatteryMaxInVSMaxOut.setHighValue((int)(maxPowerOutValue * 10),
                    0, (int)((maxPowerInValue + maxPowerOutValue) * 10));
            } else if(result.getName().equals(getString(R.string.view_battery_max_power_out_key))) {
                ScLinearGauge wlgBatteryMaxInVSMaxOut = (ScLinearGauge)rootView.findViewById(R.id.wlgBatteryMaxInVSMaxOut);

                if (maxPowerOutValue < -999.0) {
                    wlgBatteryMaxInVSMaxOut.setStrokeColors(new int[] { getResources().getColor(R.color.LightTeal) });
                    wlgBatteryMaxInVSMaxOut.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
                }

                maxPowerInValue = Math.max(0, maxPowerInValue);
                // Outgoing power is stored as parsed, without taking an absolute value.
                maxPowerOutValue = NumberUtils.parseDoubleOr(result.getItems()[0], 0.0);

                wlgBatteryMaxInVSMaxOut.setHighValue((int)(maxPowerOutValue * 10),
                    0, (int)((maxPowerInValue + maxPowerOutValue) * 10));
            } else if (result.getName().equals(getString(R.string.view_battery_voltage_key))) {
                ScArcGauge wagBatteryVoltage = (ScArcGauge)rootView.findViewById(R.id.wagBatteryVoltage);

                // Keeps the highest voltage seen and sets the gauge maximum to it, both in tenths.
                // For example, readings 320 then 310 leave the maximum at 320, so the gauge shows
                // 3100 of 3200.
                maxVoltageValue = Math.max(NumberUtils.parseDoubleOr(result.getItems()[0], 0.0), maxVoltageValue);
                wagBatteryVoltage.setHighValue((int)(NumberUtils.parseDoubleOr(result.getItems()[0], 0.0) * 10),
                        0, (int) (maxVoltageValue * 10));
            } else if (result.getName().equals(getString(R.string.view_battery_cool_fan_pwm_out_key))) {
                ScArcGauge wagBatteryCoolFanPWMOut = (ScArcGauge)rootView.findViewById(R.id.wagBatteryCoolFanPWMOut);

                // The fan output is scaled to tenths over a fixed 0..1000, so 42.5 % becomes 425.
                wagBatteryCoolFanPWMOut.setHighValue((int)(NumberUtils.parseDoubleOr(result.getItems()[0], 0.0) * 10),
                        0, 1000);
            }
        }
    }

    @Subscribe
    public void onEvent(StringTriple result) {
        // Acts only when this fragment's view holds a TextView tagged with the first element and a
        // widget is keyed by it; otherwise the event is ignored and stays on the bus.
        View view = rootView.findViewWithTag(result.getFirst());

        if ((view != null) && (view instanceof TextView)) {
            if (widgetsByKey.containsKey(result.getFirst())) {
                // The third element names the unit to select on the widget keyed by the first; the
                // choice is kept under that key.
                widgetsByKey.get(result.getFirst()).select(result.getThird());
                prefs.edit().putString(result.getFirst(), result.getThird()).apply();
                // Clears the stored sticky StringTriple from the bus once it has been applied
                // here.
                EventBus.getDefault().removeStickyEvent(StringTriple.class);
            }
        }
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Walks depth first, adding each child before its own descendants, and leaves out the view
     * passed in. For example, a root with children A (which holds A1) and B gives [A, A1, B]. A
     * view that is not a ViewGroup gives an empty list.
     */
    public List<View> collectChildViews(View view) {
        List<View> views = new ArrayList<>();

        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                views.add(child);
                views.addAll(collectChildViews(child));
            }
        }

        return views;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here, and unregistering in onPause, keeps one registration per resume.
        EventBus.getDefault().register(this);
    }
}
