/*
 * Drives the info screen, a ViewPager of parent pages that each hold a nested pager with a text
 * page and a web page. The helpers find the fragments being shown by the tags FragmentPagerAdapter
 * gives them, and they move smooth scrolls forward by drawing the window. The first test opens the
 * screen from the launcher's menu and checks every page's title and description. The second turns
 * a nested pager to its web page and back, and checks that the subclass saw each turn exactly
 * once.
 */
package phev.watchdog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phev.watchdog.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /** The info screen, keeping what its pages report. */
    public static class ReportedInfoActivity extends InfoActivity {
        /**
         * Pages handed to onPageSelected, in call order; the test clears the list before acting so
         * the initial selection is not counted.
         */
        final List<Integer> reports = new ArrayList<>();

        @Override
        public void onPageSelected(int page) {
            reports.add(page);
            super.onPageSelected(page);
        }
    }

    private static ParentFragment shownPage(InfoActivity activity) {
        // FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
        // id>:<position>", so this returns the page at the current item, or null if it has not
        // been added yet.
        int position = ((ViewPager) activity.findViewById(R.id.vpgInfo)).getCurrentItem();
        return (ParentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpgInfo + ":" + position);
    }

    /** Lets the pagers' scrolls run: they move on as the window is drawn. */
    private static void settle(InfoActivity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty rounds of 50 ms of looper time, 2 s in all, each followed by a draw that lets a
        // pending scroll take its next step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    private static Fragment childPage(ParentFragment page, int position) {
        // Same tag scheme one level down: the nested pager adds its children through the parent
        // page's child fragment manager.
        return page.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.nestedViewPager + ":" + position);
    }

    @Test
    public void openedFromTheLauncherTheFivePagesShowTheirTitleAndDescription() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Going through the launcher's menu item checks that it starts the info screen; the
        // launcher is then closed and only the captured Intent is reused.
        shadowOf(main.get()).clickMenuItem(R.id.itemMainInfo);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.vpgInfo);
        String[] titles = activity.getResources().getStringArray(R.array.info_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.info_descriptions);
        // The loop turns pages without smooth scrolling, so a single idle is enough to attach each
        // one.
        assertEquals(5, titles.length);
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Child 0 of each nested pager is its text page, which holds the title and description
            // views.
            View text = childPage(shownPage(activity), 0).getView();
            assertEquals(titles[i], ((TextView) text.findViewById(R.id.txtTitle)).getText().toString());
            assertEquals(descriptions[i], ((TextView) text.findViewById(R.id.txtDescription)).getText().toString());
        }
    }

    @Test
    public void theButtonTurnsToTheWebPageAndEachTurnIsReportedOnce() {
        ReportedInfoActivity activity = Robolectric.buildActivity(ReportedInfoActivity.class).setup().get();
        settle(activity);
        ParentFragment page = shownPage(activity);
        // settle lets the first selection finish, so after clearing only the turns made by this
        // test are recorded.
        activity.reports.clear();

        // The text page's button turns the nested pager to its web page, which loads the first
        // entry of info_urls.
        childPage(page, 0).getView().findViewById(R.id.button).performClick();
        settle(activity);

        assertEquals(1, page.pager.getCurrentItem());
        WebView web = childPage(page, 1).getView().findViewById(R.id.webView);
        assertEquals(activity.getResources().getStringArray(R.array.info_urls)[0], shadowOf(web).getLastLoadedUrl());
        // While the web page is shown, the action bar carries the up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back turns the nested pager back to the text page instead of closing the screen.
        activity.onBackPressed();
        settle(activity);
        assertEquals(0, page.pager.getCurrentItem());
        // One report per turn, first page 1 and then page 0; a duplicate report from either turn
        // would make the list longer.
        assertEquals(java.util.Arrays.asList(1, 0), activity.reports);
    }
}
