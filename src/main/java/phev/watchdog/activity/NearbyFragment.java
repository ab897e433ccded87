/*
 * Lists nearby charging stations sorted by distance, and opens a detail dialog for a tapped
 * station. Station data arrives over EventBus. The refresh button, or a location fix more than 5
 * km from the last reference point, calls StationFetcher.requestStations. The JsonArrayHolder
 * event that follows rebuilds, sorts and pushes the list into the ChargingStationAdapter.
 * FlagHolder events cancel or reset that state, and OptionFlag events enable or grey out the list
 * and button. refreshPending marks an outstanding request, so onStart can ask again and
 * setUserVisibleHint can show the loading dialog.
 */
package phev.watchdog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import app.battery.ChargeStation;
import app.battery.Connector;
import app.model.FlagHolder;
import app.model.JsonArrayHolder;
import app.model.LocationEvent;
import app.model.OptionFlag;
import app.model.StringArrayResult;
import app.stats.NumberUtils;
import app.stats.TimeUtils;
import app.status.UnitConversion;
import app.stations.StationFetcher;
import app.util.DebugLogger;
import phev.watchdog.R;
import phev.watchdog.widget.CustomDialog;
import phev.watchdog.widget.ToastHelper;

public class NearbyFragment extends Fragment {


	private TextView refreshedText;

	private View rootView;

	protected Activity activity = null;

	private ListView listView;

	protected List<ChargeStation> stations = new ArrayList<ChargeStation>();

	private CustomDialog loadingDialog;
	private FloatingActionButton refreshButton;

	protected ChargingStationAdapter stationAdapter = null;

	protected StationFetcher stationFetcher;
	
	/**
	 * refLat/refLng hold the point of the last request, and curLat/curLng the latest fix. They
	 * start at 0, apart from curLng, and a FlagHolder reset sets all four to -9999.
	 */
	private double refLat,refLng,curLat;
	/**
	 * A value not above zero means no results have been received; setUserVisibleHint tests
	 * lastUpdateTime > 0 before showing the age label.
	 */
	private long lastUpdateTime = -9999;
	private double curLng = -9999;
	private boolean refreshPending = false;
	/**
	 * This is read from ConfigActivity only when a FlagHolder(true) event arrives. Until then,
	 * location events never start a fetch.
	 */
	private boolean locationEnabled = false ;

	public NearbyFragment()
	{
		DebugLogger.getInstance();
	}

	/**
	 * Haversine distance on a sphere of radius 6371000 m, returned in km. The deltas are squared
	 * inside sines, so argument order does not matter. Example: two points one degree of latitude
	 * apart on one meridian give dLat 0.017453 rad, so c ≈ 0.017453 and 6371000 × 0.017453 ≈
	 * 111195 m, returned as about 111.19 km.
	 */
	private double distKilometer(double startLat, double startLong, double endLat, double endLong) {
		double REarth = 6371000; // in m
		double dLat = (double) ((Math.PI * startLat / 180) - (Math.PI * endLat / 180) );
		double dLng = (double) ((Math.PI * startLong/180) - (Math.PI * endLong/180));
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos((Math.PI * startLat/180)) * Math.cos((Math.PI * endLat/180)) *
						Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double distance = REarth * c;
		return distance / 1000; // km
	}

	public static NearbyFragment newInstance()
	{
		NearbyFragment detailFragment = new NearbyFragment();
		return detailFragment;
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshViews();
	}

	public void refreshViews()
	{
	}


