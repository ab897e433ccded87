package phev.watchdog.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import phev.watchdog.R;

public class ToastHelper {
	private Context context;

	public ToastHelper(Context con) {
		// showCustomToast casts this to Activity, so it must be an Activity context.
		context = con;
	}
	/**
	 * Show a custom Toast.
	 * 
	 * @param iconRes
	 * @param message
	 */
	public void showToast(int iconRes, String message) {
		// iconRes is the drawable resource for the toast icon. The toast is vertically centered,
		// long duration, with no offset.
		showCustomToast(iconRes, false, message, Gravity.CENTER_VERTICAL, Toast.LENGTH_LONG, 0, 0);
	}
	
	/**
	 * Show a custom Toast with gravity.
	 * 
	 * @param iconRes
	 * @param enlarge
	 * @param message
	 * @param gravity
	 * @param x
	 * @param y
	 */
	public void showToastWithGravity(int iconRes, boolean enlarge, String message, int gravity, int x, int y) {
		showCustomToast(iconRes, enlarge, message, gravity, Toast.LENGTH_LONG, x, y);
	}
	
	/**
	 * Show a custom Toast with gravity and duration.
	 * 
	 * @param iconRes
	 * @param enlarge
	 * @param message
	 * @param gravity
	 * @param duration
	 * @param x
	 * @param y
	 */
	public void showCustomToast(int iconRes, boolean enlarge, String message, int gravity, int duration, int x, int y) {
		Toast toast = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		// enlarge selects the alternate toast layout. Both must contain ivwToastIcon and
		// tvwToastMessage.
		View layout = inflater.inflate(!enlarge ? R.layout.toast_custom : R.layout.toast_custom_alt,
				(ViewGroup) ((Activity) context).findViewById(R.id.custom_toast_layout));

		ImageView imageView = (ImageView) layout.findViewById(R.id.ivwToastIcon);
		TextView textView = (TextView) layout.findViewById(R.id.tvwToastMessage);
		imageView.setImageResource(iconRes);
		textView.setText(message);
		toast = new Toast(context);
		toast.setGravity(gravity, x, y);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
}
