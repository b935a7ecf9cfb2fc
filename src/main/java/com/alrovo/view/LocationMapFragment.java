/*
 * Wraps a Maps MapFragment so it can watch raw touches, move the camera to locations, bounds and
 * point sets, track the device location, and keep the selected marker, polyline and polygon.
 * onCreateView nests the map view in a touch-watching layout, and initMap requests the map;
 * onMapReady later stores it and registers the listeners, and until then most camera calls do
 * nothing or return defaults. Programmatic moves set following to true, and the camera-idle
 * handler reads it to tell them apart from user gestures before it runs a pending callback. On
 * non-Google tiles, idle zoom is snapped to whole levels and capped at the layers' maximum.
 */
package com.alrovo.view;

import android.alpha.core.R;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import common.util.Analytics;

import java.util.List;

public class LocationMapFragment extends MapFragment implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

	private View mapView;
	private GoogleMap googleMap;
	private Location lastLocation;
	private FloatingActionButton layersButton;
	private FloatingActionButton locationButton;
	private FloatingActionButton trafficButton;
	private FloatingActionButton tiltButton;
	private FloatingActionButton compassButton;
	private AdView adView;
	private CameraPosition lastCameraPosition;
    /**
     * Does nothing while a finger is down. If the zoom needs snapping it animates to the snapped
     * level and stops there, leaving following, the pending callback and lastCameraPosition for
     * the idle that this animation brings. Example on OSM tiles: zoom 12.4 after a last settled
     * 12.0 gives ceil 13, then min with a layer maximum of 12 gives 12; after a last settled 13.0
     * it gives floor 12.
     */
    GoogleMap.OnCameraIdleListener cameraListener = new GoogleMap.OnCameraIdleListener() {
		
		@Override
		public void onCameraIdle() {
			CameraPosition pos = googleMap.getCameraPosition();
			float zoom = pos.zoom;
			if(!touching) {
				float maxZoom = LayerTileProvider.minMaxZoom(getAvailableMapTypes());
				// Snap to whole zoom levels on non-Google tiles and keep within the layers' maximum zoom
				if((!isGoogleMapType() && Math.round(zoom) != zoom) || !(maxZoom >= zoom)) {
					float roundedZoom;
					if(lastCameraPosition == null)
						roundedZoom = Math.round(zoom);
					else
						roundedZoom = (float) (zoom > lastCameraPosition.zoom ? Math.ceil(zoom) : Math.floor(zoom));
					if(isMapLoaded()) {
						CameraPosition.Builder builder = new CameraPosition.Builder();
						builder.zoom(Math.min(roundedZoom, maxZoom));
						builder.tilt(pos.tilt);
						builder.target(pos.target);
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 150, null);
					}
				}	
				else {
					// A non-following idle is a user pan or zoom. Tracking stops only if that pan
					// pushed the location off screen.
					if(!following) {
						if(isLocationOffScreen()) stopTracking();
						pendingTarget = null;
						pendingPath = null;
					}
					// Reset so that any later idle with no programmatic move in between counts as
					// user driven.
					following = false;
					onCameraPositionChanged(pos);
					// Runs after onCameraPositionChanged, so subclasses see the settled position
					// before the callback queued by animateToBounds or animateToLocation runs.
					runPendingCallback();
					lastCameraPosition = pos;
				}
			}
		}
	};
	/**
	 * Starts true so the first idle after load is not treated as a user pan and does not stop
	 * tracking.
	 */
	private boolean following = true;
	private SelectionListener listener;
	private int mapWidth;
	private int mapHeight;
	private TouchInterceptLayout containerLayout;
	private double touchDownX;
	private double touchDownY;
	private long lastTouchTime;
	protected boolean doubleTapped;
	private boolean touching;
	private LatLng pendingTarget;
	private List<LatLng> pendingPath;
	private Runnable pendingCallback;
	private MapType mapType = null;
	private Marker selectedMarker;
	private Polyline selectedOverlay;
	private Polygon selectedCluster;
	/**
	 * Both are -1 until a setter runs, and the camera math reads these raw values.
	 */
	private int topPadding = -1;
	private int bottomPadding = -1;
	private TextView statusText;
	private boolean tracking = true;
	/**
	 * Wall-clock milliseconds of the last non-null marker, overlay or cluster selection; 0 before
	 * any.
	 */
	private long lastInteractionTime = 0;
	
	/**
	 * In setMapType only standard_google, satellite and terrain_google map to GoogleMap type
	 * codes; every other value sets code 0.
	 */
	public static enum MapType {
		none, standard_google, standard_osm, satellite, terrain_google, terrain_osm, bicycle_google, bicycle_osm;
	}
	
	public static interface SelectionListener {
		void		onItemSelected(int pos);
		boolean 	onSelectedMarkerRemoved();
	}
	
	/**
	 * Empty until set. LayerTileProvider.minMaxZoom takes these types to give the zoom cap used
	 * for snapping and fitting.
	 */
	private LayerTileProvider.LayerType[] availableMapTypes = {};
	public LayerTileProvider.LayerType[] getAvailableMapTypes() { return availableMapTypes; }
	public void setAvailableMapTypes(LayerTileProvider.LayerType...availableMapTypes) { this.availableMapTypes = availableMapTypes; }
	
	public void refreshMap() {}
	
	/**
	 * The callback runs at most once; the field is cleared after it returns.
	 */
	private void runPendingCallback() {
		if(pendingCallback != null)	{
			pendingCallback.run();
			pendingCallback = null;
		}
	}
	
	/**
	 * Scales 24 dp by the share of the height not covered by bottom padding. Example: height 1000,
	 * bottom padding 200, 24 dp = 72 px gives 800 / 1000 * 72 = 57 px. It needs the view to exist.
	 */
	private int computeBottomInset() {
		float height = getView().getHeight();
		return (int) ((float) (height - getBottomPadding()) / (float) height * Analytics.dpToPx(24, getView().getContext()));
	}
	
	/**
	 * Prefers the last pushed location over the map's own fix. It returns false when neither
	 * exists or the projection throws. The top edge honours the top padding, but the bottom edge
	 * is the raw view height.
	 */
	private boolean isLocationOffScreen() {
		Point p = null;
		try {
			if(googleMap != null) {
				Location l = lastLocation == null ? googleMap.getMyLocation() : lastLocation;
				if(l != null) {
					p = googleMap.getProjection().toScreenLocation(new LatLng(l.getLatitude(), l.getLongitude()));
				}
			}
		}
		catch(Throwable unhandled) {}
		return p != null && (p.x < 0 || p.y < getTopPadding() || p.x > getView().getWidth() || p.y > getView().getHeight());
	}
	
	/**
	 * Watches touches without consuming them and always passes them on. It marks a double tap when
	 * two downs come less than 500 ms apart. On lift after a double tap or a motionless tap, it
	 * calls the idle handler directly, because any idle that fired while the finger was down was
	 * skipped.
	 */
	private class TouchInterceptLayout extends FrameLayout {

		public TouchInterceptLayout(Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					long now = System.currentTimeMillis();
					long delta = now - lastTouchTime;
					if(lastTouchTime > 0 && delta < 500) {
						doubleTapped = true;
					}
					lastTouchTime = now;
					touching = true;
					touchDownX = ev.getX();
					touchDownY = ev.getY();
					break;
					
				case MotionEvent.ACTION_UP:
					touching = false;
	                // Exact float equality, so any movement between down and up disqualifies the
	                // tap.
	                if(doubleTapped || (touchDownX == ev.getX() && touchDownY == ev.getY())) {
	                	if(googleMap != null) cameraListener.onCameraIdle();
	                	doubleTapped = false;
	                } 
					break;
					
				case MotionEvent.ACTION_CANCEL:
					touching = false;
					break;
			}
			return super.dispatchTouchEvent(ev);
		}
		
	}

	/**
	 * Returns the inner map view, not the wrapper that onCreateView hands to the framework; width
	 * and height checks elsewhere measure the map itself.
	 */
	@Override
	public View getView() {
		return mapView;
	}
	
	/**
	 * False before the map is ready, because getMapType is then null.
	 */
	public boolean isGoogleMapType() {
		MapType type = getMapType();
		return type == MapType.standard_google || 
			   type == MapType.satellite || 
			   type == MapType.terrain_google;
	}
	
	public TextView getStatusText() {
		return statusText;
	}
	
	public void setStatusText(TextView statusText) {
		this.statusText = statusText;
	}
	
	public FloatingActionButton getLayersButton() {
		return layersButton;
	}
	
	public void setLayersButton(FloatingActionButton button) {
		this.layersButton = button;
	}
	
	public void setTrafficButton(FloatingActionButton button) {
		this.trafficButton = button;
	}
	
	public void setTiltButton(FloatingActionButton button) {
		this.tiltButton = button;
	}
	
	public void setLocationButton(FloatingActionButton button) {
		this.locationButton = button;
	}
	
	public void setCompassButton(FloatingActionButton button) {
		this.compassButton = button;
	}
	
	public FloatingActionButton getCompassButton() {
		return compassButton;
	}
	
	public FloatingActionButton getTiltButton() {
		return tiltButton;
	}
	
	public FloatingActionButton getTrafficButton() {
		return trafficButton;
	}
	
	public FloatingActionButton getLocationButton() {
		return locationButton;
	}
	
	public void setAdView(AdView adView) {
		this.adView = adView;
	}
	
	public AdView getAdView() {
		return adView;
	}
	
	public boolean isFollowing() {
		return following;
	}
	
	public boolean isTrafficEnabled() {
		return googleMap != null && googleMap.isTrafficEnabled();
	}

	public int getTopPadding() {
		return topPadding;
	}
	
	/**
	 * 10 before the map is ready.
	 */
	public float getZoom() {
		return googleMap == null ? 10 : googleMap.getCameraPosition().zoom;
	}

	/**
	 * Sends both paddings to the map. onMapReady does not apply stored padding, so values set
	 * before load reach the map only with the next change.
	 */
	public void setTopPadding(int topPadding) {
		if(this.topPadding != topPadding) {
			if(googleMap != null)
				googleMap.setPadding(0, topPadding, 0, bottomPadding);
			this.topPadding = topPadding;
		}
	}
	
	public void setBottomPadding(int bottomPadding) {
		if(this.bottomPadding != bottomPadding) {
			if(googleMap != null)
				googleMap.setPadding(0, topPadding, 0, bottomPadding);
			this.bottomPadding = bottomPadding;
		}
	}
	
	public boolean isMapLoaded() {
		return googleMap != null;
	}
	
	public int getBottomPadding() {
		return bottomPadding;
	}
	
	public Marker getSelectedMarker() {
		return selectedMarker;
	}
	
	public Polyline getSelectedOverlay() {
		return selectedOverlay;
	}
	
	public long getLastInteractionTime() {
		return lastInteractionTime;
	}
	
	public GoogleMap getGoogleMap() {
		return googleMap;
	}
	
	/**
	 * Markers count as the same when their snippets are equal. onMarkerClick runs only when the
	 * selection gains, loses or changes a marker; it stores the marker and updates the interaction
	 * time.
	 */
	public void setSelectedMarker(Marker selectedMarker) {
		boolean diff = this.selectedMarker != null && selectedMarker != null && !this.selectedMarker.getSnippet().equals(selectedMarker.getSnippet());
		if(diff || (this.selectedMarker == null && selectedMarker != null) || (this.selectedMarker != null && selectedMarker == null))
			onMarkerClick(selectedMarker);
		
	}
	
	/**
	 * With select false the overlay is stored silently, with no interaction-time update. Identity
	 * is by map object id.
	 */
	public void setSelectedOverlay(Polyline overlay, boolean select) {
		boolean diff = this.selectedOverlay != null && overlay != null && !this.selectedOverlay.getId().equals(overlay.getId());
		if(((this.selectedOverlay == null && overlay != null) ||
		   (this.selectedOverlay != null && overlay == null) ||
		   diff) && select) {
			selectOverlay(overlay);
		}
		this.selectedOverlay = overlay;
	}
	
	public void setSelectedCluster(Polygon cluster, boolean select) {
		boolean diff = this.selectedCluster != null && cluster != null && !this.selectedCluster.getId().equals(cluster.getId());
		if(((this.selectedCluster == null && cluster != null) ||
		   (this.selectedCluster != null && cluster == null) ||
		   diff) && select) {
			selectCluster(cluster);
		}
		this.selectedCluster = cluster;
	}
	
	public boolean moveToMyLocation(float zoom, boolean force) {
		return animateToMyLocation(zoom, force, true);
	}
	
	/**
	 * Sets tracking and the "on" icon even when no location is known. GoogleMap.getMyLocation
	 * throws IllegalStateException when the my-location layer is off, as after onPause, and that
	 * is swallowed. The third argument becomes the animate flag of animateToLocation, and force
	 * false means the camera moves only near an edge or for a higher zoom.
	 */
	public boolean animateToMyLocation(float zoom, boolean force, boolean track) {
		this.tracking = true;
		boolean wasMoved = false;
		try {
			Location location = lastLocation == null && googleMap != null ? googleMap.getMyLocation() : lastLocation;
			if(location != null)
				wasMoved = animateToLocation(new LatLng(location.getLatitude(), location.getLongitude()), zoom, track, false, force, false, null, 500);
		}
		catch(IllegalStateException unhandled) {}
		if(locationButton != null)
			locationButton.setImageResource(R.drawable.location_on);
		return wasMoved;
	}
	
	public boolean animateToBounds(double minLat, double maxLat, double minLon, double maxLon, Runnable callback) {
		return animateToBoundsWithPadding(minLat, maxLat, minLon, maxLon, computeBottomInset(), callback, 500);
	}
	
	/**
	 * An all-zero box counts as no bounds and returns false. The corners are reordered, so callers
	 * may pass min and max swapped (min 10, max 5 gives top 10, bottom 5). Google types use
	 * newLatLngBounds with pixel padding; tile layers are centred at a floored computed zoom, so
	 * they open on a whole level. Any throw returns false, for example before the map or its
	 * layout exists.
	 */
	public boolean animateToBoundsWithPadding(double minLat, double maxLat, double minLon, double maxLon, int padding, Runnable callback, int duration) {
		if(minLat != 0 || maxLat != 0 || minLon != 0 || maxLon != 0) {
			stopTracking();
			double top = maxLat > minLat ? maxLat : minLat;
			double bottom = maxLat > minLat ? minLat : maxLat;
			double west = maxLon < minLon ? maxLon : minLon;
			double east = maxLon < minLon ? minLon : maxLon;
			// Marks the coming idle as programmatic so it does not stop tracking or drop the
			// callback.
			following = true;
			try {
				LatLngBounds bounds = new LatLngBounds(new LatLng(bottom, west), new LatLng(top, east));
				CameraUpdate u = isGoogleMapType() ? CameraUpdateFactory.newLatLngBounds(bounds, padding) : CameraUpdateFactory.newLatLngZoom(
						new LatLng((top + bottom) / 2, (west + east) / 2), 
						(float) Math.floor(computeZoomForBounds(bounds, getView().getWidth() - (2 * padding), getView().getHeight() - getTopPadding() - getBottomPadding() - (2 * padding))));
				googleMap.animateCamera(u, duration, null);
				// Stored, not run, so it fires at the first idle that needs no zoom snapping.
				if(callback != null) 
					pendingCallback = callback;
				return true;
			} 
			catch(Throwable unhandled) {}
		}
		return false;
	}
	
	/**
	 * The first point seeds all four edges, and each later point widens them. An empty list leaves
	 * all zeros, so nothing moves and false is returned.
	 */
	public boolean fitPoints(List<LatLng> points) {
		double top = 0, bottom = 0, west = 0, east = 0;
		for(LatLng point : points) {
			if(top == 0 && bottom == 0 && west == 0 && east == 0) {
				top = bottom = point.latitude;
				east = west = point.longitude;
			} else {
				top = Math.max(point.latitude, top);
				bottom = Math.min(point.latitude, bottom);
				west = Math.min(point.longitude, west);
				east = Math.max(point.longitude, east);
			}
		}
		// top and bottom go in as minLat and maxLat; animateToBoundsWithPadding reorders them.
		return animateToBounds(top, bottom, west, east, null);
	}
	
	/**
	 * Mercator y of the latitude, clamped to ±π and then halved, so it spans [-π/2, π/2]; latitude
	 * 0 gives 0.
	 */
	private double toMercatorY(double lat) {
        double sinus = Math.sin(lat * Math.PI / 180);
        return Math.max(Math.min(Math.log((1 + sinus) / (1 - sinus)) / 2, Math.PI), -Math.PI) / 2;
	}
	
	/**
	 * log2 of how many tiles fit across the span. Example: 1024 px, 256 px tiles and a
	 * quarter-world fraction give log2(16) = 4.
	 */
	private double zoomForSize(int size, int tileSize, double angle) {
		return Math.log((double) size / tileSize / angle) / Math.log(2);
	}
	
	/**
	 * Latitude fraction is the Mercator span over π, the full halved range. A negative longitude
	 * delta wraps by 360. The result is the tighter axis, capped at the layers' maximum zoom; a
	 * zero span gives infinite zoom, so the cap applies.
	 */
	private double computeZoomForBounds(LatLngBounds bounds, int mapWidth, int mapHeight) {
		LatLng ne = bounds.northeast;
		LatLng sw = bounds.southwest;
		
		double latFraction = ((toMercatorY(ne.latitude) - toMercatorY(sw.latitude)) / Math.PI);
		double lngDelta = ne.longitude - sw.longitude;
		double lngFraction = (lngDelta < 0 ? lngDelta + 360 : lngDelta) / 360;
		
		int dimension = 256;
		return Math.min(Math.min(zoomForSize(mapHeight, dimension, latFraction), zoomForSize(mapWidth, dimension, lngFraction)), LayerTileProvider.minMaxZoom(getAvailableMapTypes()));
	}
	
	public boolean fitBounds(LatLngBounds bounds) {
		return fitBoundsThen(bounds, null);
	}
	
	public boolean fitBoundsThen(LatLngBounds bounds, Runnable callback) {
		// Passes northeast before southwest as min latitude; the bounds method reorders.
		return animateToBounds(bounds.northeast.latitude, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.longitude, callback);
	}
	
	/**
	 * Acts only with a marker selected. It fits the cluster polygon first, then the overlay
	 * points, else pans to the marker at the current zoom, only if it is near an edge.
	 */
	public void focusSelection() {
		if(selectedMarker != null) {
			stopTracking();
			if(selectedCluster != null)
				fitPoints(selectedCluster.getPoints());
			else if(selectedOverlay != null)
				fitPoints(selectedOverlay.getPoints());
			else
				animateToLocation(selectedMarker.getPosition(), -1, true, false, false, true, null, 500);
		}
	}
	
	/**
	 * (0,0) counts as no location. The camera moves when forced, when the requested zoom exceeds
	 * the current one, or when the point lies within 45 px of an edge inside the paddings.
	 * Example: w 1080, h 1920, bottom padding 200 and y 1700 > 1920 - 45 - 200 = 1675 pans. A zoom
	 * of -1 keeps the current zoom.
	 */
	public boolean animateToLocation(LatLng location, float zoom, boolean animate, boolean ignoreLimits, boolean force, boolean noPan, Runnable callback, int duration) {
		boolean moved = false;
		if((location.latitude != 0 || location.longitude != 0) && googleMap != null) {
			Point p = googleMap.getProjection().toScreenLocation(location);
			int w = getView().getWidth(), h = getView().getHeight(), t = getTopPadding(), b = getBottomPadding();
			int padding = 45;
			boolean screenPanRequired = p.x < padding || p.y < t + padding || p.x > w - padding || p.y > h - padding - b;
			if(force || (zoom != -1 && getZoom() < zoom) || ((w > padding && h > padding) && screenPanRequired)) {
				moved = true;
				float z = zoom == -1 ? getZoom() : zoom;
				// The new position sets only target and zoom, so tilt and bearing fall back to
				// builder defaults.
				CameraPosition.Builder builder = new CameraPosition.Builder();
				builder.target(location);
				builder.zoom(z);
				CameraPosition pos = builder.build();
				if(animate) {
					following = !ignoreLimits;
					// Zero duration uses the map's default animation length.
					if(duration == 0)
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), null);
					else 
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), duration, null);
				}
				else
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
			}
			else if(zoom != -1 && animate) {
				following = !ignoreLimits;
				if(duration == 0)
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), null);
				else 
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), duration, null);
			}
			else if(zoom != -1)
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
			// A callback waits for the idle after a real move, but otherwise runs at once, even
			// while a zoom-only animation is still playing.
			if(callback != null) {
				if(moved)
					pendingCallback = callback;
				else
					callback.run();
			}
		}
		return moved;
	}
	
	public void stopTracking() {
		this.tracking = false;
		if(locationButton != null)
			locationButton.setImageResource(R.drawable.location_off);
	}

	/**
	 * The map's view is kept for getView, and the intercepting wrapper is what the framework
	 * shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		containerLayout = new TouchInterceptLayout(getActivity());
		containerLayout.addView(mapView);
		clearSurfaceBackgrounds(containerLayout);
		return containerLayout;
	}
	
	/**
	 * Caches size once per drag so onMarkerDrag does not query the view on each event.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		mapWidth = getView().getWidth();
		mapHeight = getView().getHeight();
	}

	/**
	 * While not following, it recentres when the dragged marker comes within 45 px of an edge.
	 * With paddings the target shifts by half their difference: top 100 and bottom 300 move it 100
	 * px below the marker, so the marker sits mid-way in the visible area. following then blocks
	 * further recentring until an idle resets it.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		if(!following) {
			LatLng target = marker.getPosition();
			Point p = googleMap.getProjection().toScreenLocation(target);
			int padding = 45;
			boolean shouldCenter = p.x < padding || p.y < topPadding + padding || p.x > mapWidth - padding || p.y > mapHeight - padding - bottomPadding;
			if(mapWidth > padding && mapHeight > padding && shouldCenter) {
				if(topPadding > 0 || bottomPadding > 0) {
					LatLng centered = googleMap.getProjection().fromScreenLocation(new Point(p.x, p.y + bottomPadding / 2 - topPadding / 2));
					if(centered != null)
						target = centered;
				}
				following = true;
				CameraPosition pos = googleMap.getCameraPosition();
				CameraPosition.Builder builder = new CameraPosition.Builder();
				builder.zoom(pos.zoom);
				builder.tilt(pos.tilt);
				builder.target(target);
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
		
			}
		}
	}
	
	/**
	 * Hook for subclasses, called on each settled idle that needs no zoom snapping.
	 */
	public void onCameraPositionChanged(CameraPosition camera) {}

	@Override
	public void onMarkerDragEnd(Marker marker) {}
	
	@Override
	public void onMapClick(LatLng point) {
		clearSelection();
	}

	/**
	 * Clears only the marker; overlay and cluster stay. -1 tells the listener nothing is selected.
	 */
	public void clearSelection() {
		selectedMarker = null;
		if(listener != null)
			listener.onItemSelected(-1);
	}
	
	/**
	 * An explicitly set type wins. Otherwise the map's codes 0–3 are translated, any other code
	 * gives null, and the result is null before the map is ready.
	 */
	public MapType getMapType() {
		if(mapType == null && googleMap != null) {
			switch(googleMap.getMapType()) {
				case 0 :
					return MapType.none;
				case 1 :
					return MapType.standard_google;
				case 2 :
					return MapType.satellite;
				case 3 :
					return MapType.terrain_google;
			}
		}
		return mapType;
	}

	/**
	 * Clicking the marker already selected, matched by a non-empty snippet, notifies
	 * onSelectedMarkerRemoved, and its return value is ignored. Returning true tells the Maps API
	 * the click was handled, so its default camera move and info window do not happen. A null
	 * marker clears the selection.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if(marker != null) {
			String id = marker.getSnippet();
			if(listener != null && selectedMarker != null && id != null && !"".equals(id) && id.equals(selectedMarker.getSnippet())) {
				listener.onSelectedMarkerRemoved();
			}
			lastInteractionTime = System.currentTimeMillis();
		}	
		selectedMarker = marker;
		return true;
	}
	
	public boolean selectOverlay(Polyline overlay) {
		selectedOverlay = overlay;
		if(overlay != null)
			lastInteractionTime = System.currentTimeMillis();
		return true;
	}
	
	public boolean selectCluster(Polygon cluster) {
		selectedCluster = cluster;
		if(cluster != null)
			lastInteractionTime = System.currentTimeMillis();
		return true;
	}
	
	public void trackLocation(Location loc, boolean animate, float zoom) {
		tracking = true;
		updateLocation(loc, animate, zoom);
	}
	
	public void updateLocation(Location loc, boolean animate) {
		updateLocation(loc, animate, -1);
	}
	
	/**
	 * Stores the fix for later use even when not tracking. The animate flag reaches
	 * animateToLocation, and force is false, so the camera follows only near an edge or for a
	 * higher zoom.
	 */
	public void updateLocation(Location loc, boolean animate, float zoom) {
		lastLocation = loc;
		if(tracking)
			animateToMyLocation(zoom, false, animate);
		Log.i("setMyLocation", "tracking: " + tracking + ", location: " + loc);
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	public void initMap(Context context) {
		// Asynchronous: onMapReady fires later, and until then googleMap stays null.
		getMapAsync(this);
	}

	/**
	 * No-op before the map is ready, so the requested type is not stored either.
	 */
	public void setMapType(MapType mapType) {
		if(googleMap != null && mapType != this.mapType) {
			switch(mapType) {
				case standard_google:
					googleMap.setMapType(1);
					break;
				case satellite:
					googleMap.setMapType(2);
					break;
				case terrain_google:
					googleMap.setMapType(3);
					break;
				default:
					googleMap.setMapType(0);
					break;	
			}
			this.mapType = mapType;
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Every listener is registered here, so camera, click and drag handling starts only after
		// this.
		googleMap = map;
        googleMap.setOnCameraIdleListener(cameraListener);
        googleMap.setOnMapClickListener((GoogleMap.OnMapClickListener)this);
        googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener)this);
        googleMap.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener)this);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Ads that are not visible are left paused.
        if(adView != null && adView.getVisibility() == View.VISIBLE)
    		adView.resume();
    }
	
    @Override
    public void onPause() {
    	// Exceptions from the superclass or the ad are swallowed so that the map cleanup below
    	// still runs.
    	try {
    		super.onPause();
    		if(adView != null && adView.getVisibility() == View.VISIBLE)
    			adView.pause();
    	}
    	catch(Throwable unhandled) {}
    	if(googleMap != null) {
    		// Turns off the my-location layer; getMyLocation then throws until it is re-enabled.
    		googleMap.setMyLocationEnabled(false);
    		googleMap.getUiSettings().setCompassEnabled(false);
    	}
    }
    
    @Override
    public void onDestroyView() {
    	// Removes markers, polylines and polygons before the view is torn down; selection fields
    	// still hold their old objects.
    	if(googleMap != null) googleMap.clear();
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	try {
    		super.onDestroy();
    		if(adView != null)
    			adView.destroy();
    	}
    	catch(Throwable unhandled) {}
    }
    
    public void setTrafficEnabled(boolean enabled) {
    	// Skipped when the state already matches or the map is not ready.
    	if(googleMap != null && enabled != isTrafficEnabled())
    		googleMap.setTrafficEnabled(enabled);
    }
    
    // On API 14 and 15, gives every nested SurfaceView a transparent background
    private void clearSurfaceBackgrounds(ViewGroup viewGroup) {
    	   // Runs once from onCreateView, so only views present then are changed; nested groups
    	   // are walked by recursion.
    	   if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
    	       int childCount = viewGroup.getChildCount();
    	       for (int i = 0; i < childCount; i++) {
    	           View view = viewGroup.getChildAt(i);
    	           if (view instanceof ViewGroup)
    	        	   clearSurfaceBackgrounds((ViewGroup) view);
    	           else if (view instanceof SurfaceView)
    	           {
    	               view.setBackgroundColor(0x00000000);
    	           }
    	       }
    	   }
    }
}
