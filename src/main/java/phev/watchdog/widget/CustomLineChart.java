/*
 * Replaces the chart's own marker drawing with up to three optional markers per highlighted point,
 * each refreshed with its entry before it is drawn. A running top offset starts at the point's y
 * and moves up by half the dot's height and then the pointer's full height. Each marker therefore
 * sits directly above the one below it, and an unset marker takes no space. With a 20-high dot and
 * a 30-high pointer at y = 400, the dot spans 390 to 410, the pointer's top is 360, and the
 * details tag is drawn at 360.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A line chart that marks a selected value with three markers: a round dot on the point, a pointer
 * above it and the details tag above the pointer.
 */
public class CustomLineChart extends LineChart {
    private MarkerView detailsMarker, positionMarker, roundMarker;

    public CustomLineChart(Context context) {
        super(context);
    }

    public CustomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDetailsMarkerView(MarkerView marker) {
        detailsMarker = marker;
    }

    public MarkerView getDetailsMarkerView() {
        return detailsMarker;
    }

    public void setPositionMarker(MarkerView marker) {
        positionMarker = marker;
    }

    public void setRoundMarker(MarkerView marker) {
        roundMarker = marker;
    }

    @Override
    protected void drawMarkers(Canvas canvas) {
        for (Highlight h : getHighlighted()) {
            Entry e = getData().getEntryForHighlight(h);
            // Highlights whose entry is no longer in the chart data are skipped.
            if (e == null) continue;
            float[] pos = getMarkerPosition(h);
            float top = pos[1];
            if (roundMarker != null) {
                roundMarker.refreshContent(e, h);
                // The dot is centred on the point on both axes.
                roundMarker.draw(canvas, pos[0] - roundMarker.getWidth() / 2f, pos[1] - roundMarker.getHeight() / 2f);
                top -= roundMarker.getHeight() / 2f;
            }
            if (positionMarker != null) {
                positionMarker.refreshContent(e, h);
                top -= positionMarker.getHeight();
                positionMarker.draw(canvas, pos[0] - positionMarker.getWidth() / 2f, top);
            }
            if (detailsMarker != null) {
                // Its own offset centres it over the point with its bottom edge at the pointer.
                detailsMarker.refreshContent(e, h);
                // Unlike the other two, nothing is subtracted from x or top here.
                detailsMarker.draw(canvas, pos[0], top);
            }
        }
    }
}
