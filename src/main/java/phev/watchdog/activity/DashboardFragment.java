/*
 * Shows live vehicle readings on a dashboard screen and keeps them current from EventBus events.
 * onCreateView picks one of two layouts from a stored preference and sets rootView, then
 * onViewCreated binds unit-switchable ValueWidgets to tagged text views and restores each one's
 * saved choice, so the two must run in that order. StringArrayResult events fill a widget or text
 * view, drive the power-flow icons, redraw the battery picture and, in the gauge layout, move the
 * gauges. StringTriple events change and persist a widget's selection, OptionFlag dims the whole
 * screen, and FlagHolder resets the running maxima that scale the gauges.
 */
package phev.watchdog.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.FlagHolder;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.model.StringTriple;
import app.stats.NumberUtils;
import app.status.OperatingMode;
import app.status.UnitConversion;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.widget.ValueWidget;

import com.sccomponents.widgets.ScArcGauge;
import com.sccomponents.widgets.ScCopier;
import com.sccomponents.widgets.ScGauge;
import com.sccomponents.widgets.ScLinearGauge;
import com.sccomponents.widgets.ScNotches;
import com.sccomponents.widgets.ScPointer;
import com.sccomponents.widgets.ScWriter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Built by newInstance with no arguments, so all of its state comes from preferences and from
 * events received while resumed.
 */
public class DashboardFragment extends Fragment {
	static {
		// Touches the DebugLogger singleton once, when the class is first loaded and before any
		// instance exists.
		DebugLogger.getInstance();
	}

	/**
	 * Set in onCreateView and used by every later view lookup, so it is null before the view is
	 * created.
	 */
	private View rootView;
	/**
	 * Static, so every instance shares it; each onCreateView assigns it again from the application
	 * context.
	 */
	private static SharedPreferences preferences;

	/**
	 * One map per fragment, so it goes with the fragment. Each onViewCreated replaces the entries
	 * for the same keys with the new view's widgets.
	 */
	private HashMap<String, ValueWidget> widgetsByKey = new HashMap<>();
	/**
	 * Each widget is also held in widgetsByKey under its view key; mileageWidget is also used
	 * directly by the StringTriple handler.
	 */
	private ValueWidget speedWidget;
	private ValueWidget mileageWidget;
	private ValueWidget tripTimeWidget;
	private ValueWidget altitudeWidget;
	private ValueWidget motorsPowerWidget;
	private ValueWidget batteryCurrentWidget;
	private ValueWidget enginePowerWidget;
	private ValueWidget coolantTempWidget;
	private ValueWidget auxVoltageWidget;
	private ValueWidget fuelLevelWidget;
	private ValueWidget distanceWidget;
	/**
	 * Power-flow icons whose image and alpha are set only by OPERATING_MODE events.
	 */
	private ImageView engineImage;
	private ImageView arrow1Image;
	private ImageView batteryImage;
	private ImageView arrow2Image;
	private ImageView wheelImage;
	/**
	 * Running maxima used as the full scale of the gauges; they only grow, until a FlagHolder with
	 * a true flag sets them back to zero.
	 */
	private int maxEngineRpm = 0;
	private int maxEngineTemp = 0;
	private float maxBatteryCurrent = 0;
	private float maxMotorsPower = 0;
	private float maxEnginePower = 0;
	private double maxAuxVoltage = 0;
	/**
	 * Formatted state-of-charge text most recently drawn onto the battery image.
	 */
	private String lastSocText = "";
	/**
	 * True when the gauge layout is in use; read from preferences in onCreateView before any
	 * widget is built.
	 */
	private boolean showWidgets = false;

