/*
 * Shows one page of the nested two-page pager. The page is either a web view that loads the page
 * URL, or a card with a title, a description and a button. newInstance packs the PageInfo fields
 * and a web-view flag into the fragment arguments, and onCreateView reads them back to decide
 * which widgets are visible. The button moves the enclosing ParentFragment's pager to page 1,
 * which ChildPagerAdapter builds as the web-view page. So this fragment must be a child of a
 * ParentFragment.
 */
package phev.watchdog.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.battery.PageInfo;
import phev.watchdog.R;

public class ChildFragment extends Fragment {


	public static ChildFragment newInstance(PageInfo pgInfo, boolean webView) {

		ChildFragment fragment = new ChildFragment();
		Bundle args = new Bundle();
		args.putString("title", pgInfo.title);
		args.putString("description", pgInfo.description);
		args.putString("url", pgInfo.url);
		args.putBoolean("isWebView",webView);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_child, container, false);
		RelativeLayout relativeLayout = view.findViewById(R.id.rl);
		WebView webView = view.findViewById(R.id.webView);
		TextView txtTitle = view.findViewById(R.id.txtTitle);
		Button button = view.findViewById(R.id.button);
		TextView txtDescription = view.findViewById(R.id.txtDescription);

		// The arguments exist only when the fragment was built through newInstance. A plain
		// constructor leaves getArguments() null, and this call then throws.
		if(getArguments().getBoolean("isWebView")) {
			webView.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			txtDescription.setVisibility(View.GONE);
			webView.loadUrl(getArguments().getString("url"));
		}
		else {
			webView.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
			txtDescription.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			txtTitle.setText(getArguments().getString("title"));
			txtDescription.setText(getArguments().getString("description"));
		}

		// The listener is attached in both branches, but the button is hidden on the web-view
		// page. The cast requires the parent fragment to be a ParentFragment.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ParentFragment)getParentFragment()).pager.setCurrentItem(1);
			}
		});

		return view;
	}
}
