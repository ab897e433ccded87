/*
 * Shows a popup tooltip beside an anchor view. The constructor inflates an arrow layout picked by
 * a position code; showAt measures popup and anchor, turns a separate placement code into an
 * offset from the anchor's bottom-left corner, and shows or moves the popup as a drop-down. A
 * handler message with what 100 dismisses it after the given seconds.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import phev.watchdog.R;

public class Tooltip {

	TextView textView;
	View contentView;
	private PopupWindow popupWindow;
	private View anchorView;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Built with no looper argument, so it binds to the looper of the thread that creates the
	 * Tooltip.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}		
		}
	};
	
	public Tooltip(Context context, int position) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layout = 0;
		// Codes 0 to 5 pick no arrow, up, down, left, right or up-to-right.
		switch (position) {
		case 0: {
			layout = R.layout.tooltip_no_arrow;
			break;
		}
		case 1: {
			layout = R.layout.tooltip_arrow_up;
			break;
		}
		case 2: {
			layout = R.layout.tooltip_arrow_down;
			break;
		}
		case 3: {
			layout = R.layout.tooltip_arrow_left;
			break;
		}
		case 4: {
			layout = R.layout.tooltip_arrow_right;
			break;
		}
		case 5: {
			layout = R.layout.tooltip_arrow_up_to_right;
			break;
		}
		}
		contentView = inflater.inflate(layout, null);
	}

	public Tooltip(Context context, int position, String message) {
		this(context, position);
		setTooltipText(message);
	}

	public View getAnchorView() {
		return anchorView;
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public void setTooltipText(String message) {
		if (popupWindow != null) {
			textView = (TextView) contentView.findViewById(R.id.tooltip_text);
			textView.setText(message);
		}
	}

	@SuppressWarnings("deprecation")
	public void showAt(View anchor, int where, int duration) {
		anchorView = anchor;
		int[] anchorCoords = new int[2];
		anchor.getLocationOnScreen(anchorCoords);
		int x = 0, y = 0;
		
		float offsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				25, context.getResources().getDisplayMetrics());
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// Neither touchable nor focusable, so touches and focus stay with the window underneath.
		popupWindow.setTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setClippingEnabled(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setContentView(contentView);
		popupWindow.getContentView().requestLayout();
		// A spec of 0 means unspecified, so the popup reports its wrap-content size.
		contentView.measure(0, 0);
		int popupWidth = contentView.getMeasuredWidth();
		int popupHeight = contentView.getMeasuredHeight();

		anchor.requestLayout();
		anchor.measure(0, 0);
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();

		// showAsDropDown starts at the anchor's bottom-left, so y 0 is just below it. E.g. anchor
		// 200 wide, popup 120 wide, code 1: x = 100 - 60 = 40, centering it below. Codes 2 and 7
		// lift it above, 3 and 4 place it right or left, 6 and 8 right-align; other codes leave
		// (0, 0).
		switch (where) {
		case 0:
			x = 0;
			y = 0;
			break;
		case 1:
			x = (int) (anchorWidth / 2.0) - (int) (popupWidth / 2.0);
			break;
		case 2:
			x = (int) (anchorWidth / 2.0) - (int) (popupWidth / 2.0);
			y = -anchorHeight - popupHeight;
			break;
		case 3:
			x = anchorWidth;
			y = (int) ((-anchorHeight) / 2.0) - (int) (popupHeight / 2.0);
			break;
		case 4:
			x = -popupWidth;
			y = (int) ((-anchorHeight) / 2.0) - (int) (popupHeight / 2.0);
			break;
		case 6:
			x += anchorWidth - popupWidth;
			break;
		case 7:
			y = -anchorHeight - popupHeight;
			break;
		case 8:
			x += anchorWidth - popupWidth;
			y = -anchorHeight - popupHeight;
			break;
		}
		// An open popup is moved and resized in place instead of being shown twice.
		if (popupWindow.isShowing()) {
			popupWindow.update(anchor, x, y, popupWidth, popupHeight);
		} else {
			popupWindow.showAsDropDown(anchor, x, y);
		}
		// An auto-dismiss left from an earlier showAt must not cut this one short.
		handler.removeMessages(100);
		// duration is in seconds; 0 or less leaves it up until dismissed some other way.
		if (duration > 0) {
			handler.sendEmptyMessageDelayed(100, duration*1000);
		}
	}
}
