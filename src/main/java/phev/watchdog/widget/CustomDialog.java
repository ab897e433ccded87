/*
 * Wraps one AlertDialog built around the caller's view on a transparent window background, so only
 * that view shows; show and dismiss check isShowing first, so repeat calls do nothing.
 */
package phev.watchdog.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import phev.watchdog.R;

public class CustomDialog {

	private AlertDialog dialog;
	private View view;

	public CustomDialog(Context context, View v) {
		view = v;
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.CustomAlertDialog);
		builder.setView(view);
		dialog = builder.create();
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
	}

	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public View getView() {
		return view;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * The cancel flags are applied on each call, even when the dialog is already up and show is
	 * skipped.
	 */
	public void show(boolean cancelable, boolean canceledOnTouchOutside) {
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

}
