/*
 * Shows the info pages in an outer ViewPager, one ParentFragment per entry built from three string
 * arrays that run in step. Each ParentFragment holds its own inner pager and reports its page
 * changes back through PageChangeListener. Those reports switch the Up arrow on for any inner page
 * but 0. Up and Back share one path that turns the shown inner pager back to 0 before the activity
 * is allowed to close.
 */
package phev.watchdog.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.battery.PageInfo;
import phev.watchdog.R;

/**
 * The info pages, one above the other. Each page turns sideways from its text to its web page;
 * while a web page is open the action bar shows Up, and Up or Back turns it back to the text.
 */
public class InfoActivity extends AppCompatActivity implements ParentFragment.PageChangeListener {

    /**
     * Kept so that onBackPressed can rebuild the tag of the page now shown.
     */
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        String[] titles = getResources().getStringArray(R.array.info_titles);
        String[] descriptions = getResources().getStringArray(R.array.info_descriptions);
        String[] urls = getResources().getStringArray(R.array.info_urls);
        ArrayList<PageInfo> infos = new ArrayList<>();
        // The loop runs over titles, so the descriptions and urls arrays need at least as many
        // entries. A shorter one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            infos.add(new PageInfo(titles[i], descriptions[i], urls[i]));
        }

        pager = findViewById(R.id.vpgInfo);
        pager.setAdapter(new InfoPagerAdapter(getSupportFragmentManager(), infos));
    }

    @Override
    public void onPageSelected(int page) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(page != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that both use the same turn-back rule.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        ParentFragment shown = (ParentFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpgInfo + ":" + pager.getCurrentItem());
        // shown is null when no fragment has that tag yet, and Back then closes the activity.
        if (shown != null && shown.pager.getCurrentItem() != 0) {
            shown.pager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }
}
