/*
 * Feeds the top-level pager one ParentFragment per PageInfo, taken by position from the list the
 * caller passes in.
 */
package phev.watchdog.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import app.battery.PageInfo;

public class InfoPagerAdapter extends FragmentPagerAdapter {
    ArrayList<PageInfo> infos = new ArrayList<>();

    public InfoPagerAdapter(FragmentManager fm, ArrayList<PageInfo> infos) {
        super(fm);
        this.infos = infos;

    }

    @Override
    public int getCount() {
        // The count is fixed at five, so the list given to the constructor must hold at least five
        // entries, or getItem throws IndexOutOfBoundsException.
        return 5;
    }

    @Override
    public Fragment getItem(int position) {

        return ParentFragment.newInstance(infos.get(position));
    }
}
