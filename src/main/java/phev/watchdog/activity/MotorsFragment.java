/*
 * Shows live motor, generator and ratio readings and lets the user pick the unit each reading is
 * shown in. onCreateView inflates one of two layouts and loads preferences. onViewCreated then
 * builds a ValueWidget for each reading tag, restores its stored unit choice and registers it in
 * widgetMap. While the fragment is resumed it is registered on the default EventBus.
 * StringArrayResult events fill text views and, with the widget layout, arc gauges. StringTriple
 * events change and persist unit choices. OptionFlag events dim views, and FlagHolder resets the
 * running gauge maxima that several gauges share.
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

import app.model.FlagHolder;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.model.StringTriple;
import app.stats.NumberUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.widget.ValueWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment whose state (rootView, prefs, widgets, maxima) is rebuilt on each view creation, while
 * the event handlers read that state between onResume and onPause.
 */
public class MotorsFragment extends Fragment {

    public MotorsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory with no arguments, so nothing is put into a Bundle.
     */
    public static MotorsFragment newInstance() {
        return new MotorsFragment();
    }

    /**
     * Set in onCreateView and read by every event handler and by the widgets built in
     * onViewCreated.
     */
    private View rootView;
    /**
     * Default shared preferences; holds the show-widgets flag and each reading's selected unit
     * under the reading's view key.
     */
    private SharedPreferences prefs;

    private ValueWidget frontRatioWidget;
    private ValueWidget rearRatioWidget;

    private ValueWidget frontMotorRpmWidget;
    private ValueWidget frontMotorTorqueWidget;

    private ValueWidget rearMotorRpmWidget;
    private ValueWidget rearMotorTorqueWidget;

    private ValueWidget generatorRpmWidget;
    private ValueWidget generatorTorqueWidget;

    /**
     * Running maxima used as the top of the arc gauge ranges. maxRpm is shared by the front, rear
     * and generator rpm gauges, and maxTorque by both torque gauges and the generator power gauge,
     * so those gauges share one scale.
     */
    private int maxRpm = 0;
    private int maxTorque = 0;

    /**
     * Chosen once per view creation. When true, the layout holds the wag* arc gauges that the
     * handlers update or dim.
     */
    private boolean showWidgets = false;

    static {
        // Ensures the shared logger instance exists
        DebugLogger.getInstance();
    }

    /**
     * One per fragment, so it goes with the fragment. Each onViewCreated replaces the entries
     * under the same keys, so the map holds the widgets of the most recently created view.
     */
    private HashMap<String, ValueWidget> widgetMap = new HashMap<>();

