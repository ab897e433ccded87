/*
 * Shows battery statistics in a fragment whose values arrive as EventBus events while it is
 * resumed. onCreateView chooses one of two layouts and keeps the root view and preferences, and
 * onViewCreated then binds one ValueWidget per tagged value view, restoring each widget's saved
 * choice. StringArrayResult events update the tagged text views (through the widget when one is
 * registered) and, when gauges are shown, move linear and arc gauges against running extremes held
 * in fields. FlagHolder resets those extremes, OptionFlag dims views, and StringTriple switches a
 * widget's choice and stores it.
 */
package phev.watchdog.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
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
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.widget.ValueWidget;

public class BatteryStatusFragment extends Fragment {
    /**
     * Assigned in onCreateView and read by onViewCreated and the StringTriple handler, so the view
     * must be created before either of those runs.
     */
    private SharedPreferences prefs;
    /**
     * One per fragment, so it goes with the fragment. Each onViewCreated overwrites the entries
     * with widgets bound to the newest rootView. A key present here makes onEvent hand values to
     * the widget instead of setting text directly.
     */
    private HashMap<String, ValueWidget> widgetsByKey = new HashMap<>();

    /**
     * Each one is bound to rootView in onViewCreated and is also reachable through widgetsByKey
     * under its tag key.
     */
    private ValueWidget batteryChargedAcDcWidget;
    private ValueWidget batteryChargedDcDcWidget;
    private ValueWidget batteryChargedDischargedWidget;
    private ValueWidget batteryRechargedWidget;
    private ValueWidget batteryRechargedDiffWidget;
    private ValueWidget minModuleTempWidget;
    private ValueWidget maxModuleTempWidget;
    private ValueWidget minCellVoltageWidget;
    private ValueWidget maxCellVoltageWidget;
    private ValueWidget minModuleTempIdWidget;
    private ValueWidget maxModuleTempIdWidget;
    private ValueWidget minCellVoltageIdWidget;
    private ValueWidget maxCellVoltageIdWidget;
    private ValueWidget cellAvgVoltageWidget;
    private ValueWidget targetCellVoltageWidget;
    private ValueWidget cellMaxDiffVoltWidget;

    /**
     * Running extremes for the gauges. They start at ±9999 so that the first real reading replaces
     * both the minimum and the maximum, and a true FlagHolder event restores these starting
     * values.
     */
    private float minModuleTemp = 9999f;
    private float maxModuleTemp = -9999f;
    private float minCellVoltage = 9999f;
    private float maxCellVoltage = -9999f;
    private double maxCellAvgVoltage = -9999f;
    private double maxTargetCellVoltage = -9999f;
    private double maxCellMaxDiff = -9999f;

    /**
     * Kept from onCreateView because every event handler looks its views up from here rather than
     * from the fragment.
     */
    private View rootView;
    /**
     * Read once per view creation. It picks the layout and later gates every gauge update in the
     * StringArrayResult handler.
     */
    private boolean showWidgets = false;

    public BatteryStatusFragment() {
        super();
        DebugLogger.getInstance();
    }

    /**
     * Takes no arguments, so a plain constructor call is enough.
     */
    public static BatteryStatusFragment newInstance() {
        BatteryStatusFragment fragment = new BatteryStatusFragment();
        return fragment;
    }

