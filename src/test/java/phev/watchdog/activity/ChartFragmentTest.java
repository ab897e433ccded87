/*
 * Opens the main screen, moves its pager to the chart page and checks the two line charts there.
 * Readings are posted on the EventBus as StringArrayResult objects keyed by preference strings.
 * The charts turn them into points, with a limit line at the series average. The spinners choose
 * which series each chart shows, a FlagHolder event starts a new trip, and taps on the charts fill
 * in the detail marker. The preferences and the loaded settings shape what gets plotted.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model.FlagHolder;
import app.model.StringArrayResult;
import phev.watchdog.R;
import phev.watchdog.widget.CustomLineChart;

@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CustomLineChart upper, lower;

    @Before
    public void openTheChartPage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vpgMain);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof ChartFragment) pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        upper = activity.findViewById(R.id.mpaUpperChart);
        lower = activity.findViewById(R.id.mpaLowerChart);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void post(int key, String... items) {
        EventBus.getDefault().post(new StringArrayResult(activity.getString(key), items, true));
    }

    private static String points(CustomLineChart chart) {
        StringBuilder out = new StringBuilder();
        // Only the first data set is read, and each point is written as x:y separated by spaces,
        // so an empty set gives "".
        ILineDataSet set = ((LineData) chart.getData()).getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            out.append(e.getX()).append(':').append(e.getY()).append(' ');
        }
        return out.toString().trim();
    }

    private static float average(CustomLineChart chart) {
        // The average is the first limit line on the left axis.
        return chart.getAxisLeft().getLimitLines().get(0).getLimit();
    }

    /** Picks a series the way a user does: the open list leaves out the current one. */
    private void pick(int spinnerId, int series) {
        MaterialSpinner spinner = activity.findViewById(spinnerId);
        // The open list leaves out the current series, so any series above it sits one row lower:
        // with series 3 selected, series 5 is row 4, while series 2 stays row 2.
        int position = series > spinner.getSelectedIndex() ? series - 1 : series;
        spinner.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(CustomLineChart chart, float x, float y) {
        // Turns the data point into screen pixels, so the touch lands on that point.
        float[] at = chart.getMarkerPosition(new Highlight(x, y, 0));
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Drawing onto a bitmap off screen runs the chart's draw pass, which fills in the marker
        // text read afterwards.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private String marker(CustomLineChart chart) {
        return ((TextView) chart.getDetailsMarkerView().findViewById(R.id.tvwXValue)).getText() + " / "
                + ((TextView) chart.getDetailsMarkerView().findViewById(R.id.tvwYValue)).getText();
    }

    @Test
    public void chartsPlotTheirSeriesWithTheAverageAndSwitchOnTheSpinner() {
        post(R.string.view_distance_traveled_key, "5");
        post(R.string.view_average_electricity_consumption_key, "20");
        post(R.string.view_average_fuel_consumption_key, "6");
        post(R.string.view_average_speed_key, "50");
        post(R.string.view_distance_traveled_key, "10.2");
        post(R.string.view_average_electricity_consumption_key, "22");
        post(R.string.view_average_fuel_consumption_key, "7");
        post(R.string.view_average_speed_key, "60");

        // A distance of 10.2 is plotted at x 10.0, and the averages are (20 + 22) / 2 = 21 and (6
        // + 7) / 2 = 6.5.
        assertEquals("5.0:20.0 10.0:22.0", points(upper));
        assertEquals(21f, average(upper), 0.001f);
        assertEquals("5.0:6.0 10.0:7.0", points(lower));
        assertEquals(6.5f, average(lower), 0.001f);

        pick(R.id.spvUpperChart, 5);
        assertEquals("5.0:50.0 10.0:60.0", points(upper));
        assertEquals(55f, average(upper), 0.001f);
        // The upper chart's choice is saved in the default preferences.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.view_chart_upper_key), -1));
    }

    @Test
    public void aNewTripClearsTheSeriesAndTheTimeAxisStartsAgain() {
        pick(R.id.spvLowerChart, 6);
        // 600000 ms of trip time is 10 minutes. The y value 12 matches 400 × 30 / 1000, and after
        // the new trip 400 × 25 / 1000 = 10 lands at 2 minutes.
        post(R.string.view_trip_time_key, "600000");
        post(R.string.view_battery_charge_key, "400", "30");
        post(R.string.view_distance_traveled_key, "3");
        post(R.string.view_average_electricity_consumption_key, "18");
        assertEquals("10.0:12.0", points(lower));
        assertEquals("3.0:18.0", points(upper));

        // A FlagHolder carrying true empties both series.
        EventBus.getDefault().post(new FlagHolder(true, null));
        assertEquals("", points(upper));
        assertEquals("", points(lower));

        post(R.string.view_trip_time_key, "120000");
        post(R.string.view_battery_charge_key, "400", "25");
        assertEquals("2.0:10.0", points(lower));
    }

    @Test
    public void tappingAPointShowsItsMarkerInTheSeriesUnits() {
        pick(R.id.spvLowerChart, 7);
        post(R.string.view_distance_traveled_key, "10");
        post(R.string.view_average_electricity_consumption_key, "22.5");
        post(R.string.view_trip_time_key, "300000");
        post(R.string.view_max_module_temperature_key, "31");

        tap(upper, 10f, 22.5f);
        // Each axis value is shown with the unit of its series.
        assertEquals("10km / 22.5kWh/100km", marker(upper));
        tap(lower, 5f, 31f);
        assertEquals("5min / 31°C", marker(lower));
    }

    @Test
    public void aZeroConsumptionInImperialUnitsIsNotPlotted() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_other_units_option_key), "1").commit();
        // The changed unit option only counts once the settings are loaded again, and the series
        // are cleared so that only these posts are counted.
        ConfigActivity.loadSettings(activity);
        EventBus.getDefault().post(new FlagHolder(true, null));
        post(R.string.view_distance_traveled_key, "5");
        post(R.string.view_average_electricity_consumption_key, "0");
        post(R.string.view_average_fuel_consumption_key, "0");
        post(R.string.view_distance_traveled_key, "10");
        post(R.string.view_average_electricity_consumption_key, "20");
        post(R.string.view_average_fuel_consumption_key, "5");
        // Of the two distances only the one at 10 is plotted, because the zero readings at 5 are
        // left out.
        assertEquals(1, ((LineData) upper.getData()).getDataSetByIndex(0).getEntryCount());
        assertEquals(1, ((LineData) lower.getData()).getDataSetByIndex(0).getEntryCount());
    }
}
