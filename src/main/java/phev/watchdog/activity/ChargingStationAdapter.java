/*
 * Binds a list of ChargeStation items to charging-station rows, showing each station's title,
 * distance, town and connector icons. The list passed in is the same object given to ArrayAdapter,
 * so updateStations changes the data by clearing and refilling that shared list. Distances are
 * shown in miles when ConfigActivity reports a non-zero unit system, and in kilometres otherwise.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.battery.ChargeStation;
import app.stats.NumberUtils;
import app.status.UnitConversion;
import app.util.DebugLogger;
import phev.watchdog.R;

public class ChargingStationAdapter extends ArrayAdapter<ChargeStation> {
    private final Activity activity;
    /**
     * The same list the superclass holds, so changes to it change the adapter's count and items.
     */
    private List<ChargeStation> stations;

    public ChargingStationAdapter(Activity activity, List<ChargeStation> stations) {
        super(activity, R.layout.row_chargingstation_list, stations);
        DebugLogger.getInstance();
        PreferenceManager.getDefaultSharedPreferences(getContext());
        this.activity = activity;
        this.stations = stations;
    }

    public void updateStations(List<ChargeStation> layoutGroups) {
        // Signals the invalidation before the contents change, then signals the change once they
        // are refilled.
        notifyDataSetInvalidated();
        stations.clear();
        stations.addAll(layoutGroups);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // With a single view type, any recycled row can be reused for any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;

        return type;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Get the data item for this position
        View resultView = view;
        final ChargeStation station = stations.get(position);
        if (resultView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int type = getItemViewType(position);
            int layout = -1;
            switch (type) {
                case 0:
                    layout = R.layout.row_chargingstation_list;
                    break;
            }
            if (layout != -1) {
                resultView = inflater.inflate(layout, null);
            }
        }
        TextView titleView = (TextView) resultView.findViewById(R.id.tvwCardTitle);
        TextView distanceView = (TextView) resultView.findViewById(R.id.tvwCardDistance);
        TextView townView = (TextView) resultView.findViewById(R.id.tvwCardTown);
        boolean useImperial = ConfigActivity.getUnitSystem() != 0;
        // For example, 10 km becomes about 6.2 mi when imperial units are on.
        float multiplier = useImperial ? (float) UnitConversion.KILOMETER_TO_MILE.getFactor() : 1f;
        getContext().getString(R.string.text_dash);
        titleView.setText(station.getTitle());
        float value = station.getDistance() * multiplier;

        // The second argument is 1 for values below 10 and 0 otherwise.
        distanceView.setText(NumberUtils.formatNumber(value, (value < 10f ? 1L : 0L), false) + (useImperial ? "mi" : "km"));

        LinearLayout cardView = (LinearLayout) resultView.findViewById(R.id.llyCardConnections);
        // Recycled rows keep the icons of earlier stations, so all five slots are cleared first.
        // The row layout must hold at least five ImageView children.
        for (int i = 0; i < 5; i++) {
            ((ImageView) cardView.getChildAt(i)).setImageDrawable(null);
        }
        if (station.getConnectors().size() > 0) {
            int iconCount = 0;
            int lastIcon = -9999;
            // Only back-to-back duplicate icons are skipped. For connectors A, A, B, C, D, E the
            // slots get A, B, C, D and then im_reticence, because the fifth slot always shows that
            // marker instead of its own icon.
            for (int i = 0; i < station.getConnectors().size(); i++) {
                int iconId = station.getConnectors().get(i).getIconResId();
                if (lastIcon != iconId && iconCount < 5) {
                    lastIcon = iconId;
                    ImageView imajj = (ImageView) cardView.getChildAt(iconCount++);
                    if (iconCount < 5) {
                        imajj.setImageResource(iconId);
                    } else {
                        imajj.setImageResource(R.drawable.im_reticence);
                    }
                }
            }
        }
        townView.setText(String.valueOf(station.getTown()));
        return resultView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
