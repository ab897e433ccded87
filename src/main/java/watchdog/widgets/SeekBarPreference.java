/*
 * Stores an integer preference picked with a seek bar inside a dialog. The constructor reads step,
 * message, suffix, default and max from the XML attributes. onCreateDialogView builds the dialog
 * content and loads the stored value, and onProgressChanged shows the progress scaled by step.
 * showDialog runs after the platform has built the dialog and swaps in OK and Cancel handlers that
 * save or revert the value.
 */
package watchdog.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Namespace for reading the standard android: attributes out of the XML attribute set.
	 */
	private static final String androidns = "http://schemas.android.com/apk/res/android";
	
	private SeekBar seekBar;
	private TextView messageView;
    private TextView valueView;
    private Context context;
    private String dialogMessage;
    private String suffix;
    /**
     * currentValue is the progress shown when the dialog opens; savedValue is what Cancel
     * restores.
     */
    private int defaultValue, currentValue, savedValue = 0;
    private int max;
    /**
     * Multiplier applied to the progress for display only; the stored integer is the raw progress.
     */
    private float step = 1;

	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		this.context = context;
		// step comes from the app's own styleable attribute, defaulting to 1; the TypedArray is
		// recycled even if reading fails.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.styleableAttrs, 0, 0);
		try {
			step = typedArray.getFloat(StyleableRes.stepIndex, 1f);
		} finally {
		    typedArray.recycle();
		}
		int dialogMessageId = attrs.getAttributeResourceValue(androidns,"dialogMessage",0);
		// Each text attribute may be a resource reference or a literal string; a resource id of 0
		// means a literal, which is null when the attribute is absent.
		dialogMessage = (dialogMessageId == 0) ? attrs.getAttributeValue(androidns,"dialogMessage") : context.getString(dialogMessageId);
		int textId = attrs.getAttributeResourceValue(androidns,"text",0);
	    suffix = (textId == 0) ? attrs.getAttributeValue(androidns,"text") : context.getString(textId);
		// Without these attributes the default is 0 and the seek bar maximum is 100.
		defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
		max = attrs.getAttributeIntValue(androidns, "max", 100);
	}

	@Override 
	protected void onBindDialogView(View v) {
		// Runs after onCreateDialogView, so seekBar exists; it reapplies max and the current value
		// each time the dialog is bound.
		super.onBindDialogView(v);
        seekBar.setMax(max); 
        seekBar.setProgress(currentValue);
	}

    @Override
	public void onClick(View v) {
        // nothing
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);		
		layout.setPadding(6,6,6,6);

		messageView = new TextView(context);
		messageView.setPadding(30,10,30,10);
		if (dialogMessage != null)
			messageView.setText(dialogMessage);
		layout.addView(messageView);

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		// The inflated layout's root must be a SeekBar; it is inflated without a parent and given
		// layout params here.
		seekBar = (SeekBar) LayoutInflater.from(context).inflate(LayoutRes.seekBarLayout, null);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
		// Cancel goes back to the value the dialog opens with, the XML default when nothing is stored.
		if (shouldPersist())
            currentValue = savedValue = getPersistedInt(defaultValue);

		seekBar.setMax(max); 
        seekBar.setProgress(currentValue);
		// setProgress calls back only on a change, so progress 0 would leave the label blank.
		onProgressChanged(seekBar, currentValue, false);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// scale is 10 to the number of fractional digits in step, or 0 for whole steps; for
		// example, step 0.25 gives scale 100 and progress 3 shows 0.75, while step 2 shows
		// progress 3 as 6.
		int scale = (step == (int) step) ? 0 : (int)Math.pow(10, String.valueOf(step).split("\\.")[1].length());		 
		String text = scale < 1 ? String.format("%d",(int)(newValue*step)) : String.format("%s", (float)Math.round(newValue*step*scale)/scale);
		// Progress 0 always reads OFF, with no suffix; otherwise the suffix is appended with no
		// space.
		text = (newValue==0 ? "OFF" : (suffix != null) ? text + suffix : text);
		valueView.setText(text); 
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// nothing
	}

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // On restore the stored value is read, falling back to the XML default; without
        // persistence it starts at 0.
        if (restore)
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            currentValue = (Integer)defaultValue;
        // savedValue follows so that Cancel reverts to this initial value.
        savedValue = currentValue;
    }

    @Override
    public void showDialog(Bundle state) {
        // super.showDialog must run first, since it creates the AlertDialog whose buttons are
        // fetched below.
        super.showDialog(state);

        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);

        // Both handlers dismiss the dialog themselves, since these listeners replace the buttons'
        // own.
        positiveButton.setOnClickListener(okListener);
        negativeButton.setOnClickListener(cancelListener);

    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without persistence, OK only closes the dialog and currentValue keeps its old value.
            if (shouldPersist()) {
                // The chosen progress becomes both current and saved value, so a later Cancel
                // reverts to it rather than to the older value.
                currentValue = seekBar.getProgress();
                savedValue = seekBar.getProgress();
                persistInt(seekBar.getProgress());
                callChangeListener(seekBar.getProgress());
            }
            ((AlertDialog) getDialog()).dismiss();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel writes savedValue back and reports it to the change listener, so storage and
            // listeners agree with the value the dialog opened with.
            if (shouldPersist()) {
                currentValue = savedValue;
                persistInt(savedValue);
                callChangeListener(savedValue);
            }
            ((AlertDialog) getDialog()).dismiss();
        }
    };

}
