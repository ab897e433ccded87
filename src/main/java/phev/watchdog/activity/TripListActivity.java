/*
 * Lists trips in a five-page pager titled Trips, Day, Week, Month and Year, and turns context-menu
 * actions on a trip card into event bus messages. A long press builds the menu and records the
 * card's position in selectedPosition. Choosing an item either posts an action at once or opens a
 * numbered dialog through DialogFactory. onDialogResult then maps the dialog id to an action code
 * and posts it as a LabeledIntPair with the stored position. A floating button saves a timestamped
 * screenshot into the logging directory.
 */
package phev.watchdog.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import app.model.LabeledIntPair;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.io.ScreenCapture;
import phev.watchdog.widget.DialogFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * selectedPosition is shared by the context-menu callbacks and the dialog callback, so it must
 * still hold the card's position when the dialog result arrives later.
 */
@SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass")
public class TripListActivity extends AppCompatActivity
        implements DialogFactory.DialogResultListener
{
    /**
     * Calligraphy's wrapper applies the default font configured by initDefault in onCreate, which
     * runs before setContentView inflates the layout.
     */
    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The dialog is removed first, so the next showDialog with the same id builds a fresh one
     * through onCreateDialog with new arguments. A cancelled result stops here. Dialogs 1 to 3
     * post codes 0 to 2 with the entered text, 4 and 5 post codes 3 and 4, and 6 and 7 both post
     * code 6.
     */
    @Override
    public void onDialogResult(final int dialogId, final boolean res, final String result) {
        this.removeDialog(dialogId);
        if (!res) return;
        switch (dialogId) {
            case 1: {
                // Example: entering 0.25 as the kWh cost for the card at position 3 posts
                // LabeledIntPair(0, 3, "0.25").
                EventBus.getDefault().post(new LabeledIntPair(0, this.selectedPosition, result));
                break;
            }
            case 2: {
                EventBus.getDefault().post(new LabeledIntPair(1, this.selectedPosition, result));
                break;
            }
            case 3: {
                EventBus.getDefault().post(new LabeledIntPair(2, this.selectedPosition, result));
                break;
            }
            case 4: {
                EventBus.getDefault().post(new LabeledIntPair(3, this.selectedPosition));
                break;
            }
            case 5: {
                EventBus.getDefault().post(new LabeledIntPair(4, this.selectedPosition));
                break;
            }
            case 6: {
                EventBus.getDefault().post(new LabeledIntPair(6, this.selectedPosition));
                break;
            }
            case 7: {
                // -1 selects all trips
                EventBus.getDefault().post(new LabeledIntPair(6, -1));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The position is taken from the chosen item's menu info, so the dialogs opened below and
        // the resync post all refer to the card this menu belongs to.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        this.selectedPosition = menuInfo.position;
        switch (item.getItemId()) {
            case R.id.itemTripEditkWhCost: {
                final android.widget.TextView targetTextView = menuInfo.targetView.findViewById(R.id.tvwCardTripCostPerkWh);
                final Bundle bundle = new Bundle();
                // The card's current text, or an empty string when the card lacks that view, is
                // passed as text_arg1 so the dialog can start from it.
                bundle.putCharSequence("text_arg1", targetTextView != null ? targetTextView.getText() : "");
                this.showDialog(1, bundle);
                return true;
            }
            case R.id.itemTripEditLtCost: {
                final android.widget.TextView targetTextView = menuInfo.targetView.findViewById(R.id.tvwCardTripCostPerLt);
                final Bundle bundle = new Bundle();
                bundle.putCharSequence("text_arg1", targetTextView != null ? targetTextView.getText() : "");
                this.showDialog(2, bundle);
                return true;
            }
            case R.id.itemTripEditText: {
                final android.widget.TextView targetTextView = menuInfo.targetView.findViewById(R.id.tvwCardTripNote);
                final Bundle bundle = new Bundle();
                bundle.putCharSequence("text_arg1", targetTextView != null ? targetTextView.getText() : "");
                this.showDialog(3, bundle);
                return true;
            }
            case R.id.itemTripSplit: {
                this.showDialog(4);
                return true;
            }
            case R.id.itemTripMergeWithPrevious: {
                this.showDialog(5);
                return true;
            }
            // Resync opens no dialog and posts code 5 at once.
            case R.id.itemTripResync: {
                EventBus.getDefault().post(new LabeledIntPair(5, this.selectedPosition));
                return true;
            }
            case R.id.itemTripDelete: {
                this.showDialog(6);
                return true;
            }
            case R.id.itemTripDeleteAll: {
                this.showDialog(7);
                return true;
            }
            default: return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Exo.Bold.otf")
                .setFontAttrId(R.attr.fontPath)
                .disableCustomViewInflation()
                .build());
        this.setContentView(R.layout.activity_trips_list);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) this.vin = extras.getString("VIN", "");
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (ConfigActivity.getScreenOrientation() == 0) {
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        final ScreenCapture screenCapture = new ScreenCapture(this);
        pagerAdapter = new TripPagerAdapter(getSupportFragmentManager());
        this.viewPager = this.findViewById(R.id.vpgTripList);
        // With five pages, a limit of 4 keeps every page fragment alive whichever page is
        // selected.
        this.viewPager.setOffscreenPageLimit(4);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        final FloatingActionButton fab = this.findViewById(R.id.fabTripList);
        fab.setAlpha(0.75f);
        // The button is hidden only while saveScreenshot runs, then shown again. The file name is
        // Screenshot, then the current time as _year_month_day_hour_minute_second, then .png.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // hide the button so it is not part of the screenshot
                fab.setVisibility(View.GONE);
                final String dirName = getString(R.string.default_dirname_logging);
                screenCapture.saveScreenshot(dirName, "Screenshot" +
                        new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis())) + ".png");
                fab.setVisibility(View.VISIBLE);
            }
        });
        final PagerTitleStrip topPagerTitleStrip = this.findViewById(R.id.vptTripList);
        final int countChild = topPagerTitleStrip.getChildCount();
        for (int i = 0; i < countChild; i++) {
            final View view = topPagerTitleStrip.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(this.getAssets(), "Titillium.Bold.otf"));
            }
        }
    }

    /**
     * The menu is rebuilt on each long press, and its item visibility depends on that card's text
     * and on the current preferences.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        this.getMenuInflater().inflate(R.menu.context_trip_list, menu);
        final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        this.selectedPosition = contextMenuInfo.position;
        final TextView tvwDuration = contextMenuInfo.targetView.findViewById(R.id.tvwCardTripDuration);
        final MenuItem itemTripSplit = menu.findItem(R.id.itemTripSplit);
        // Split is offered only when the card's duration text contains an opening parenthesis.
        if (tvwDuration.getText().toString().contains("(")) {
            itemTripSplit.setVisible(true);
        } else {
            itemTripSplit.setVisible(false);
        }
        final MenuItem itemTripResync = menu.findItem(R.id.itemTripResync);
        // Resync is visible only when the sync-to-server preference is on; it is treated as off
        // when unset.
        if (this.preferences.getBoolean(this.getResources().getString(R.string.pref_database_sync_to_server_option_key), false)) {
            itemTripResync.setVisible(true);
        } else {
            itemTripResync.setVisible(false);
        }
    }

    /**
     * This runs when showDialog needs a new dialog for an id. Dialogs 4 to 7 are shown without a
     * bundle, so args is null and input stays empty.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        String input = "";
        if (args != null) {
            input = args.getString("text_arg1");
        }
        // The activity is passed both as the context and as the listener that receives
        // onDialogResult.
        return DialogFactory.createDialog(id, input, this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Logs before super.onResume, then applies the same orientation rule as onCreate on every
        // resume.
        this.logger.logDebug(TAG, "Resuming...");
        super.onResume();
        if (ConfigActivity.getScreenOrientation() == 0) {
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private String vin;
    private static final String TAG = TripListActivity.class.getName();
    private ViewPager viewPager;
    private SharedPreferences preferences;
    private TripPagerAdapter pagerAdapter;
    private DebugLogger logger;
    /**
     * This holds the adapter position of the card whose menu was opened last. It is never set to
     * -1 here; -1 is only posted for delete-all.
     */
    protected int selectedPosition;

    /**
     * vin starts empty; onCreate replaces it only when extras exist, and with an empty default if
     * VIN is missing.
     */
    public TripListActivity() {
        super();
        this.vin = "";
        this.logger = DebugLogger.getInstance();
    }

    /**
     * Each page gets a new fragment that carries the VIN in its arguments. Any position outside 1
     * to 4 falls to the Trips page, matching the title default.
     */
    public class TripPagerAdapter extends FragmentPagerAdapter {
        public TripPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() { return 5; }

        @Override
        public CharSequence getPageTitle(int position) {
            String res;
            switch (position) {
                case 1: { res = "Day"; break; }
                case 2: { res = "Week"; break; }
                case 3: { res = "Month"; break; }
                case 4: { res = "Year"; break; }
                case 0: default: { res = "Trips"; break; }
            }
            return res;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new Fragment();
            switch (position) {
                case 1: { f = DayTripListFragment.newInstance(); break; }
                case 2: { f = WeekTripListFragment.newInstance(); break; }
                case 3: { f = MonthTripListFragment.newInstance(); break; }
                case 4: { f = YearTripListFragment.newInstance(); break; }
                case 0: default: { f = TripListFragment.newInstance(); break; }
            }
            Bundle bundle = new Bundle();
            // vin is empty when there were no extras or they lack VIN.
            bundle.putString("VIN", vin);
            f.setArguments(bundle);
            return f;
        }
    }

}
