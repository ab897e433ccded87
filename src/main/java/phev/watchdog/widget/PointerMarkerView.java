/*
 * Chart marker drawn from the marker_custom_pointer layout, with no content refresh or offset
 * logic.
 */
package phev.watchdog.widget;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

import phev.watchdog.R;

public class PointerMarkerView extends MarkerView {

	public PointerMarkerView(Context context) {
		super(context, R.layout.marker_custom_pointer);
	}
}