    /**
     * Relies on onCreateView having already set rootView and prefs, because every ValueWidget is
     * bound to rootView and restores its selection from prefs. Each widget is keyed by the same
     * string used as its view tag, which is how StringArrayResult and StringTriple events find it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ratio widget with range 0 to 100 and two labelled entries, one for each of the first two
        // variables.
        frontRatioWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_front_ratio_key), 0.0, 100.0);
        frontRatioWidget.addValueWithLabel("", "var0",
            getResources().getString(R.string.label_motor_ratio_pct), 0, false);
        frontRatioWidget.addValueWithLabel("", "var1",
            getResources().getString(R.string.label_wheel_ratio_pct), 0, false);
        // Restores the stored choice for this key; a null is passed when nothing has been stored
        // yet.
        frontRatioWidget.select(prefs.getString(
            getResources().getString(R.string.view_front_ratio_key), null));
        widgetMap.put(getResources().getString(R.string.view_front_ratio_key), frontRatioWidget);

        rearRatioWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_rear_ratio_key), 0.0, 100.0);
        rearRatioWidget.addValueWithLabel("", "var0",
            getResources().getString(R.string.label_motor_ratio_pct), 0, false);
        rearRatioWidget.addValueWithLabel("", "var1",
            getResources().getString(R.string.label_wheel_ratio_pct), 0, false);
        rearRatioWidget.select(prefs.getString(
            getResources().getString(R.string.view_rear_ratio_key), null));
        widgetMap.put(getResources().getString(R.string.view_rear_ratio_key), rearRatioWidget);

        // Rpm widgets get a single entry showing var0 unchanged, within 0 to 9999.
        frontMotorRpmWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_front_motor_rpm_key), 0.0, 9999.0);
        frontMotorRpmWidget.addValue("rpm", "var0", 0, false);
        frontMotorRpmWidget.select(prefs.getString(
            getResources().getString(R.string.view_front_motor_rpm_key), null));
        widgetMap.put(getResources().getString(R.string.view_front_motor_rpm_key), frontMotorRpmWidget);

        // Torque can be negative, so the range is symmetric, -1999 to 1999.
        frontMotorTorqueWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_front_motor_torque_key), -1999.0, 1999.0);
        frontMotorTorqueWidget.addValue("Nm", "var0", 0, false);
        // Power from torque and speed: 9549.296585 is 60000 / 2π, so kW = Nm × rpm / 9549.296585.
        // For example, 100 Nm at 3000 rpm gives 300000 / 9549.296585 ≈ 31.42 kW, and hp ≈ 42.13.
        frontMotorTorqueWidget.addValue("kW",
            "var0*var1/9549.296585", 0, false);
        // kW = Nm * rpm / 9549.296585, hp = kW * 1.34102209
        frontMotorTorqueWidget.addValue("hp",
            "var0*var1/9549.296585*1.34102209", 0, false);
        // Imperial and metric torque units are built by appending the UnitConversion factor as
        // text to the expression, so the factor must print as a plain number the expression parser
        // accepts.
        frontMotorTorqueWidget.addValue("lbf.ft",
            "var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor(), 0, false);
        frontMotorTorqueWidget.addValue("kgf.cm",
            "var0*" + UnitConversion.NEWTONMETER_TO_KILOGRAMFORCECENTIMETER.getFactor(), 0, false);
        // The (W) entries scale the motor values by var3 and halve them. The power forms use var2,
        // passed through the shown constants, in place of var1 as the speed term.
        frontMotorTorqueWidget.addValue("Nm(W)",
            "var3*var0/2", 0, false);
        frontMotorTorqueWidget.addValue("kW(W)",
            "var3*(var0*((var2*1000/60)/2.212758)/9549.296585)/2", 0, false);
        frontMotorTorqueWidget.addValue("hp(W)",
            "var3*(var0*((var2*1000/60)/2.212758)/9549.296585*1.34102209)/2", 0, false);
        frontMotorTorqueWidget.addValue("lbf.ft(W)",
            "var3*var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor() + "/2", 0, false);
        frontMotorTorqueWidget.addValue("kgf.cm(W)",
            "var3*var0*" + UnitConversion.NEWTONMETER_TO_KILOGRAMFORCECENTIMETER.getFactor() + "/2", 0, false);

        frontMotorTorqueWidget.select(prefs.getString(
            getResources().getString(R.string.view_front_motor_torque_key), null));
        widgetMap.put(getResources().getString(R.string.view_front_motor_torque_key), frontMotorTorqueWidget);

        rearMotorRpmWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_rear_motor_rpm_key), 0.0, 9999.0);
        rearMotorRpmWidget.addValue("rpm", "var0", 0, false);
        rearMotorRpmWidget.select(prefs.getString(
            getResources().getString(R.string.view_rear_motor_rpm_key), null));
        widgetMap.put(getResources().getString(R.string.view_rear_motor_rpm_key), rearMotorRpmWidget);

        rearMotorTorqueWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_rear_motor_torque_key), -1999.0, 1999.0);
        rearMotorTorqueWidget.addValue("Nm", "var0", 0, false);
        rearMotorTorqueWidget.addValue("kW",
            "var0*var1/9549.296585", 0, false);
        // kW = Nm * rpm / 9549.296585, hp = kW * 1.34102209
        rearMotorTorqueWidget.addValue("hp",
            "var0*var1/9549.296585*1.34102209", 0, false);
        rearMotorTorqueWidget.addValue("lbf.ft",
            "var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor(), 0, false);
        rearMotorTorqueWidget.addValue("kgf.cm",
            "var0*" + UnitConversion.NEWTONMETER_TO_KILOGRAMFORCECENTIMETER.getFactor(), 0, false);
        rearMotorTorqueWidget.addValue("Nm(W)",
            "var3*var0/2", 0, false);
        rearMotorTorqueWidget.addValue("kW(W)",
            "var3*(var0*((var2*1000/60)/2.212758)/9549.296585)/2", 0, false);
        rearMotorTorqueWidget.addValue("hp(W)",
            "var3*(var0*((var2*1000/60)/2.212758)/9549.296585*1.34102209)/2", 0, false);
        rearMotorTorqueWidget.addValue("lbf.ft(W)",
            "var3*var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor() + "/2", 0, false);
        rearMotorTorqueWidget.addValue("kgf.cm(W)",
            "var3*var0*" + UnitConversion.NEWTONMETER_TO_KILOGRAMFORCECENTIMETER.getFactor() + "/2", 0, false);

        rearMotorTorqueWidget.select(prefs.getString(
            getResources().getString(R.string.view_rear_motor_torque_key), null));
        widgetMap.put(getResources().getString(R.string.view_rear_motor_torque_key), rearMotorTorqueWidget);

        // The generator rpm widget mirrors the motor rpm widgets, under its own key.
        generatorRpmWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_generator_rpm_key), 0.0, 9999.0);
        generatorRpmWidget.addValue("rpm", "var0", 0, false);
        generatorRpmWidget.select(prefs.getString(
            getResources().getString(R.string.view_generator_rpm_key), null));
        widgetMap.put(getResources().getString(R.string.view_generator_rpm_key), generatorRpmWidget);

        generatorTorqueWidget =
            new ValueWidget(rootView,
                getResources().getString(R.string.view_generator_torque_key), -1999.0, 1999.0);
        generatorTorqueWidget.addValue("Nm", "var0", 0, false);
        // The generator offers only the five plain units and no (W) variants. Its divisor is
        // written with fewer decimals than the motor widgets use.
        generatorTorqueWidget.addValue("kW",
            "var0*var1/9549.296", 0, false);
        generatorTorqueWidget.addValue("hp",
            "var0*var1/9549.296*1.34102209", 0, false);
        generatorTorqueWidget.addValue("lbf.ft",
            "var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor(), 0, false);
        generatorTorqueWidget.addValue("kgf.cm",
            "var0*" + UnitConversion.NEWTONMETER_TO_KILOGRAMFORCECENTIMETER.getFactor(), 0, false);
        generatorTorqueWidget.select(prefs.getString(
            getResources().getString(R.string.view_generator_torque_key), null));
        widgetMap.put(getResources().getString(R.string.view_generator_torque_key), generatorTorqueWidget);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Loaded here rather than in onViewCreated because the layout choice below already needs
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(
            getActivity().getApplicationContext());

        showWidgets = prefs.getBoolean(
            getResources().getString(R.string.pref_other_show_widgets_option_key), false);

        // Picks the plain or the gauge layout. Both must carry the tagged text views that the
        // handlers look up.
        rootView = (!showWidgets)
            ? (inflater.inflate(R.layout.fragment_motors, container, false))
            : (inflater.inflate(R.layout.fragment_motors_w, container, false));

        return rootView;
    }

    @Subscribe
    public void onEvent(OptionFlag event) {

        // The "Kia/Hyundai" flag dims the ratio, rear motor and generator views to 0.4 alpha when
        // enabled and restores them to full when disabled. Each tag and id must exist in the
        // layout, because the lookups are used without a null check.
        if (event.getText().equals("Kia/Hyundai")) {
            float alpha = event.getEnabled() ? 0.4f : 1f;
            rootView.findViewById(R.id.tvwRatioLabel).setAlpha(alpha);
            rootView.findViewById(R.id.tvwRatioSeparatorLabel).setAlpha(alpha);

            rootView.findViewById(R.id.tvwRearMotorLabel).setAlpha(alpha);

            rootView.findViewById(R.id.tvwGeneratorLabel).setAlpha(alpha);

            rootView.findViewWithTag(getResources().getString(R.string.view_front_ratio_key))
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_rear_ratio_key))
                .setAlpha(alpha);

            rootView.findViewWithTag(getResources().getString(R.string.view_rear_motor_rpm_key))
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_rear_motor_rpm_key) + "_unit")
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_rear_motor_torque_key))
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_rear_motor_torque_key) + "_unit")
                .setAlpha(alpha);

            rootView.findViewWithTag(getResources().getString(R.string.view_generator_rpm_key))
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_generator_rpm_key) + "_unit")
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_generator_torque_key))
                .setAlpha(alpha);
            rootView.findViewWithTag(getResources().getString(R.string.view_generator_torque_key) + "_unit")
                .setAlpha(alpha);

            // The wag* gauges exist only in the gauge layout, so they are touched only when it was
            // inflated.
            if (showWidgets) {
                rootView.findViewById(R.id.wagRearMotorRPM).setAlpha(alpha);
                rootView.findViewById(R.id.wagRearMotorTorque).setAlpha(alpha);
                rootView.findViewById(R.id.wagGeneratorRPM).setAlpha(alpha);
                rootView.findViewById(R.id.wagGeneratorTorque).setAlpha(alpha);
            }
        } else if (event.getText().equals("")) {
            // An empty flag text fades the whole view instead: enabled gives full opacity,
            // disabled gives 0.4, on every text, image and gauge found in the tree.
            List<View> list = collectDescendantViews((ViewGroup) rootView);
            float alpha = event.getEnabled() ? 1f : 0.4f;
            for (View subview : list) {
                if (subview instanceof TextView ||
                    subview instanceof ImageView ||
                    subview instanceof ScLinearGauge ||
                    subview instanceof ScArcGauge) {
                    subview.setAlpha(alpha);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(FlagHolder event) {

        // A true flag clears both maxima, so the next readings set a new gauge scale.
        if (event.getFlag()) {
            maxRpm = 0;
            maxTorque = 0;
        }
    }

    @Subscribe
    public void onEvent(StringArrayResult event) {

        // The event name is the view tag. Events whose tag has no view still reach the gauge
        // branch below.
        View view = rootView.findViewWithTag(event.getName());
        if (view != null) {

            if (view instanceof TextView) {

                TextView strView = (TextView) view;

                String oldValue = strView.getText().toString();

                // Tags with a ValueWidget receive all items and let the widget format the text.
                // Any other tag shows the first item as it stands, or a dash when that item is
                // "-9999".
                if (widgetMap.containsKey(event.getName())) {
                    widgetMap.get(event.getName()).setVariablesFromStrings(event.getItems());
                } else {
                    strView.setText(!event.getItems()[0].equals("-9999")
                        ? event.getItems()[0]
                        : getResources().getText(R.string.text_dash)
                    );
                }

                String newValue = strView.getText().toString();

                // Text is read before and after the update so that only a real change flashes. The
                // flash runs only when the event is enabled.
                if (event.getEnabled() && !oldValue.equals(newValue)) {
                    int originalColor = getResources().getColor(R.color.LightTeal);
                    // Skipped when the text is already LightTeal, since animating from a colour to
                    // the same colour would show nothing.
                    if (strView.getCurrentTextColor() != originalColor) {
                        // Animates setTextColor from the current colour to LightTeal with
                        // per-channel ARGB interpolation. One reverse repeat brings it back, so a
                        // flash lasts 2 × 250 = 500 ms and ends on the starting colour.
                        ObjectAnimator colorAnim =
                            ObjectAnimator.ofInt(strView, "TextColor",
                                strView.getCurrentTextColor(),
                                originalColor);
                        int duration = 250;
                        colorAnim.setDuration(duration);
                        colorAnim.setEvaluator(new ArgbEvaluator());
                        colorAnim.setRepeatCount(1);
                        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
                        colorAnim.start();
                    }
                }
            }
        }

        if (showWidgets) {

            ScArcGauge gg;
            int value;
            if (event.getName().equals(getString(R.string.view_front_motor_rpm_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagFrontMotorRPM);
                // Unparsable text becomes 0 here. The maximum only grows, so readings of 3000 then
                // 1500 give setHighValue(1500, 0, 3000).
                value = NumberUtils.parseIntOr(event.getItems()[0], 0);
                maxRpm = Math.max(value, maxRpm);
                gg.setHighValue(value, 0, maxRpm);
            } else if (event.getName().equals(getString(R.string.view_front_motor_torque_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagFrontMotorTorque);
                value = NumberUtils.parseIntOr(event.getItems()[0], 0);
                // The scale tracks magnitude, so -150 Nm raises maxTorque to at least 150.
                maxTorque = Math.max(Math.abs(value), maxTorque);
                // Positive torque sweeps forward from -80 degrees in green. Negative torque sweeps
                // backwards from -100 degrees in teal, which mirrors the arc. Both draw the
                // absolute value.
                if (value >= 0) {
                    gg.setAngleSweep(340f);
                    gg.setAngleStart(-80f);
                    gg.setProgressColors(new int[]{
                        getResources().getColor(R.color.Green)});
                } else {
                    gg.setAngleSweep(-340f);
                    gg.setAngleStart(-100f);
                    gg.setProgressColors(new int[]{
                        getResources().getColor(R.color.LightTeal)});
                }
                gg.setHighValue(Math.abs(value), 0, maxTorque);
            } else if (event.getName().equals(getString(R.string.view_rear_motor_rpm_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagRearMotorRPM);
                value = NumberUtils.parseIntOr(event.getItems()[0], 0);
                maxRpm = Math.max(value, maxRpm);
                gg.setHighValue(value, 0, maxRpm);
            } else if (event.getName().equals(getString(R.string.view_rear_motor_torque_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagRearMotorTorque);
                value = NumberUtils.parseIntOr(event.getItems()[0], 0);
                maxTorque = Math.max(Math.abs(value), maxTorque);
                if (value >= 0) {
                    gg.setAngleSweep(340f);
                    gg.setAngleStart(-80f);
                    gg.setProgressColors(new int[]{
                        getResources().getColor(R.color.Green)});
                } else {
                    gg.setAngleSweep(-340f);
                    gg.setAngleStart(-100f);
                    gg.setProgressColors(new int[]{
                        getResources().getColor(R.color.LightTeal)});
                }
                gg.setHighValue(Math.abs(value), 0, maxTorque);
            } else if (event.getName().equals(getString(R.string.view_generator_rpm_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagGeneratorRPM);
                value = NumberUtils.parseIntOr(event.getItems()[0], 0);
                maxRpm = Math.max(value, maxRpm);
                gg.setHighValue(value, 0, maxRpm);
            } else if (event.getName().equals(getString(R.string.view_generator_torque_key))) {
                gg = (ScArcGauge) rootView.findViewById(R.id.wagGeneratorTorque);
                // generator power in kW from torque and rpm
                value = (int) Math.ceil((double) (NumberUtils.parseIntOr(event.getItems()[0], 0)
                    * NumberUtils.parseIntOr(event.getItems()[1], 0)) / 9549.296);
                // This gauge shows ceil(Nm × rpm / 9549.296) from the first two items, so the
                // event must carry at least two items. For example, 50 Nm at 4000 rpm gives 200000
                // / 9549.296 ≈ 20.94, which becomes 21. Because it updates maxTorque, kilowatts
                // share a scale with the torque gauges.
                maxTorque = Math.max(Math.abs(value), maxTorque);
                gg.setHighValue(Math.abs(value), 0, maxTorque);
            }
        }
    }

    @Subscribe
    public void onEvent(StringTriple event) {

        // Looked up first but only used by the non-ratio branch; ratio keys are handled even if
        // their view is missing.
        View view = rootView.findViewWithTag(event.getFirst());

        if (event.getFirst().equals(getResources().getString(R.string.view_front_ratio_key))
            || event.getFirst().equals(getResources().getString(R.string.view_rear_ratio_key))
        ) {

            // A choice on one ratio view moves the other one along too, and the choice ("label|unit")
            // is stored under both keys, so both views pick it up the next time onViewCreated runs.
            // The chosen view's own selection is not changed here.
            if (event.getFirst().equals(getResources().getString(R.string.view_front_ratio_key))) {
                rearRatioWidget.select(null);
            } else {
                frontRatioWidget.select(null);
            }
            prefs.edit().putString(getResources().getString(R.string.view_rear_ratio_key),
                    event.getSecond() + "|" + event.getThird())
                .putString(getResources().getString(R.string.view_front_ratio_key),
                    event.getSecond() + "|" + event.getThird()).apply();
        } else if (view != null && view instanceof TextView) {

            // Only tags registered in widgetMap and backed by a TextView change selection, which
            // is kept under the tag. Other tags are ignored.
            if (widgetMap.containsKey(event.getFirst())) {
                // The third value is both applied now and stored under the tag, which
                // onViewCreated reads back as the initial selection.
                widgetMap.get(event.getFirst()).select(event.getThird());
                prefs.edit().putString(event.getFirst(), event.getThird()).apply();
            }
        }
    }

    /**
     * Only delegates. Visibility has no effect here, because event delivery follows onResume and
     * onPause.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }


    @Override
    public void onPause() {
        // Pairs with the register in onResume, so handlers run only while resumed and rootView is
        // in use. Keeping the pair matched avoids registering the same subscriber twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Depth-first, pre-order list of all descendants, without the parent itself. A root holding
     * group A (with child B) and then view C gives [A, B, C]. A view that is not a ViewGroup gives
     * an empty list.
     */
    public List<View> collectDescendantViews(View parent) {

        List<View> result = new ArrayList<>();
        if (parent instanceof ViewGroup) {
            ViewGroup parentCont = (ViewGroup) parent;
            for (int i = 0; i < parentCont.getChildCount(); i++) {
                View old = parentCont.getChildAt(i);
                result.add(old);
                result.addAll(collectDescendantViews(old));
            }
        }
        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered after the view exists, so events never arrive before rootView and the widgets
        // are set.
        EventBus.getDefault().register(this);
    }
}