    @Override
    public void onPause() {
        // Unregistering here and registering in onResume limits event delivery to the resumed
        // state, when rootView and the widgets already exist.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
        Create the value widgets and restore their saved values
         */
        batteryChargedAcDcWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_charged_acdc_key), -99.0, 9999.0);
        // The unit formulas use numbered variables. For example, with var0=5000 and var1=300 the
        // MWH entry gives 5000*300/1000/1000 = 1.5, and with var2=40000 the % entry gives
        // 5000/40000*100 = 12.5.
        batteryChargedAcDcWidget.addValue("kAh", "var0/1000", 1, false);
        batteryChargedAcDcWidget.addValue("MWH", "var0*var1/1000/1000", 1, false);
        batteryChargedAcDcWidget.addValue("%", "var0/var2*100", 1, false);
        // When no choice has been saved under the key, null is passed and the widget's own default
        // applies.
        batteryChargedAcDcWidget.select(prefs.getString(getResources().getString(R.string.view_battery_charged_acdc_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_charged_acdc_key), batteryChargedAcDcWidget);

        batteryChargedDcDcWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_charged_dcdc_key), -99.0, 9999.0);
        batteryChargedDcDcWidget.addValue("kAh", "var0/1000", 1, false);
        batteryChargedDcDcWidget.addValue("MWH", "var0*var1/1000/1000", 1, false);
        batteryChargedDcDcWidget.addValue("%", "var0/var2*100", 1, false);
        batteryChargedDcDcWidget.select(prefs.getString(getResources().getString(R.string.view_battery_charged_dcdc_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_charged_dcdc_key), batteryChargedDcDcWidget);

        batteryChargedDischargedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_charged_discharged_key), -99.0, 9999.0);
        batteryChargedDischargedWidget.addValue("kAh", "var0/1000", 1, false);
        batteryChargedDischargedWidget.addValue("MWH", "var0*var1/1000/1000", 1, false);
        batteryChargedDischargedWidget.addValue("%", "var0/var2*100", 1, false);
        batteryChargedDischargedWidget.select(prefs.getString(getResources().getString(R.string.view_battery_charged_discharged_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_charged_discharged_key), batteryChargedDischargedWidget);

        batteryRechargedWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_recharged_key), -99.0, 99.0);
        batteryRechargedWidget.addValue("Ah", "var0", 1, false);
        batteryRechargedWidget.addValue("kWh", "var1", 1, false);
        batteryRechargedWidget.select(prefs.getString(getResources().getString(R.string.view_battery_recharged_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_recharged_key), batteryRechargedWidget);

        batteryRechargedDiffWidget = new ValueWidget(rootView, getResources().getString(R.string.view_battery_recharged_diff_key), -99.0, 99.0);
        // Uses the same unit formulas as the recharged widget, but with the last flag set to true.
        batteryRechargedDiffWidget.addValue("Ah", "var0", 1, true);
        batteryRechargedDiffWidget.addValue("kWh", "var1", 1, true);
        batteryRechargedDiffWidget.select(prefs.getString(getResources().getString(R.string.view_battery_recharged_diff_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_battery_recharged_diff_key), batteryRechargedDiffWidget);

        minModuleTempWidget = new ValueWidget(rootView, getResources().getString(R.string.view_min_module_temperature_key), -999.0, 999.0);
        minModuleTempWidget.addValue("\u00B0C", "var0", 1, false);
        // For example, a reading of 25 in the first unit gives 25*9/5+32 = 77 in the second.
        minModuleTempWidget.addValue("\u00B0F", "var0*9/5+32", 1, false);
        minModuleTempWidget.select(prefs.getString(getResources().getString(R.string.view_min_module_temperature_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_min_module_temperature_key), minModuleTempWidget);

        maxModuleTempWidget = new ValueWidget(rootView, getResources().getString(R.string.view_max_module_temperature_key),  -999.0, 999.0);
        maxModuleTempWidget.addValue("\u00B0C", "var0", 1, false);
        maxModuleTempWidget.addValue("\u00B0F", "var0*9/5+32", 1, false);
        maxModuleTempWidget.select(prefs.getString(getResources().getString(R.string.view_max_module_temperature_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_max_module_temperature_key), maxModuleTempWidget);

        minModuleTempIdWidget = new ValueWidget(rootView, getResources().getString(R.string.view_min_module_temperature_id_key), 0.0, 99.0);
        // Identifier widgets pass 0 where the value widgets pass 1 or 3.
        minModuleTempIdWidget.addValueFull("#", "var0", "", 0, false, true, false);
        minModuleTempIdWidget.select(prefs.getString(getResources().getString(R.string.view_min_module_temperature_id_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_min_module_temperature_id_key), minModuleTempIdWidget);

        maxModuleTempIdWidget = new ValueWidget(rootView, getResources().getString(R.string.view_max_module_temperature_id_key), 0.0, 99.0);
        maxModuleTempIdWidget.addValueFull("#", "var0", "", 0, false, true, false);
        maxModuleTempIdWidget.select(prefs.getString(getResources().getString(R.string.view_max_module_temperature_id_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_max_module_temperature_id_key), maxModuleTempIdWidget);

        minCellVoltageWidget = new ValueWidget(rootView, getResources().getString(R.string.view_min_cell_voltage_key), 0.0, 9.0);
        minCellVoltageWidget.addValue("V", "var0", 3, false);
        minCellVoltageWidget.select(prefs.getString(getResources().getString(R.string.view_min_cell_voltage_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_min_cell_voltage_key), minCellVoltageWidget);

        maxCellVoltageWidget = new ValueWidget(rootView, getResources().getString(R.string.view_max_cell_voltage_key), 0.0, 9.0);
        maxCellVoltageWidget.addValue("V", "var0", 3, false);
        maxCellVoltageWidget.select(prefs.getString(getResources().getString(R.string.view_max_cell_voltage_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_max_cell_voltage_key), maxCellVoltageWidget);

        minCellVoltageIdWidget = new ValueWidget(rootView, getResources().getString(R.string.view_min_cell_voltage_id_key), -99.0, 99.0);
        minCellVoltageIdWidget.addValueFull("#", "var0", "", 0, false, true, false);
        minCellVoltageIdWidget.select(prefs.getString(getResources().getString(R.string.view_min_cell_voltage_id_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_min_cell_voltage_id_key), minCellVoltageIdWidget);

        maxCellVoltageIdWidget = new ValueWidget(rootView, getResources().getString(R.string.view_max_cell_voltage_id_key), -99.0, 99.0);
        maxCellVoltageIdWidget.addValueFull("#", "var0", "", 0, false, true, false);
        maxCellVoltageIdWidget.select(prefs.getString(getResources().getString(R.string.view_max_cell_voltage_id_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_max_cell_voltage_id_key), maxCellVoltageIdWidget);

        cellAvgVoltageWidget = new ValueWidget(rootView, getResources().getString(R.string.view_cell_avg_voltage_key), -99.0, 99.0);
        cellAvgVoltageWidget.addValue("V", "var0", 3, false);
        cellAvgVoltageWidget.select(prefs.getString(getResources().getString(R.string.view_cell_avg_voltage_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_cell_avg_voltage_key), cellAvgVoltageWidget);

        targetCellVoltageWidget = new ValueWidget(rootView, getResources().getString(R.string.view_target_cell_voltage_key), -99.0, 99.0);
        targetCellVoltageWidget.addValue("V", "var0", 3, false);
        targetCellVoltageWidget.select(prefs.getString(getResources().getString(R.string.view_target_cell_voltage_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_target_cell_voltage_key), targetCellVoltageWidget);

        cellMaxDiffVoltWidget = new ValueWidget(rootView, getResources().getString(R.string.view_cell_max_dif_volt_key), -99.0, 99.0);
        cellMaxDiffVoltWidget.addValue("V", "var0", 3, false);
        cellMaxDiffVoltWidget.select(prefs.getString(getResources().getString(R.string.view_cell_max_dif_volt_key), null));
        widgetsByKey.put(getResources().getString(R.string.view_cell_max_dif_volt_key), cellMaxDiffVoltWidget);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are fetched here, not in onViewCreated, because onViewCreated runs after
        // this method and reads them immediately.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        showWidgets = prefs.getBoolean(getResources().getString(R.string.pref_other_show_widgets_option_key), false);
        // Only the gauge layout is used with the gauge code further down, since the same flag
        // gates both.
        rootView = inflater.inflate((showWidgets) ? R.layout.fragment_cells_w : R.layout.fragment_cells, container, false);
        return rootView;
    }

    /**
     * Walks the tree depth first and lists each child before its own children, leaving out the
     * starting view. For a root holding A (which holds A1) and B, the result is [A, A1, B]. A view
     * that is not a ViewGroup yields an empty list.
     */
    public List<View> getAllChildViews(View view) {
        List<View> list = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                list.add(child);
                list.addAll(getAllChildViews(child));
            }
        }
        return list;
    }

    @Subscribe
    public void onEvent(final OptionFlag optionFlag) {
        // An empty text applies to the whole screen, and a named text applies only to its own
        // rows.
        if (optionFlag.getText().equals("")) {
            List<View> viewList = getAllChildViews((ViewGroup) rootView);
            final float alpha = (optionFlag.getEnabled()) ? 1f : 0.4f;
            for (View v: viewList) {
                // Only leaf views are dimmed, never their layouts, because alpha set on a parent
                // and again on its child would multiply (0.4 × 0.4).
                if (v instanceof TextView || v instanceof ImageView || v instanceof ScLinearGauge || v instanceof ScArcGauge) {
                    v.setAlpha(alpha);
                }
            }
        } else if (optionFlag.getText().equals("Kia/Hyundai")) {
            // The meaning is reversed here: an enabled flag dims the DC-DC charger row and a
            // disabled one restores it.
            final float alpha = (optionFlag.getEnabled()) ? 0.4f : 1f;
            rootView.findViewById(R.id.tvwChargerTotalDCDCLabel).setAlpha(alpha);
            // The value view is found by the same tag string that keys its widget.
            rootView.findViewWithTag(getResources().getString(R.string.view_battery_charged_dcdc_key)).setAlpha(alpha);
            rootView.findViewById(R.id.tvwChargerTotalDCDCUnit).setAlpha(alpha);
        }
    }

    @Subscribe
    public void onEvent(FlagHolder flag) {
        // A false flag leaves the extremes unchanged.
        if (flag.getFlag()) {
            minModuleTemp = 9999f;
            maxModuleTemp = -9999f;
            minCellVoltage = 9999f;
            maxCellVoltage = -9999f;

            maxCellAvgVoltage = -9999f;
            maxTargetCellVoltage = -9999f;
            maxCellMaxDiff = -9999f;
        }
    }

    @Subscribe
    public void onEvent(StringArrayResult arrayResult) {
        // Value views are tagged with the result name, so a name with no matching view skips the
        // text update but still reaches the gauge code below.
        View v = rootView.findViewWithTag(arrayResult.getName());
        if (v != null && v instanceof TextView) {
            TextView statusValue = (TextView) v;
            final String lastText = statusValue.getText().toString();
            if (widgetsByKey.containsKey(arrayResult.getName())) {
                widgetsByKey.get(arrayResult.getName()).setVariablesFromStrings(arrayResult.getItems());
            } else {
                // A first item of "-9999" stands for no reading and is shown as a dash.
                statusValue.setText((arrayResult.getItems()[0].equals("-9999") ? getResources().getText(R.string.text_dash) : arrayResult.getItems()[0]));
            }
            // The old text is captured before the update so that only a real change triggers the
            // flash.
            if (arrayResult.getEnabled()) {
                final String newText = statusValue.getText().toString();
                // The flash is not started while the colour is exactly LightTeal, for example at
                // the peak of a flash that is already running.
                if (!lastText.equals(newText) && statusValue.getCurrentTextColor() != getResources().getColor(R.color.LightTeal)) {
                    // ObjectAnimator drives setTextColor by name, and ArgbEvaluator blends the
                    // colour channels instead of the raw integers.
                    ValueAnimator valueAnimator = ObjectAnimator.ofInt(statusValue, "TextColor", statusValue.getCurrentTextColor(), getResources().getColor(R.color.LightTeal));
                    valueAnimator.setDuration(250L);
                    valueAnimator.setEvaluator(new ArgbEvaluator());
                    // One reversed repeat takes the colour to LightTeal over 250 ms and back over
                    // another 250 ms.
                    valueAnimator.setRepeatCount(1);
                    valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    valueAnimator.start();
                }
            }
        }
        if (this.showWidgets) {
            // Linear gauges show the reading as a percentage of the range seen so far
            if (arrayResult.getName().equals(getString(R.string.view_min_module_temperature_key)) && !arrayResult.getItems()[0].equals("-9999")) {
                ScLinearGauge wlgModulesTemp = (ScLinearGauge) rootView.findViewById(R.id.wlgModulesTemp);
                float currMinModuleTemp = (float) NumberUtils.parseIntOr(arrayResult.getItems()[0], 9999);
                minModuleTemp = Math.min(currMinModuleTemp, minModuleTemp);
                maxModuleTemp = Math.max(currMinModuleTemp, maxModuleTemp);
                // The percentage is computed only after both extremes have moved off their
                // starting values.
                if (minModuleTemp < 9999 && maxModuleTemp > -9999) {
                    // A zero span, as on the first reading or with constant readings, cannot be
                    // divided and shows the full band 0..100.
                    if ((maxModuleTemp - minModuleTemp) != 0f) {
                        // For example, with extremes 20 and 30 and a current minimum of 22,
                        // (22-20)/(30-20)*100 gives 20.
                        int percentageMinTemp = Math.round(((currMinModuleTemp - minModuleTemp) / (maxModuleTemp - minModuleTemp)) * 100);
                        // Keeps the high end at least 2 points above the new low end, capped at
                        // 100.
                        if (percentageMinTemp + 2 >= wlgModulesTemp.getHighValue()) {
                            wlgModulesTemp.setHighValue(Math.min(100, percentageMinTemp + 2));
                        }
                        if (percentageMinTemp < 100) {
                            wlgModulesTemp.setLowValue(Math.max(0, percentageMinTemp));
                        } else {
                            // A current minimum of 100% equals the running maximum, so the low end
                            // is held at 95 and a visible band remains.
                            wlgModulesTemp.setLowValue(Math.max(0, 95));
                        }
                    } else {
                        wlgModulesTemp.setLowValue(0f);
                        wlgModulesTemp.setHighValue(100f);
                    }
                }
            } else if (arrayResult.getName().equals(getString(R.string.view_max_module_temperature_key)) && !arrayResult.getItems()[0].equals("-9999")) {
                ScLinearGauge wlgModulesTemp = (ScLinearGauge) rootView.findViewById(R.id.wlgModulesTemp);
                float currMaxModuleTemp = (float) NumberUtils.parseIntOr(arrayResult.getItems()[0], 9999);
                minModuleTemp = Math.min(currMaxModuleTemp, minModuleTemp);
                maxModuleTemp = Math.max(currMaxModuleTemp, maxModuleTemp);
                if (minModuleTemp < 9999 && maxModuleTemp > -9999) {
                    if ((maxModuleTemp - minModuleTemp) != 0f) {
                        // For example, with extremes 20 and 30 and a current maximum of 28, the
                        // result is 80, which becomes the high end.
                        int percentageMaxTemp = Math.round(((currMaxModuleTemp - minModuleTemp) / (maxModuleTemp - minModuleTemp)) * 100);
                        // Mirrors the minimum branch by pushing the low end to at least 2 points
                        // below the high end, floored at 0.
                        if (percentageMaxTemp - 2 <= wlgModulesTemp.getLowValue()) {
                            wlgModulesTemp.setLowValue(Math.max(0, percentageMaxTemp - 2));
                        }
                        if (percentageMaxTemp > 0) {
                            wlgModulesTemp.setHighValue(Math.max(0, percentageMaxTemp));
                        } else {
                            // A 0% maximum would leave no band, so the high end is held at 5.
                            wlgModulesTemp.setHighValue(Math.max(0, 5));
                        }
                    } else {
                        wlgModulesTemp.setLowValue(0f);
                        wlgModulesTemp.setHighValue(100f);
                    }
                }
            } else if (arrayResult.getName().equals(getString(R.string.view_min_cell_voltage_key)) && !arrayResult.getItems()[0].equals("-9999.0")) {
                ScLinearGauge wlgCellsVoltage = (ScLinearGauge) rootView.findViewById(R.id.wlgCellsVoltage);
                float currCellMinVoltage = NumberUtils.parseFloatOr(arrayResult.getItems()[0], 9999f);
                minCellVoltage = Math.min(currCellMinVoltage, minCellVoltage);
                maxCellVoltage = Math.max(currCellMinVoltage, maxCellVoltage);
                if (minCellVoltage < 9999 && maxCellVoltage > -9999) {
                    if ((maxCellVoltage - minCellVoltage) != 0f) {
                        // Math.round returns an int here, which is widened to float and then cast
                        // back to int when the gauge is set.
                        float percentageMinVoltage = Math.round(((currCellMinVoltage - minCellVoltage) / (maxCellVoltage - minCellVoltage)) * 100);
                        if (percentageMinVoltage + 2 >= wlgCellsVoltage.getHighValue()) {
                            wlgCellsVoltage.setHighValue(Math.min(100, (int) percentageMinVoltage + 2));
                        }
                        if (percentageMinVoltage < 100) {
                            wlgCellsVoltage.setLowValue(Math.max(0, (int) percentageMinVoltage));
                        } else {
                            wlgCellsVoltage.setLowValue(Math.max(0, 95));
                        }
                    } else {
                        wlgCellsVoltage.setLowValue(0f);
                        wlgCellsVoltage.setHighValue(100f);
                    }
                }
            } else if (arrayResult.getName().equals(getString(R.string.view_max_cell_voltage_key)) && !arrayResult.getItems()[0].equals("-9999.0")) {
                ScLinearGauge wlgCellsVoltage = (ScLinearGauge) rootView.findViewById(R.id.wlgCellsVoltage);
                float currCellMaxVoltage = NumberUtils.parseFloatOr(arrayResult.getItems()[0], 9999f);
                minCellVoltage = Math.min(currCellMaxVoltage, minCellVoltage);
                maxCellVoltage = Math.max(currCellMaxVoltage, maxCellVoltage);
                if (minCellVoltage < 9999 && maxCellVoltage > -9999) {
                    if ((maxCellVoltage - minCellVoltage) != 0f) {
                        float percentageMaxVoltage = Math.round(((currCellMaxVoltage - minCellVoltage) / (maxCellVoltage - minCellVoltage)) * 100);
                        if (percentageMaxVoltage - 2 <= wlgCellsVoltage.getLowValue()) {
                            wlgCellsVoltage.setLowValue(Math.max(0, (int) percentageMaxVoltage - 2));
                        }
                        if (percentageMaxVoltage > 0) {
                            // Unlike the temperature branch, the high end here is capped at 100
                            // instead of floored at 0.
                            wlgCellsVoltage.setHighValue(Math.min(100, (int) percentageMaxVoltage));
                        } else {
                            wlgCellsVoltage.setHighValue(Math.min(100, 5));
                        }
                    } else {
                        wlgCellsVoltage.setLowValue(0f);
                        wlgCellsVoltage.setHighValue(100f);
                    }
                }
            } else if (arrayResult.getName().equals(getString(R.string.view_cell_avg_voltage_key)) && !arrayResult.getItems()[0].equals("-9999")) {
                ScArcGauge wagCellAvgVoltage = (ScArcGauge) rootView.findViewById(R.id.wagCellAvgVoltage);
                // If parsing fails the value -9999 is used, so the running maximum stays where it
                // was.
                maxCellAvgVoltage = Math.max(NumberUtils.parseDoubleOr(arrayResult.getItems()[0], -9999f), maxCellAvgVoltage);
                // Volts are scaled by 10 and truncated, e.g. 3.65 becomes 36, on a scale from 2.5 V
                // (25). The last argument takes the larger of the average and target maxima, so
                // both arcs share one scale.
                wagCellAvgVoltage.setHighValue(
                        (int) (NumberUtils.parseDoubleOr(arrayResult.getItems()[0], 0f) * 10),
                        25f,
                        (int) (Math.max(maxCellAvgVoltage * 10, maxTargetCellVoltage * 10))
                );
            } else if (arrayResult.getName().equals(getString(R.string.view_target_cell_voltage_key)) && !arrayResult.getItems()[0].equals("-9999")) {
                // Each arc redraws only when its own reading arrives, so a new shared maximum
                // reaches the other arc only with that arc's next reading.
                ScArcGauge wagCellTargetVoltage = (ScArcGauge) rootView.findViewById(R.id.wagCellTargetVoltage);
                // Until the first average reading arrives, maxCellAvgVoltage*10 stays near -99990,
                // so the target's own maximum sets the top of the scale.
                maxTargetCellVoltage = Math.max(NumberUtils.parseDoubleOr(arrayResult.getItems()[0], -9999f), maxTargetCellVoltage);
                wagCellTargetVoltage.setHighValue(
                        (int) (NumberUtils.parseDoubleOr(arrayResult.getItems()[0], 0f) * 10),
                        25f,
                        (int) (Math.max(maxCellAvgVoltage * 10, maxTargetCellVoltage * 10))
                );
            } else if (arrayResult.getName().equals(getString(R.string.view_cell_max_dif_volt_key)) && !arrayResult.getItems()[0].equals("-9999")) {
                // The difference is scaled by 1000 rather than 10. For example, 0.25 becomes 250
                // on a scale from 0 up to the running maximum, so a maximum of 0.5 gives a top of
                // 500.
                ScArcGauge wagCellMaxDiffVoltage = (ScArcGauge) rootView.findViewById(R.id.wagCellMaxDiffVoltage);
                maxCellMaxDiff = Math.max(NumberUtils.parseDoubleOr(arrayResult.getItems()[0], -9999f), maxCellMaxDiff);
                wagCellMaxDiffVoltage.setHighValue(
                        (int) (NumberUtils.parseDoubleOr(arrayResult.getItems()[0], 0f) * 1000),
                        0f,
                        (int) (maxCellMaxDiff * 1000)
                );
            }
        }
    }

    /**
     * Restores a registered widget from the third element, keyed by the first, and keeps the choice
     * under that key. It only acts when a TextView carries that tag.
     */
    @Subscribe
    public void onEvent(StringTriple event) {
        View v = rootView.findViewWithTag(event.getFirst());
        if (v != null && v instanceof TextView) {
            // A tag without a registered widget is ignored, and the sticky event is then left on
            // the bus.
            if (widgetsByKey.containsKey(event.getFirst())) {
                widgetsByKey.get(event.getFirst()).select(event.getThird());
                // Saved under the same key that onViewCreated passes to select, so the choice
                // survives the next view creation.
                prefs.edit().putString(event.getFirst(), event.getThird()).apply();
                // Clears the last sticky StringTriple from the default bus once it has been
                // applied.
                EventBus.getDefault().removeStickyEvent(StringTriple.class);
            }
        }
    }
}
