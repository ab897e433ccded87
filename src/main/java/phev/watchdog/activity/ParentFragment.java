/*
 * Hosts a nested two-page ViewPager for one PageInfo and reports page changes to the host
 * activity. newInstance stores the title, description and url as arguments, and onCreateView
 * rebuilds a PageInfo from them for ChildPagerAdapter. The adapter uses the child fragment
 * manager, so the pages belong to this fragment and can reach it through getParentFragment. The
 * host activity must implement PageChangeListener; onAttach casts it and rethrows a failed cast.
 * pager is package-visible so ChildFragment's button can jump it to page 1.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.battery.PageInfo;
import phev.watchdog.R;

public class ParentFragment extends Fragment {


	ViewPager pager;
	Activity hostActivity;
	PageChangeListener listener;
	/**
	 * Starting at -1 makes the first scroll callback report its position, since no real page index
	 * equals -1.
	 */
	int currentPage = -1;

	public static ParentFragment newInstance(PageInfo pgInfo) {

		ParentFragment fragment = new ParentFragment();
		Bundle args = new Bundle();
		args.putString("title", pgInfo.title);
		args.putString("description", pgInfo.description);
		args.putString("url", pgInfo.url);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.hostActivity=(Activity) context;
		}
		try{
			listener = (PageChangeListener) hostActivity;
		} catch(ClassCastException e){
			// A host that does not implement PageChangeListener fails here with a generic message
			// instead of the original cast error.
			throw new ClassCastException("Error in retrieving data. Please try again");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.fragment_parent, container, false);
		String title = getArguments().getString("title");
		String description  = getArguments().getString("description");
		String url = getArguments().getString("url");
		PageInfo pgInfo = new PageInfo(title,description,url);
		pager = view.findViewById(R.id.nestedViewPager);
		// Using getChildFragmentManager ties the two child pages to this fragment's lifecycle, not
		// to the activity's.
		pager.setAdapter(new ChildPagerAdapter(getChildFragmentManager(), pgInfo));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled fires many times during a drag, and position is the leftmost
				// visible page. Reporting only on a change sends one call per new position.
				// Example: a swipe from page 0 to 1 keeps position 0 while dragging, then reports
				// 1 once the page settles.
				if(position != currentPage){
					listener.onPageSelected(position);
				}
				currentPage = position;
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		return view;

	}


	public interface PageChangeListener{
		void onPageSelected(int page);
	}
}