	/**
	 * Walks the tree depth-first and adds each child before its own descendants. The root itself
	 * is never included, and a view that is not a ViewGroup yields an empty list.
	 */
	public List<View> collectChildViews(View v) {
		List<View> result = new ArrayList<View>();

		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				result.add(child);
				result.addAll(collectChildViews(child));
			}
		}

		return result;
	}


	/**
	 * Builds the detail dialog from a freshly inflated layout on each call, so location and
	 * connector rows never pile up across dialogs. Rows are added to llyLocation in a fixed order:
	 * coordinates, address, town, state, then distance.
	 */
	protected void showStationDetail(final ChargeStation station)
	{
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_chargingstation_detail, null, false);
		TextView tvwTitle = (TextView) dialogView.findViewById(R.id.tvwAboutStationTitle);
		TextView tvwStype = (TextView) dialogView.findViewById(R.id.tvwAboutStationUsageType);
		LinearLayout llyLocation = (LinearLayout) dialogView.findViewById(R.id.llyAboutStationLocation);
		Button btnLocationMap = (Button) dialogView.findViewById(R.id.btnAboutStationLocation);
		TextView tvwConnections = (TextView) dialogView.findViewById(R.id.tvwAboutStationConnections);
		LinearLayout llyConnections = (LinearLayout) dialogView.findViewById(R.id.llyAboutStationConnections);


		int unit = ConfigActivity.getUnitSystem();
		// Unit 0 keeps the kilometre value from distKilometer; any other unit multiplies by the
		// km-to-mile factor and labels the result "mi".
		float unitFactor = ((unit==0)? 1.0f : (float) UnitConversion.KILOMETER_TO_MILE.getFactor());
		String unitText = (unit==0) ? "km" : "mi";

		tvwTitle.setText(station.getTitle());
		tvwStype.setText("["+station.getUsageType()+"]");

		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		lparams0.gravity= Gravity.CENTER;
		ll.setLayoutParams(lparams0);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// The coordinates are rounded to five decimals. The same string is shown in the dialog and
		// used as the map query in the button handler.
		final String latlng = NumberUtils.round(station.getLatitude(),5l)+", "+NumberUtils.round(station.getLongitude(),5l);
		TextView text = new TextView(getContext());
		text.setLayoutParams(lparams0);
		text.setText(latlng);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
		text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		text.setPadding(0,0,0,0);
		ImageView gpsIcon = new ImageView(getContext());
		gpsIcon.setImageResource(R.drawable.ic_trip);
		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
				Math.round(getResources().getDimension(R.dimen._15sdp)),Math.round(getResources().getDimension(R.dimen._15sdp)),
				0);
		lparams1.gravity= Gravity.CENTER;
		gpsIcon.setLayoutParams(lparams1);
		gpsIcon.setPadding(Math.round(getResources().getDimension(R.dimen._5sdp)),0,0,0);
		ll.addView(text);
		ll.addView(gpsIcon);
		llyLocation.addView(ll);

		// Each of the address, town and state rows is added only when its text is non-empty.
		if (!station.getAddressLine1().equals("")) {
			ll = new LinearLayout(getContext());
			lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			lparams0.gravity= Gravity.CENTER;
			ll.setLayoutParams(lparams0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			text = new TextView(getContext());
			text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			text.setText(station.getAddressLine1());
			text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._5sdp)),0);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._19sdp)),0);
			ll.addView(text);
			llyLocation.addView(ll);
		}
		if (!station.getTown().equals("")) {
			ll = new LinearLayout(getContext());
			lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			lparams0.gravity= Gravity.CENTER;
			ll.setLayoutParams(lparams0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			text = new TextView(getContext());
			text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			text.setText(station.getTown());
			text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._5sdp)),0);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._19sdp)),0);
			ll.addView(text);
			llyLocation.addView(ll);
		}
		if (!station.getStateOfProvince().equals("")) {
			ll = new LinearLayout(getContext());
			lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			lparams0.gravity= Gravity.CENTER;
			ll.setLayoutParams(lparams0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			text = new TextView(getContext());
			text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			text.setText(station.getStateOfProvince());
			text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text.setPadding(0,0,0,0);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._19sdp)),0);
			ll.addView(text);
			llyLocation.addView(ll);
		}
		// A negative distance skips this row. Example: 12.34 km in kilometre mode shows "Linear
		// distance: 12.3km" after rounding to one decimal.
		if (station.getDistance()>=0) {
			ll = new LinearLayout(getContext());
			lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			lparams0.gravity= Gravity.CENTER;
			ll.setLayoutParams(lparams0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			text = new TextView(getContext());
			text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			text.setText("Linear distance: "+NumberUtils.roundFloat(station.getDistance()*unitFactor,1l)+unitText);
			text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._5sdp)),0);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
			text.setPadding(0,0,Math.round(getResources().getDimension(R.dimen._19sdp)),0);
			ll.addView(text);
			llyLocation.addView(ll);
		}
		int total = 0;

		for (int i=0; i<station.getConnectors().size(); i++) {
			Connector connector = station.getConnectors().get(i);
			// A quantity of 0 or less still shows one row. The total below adds the same Math.max amount,
			// so the header count matches the rows drawn.
			for (int j=0; j<Math.max(1,connector.getQuantity()); j++) {
				ll = new LinearLayout(getContext());
				lparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				lparams0.gravity= Gravity.CENTER;
				ll.setLayoutParams(lparams0);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				text = new TextView(getContext());
				text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				// A power that is zero or negative is shown as "?", giving for example "Type2
				// ?kW".
				text.setText(connector.getTypeName()+" "+(connector.getPowerKw()>0?connector.getPowerKw():"?")+"kW");
				// An empty status, or either of the two listed status strings, counts as usable
				// and is drawn white. Any other status is drawn light grey with a strike-through.
				if (connector.getStatus().equals("") || connector.getStatus().equals("Currently Available") || connector.getStatus().equals("Operational")) {
					text.setTextColor(getResources().getColor(R.color.White));
				}
				else {
					text.setTextColor(getResources().getColor(R.color.LightGrey));
					text.setPaintFlags(text.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
				}
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
				text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				text.setPadding(0,0,0,0);
				gpsIcon = new ImageView(getContext());
				gpsIcon.setImageResource(connector.getIconResId());
				lparams1 = new LinearLayout.LayoutParams(
						Math.round(getResources().getDimension(R.dimen._15sdp)),Math.round(getResources().getDimension(R.dimen._15sdp)),
						0);
				lparams1.gravity= Gravity.CENTER;
				gpsIcon.setLayoutParams(lparams1);
				gpsIcon.setPadding(Math.round(getResources().getDimension(R.dimen._5sdp)),0,0,0);
				ll.addView(text);
				ll.addView(gpsIcon);
				llyConnections.addView(ll);
			}
			total += Math.max(1,connector.getQuantity());
		}
		int points = station.getPointCount();
		// Example: connectors with quantities 2 and 0 give total 3 (the 0 counts as 1). With 2
		// points the header is "Connections (3 in 2 bays)"; with 1 point it is just "Connections
		// (3)".
		tvwConnections.setText("Connections ("+total+(points>1?" in "+points+ " bays":"")+")");

		// The map button is enabled only when Google Play services reports SUCCESS on this device.
		btnLocationMap.setEnabled(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS);

		btnLocationMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "geo:0,0?q="+Uri.encode(latlng);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				// setPackage limits the geo intent to the Google Maps app, rather than any app
				// that handles geo: URIs.
				intent.setPackage("com.google.android.apps.maps");
				startActivity(intent);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.create();
		builder.show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity kept here is used for the adapter and the dialog builder. onAttach runs
		// before onCreateView, so it is set by the time they are used.
		this.activity = activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


		rootView = inflater.inflate(R.layout.fragment_nearby, container, false);

		refreshedText = (TextView) rootView.findViewById(R.id.tvwNearByRefreshed);
		stationFetcher = StationFetcher.getInstance(getActivity().getApplicationContext());

		listView = (ListView) rootView.findViewById(R.id.lvwNearBy);
		// The adapter starts with the current stations list. Later results reach it through
		// updateStations.
		this.stationAdapter = new ChargingStationAdapter(activity,stations);
		listView.setAdapter(this.stationAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes this.stations directly. This relies on the adapter holding the
				// same order, which holds because every update passes this.stations to
				// updateStations.
				showStationDetail(stations.get(position));
			}
		});

		// The list and the refresh button start disabled. An OptionFlag with empty text is what
		// enables them.
		listView.setEnabled(false);

		// The loading dialog is inflated against a custom_dialog_layout view looked up in the host
		// activity, which requires getContext() to be an Activity.
		View dialogView = inflater.inflate(R.layout.dialog_custom_alt, (ViewGroup) ((Activity) getContext()).findViewById(R.id.custom_dialog_layout));
		loadingDialog = new CustomDialog(getContext(), dialogView);
		ImageView imageView = loadingDialog.getView().findViewById(R.id.ivwDialogIcon);
		TextView tvMessage = loadingDialog.getView().findViewById(R.id.tvwDialogMessage);
		imageView.setImageResource(R.drawable.ic_hourglass);
		tvMessage.setText(R.string.message_refreshing_stations_data);

		refreshButton = rootView.findViewById(R.id.fabNearBy);
		refreshButton.setAlpha(0.65f);
		refreshButton.setEnabled(false);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// A refresh takes the latest fix as the new reference point, so the 5 km test in
				// the location handler then measures from here. The loading dialog stays up until
				// a JsonArrayHolder or FlagHolder(false) event dismisses it.
				if (ConfigActivity.isGpsEnabled()) {
					refreshButton.setEnabled(false);
					refLat = curLat;
					refLng = curLng;
					lastUpdateTime = TimeUtils.nowMillis();
					stationFetcher.requestStations(refLat, refLng);
					if (!loadingDialog.isShowing()) {
						loadingDialog.show(true, false);
					}
					refreshPending = true;
					refreshButton.setEnabled(true);
				}
				else {
					ToastHelper toast = new ToastHelper(getContext());
					toast.showToast(R.drawable.ic_target, getString(R.string.message_need_to_enable_gps));
				}
			}
		});

		return rootView;
	}

	@Subscribe
	public void onEvent(JsonArrayHolder stationsHolder) {
		// The dialog is dismissed and refreshPending cleared whether or not the fetch succeeded; a
		// null array marks a failed fetch.
		if (loadingDialog.isShowing())  loadingDialog.dismiss();
		refreshPending = false;
		if (stationsHolder.getArray()!=null) {
			// A new list instance is used, so item clicks read this list only after the new
			// results are built. A failed fetch keeps the list the adapter shows.
			this.stations = new ArrayList<ChargeStation>();
			// lastUpdateTime is set just before the age is computed, so this label always reads
			// "updated 0mn ago". setUserVisibleHint recomputes the real age later.
			lastUpdateTime = TimeUtils.nowMillis();
			Long secondsGone = TimeUtils.nowMillis()-lastUpdateTime;
			int minutesGome = Math.round(secondsGone/1000l/60l);
			refreshedText.setText("updated "+minutesGome+"mn ago");

			JSONArray jsonArray = stationsHolder.getArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// Any entry whose conversion throws is dropped without a message, and the
					// remaining entries are still kept.
					ChargeStation chargeStation = new ChargeStation((JSONObject) jsonArray.get(i));
					this.stations.add(chargeStation);
				}
				catch(Exception e) {
				}
			}

			// Sorts ascending by distance, nearest first, before the adapter receives the list.
			Collections.sort(this.stations, new Comparator<ChargeStation>() {
				@Override
				public int compare(ChargeStation stationLeft, ChargeStation stationRight) {
					return Float.valueOf(stationLeft.getDistance()).compareTo(stationRight.getDistance());
				}
			});

			((ChargingStationAdapter) listView.getAdapter()).updateStations(this.stations);
			listView.invalidateViews();
		}
		else {
			refreshedText.setText("could not update");
		}
	}

	@Subscribe
	public void onEvent(OptionFlag option) {
		// Only flags with empty text act here. enabled=false greys the ListView and the
		// FloatingActionButton to alpha 0.4 and disables them; other view types are left as they
		// are.
		if (option.getText().equals("")) {
			List<View> viewList = collectChildViews((ViewGroup) rootView);
			boolean enabled = option.getEnabled();
			for (View v : viewList) {
				if (v instanceof ListView || v instanceof FloatingActionButton) {
					v.setAlpha(enabled ? 1.0f : 0.4f);
					v.setEnabled(enabled);
				}
			}
		}
	}

	@Subscribe
	public void onEvent(FlagHolder widgetsMessage) {
		// false cancels a pending fetch and closes the dialog. true resets the reference point,
		// the fix and the age to -9999, and empties the displayed list.
		if (!widgetsMessage.getFlag()) {
			if (loadingDialog.isShowing())  loadingDialog.dismiss();
			refreshPending = false;
		}
		else {
			locationEnabled = ConfigActivity.isLocationTrackingEnabled();
			lastUpdateTime = -9999;
			refLat = refLng = curLat = curLng = -9999;
			refreshedText.setText("");
			this.stations.clear();
			((ChargingStationAdapter) listView.getAdapter()).updateStations(this.stations);
			listView.invalidateViews();
		}
	}


	@Subscribe
	public void onEvent(LocationEvent locationEvent) {
		// The current fix is updated on every event, even with tracking off, so the refresh button
		// always uses the latest position.
		curLat = locationEvent.getLatitude();
		curLng = locationEvent.getLongitude();
		double φ1 = refLat * Math.PI / 180;
		double φ2 = curLat * Math.PI / 180;
		double Δφ = (curLat-refLat) * Math.PI / 180;
		double Δλ = (curLng-refLng) * Math.PI / 180;
		double a = Math.sin(Δφ/2) * Math.sin(Δφ/2) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ/2) * Math.sin(Δλ/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		if (locationEnabled) {
			// The threshold is 5 km from the last requested point. Example: after moving 6 km a
			// fetch is sent and the reference moves here, so the next fetch needs another 5 km
			// from this spot. No dialog is shown here; setUserVisibleHint shows it if the result
			// is still pending.
			if (distKilometer(refLat, refLng, curLat, curLng) > 5d) {
				refLat = curLat;
				refLng = curLng;
				stationFetcher.requestStations(refLat, refLng);
				refreshPending = true;
			}
		}
	}


	@Subscribe
	public void onEvent(StringArrayResult stringArrayResult) {
		View theView = rootView.findViewWithTag(stringArrayResult.getName());
	}

	/**
	 * The pager calls this when the page becomes visible. isAdded() guards the view fields, which
	 * exist only after onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isAdded()) {
			if (refreshPending && !loadingDialog.isShowing())  loadingDialog.show(true,false);

			if (lastUpdateTime>0) {
				// Integer division yields whole minutes. Example: 150000 ms elapsed gives
				// 150000/1000/60 = 2, so the label reads "updated 2mn ago".
				int minutesGone = Math.round((TimeUtils.nowMillis()-lastUpdateTime)/1000l/60l);
				refreshedText.setText("updated "+minutesGone+"mn ago");
				for (int i=0; i<stations.size(); i++) {
					// Each station's distance is recomputed from the latest fix, but the list is
					// not re-sorted here, so the order still reflects the last fetch.
					stations.get(i).setDistance((float)distKilometer(stations.get(i).getLatitude(),stations.get(i).getLongitude(),curLat,curLng));
				}
				((ChargingStationAdapter) listView.getAdapter()).updateStations(this.stations);
				listView.invalidateViews();
			}
			else {
				refreshedText.setText("");
			}
			refreshViews();
		}
	}


	@Override
	public void onStop() {
		// Events posted after this point are not delivered to this fragment until onStart
		// registers it again.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Registration must come before the re-request below, so its result can be received.
        EventBus.getDefault().register(this);
        // A fetch result posted while stopped was not delivered, so a pending fetch is asked again.
        if (refreshPending) stationFetcher.requestStations(refLat, refLng);
        refreshViews();
	}

}
