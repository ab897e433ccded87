/*
 * Chart marker that writes the highlighted entry's x and y, each with a unit suffix, into two text
 * views.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import app.stats.NumberUtils;
import phev.watchdog.R;

// MarkerView will display above the selected value
public class ValueMarkerView extends MarkerView {

	private String yUnit;
	private String xUnit;
	private TextView yValueText;
	private TextView xValueText;

	public ValueMarkerView(Context context) {
		super(context, R.layout.marker_custom_tag);
		
		// Units start empty, so values show bare until a setter is called.
		yUnit = "";
		xUnit = "";
		yValueText = (TextView) findViewById(R.id.tvwYValue);
		xValueText = (TextView) findViewById(R.id.tvwXValue);
	}

	public void setYUnit(String unit) {
		yUnit = unit;
	}

	public void setXUnit(String unit) {
		xUnit = unit;
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		super.refreshContent(e, highlight);
		try {
			float xValue = e.getX();
			float yValue = e.getY();

			// Whole values go through formatNumber with 0 decimals, others through roundFloat to 1
			// decimal; e.g. 12.0 takes the first path, 12.34 the second.
			xValueText.setText((Math.round(xValue) == xValue ? NumberUtils
					.formatNumber(xValue, 0L, false) : NumberUtils.roundFloat(xValue, 1L)) + xUnit);

			yValueText.setText((Math.round(yValue) == yValue ? NumberUtils
					.formatNumber(yValue, 0L, false) : NumberUtils.roundFloat(yValue, 1L)) + yUnit);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.refreshContent(e, highlight);
	}

	@Override
	public MPPointF getOffset() {

		// Shifts left by half the width and up by the full height, so the marker's bottom center
		// meets the point.
		return new MPPointF(-(getWidth() / 2), -getHeight());
	}
}
