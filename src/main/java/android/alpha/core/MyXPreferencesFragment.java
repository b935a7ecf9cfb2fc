/*
 * Preference screen editing a single Item in place, with a map preview whose camera and green
 * circle show the item's center and radius. Most preference listeners write the new value into the
 * item, refresh widget text and summary by hand and return false, so the framework does not store
 * the value itself. attachMapView requests the map; onMapReady frames the radius after 500 ms and
 * only then starts listening for camera idle events. Those events write the map center (unless
 * "around" is checked) and a radius taken from the visible width back into the item. setItem must
 * be called before the view is created, and readItem copies the remaining widget state into the
 * item for the host activity.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.alpha.core.util.MinMaxPreference;
import android.alpha.core.util.OptionsPreference;
import android.alpha.core.util.XsPreference;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.feed.FeedUtils;

import common.util.Analytics;
import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.TimeZone;

public class MyXPreferencesFragment extends PreferenceFragment implements
		com.google.android.gms.maps.GoogleMap.OnCameraIdleListener,
		com.google.android.gms.maps.OnMapReadyCallback
{
	public EditTextPreference distancePreference;
	public EditTextPreference emailPreference;
	public OptionsPreference optionsPreference;
	public MinMaxPreference minMaxPreference;
	public XsPreference xsPreference;
	public EditTextPreference namePreference;
	protected CheckBoxPreference aroundPreference;
	private MapView mapView;
	private com.google.android.gms.maps.GoogleMap googleMap;
	/**
	 * Set by moveCameraToRadius so the idle event from that programmatic animation does not
	 * overwrite the item's center and radius; cleared on every idle event.
	 */
	private boolean ignoreCameraMove = false;
	/**
	 * Zoom seen at the previous idle event; -1 makes the first comparison differ from any real
	 * zoom.
	 */
	private float lastZoom = -1f;
	/**
	 * Null while the radius is zero or before the first circle is drawn.
	 */
	private com.google.android.gms.maps.model.Circle radiusCircle = null;
	private Item item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.myx_preference_fragment);

		distancePreference = (EditTextPreference) findPreference("distance");
		distancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// item.other holds the radius in kilometres as text; the camera is reframed only
				// when the text actually changed.
				String oldValue = item.other;
				item.other = newValue == null ? "" : newValue.toString();
				if (!item.other.equals(oldValue))  moveCameraToRadius();
				updateDistanceSummary();
				Analytics.notifyChange(mapView);
				return false;
			}
		});
		optionsPreference = (OptionsPreference) findPreference("options");
		minMaxPreference = (MinMaxPreference) findPreference("min_max");
		minMaxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The min/max preference delivers a two-element array of min then max; item.other
				// is kept as the first data entry.
				String values[] = (String[]) newValue;
				item.setData(item.other, values[0], values[1]);
				minMaxPreference.setValues(values);
				updateMinMaxSummary();
				return false;
			}
		});
		PreferenceCategory alertCategory = (PreferenceCategory) findPreference("alert");
		aroundPreference = (CheckBoxPreference) findPreference("around");
		aroundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// For "around", the center snaps to the device location when the map knows it, and
				// true is returned so the checkbox keeps its new state.
				item.pub = (Boolean) newValue;
				Location location = googleMap == null ? null : googleMap.getMyLocation();
				if (location != null) {
					item.latitude = location.getLatitude();
					item.longitude = location.getLongitude();
				}
				moveCameraToRadius();
				return true;
			}
		});
		xsPreference = (XsPreference) findPreference("x");
		emailPreference = (EditTextPreference) findPreference("email");
		emailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String text = newValue == null ? "" : newValue.toString();
				// Since false is returned, the edit box, summary and stored text are all updated
				// here by hand.
				emailPreference.getEditText().setText(text);
				emailPreference.setSummary(text);
				emailPreference.setText(text);
				item.author = text;
				return false;
			}
		});

		namePreference = (EditTextPreference) findPreference("name");
		namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String text = (newValue == null ? "" : newValue.toString());
				namePreference.getEditText().setText(text);
				namePreference.setSummary(text);
				namePreference.setText(text);
				// The title is stored as a char array.
				item.title = text.toCharArray();
				Analytics.notifyChange(mapView);
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		bindPreferences();
		return view;
	}

	private void bindPreferences() {
		// Called from onCreateView, so item must already be set; every widget is filled from the
		// item.
		updateNameSummary();
		optionsPreference.setSummaryFromItem(getActivity().getApplicationContext(), item);
		optionsPreference.setValue("" + (int) item.getOptions());
		xsPreference.setSummaryFromItem(getActivity().getApplicationContext(), item);
		xsPreference.setValue(item.extra == null ? "" : new String(item.extra));
		aroundPreference.setChecked(item.pub);
		updateEmailSummary();
		updateDistanceSummary();
		updateMinMaxSummary();
		Object data[] = item.getDataAsArray();
		// Data entries are [radius, min, max]; missing min or max entries become empty strings.
		String minValue = data.length > 1 ? data[1].toString() : "";
		String maxValue = data.length > 2 ? data[2].toString() : "";
		minMaxPreference.setValues(minValue, maxValue);
		// Without the full version the email field is hidden, and readItem never touches
		// item.author, so the author value is left as it was.
		if (!Analytics.fullVersion) {
			getPreferenceScreen().removePreference(emailPreference);
		}
	}

	private void updateNameSummary() {
		String title = item.title == null ? "" : new String(item.title);
		namePreference.setText(title);
		namePreference.getEditText().setText(title);
		namePreference.setSummary(title);
	}

	private void updateEmailSummary() {
		emailPreference.setText(item.author);
		emailPreference.setSummary(item.author);
	}

	private void updateDistanceSummary() {
		distancePreference.setText(item.other);
		// The summary shows the radius with " Kms" and the center rounded by
		// FeedUtils.roundCoordinate.
		distancePreference.setSummary(
				String.format(getResources().getString(R.string.android_core_distance_around),
						item.other + " Kms",
						FeedUtils.roundCoordinate(item.latitude) + ", " + FeedUtils.roundCoordinate(item.longitude))
		);
	}

	private void updateMinMaxSummary() {
		Object data[] = item.getDataAsArray();
		StringBuilder builder = new StringBuilder();
		// For example, min "10" and max "20" give "<min> 10, <max> 20", while only a max gives
		// "<max> 20" with no leading comma.
		if (data.length > 1 && !FeedUtils.isEmpty(data[1])) {
			builder.append(getResources().getString(R.string.android_core_min)).append(" ").append(data[1]);
		}
		if (data.length > 2 && !FeedUtils.isEmpty(data[2])) {
			builder.append(builder.length() == 0 ? "" : ", ");
			builder.append(getResources().getString(R.string.android_core_max)).append(" ").append(data[2]);
		}
		minMaxPreference.setSummary(builder.toString());
	}

	public void attachMapView(MapView mapView) {
		this.mapView = mapView;
		// Loading is asynchronous; googleMap stays null until onMapReady, and camera calls made
		// before that return early.
		this.mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The idle listener is added only after the first framing, which also sets
		// ignoreCameraMove so the idle event that framing causes is skipped.
		this.mapView.postDelayed(new Runnable() {
			public void run() {
				moveCameraToRadius();
				MyXPreferencesFragment.this.googleMap.setOnCameraIdleListener(MyXPreferencesFragment.this);
			}
		}, 500);
		// My-location must be on for getMyLocation in the "around" listener to return a position.
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
	}

	// Camera moved: follow the map center unless "around" is set, and derive the radius from the visible width
	@Override
	public void onCameraIdle() {
		CameraPosition camera = googleMap.getCameraPosition();
		// An idle event following a programmatic move is skipped once; the flag is reset below in
		// both cases.
		if (!ignoreCameraMove) {
			if (!item.pub) {
				item.latitude = FeedUtils.roundCoordinate(camera.target.latitude);
				item.longitude = FeedUtils.roundCoordinate(camera.target.longitude);
			}
			int height = mapView.getHeight();
			int width = mapView.getWidth();
			// The radius is the ground distance from the screen center to a point 30 px inside the
			// right edge, truncated to whole km: 12 600 m becomes "12", and anything under 1 000 m
			// becomes "0", which removes the circle.
			LatLng center = googleMap.getProjection().fromScreenLocation(new Point(width / 2, height / 2));
			LatLng right = googleMap.getProjection().fromScreenLocation(new Point(width - 30, height / 2));
			item.other = (int) (SphericalUtil.computeDistanceBetween(center, right) / 1000) + "";
			updateDistanceSummary();
			// With "around" set the center is fixed, so the circle is only redrawn when the zoom,
			// and with it the radius, changed.
			if (!item.pub || camera.zoom != lastZoom) updateCircle();
		}
		ignoreCameraMove = false;
		// The zoom is recorded even for skipped events, so the next comparison is against the
		// current view.
		lastZoom = camera.zoom;
	}

	private void moveCameraToRadius() {
		// item.other is kilometres as text, converted to metres; blank means zero, and non-numeric
		// text makes parseDouble throw.
		Double radius = FeedUtils.isBlank(item.other) ? 0 : Double.parseDouble(item.other) * 1000;
		LatLng center = new LatLng(item.latitude, item.longitude);
		// Before the map is ready nothing moves and no circle is drawn.
		if (googleMap == null) return;
		ignoreCameraMove = true;
		// The bounds take in the center and the points one radius north, east, south and west,
		// with 60 px padding: "5" frames a 10 km-wide area.
		if (radius != 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(center);
			builder.include(SphericalUtil.computeOffset(center, radius, 0));
			builder.include(SphericalUtil.computeOffset(center, radius, 90));
			builder.include(SphericalUtil.computeOffset(center, radius, 180));
			builder.include(SphericalUtil.computeOffset(center, radius, 270));
			LatLngBounds bounds = builder.build();
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 60));
		}
		else {
			// With no radius the camera zooms out to level 1 over the center.
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(center, 1.0F));
		}
		// The circle is updated right away from the item's values rather than after the animation
		// ends.
		updateCircle();
	}

	private void updateCircle() {
		Double radius = FeedUtils.isBlank(item.other) ? 0 : Double.parseDouble(item.other) * 1000;
		LatLng center = new LatLng(item.latitude, item.longitude);
		// A zero radius removes any existing circle; otherwise a circle is created once and then
		// only its changed radius or center is updated.
		if (radius == 0) {
			if (radiusCircle != null) { radiusCircle.remove(); radiusCircle = null; }
		}
		else {
			if (radiusCircle == null) {
				CircleOptions options = new CircleOptions();
				options.center(center);
				options.strokeColor(getResources().getColor(R.color.green));
				options.strokeWidth(2.0F);
				options.fillColor(getResources().getColor(R.color.green_slight));
				options.radius(radius);
				radiusCircle = googleMap.addCircle(options);
			}
			else {
				if (radius != radiusCircle.getRadius()) {
					radiusCircle.setRadius(radius);
				}
				if (!center.equals(radiusCircle.getCenter())) {
					radiusCircle.setCenter(center);
				}
			}
		}
	}

	public Item readItem() {
		// Raw offset in minutes, without daylight saving: UTC+2 gives 7 200 000 ms / 1000 / 60 =
		// 120.
		item.timeZone = TimeZone.getDefault().getRawOffset() / 1000 / 60;
		item.title = namePreference.getText().toCharArray();
		// Each flag passes its own bit value or 0, so flags 1 and 4 set give (1, 0, 4, 0).
		item.setOptions(
				optionsPreference.isOptionSet((short) 1) ? (short) 1 : (short) 0,
				optionsPreference.isOptionSet((short) 2) ? (short) 2 : (short) 0,
				optionsPreference.isOptionSet((short) 4) ? (short) 4 : (short) 0,
				optionsPreference.isOptionSet((short) 8) ? (short) 8 : (short) 0
		);
		item.extra = xsPreference.getValue().toCharArray();
		item.pub = aroundPreference.isChecked();
		// Only the first data entry is replaced with the radius, keeping min and max; a null or
		// empty array gets a single slot.
		Object data[] = item.getDataAsArray();
		if (data == null || data.length == 0) data = new Object[1];
		data[0] = item.other;
		item.setData(data);
		return item;
	}

	/**
	 * Must be called before onCreateView, since bindPreferences reads the item.
	 */
	public void setItem(Item item) {
		this.item = item;
	}
}
