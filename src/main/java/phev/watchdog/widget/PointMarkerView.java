/*
 * Chart marker drawn from the marker_custom_point layout, adding no behavior of its own.
 */
package phev.watchdog.widget;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

import phev.watchdog.R;

public class PointMarkerView extends MarkerView {

	public PointMarkerView(Context context) {
		super(context, R.layout.marker_custom_point);
	}
}