	public static DashboardFragment newInstance() {
		return new DashboardFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		engineImage = rootView.findViewById(R.id.ivwEngine);
		arrow1Image = rootView.findViewById(R.id.ivwArrow1);
		batteryImage = rootView.findViewById(R.id.ivwBattery);
		arrow2Image = rootView.findViewById(R.id.ivwArrow2);
		wheelImage = rootView.findViewById(R.id.ivwWheel);
		speedWidget = new ValueWidget(rootView, getString(R.string.view_speed_key), 0, 1000000);

		speedWidget.addValue("km/h", "var0", 0, false);
		// The mph entry reuses var0 and multiplies it by the kilometre-to-mile factor, so both
		// entries show the same reading in different units.
		speedWidget.addValue("mph", "var0*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), 0, false);
		speedWidget.select(preferences.getString(getString(R.string.view_speed_key), null));
		widgetsByKey.put(getString(R.string.view_speed_key), speedWidget);

		mileageWidget = new ValueWidget(rootView, getString(R.string.view_mileage_key), 0, 1000000);

		// One widget cycles through odometer, EV range and HV range, each in km and mi, fed by
		// var0, var1 and var2; the gauge layout uses the shorter label resources for some of the
		// entries.
		mileageWidget.addValueWithLabel("km", "var0", getString(showWidgets ? R.string.label_odo : R.string.label_odometer), 0, false);
		mileageWidget.addValueWithLabel("mi" , "var0*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), getString(showWidgets ? R.string.label_odo : R.string.label_odometer), 0, false);
		mileageWidget.addValueWithLabel("km", "var1", getString(R.string.label_ev_range), 0, false);
		mileageWidget.addValueWithLabel("mi", "var1*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), getString(showWidgets ? R.string.label_ev : R.string.label_ev_range), 0, false);
		mileageWidget.addValueWithLabel("km", "var2", getString(R.string.label_hv_range), 0, false);
		mileageWidget.addValueWithLabel("mi", "var2*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), getString(showWidgets ? R.string.label_hv : R.string.label_hv_range), 0, false);
		// The preference always stores the long odometer label (see the StringTriple handler), so
		// in the gauge layout it is rewritten to the short label before select can match an entry.
		String savedValue = preferences.getString(getString(R.string.view_mileage_key), null);
		if (showWidgets && savedValue != null) {
			savedValue = savedValue.replace(getString(R.string.label_odometer), getString(R.string.label_odo));
		}
		mileageWidget.select(savedValue);
		widgetsByKey.put(getString(R.string.view_mileage_key), mileageWidget);
		tripTimeWidget = new ValueWidget(rootView, getString(R.string.view_trip_time_key), 0, 86400000L);
		// Both entries share the hr:mn:sc unit and differ only by label: var0 is the elapsed time
		// and var1 the stopped time.
		tripTimeWidget.addValueWithUnit("hr:mn:sc", "var0", getString(R.string.label_elapsed_time), true);
		tripTimeWidget.addValueWithUnit("hr:mn:sc", "var1", getString(R.string.label_stopped_time), true);
		tripTimeWidget.select(preferences.getString(getString(R.string.view_trip_time_key), null));
		widgetsByKey.put(getString(R.string.view_trip_time_key), tripTimeWidget);

		altitudeWidget = new ValueWidget(rootView, getString(R.string.view_average_altitude_key), -9999, 9999);

		altitudeWidget.addValue("m", "var0", 0, false);
		altitudeWidget.addValue("ft", "var0*" + UnitConversion.METER_TO_FEET.getFactor(), 0, false);
		altitudeWidget.select(preferences.getString(getString(R.string.view_average_altitude_key), null));
		widgetsByKey.put(getString(R.string.view_average_altitude_key), altitudeWidget);

		motorsPowerWidget = new ValueWidget(rootView, getString(R.string.view_motors_comb_power_key), -9999, 9999);

		// kW and hp are computed from var1 divided by the same constant, while Nm and lbf.ft come
		// from var0.
		motorsPowerWidget.addValue("kW", "var1/9549.296585", 0, true);
		motorsPowerWidget.addValue("Nm", "var0", 0, true);
		motorsPowerWidget.addValue("hp", "var1/9549.296585*1.34102209", 0, true);
		motorsPowerWidget.addValue("lbf.ft", "var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor(), 0, true);
		motorsPowerWidget.select(preferences.getString(getString(R.string.view_motors_comb_power_key), null));
		widgetsByKey.put(getString(R.string.view_motors_comb_power_key), motorsPowerWidget);

		batteryCurrentWidget = new ValueWidget(rootView, getString(R.string.view_battery_current_key), -9999, 9999);

		batteryCurrentWidget.addValue("A", "var0", 0, true);
		batteryCurrentWidget.addValue("kW", "var1", 1, true);
		batteryCurrentWidget.select(preferences.getString(getString(R.string.view_battery_current_key), null));
		widgetsByKey.put(getString(R.string.view_battery_current_key), batteryCurrentWidget);

		enginePowerWidget = new ValueWidget(rootView, getString(R.string.view_engine_power_key), -9999, 9999);

		enginePowerWidget.addValue("Nm", "var0", 0, false);
		enginePowerWidget.addValue("hp", "var1/9549.296585*1.34102209", 0, false);
		enginePowerWidget.addValue("lbf.ft", "var0*" + UnitConversion.NEWTONMETER_TO_POUNDFORCEFOOT.getFactor(), 0, false);
		enginePowerWidget.addValue("kW", "var1/9549.296585", 0, false);
		enginePowerWidget.select(preferences.getString(getString(R.string.view_engine_power_key), null));
		widgetsByKey.put(getString(R.string.view_engine_power_key), enginePowerWidget);

		coolantTempWidget = new ValueWidget(rootView, getString(R.string.view_engine_coolant_temp_key), -9999, 9999);

		coolantTempWidget.addValue("°C", "var0", 1, false);
		// For example, a var0 of 90 gives 90*9/5+32 = 194 in the °F entry.
		coolantTempWidget.addValue("°F", "var0*9/5+32", 1, false);
		coolantTempWidget.select(preferences.getString(getString(R.string.view_engine_coolant_temp_key), null));
		widgetsByKey.put(getString(R.string.view_engine_coolant_temp_key), coolantTempWidget);

		auxVoltageWidget = new ValueWidget(rootView, getString(R.string.view_aux_battery_voltage_key), 0, 24);

		auxVoltageWidget.addValue("V", "var0", 1, false);
		auxVoltageWidget.select(preferences.getString(getString(R.string.view_aux_battery_voltage_key), null));
		widgetsByKey.put(getString(R.string.view_aux_battery_voltage_key), auxVoltageWidget);

		fuelLevelWidget = new ValueWidget(rootView, getString(R.string.view_average_fuel_level_key), -9999, 9999);
		fuelLevelWidget.addValue("%", "var0", 0, false);
		// Volume entries take var0 as a percentage of var1, so var0 = 50 and var1 = 45 give 22.5
		// L, which is then scaled for the gallon entries.
		fuelLevelWidget.addValue("L", "var0*(var1/100)", 1, false);
		fuelLevelWidget.addValue("gal", "var0*(var1/100)*" + UnitConversion.LITER_TO_UK_GALLON.getFactor(), 1, false);
		fuelLevelWidget.addValue("USgal", "var0*(var1/100)*" + UnitConversion.LITER_TO_US_GALLON.getFactor(), 1, false);
		fuelLevelWidget.select(preferences.getString(getString(R.string.view_average_fuel_level_key), null));
		widgetsByKey.put(getString(R.string.view_average_fuel_level_key), fuelLevelWidget);

		distanceWidget = new ValueWidget(rootView, getString(R.string.view_distance_traveled_key), -9999, 9999);

		distanceWidget.addValue("km", "var0", 1, false);
		distanceWidget.addValue("mi", "var0*" + UnitConversion.KILOMETER_TO_MILE.getFactor(), 1, false);
		distanceWidget.select(preferences.getString(getString(R.string.view_distance_traveled_key), null));
		widgetsByKey.put(getString(R.string.view_distance_traveled_key), distanceWidget);

		// In the gauge layout, the speed arc gauge's features are replaced by two 40-notch
		// features tagged as base and progress.
		if (showWidgets) {
			ScLinearGauge fuelGauge = rootView.findViewById(R.id.wlgFuelLevel);
			// Raises the fuel gauge's feature tagged ScGauge_Notches above its other features.
			fuelGauge.bringOnTop("ScGauge_Notches");
			ScArcGauge speedGauge = rootView.findViewById(R.id.wagSpeed);
			speedGauge.removeAllFeatures();
			ScNotches progressNotches, baseNotches = (ScNotches) speedGauge.addFeature(ScNotches.class);
			baseNotches.setTag("ScGauge_Base");
			baseNotches.setCount(40);
			baseNotches.setPosition(ScNotches.NotchPositions.INSIDE);
			progressNotches = (ScNotches) speedGauge.addFeature(ScNotches.class);
			progressNotches.setTag("ScGauge_Progress");
			progressNotches.setCount(40);
			progressNotches.setPosition(ScNotches.NotchPositions.INSIDE);
			// Starts the speed gauge at 0 on the same 0..220 scale that SPEED events use later.
			speedGauge.setHighValue(0, 0, 220);
			speedGauge.setOnDrawListener(new ScGauge.OnDrawListener() {
				@Override
				public void onBeforeDrawCopy(ScCopier.CopyInfo copyInfo) {

				}

				@Override
				public void onBeforeDrawNotch(ScNotches.NotchInfo notchInfo) {
					// Notch length grows with position: notch 0 is 5 dip long and notch 39 is 44
					// dip, converted to pixels for this gauge.
					notchInfo.length = speedGauge.dipToPixel(5 + notchInfo.index);
				}

				@Override
				public void onBeforeDrawPointer(ScPointer.PointerInfo pointerInfo) {

				}

				@Override
				public void onBeforeDrawToken(ScWriter.TokenInfo tokenInfo) {

				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Preferences are loaded here, before onViewCreated needs them; this requires the fragment
		// to be attached to an activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		showWidgets = preferences.getBoolean(getString(R.string.pref_other_show_widgets_option_key), false);
		// The layout is chosen each time the view is created, so a changed preference takes effect
		// the next time the view is built.
		rootView = inflater.inflate(showWidgets ? R.layout.fragment_main_w : R.layout.fragment_main, container, false);
		return rootView;
	}

	@Subscribe
	public void onEvent(final OptionFlag optFlag) {
		// Only flags with empty text are handled here; any other text returns at once.
		if (!optFlag.getText().equals("")) {
			return;
		}
		List<View> flattenedViewTree = collectChildViews(((ViewGroup) rootView));
		// Every text view, image and gauge under rootView is set to full opacity when enabled, or
		// dimmed to 0.4 when disabled.
		float alpha = optFlag.getEnabled() ? 1.0f : 0.4f;
		for (View view : flattenedViewTree) {
			if (view instanceof TextView) {
				((TextView) view).setAlpha(alpha);
			} else if (view instanceof ImageView) {
				((ImageView) view).setAlpha(alpha);
			} else if (view instanceof ScLinearGauge) {
				((ScLinearGauge) view).setAlpha(alpha);
			} else if (view instanceof ScArcGauge) {
				((ScArcGauge) view).setAlpha(alpha);
			}
		}
	}

	@Subscribe
	public void onEvent(FlagHolder pvFlag) {
		// A false flag leaves the maxima alone. After a reset, the next reading becomes the new
		// maximum, so each gauge first shows it at full scale.
		if (pvFlag.getFlag()) {
			maxEngineRpm = 0;
			maxEngineTemp = 0;
			maxBatteryCurrent = 0;
			maxMotorsPower = 0;
			maxEnginePower = 0;
			maxAuxVoltage = 0;
		}
	}

	@Subscribe
	public void onEvent(StringArrayResult result) {
		// Events are routed by name: a view tagged with the same name gets the values; otherwise
		// OPERATING_MODE and BATTERY_DISPLAYED_SOC get their own branches.
		View view = rootView.findViewWithTag(result.getName());
		if (view != null) {
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				final String previousText = textView.getText().toString();
				// A registered widget evaluates its formulas from all items; any other tagged text
				// view shows the first item as is, or a dash when it is "-9999".
				if (widgetsByKey.containsKey(result.getName())) {
					ValueWidget widget = widgetsByKey.get(result.getName());
					widget.setVariablesFromStrings(result.getItems());
				} else {
					textView.setText(!result.getItems()[0].equals("-9999") ? result.getItems()[0] : getText(R.string.text_dash));
				}
				String newText = textView.getText().toString();
				// When the event is enabled and the text changed, the text color fades to
				// LightTeal and back, 250 ms each way. It is skipped while the color already
				// equals LightTeal, such as at the peak of a running flash.
				if (result.getEnabled() && !previousText.equals(newText)) {
					int color = getResources().getColor(R.color.LightTeal);
					int textColor = textView.getCurrentTextColor();
					if (textColor != color) {
						ValueAnimator colorAnimation = ObjectAnimator.ofInt(textView, "TextColor", textColor, color);
						colorAnimation.setDuration(250);
						colorAnimation.setEvaluator(new ArgbEvaluator());
						colorAnimation.setRepeatCount(1);
						colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
						colorAnimation.start();
					}
				}
			}
		} else if (result.getName().equals("OPERATING_MODE")) {
			// Mode bits come from the first item; unparseable text gives 0, which has no bits set.
			int mode = NumberUtils.parseIntOr(result.getItems()[0], 0);
			// With the stationary bit clear, the engine icon is shown and dimmed unless the engine
			// bit is set. The battery is dimmed when neither motor bit nor the generator bit is
			// set, and the wheel then follows the moving bit.
			if ((OperatingMode.OPMODE_STATIONARY.getBits() & mode) == 0) {
				engineImage.setImageDrawable(getResources().getDrawable(R.drawable.im_engine));
				if ((OperatingMode.OPMODE_ENGINE.getBits() & mode) == 0) {
					engineImage.setAlpha(0.4f);
				} else {
					engineImage.setAlpha(1.0f);
				}
				if (((OperatingMode.OPMODE_MOTORS_POWER.getBits() + OperatingMode.OPMODE_MOTORS_REGEN.getBits()) & mode) == 0 && (OperatingMode.OPMODE_GENERATOR.getBits() & mode) == 0) {
					batteryImage.setAlpha(0.4f);
					if ((OperatingMode.OPMODE_MOVING.getBits() & mode) == 0) {
						wheelImage.setAlpha(0.4f);
					} else {
						wheelImage.setAlpha(1.0f);
					}
				} else {
					batteryImage.setAlpha(1.0f);
					// The wheel is dimmed only when the generator bit is set while both the engine
					// and moving bits are clear.
					if ((OperatingMode.OPMODE_GENERATOR.getBits() & mode) == 0 || ((OperatingMode.OPMODE_GENERATOR.getBits() & mode) != 0 && (OperatingMode.OPMODE_ENGINE.getBits() & mode) != 0) || (OperatingMode.OPMODE_MOVING.getBits() & mode) != 0) {
						wheelImage.setAlpha(1.0f);
					} else {
						wheelImage.setAlpha(0.4f);
					}
				}
			} else {
				// Stationary: the plug icon replaces the engine and the wheel is dimmed; the
				// battery's alpha is left as it was.
				engineImage.setImageDrawable(getResources().getDrawable(R.drawable.im_plug));
				engineImage.setAlpha(1.0f);
				wheelImage.setAlpha(0.4f);
			}
			// The first arrow shows only while the engine runs: blue with the generator bit set,
			// orange otherwise.
			if ((OperatingMode.OPMODE_ENGINE.getBits() & mode) != 0) {
				if ((OperatingMode.OPMODE_GENERATOR.getBits() & mode) != 0) {
					arrow1Image.setImageResource(R.drawable.im_right_blue_arrow);
				} else {
					arrow1Image.setImageResource(R.drawable.im_right_orange_arrow);
				}
				arrow1Image.setAlpha(1.0f);
			} else {
				arrow1Image.setAlpha(0.0f);
			}
			// Charging overrides the engine result above, forcing a visible blue first arrow.
			if ((OperatingMode.OPMODE_CHARGING.getBits() & mode) != 0) {
				arrow1Image.setImageResource(R.drawable.im_right_blue_arrow);
				arrow1Image.setAlpha(1.0f);
			}
			// The second arrow shows when either motor bit is set, and regen takes precedence:
			// blue pointing left for regen, green pointing right for power.
			if (((OperatingMode.OPMODE_MOTORS_POWER.getBits() + OperatingMode.OPMODE_MOTORS_REGEN.getBits()) & mode) != 0) {
				if ((OperatingMode.OPMODE_MOTORS_REGEN.getBits() & mode) != 0) {
					arrow2Image.setImageResource(R.drawable.im_left_blue_arrow);
				} else {
					arrow2Image.setImageResource(R.drawable.im_right_green_arrow);
				}
				arrow2Image.setAlpha(1.0f);
			} else {
				arrow2Image.setAlpha(0.0f);
			}
		} else if (result.getName().equals("BATTERY_DISPLAYED_SOC") && !result.getItems().equals(lastSocText)) {
			// The battery resource is copied as a mutable ARGB_8888 bitmap, because a Canvas can
			// draw only into a mutable bitmap.
			Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.im_battery)
					.copy(Bitmap.Config.ARGB_8888, true);
			Paint paint = new Paint();
			paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Exo.Bold.otf"));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			// Unparseable text falls back to -9999; that marker is checked on the next line, so
			// the image is then left unchanged.
			lastSocText = NumberUtils.formatSigned(NumberUtils.parseIntOr(result.getItems()[0], -9999), 0, false, false);
			if (!lastSocText.equals("-9999")) {
				// "100" is drawn at 60% of size_large and any other value at 90%, so three digits
				// fit inside the battery outline.
				int textSize = (int) Math.floor(getResources().getDimensionPixelSize(R.dimen.size_large) * (lastSocText.equals("100") ? 0.6 : 0.9));
				paint.setTextSize(textSize);
				float xPos = paint.measureText(lastSocText);
				Canvas canvas = new Canvas(image);
				// Centers the text: on a 100-pixel-wide image with text 40 pixels wide, x is 50 -
				// 20 = 30, and the baseline sits half the text size below the middle.
				canvas.drawText(lastSocText, Math.round(image.getWidth() / 2 - xPos / 2), Math.round(image.getHeight() / 2 + textSize / 2), paint);
				batteryImage.setImageBitmap(image);
			}
		}
		// Runs for every event in the gauge layout, after any text or icon update above.
		if (showWidgets) {
			if (result.getName().equals("SPEED")) {
				ScArcGauge gauge = rootView.findViewById(R.id.wagSpeed);
				// Only the part before the first space is parsed, so a value such as "87 km/h"
				// sets 87 on the 0..220 scale.
				gauge.setHighValue((int) NumberUtils.parseDoubleOr(result.getItems()[0].split(" ")[0], 0), 0, 220);
			} else if (result.getName().equals(getString(R.string.view_average_fuel_level_key)) && !result.getItems()[0].equals("-9999")) {
				ScLinearGauge gauge = rootView.findViewById(R.id.wlgFuelLevel);
				gauge.setHighValue(Math.round(NumberUtils.parseFloatOr(result.getItems()[0], 0)), 0, 100);
			} else if (result.getName().equals(getString(R.string.view_battery_current_key)) && Math.abs(NumberUtils.parseIntOr(result.getItems()[0], 0)) != 9999) {
				ScLinearGauge gauge = rootView.findViewById(R.id.wlgBatteryCurrent);
				float p, kw = NumberUtils.parseFloatOr(result.getItems()[1], 0);
				maxBatteryCurrent = Math.max(Math.abs(kw), maxBatteryCurrent);
				if (kw >= 0) {
					gauge.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
				} else {
					gauge.setProgressColors(new int[] { getResources().getColor(R.color.LightTeal) });
				}
				if (maxBatteryCurrent > 0) {
					p = Math.abs(kw) / maxBatteryCurrent * 100;
				} else {
					p = 0;
				}
				gauge.setHighValue(p);
			} else if (result.getName().equals(getString(R.string.view_motors_comb_power_key)) && Math.abs(NumberUtils.parseIntOr(result.getItems()[0], 0)) != 9999) {
				ScLinearGauge gauge = rootView.findViewById(R.id.wlgMotorsCombinedPower);
				// Same scaling as the battery gauge, but the power is items[1] divided by 9549.297
				// first, so an item of 95492.97 gives 10.
				float p, kw = NumberUtils.parseFloatOr(result.getItems()[1], 0) / 9549.297F;
				maxMotorsPower = Math.max(Math.abs(kw), maxMotorsPower);
				if (kw >= 0) {
					gauge.setProgressColors(new int[] { getResources().getColor(R.color.Green) });
				} else {
					gauge.setProgressColors(new int[] { getResources().getColor(R.color.LightTeal) });
				}
				if (maxMotorsPower > 0) {
					p = Math.abs(kw) / maxMotorsPower * 100;
				} else {
					p = 0;
				}
				gauge.setHighValue(p);
			} else if (result.getName().equals(getString(R.string.view_engine_power_key)) && Math.abs(NumberUtils.parseIntOr(result.getItems()[0], 0)) != 9999) {
				ScLinearGauge gauge = rootView.findViewById(R.id.wlgEnginePower);
				float p, kw = NumberUtils.parseFloatOr(result.getItems()[1], 0) / 9549.297F;
				// Unlike the other power gauges, this one keeps the sign, so a negative kw gives a
				// negative share; while the maximum is still 0 the gauge shows 0.
				maxEnginePower = Math.max(kw, maxEnginePower);
				if (maxEnginePower > 0) {
					p = kw / maxEnginePower * 100;
				} else {
					p = 0;
				}
				gauge.setHighValue(p);
			} else if (result.getName().equals("ENGINE_RPM") && !result.getItems()[0].equals("-9999")) {
				ScArcGauge gauge = rootView.findViewById(R.id.wagEngineRPM);
				// The gauge range is 0 to the highest rpm seen, so the current maximum fills it. A
				// parse failure uses -9999 and cannot raise the maximum.
				maxEngineRpm = Math.max(NumberUtils.parseIntOr(result.getItems()[0], -9999), maxEngineRpm);
				gauge.setHighValue(NumberUtils.parseIntOr(result.getItems()[0], 0), 0, maxEngineRpm);
			} else if (result.getName().equals(getString(R.string.view_engine_coolant_temp_key)) && !result.getItems()[0].equals("-9999")) {
				ScArcGauge gauge = rootView.findViewById(R.id.wagEngineTemp);
				maxEngineTemp = Math.max(NumberUtils.parseIntOr(result.getItems()[0], -9999), maxEngineTemp);
				gauge.setHighValue(NumberUtils.parseIntOr(result.getItems()[0], 0), 0, maxEngineTemp);
			} else if (result.getName().equals(getString(R.string.view_aux_battery_voltage_key)) && !result.getItems()[0].equals("-9999")) {
				ScArcGauge gauge = rootView.findViewById(R.id.wagAuxBatteryVoltage);
				maxAuxVoltage = Math.max(NumberUtils.parseDoubleOr(result.getItems()[0], -9999), maxAuxVoltage);
				// The voltage is scaled by 10 before the int cast, so one decimal survives: 12.6 V
				// becomes 126 on a 0..maxAuxVoltage*10 scale.
				gauge.setHighValue((int) (NumberUtils.parseDoubleOr(result.getItems()[0], 0) * 10), 0, (int) (maxAuxVoltage * 10) );
			}
		}
	}

	@Subscribe
	public void onEvent(StringTriple result) {
		View view = rootView.findViewWithTag(result.getFirst());
		// Applies only when the key names a tagged text view that has a registered widget;
		// otherwise the event is ignored and stays on the bus.
		if (view != null && view instanceof TextView && widgetsByKey.containsKey(result.getFirst())) {
			if (showWidgets && result.getFirst().equals(getString(R.string.view_mileage_key))) {
				// In the gauge layout, the short odometer label is used to select the entry, but
				// the long one is saved, matching the rewrite done when the view is created.
				mileageWidget.select((result.getSecond().equals(getString(R.string.label_odometer)) ? getString(R.string.label_odo) : result.getSecond()) + "|" + result.getThird());
				preferences.edit().putString(
						getString(R.string.view_mileage_key),
						(result.getSecond().equals(getString(R.string.label_odo)) ? getString(R.string.label_odometer) : result.getSecond()) + "|" + result.getThird()
					).apply();
			} else {
				ValueWidget widget = widgetsByKey.get(result.getFirst());
				// The selection string is "second|third", or just the third part when the second
				// is null. It is kept under the widget's key.
				widget.select((result.getSecond() != null ? result.getSecond() + "|" : "")
						+ result.getThird());
				preferences.edit().putString(result.getFirst(), (result.getSecond() != null ? result.getSecond() + "|" : "")
						+ result.getThird()).apply();
			}
			// Once applied, any sticky StringTriple kept by the default bus is removed.
			EventBus.getDefault().removeStickyEvent(StringTriple.class);
		}
	}

	@Override
	public void setUserVisibleHint(boolean flag) {
		super.setUserVisibleHint(flag);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so events reach this fragment only while it is
		// resumed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	// Recursively collects every descendant view of the given view.
	public List<View> collectChildViews(View parent) {
		List<View> result = new ArrayList<>();
		if (parent instanceof ViewGroup) {
			ViewGroup asGroup = (ViewGroup) parent;
			for (int i = 0; i < asGroup.getChildCount(); i++) {
				View child = asGroup.getChildAt(i);
				result.add(child);
				result.addAll(collectChildViews(child));
			}
		}
		return result;
	}
}
