/*
 * Supplies the two pages inside each ParentFragment from one shared PageInfo. Position 0 becomes
 * the text card and any other position becomes the web view.
 */
package phev.watchdog.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.battery.PageInfo;

public class ChildPagerAdapter extends FragmentPagerAdapter {

	PageInfo info;

	public ChildPagerAdapter(FragmentManager fm, PageInfo info) {
		super(fm);
		this.info = info;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {

		// position != 0 is passed as the web-view flag, so page 1 is the web page that the card's
		// button jumps to.
		return ChildFragment.newInstance(info,position!=0);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Child Fragment " + position;
	}
}
