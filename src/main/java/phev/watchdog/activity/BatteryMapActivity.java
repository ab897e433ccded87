/*
 * Shows battery maps for one vehicle in a swipeable pager and coordinates their loading over the
 * event bus. onCreate reads the VIN from the intent, derives the battery model from it, builds a
 * pager whose page count depends on that model, and shows a loading dialog. Between onResume and
 * onPause the activity is registered on the bus. Incoming StringArrayResult events store the
 * voltage or temperature map text and re-post it as a StringPair for the page fragments. Selecting
 * a page re-posts the stored map for that page and posts ValueFlag events that choose which view
 * is shown.
 */
package phev.watchdog.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model.StringArrayResult;
import app.model.StringPair;
import app.model.ValueFlag;
import app.util.DebugLogger;
import app.model2.VehicleCommands;
import app.vehicle.model.BatteryType;
import app.vehicle.spec.VehicleSpecs;
import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import phev.watchdog.widget.CustomDialog;

/**
 * The two map strings start null and are never reset to null here, so once a map arrives, later
 * page switches reuse it instead of waiting again.
 */
@SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass")
public class BatteryMapActivity extends AppCompatActivity {

    /**
     * The order matters: carModel must be set from the extras before the adapter is built and the
     * vehicle commands are configured, and the dialog must exist before the page listener or
     * onEvent can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_battery_map);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // If extras exist but lack VIN, vin becomes null and replaces the constructor's empty
            // default; without extras, vin stays empty and carModel stays UNKNOWN.
            this.vin = extras.getString("VIN");
            this.carModel = VehicleSpecs.parseModelFromVin(this.vin);
        }

        // When ConfigActivity.getScreenOrientation() returns 0, portrait is requested, otherwise landscape. The
        // request is made only when the current orientation differs, and onResume repeats the same
        // check.
        if (ConfigActivity.getScreenOrientation() == 0) {
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final ScreenCapture screenCapture = new ScreenCapture(this);
        pagerAdapter = new BatteryMapPagerAdapter(getSupportFragmentManager());

        final LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.dialog_custom_alt, (ViewGroup) this.findViewById(R.id.custom_dialog_layout));
        this.loadingDialog = new CustomDialog(this, dialogView);
        ((ImageView) this.loadingDialog.getView().findViewById(R.id.ivwDialogIcon)).setImageResource(R.drawable.ic_hourglass);
        ((TextView) this.loadingDialog.getView().findViewById(R.id.tvwDialogMessage)).setText(R.string.message_fetching_cells_data);

        // Code 111 is passed here, again at the end of onCreate and on every resume; onDestroy
        // passes 112 with the same model.
        VehicleCommands.configureForVehicle(this.carModel, 111);

        this.viewPager = this.findViewById(R.id.vpgBatteryMap);
        // One page is kept alive on each side, so with page 1 selected all three pages of a
        // three-page model stay created.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The start page is set before the listener is attached, so onPageSelected does not fire
        // for it; the dialog shown at the end of onCreate covers this first load.
        this.viewPager.setCurrentItem(1);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {}

            @Override
            public void onPageScrollStateChanged(int pos) {}

            // shows the page's fly-in view and hides the others
            @Override
            public void onPageSelected(int pos) {
                // Each case first handles the loading dialog, then posts the fly flags. Example:
                // swiping to page 2 with no temperature map yet shows the dialog; with the map
                // stored, MODULES_TEMPERATURE_MAP is posted again so the fragment can draw it.
                switch (pos) {
                    case 0: {
                        // The dialog is shown only when no voltage map is stored and it is not
                        // already up. A stored map is posted again for the page.
                        if (!loadingDialog.isShowing() && (cellsVoltageData == null)) {
                            loadingDialog.show(true, false);
                        } else if (cellsVoltageData != null) {
                            EventBus.getDefault().post(new StringPair("CELLS_VOLTAGE_MAP", cellsVoltageData));
                        }
                        // The temperature flag is posted only for the models listed here, which
                        // are the same models for which getCount returns 3.
                        switch (carModel) {
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                                EventBus.getDefault().post(new ValueFlag("flyCellsTemperatureMap", false));
                                break;
                        }
                        // On each page at most one of the chart and voltage map flags is true:
                        // page 0 shows the chart, page 1 the map, page 2 neither.
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageChartMap", true));
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageMap", false));
                        break;
                    }
                    case 1: {
                        if (!loadingDialog.isShowing() && (cellsVoltageData == null)) {
                            loadingDialog.show(true, false);
                        } else if (cellsVoltageData != null) {
                            EventBus.getDefault().post(new StringPair("CELLS_VOLTAGE_MAP", cellsVoltageData));
                        }
                        switch (carModel) {
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                                EventBus.getDefault().post(new ValueFlag("flyCellsTemperatureMap", false));
                                break;
                        }
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageChartMap", false));
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageMap", true));
                        break;
                    }
                    case 2: {
                        if (!loadingDialog.isShowing() && (modulesTemperatureData == null)) {
                            loadingDialog.show(true, false);
                        } else if (modulesTemperatureData != null) {
                            EventBus.getDefault().post(new StringPair("MODULES_TEMPERATURE_MAP", modulesTemperatureData));
                        }
                        switch (carModel) {
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                            case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                                EventBus.getDefault().post(new ValueFlag("flyCellsTemperatureMap", true));
                                break;
                        }
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageChartMap", false));
                        EventBus.getDefault().post(new ValueFlag("flyCellsVoltageMap", false));
                        break;
                    }
                }
            }
        });
        // Only the TextView children that the title strip holds at this moment get the bold asset
        // font.
        final PagerTitleStrip topPagerTitleStrip = this.findViewById(R.id.vptBatteryMap);
        final int countChild = topPagerTitleStrip.getChildCount();
        for (int i = 0; i < countChild; i++) {
            final View view = topPagerTitleStrip.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(this.getAssets(), "Titillium.Bold.otf"));
            }
        }

        // The dialog is shown on entry whatever the page, and onEvent dismisses it once both maps
        // are held.
        this.loadingDialog.show(true, false);
        VehicleCommands.configureForVehicle(this.carModel, 111);
    }

    /**
     * Sends code 112 for the same carModel after the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VehicleCommands.configureForVehicle(this.carModel, 112);
    }

    /**
     * Only the first element of the event's items is kept for each map name. An event with any
     * other name stores nothing but still reaches the dismiss check below.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(final StringArrayResult ev) {
        if (ev.getName().equals("CELLS_VOLTAGE_MAP")) {
            this.cellsVoltageData = ev.getItems()[0];
            EventBus.getDefault().post(new StringPair("CELLS_VOLTAGE_MAP", this.cellsVoltageData));
        } else if (ev.getName().equals("MODULES_TEMPERATURE_MAP")) {
            this.modulesTemperatureData = ev.getItems()[0];
            EventBus.getDefault().post(new StringPair("MODULES_TEMPERATURE_MAP", this.modulesTemperatureData));
        }
        // This check runs after this event's payload is stored, so the event that brings the
        // second map dismisses the dialog.
        if (this.loadingDialog.isShowing() && (this.cellsVoltageData != null) && (this.modulesTemperatureData != null)) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Only the first Back press finishes the activity and consumes the key; held-down repeats and
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // unregister here mirrors register in onResume, so the Activity listens while it is shown.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Each resume registers on the bus, applies the same orientation rule as onCreate and sends
     * code 111 again.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (ConfigActivity.getScreenOrientation() == 0) {
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        VehicleCommands.configureForVehicle(this.carModel, 111);
    }

    private BatteryMapPagerAdapter pagerAdapter;
    private CustomDialog loadingDialog;
    private ViewPager viewPager;
    private VehicleCommands dataRecorder;
    private BatteryType carModel;
    private String vin;
    /**
     * null means that map has not arrived yet, which is what decides whether the loading dialog is
     * shown.
     */
    private String modulesTemperatureData, cellsVoltageData;

