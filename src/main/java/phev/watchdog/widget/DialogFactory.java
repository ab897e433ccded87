/*
 * Builds the app's OK/Cancel alert dialogs from numeric codes. createDialog maps codes 1 to 3 to
 * text prompts prefilled with args and codes 4 to 9 to plain confirmations, each with title and
 * message from string resources, and buildDialog assembles them. Both buttons report to the
 * listener with the dialog's code, so one listener can tell several dialogs apart.
 */
package phev.watchdog.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import phev.watchdog.R;

public class DialogFactory {

	/**
	 * isOk is true for OK; returnValue carries the edited text only for OK on a text prompt, and
	 * is null otherwise.
	 */
	public interface DialogResultListener {
		public void onDialogResult(int dialogCode, boolean isOk,
				String returnValue);
	}

	/**
	 * Returns null for any code outside 1 to 9; the caller must show the returned dialog.
	 */
	public static Dialog createDialog(int dialogCode, String args,
			Context mainContext, DialogResultListener listener) {
		Dialog dlg = null;
		switch (dialogCode) {
		case 1: {
			String title = mainContext.getResources().getString(
					R.string.dialog_edit_trip_kwh_cost_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_edit_trip_kwh_cost_message);
			dlg = buildDialog(dialogCode, title, message, args, 1, mainContext,
					listener);
			break;
		}
		case 2: {
			String title = mainContext.getResources().getString(
					R.string.dialog_edit_trip_lt_cost_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_edit_trip_lt_cost_message);
			dlg = buildDialog(dialogCode, title, message, args, 1, mainContext,
					listener);
			break;
		}
		case 3: {
			String title = mainContext.getResources().getString(
					R.string.dialog_edit_trip_note_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_edit_trip_note_message);
			dlg = buildDialog(dialogCode, title, message, args, 1, mainContext,
					listener);
			break;
		}
		case 4: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_split_trip_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_split_trip_message);
			// Confirmations pass no args and editable 0, so no text field is added.
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		case 5: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_merge_trip_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_merge_trip_message);
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		case 6: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_trip_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_trip_message);
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		case 7: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_all_trip_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_all_trip_message);
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		case 8: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_battery_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_battery_message);
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		case 9: {
			String title = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_all_battery_title);
			String message = mainContext.getResources().getString(
					R.string.dialog_confirm_delete_all_battery_message);
			dlg = buildDialog(dialogCode, title, message, null, 0,
					mainContext, listener);
			break;
		}
		}
		return dlg;
	}

	/**
	 * Any nonzero editable adds the text field holding args; the EditText is made either way
	 * because the OK handler captures it. listener must be non-null, as both handlers call it
	 * directly.
	 */
	public static Dialog buildDialog(final int dialogCode, String title,
			String message, String args, final int editable,
			Context mainContext, final DialogResultListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
		builder.setTitle(title);
		builder.setMessage(message);
		// Back-key cancels are allowed; they run neither button handler, so the listener is not
		// called in that case.
		builder.setCancelable(true);

		// Set an EditText view to get user input
		final EditText input = new EditText(mainContext);
		if (editable != 0) {
			builder.setView(input);
			input.setText(args);
		}
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = null;
						if (editable != 0) {
							// Read at click time, so it holds what the user typed.
							value = input.getText().toString();
						}
						listener.onDialogResult(dialogCode, true, value);
					}

				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						listener.onDialogResult(dialogCode, false, null);
					}

				});
		AlertDialog alert = builder.create();
		// Touches outside do not close it, leaving the buttons or Back as the ways out.
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}
}