    /**
     * These defaults hold when the intent has no extras; with UNKNOWN the pager has two pages.
     */
    public BatteryMapActivity() {
        super();
        this.vin = "";
        this.carModel = BatteryType.UNKNOWN;
        DebugLogger.getInstance();
        this.dataRecorder = VehicleCommands.getInstance();
    }

    /**
     * As an inner class, the adapter reads carModel and vin from the activity each time it is
     * asked, so both must be set before it is first used.
     */
    public class BatteryMapPagerAdapter extends FragmentPagerAdapter {
        public BatteryMapPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() {
            // Example: an MY2019 model gives 3 pages, with the temperature map as page 2; UNKNOWN
            // or any unlisted model gives 2 pages, 0 and 1.
            int res = 2;
            switch (carModel) {
                case MITSUBISHI_OUTLANDER_PHEV_MY2013:
                case MITSUBISHI_OUTLANDER_PHEV_MY2013_JAP:
                case MITSUBISHI_OUTLANDER_PHEV_MY2013_AUS:
                case MITSUBISHI_OUTLANDER_PHEV_MY2018_USCAN:
                case MITSUBISHI_OUTLANDER_PHEV_MY2019:
                case MITSUBISHI_OUTLANDER_PHEV_MY2019_JAP:
                case MITSUBISHI_OUTLANDER_PHEV_MY2019_USCAN:
                case MITSUBISHI_OUTLANDER_PHEV_MY2020_AUS:
                    res = 3;
            }
            return res;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String res;
            // Any position other than 0 or 2 falls into the default and gets the voltage map
            // title.
            switch (position) {
                case 1:
                default: {
                    res = "Cells Voltage Map";
                    break;
                }
                case 2: {
                    res = "Modules Temperature Map";
                    break;
                }
                case 0: {
                    res = "Cells Voltage Chart Map";
                    break;
                }
            }
            return res;
        }

        @Override
        public Fragment getItem(int position) {
            // Because the default branch catches every other position, this placeholder is always
            // replaced by one of the three page fragments.
            Fragment f = new Fragment();
            switch (position) {
                case 1:
                default: {
                    f = ModuleMapFragment.newInstance();
                    break;
                }
                case 2: {
                    f = TemperatureMapFragment.newInstance();
                    break;
                }
                case 0: {
                    f = MapCellsVoltageChartFragment.newInstance();
                    break;
                }
            }
            // Every page fragment gets the VIN under the key "VIN", passed through setArguments.
            final Bundle bundle = new Bundle();
            bundle.putString("VIN", vin);
            f.setArguments(bundle);
            return f;
        }
    }

}
