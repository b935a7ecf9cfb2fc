package com.alrovo.view;

import android.alpha.core.ColorRes;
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
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import common.util.Analytics;

import java.util.List;

public class LocationMapFragment extends com.google.android.gms.maps.d_2 implements com.google.android.gms.maps.c_2.f_2,
		com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.g_2, f_2 {

	private View mapView;
	private com.google.android.gms.maps.c_2 googleMap;
	private Location lastLocation;
	private FloatingActionButton layersButton;
	private FloatingActionButton locationButton;
	private FloatingActionButton trafficButton;
	private FloatingActionButton tiltButton;
	private FloatingActionButton compassButton;
	private AdView adView;
	private CameraPosition lastCameraPosition;
    com.google.android.gms.maps.c_2.b_2 cameraListener = new com.google.android.gms.maps.c_2.b_2() {
		
		@Override
		public void s0() {
			CameraPosition pos = googleMap.b();
			float zoom = pos.c;
			if(!touching) {
				float maxZoom = LayerTileProvider.minMaxZoom(getAvailableMapTypes());
				// Snap to whole zoom levels on non-Google tiles and keep within the layers' maximum zoom
				if((!isGoogleMapType() && Math.round(zoom) != zoom) || !(maxZoom >= zoom)) {
					float roundedZoom;
					if(lastCameraPosition == null)
						roundedZoom = Math.round(zoom);
					else
						roundedZoom = (float) (zoom > lastCameraPosition.c ? Math.ceil(zoom) : Math.floor(zoom));
					if(isMapLoaded()) {
						CameraPosition.a_2 builder = new CameraPosition.a_2();
						builder.c(Math.min(roundedZoom, maxZoom));
						builder.b(pos.d);
						builder.a(pos.b);
						googleMap.a(com.google.android.gms.maps.b_2.a(builder.a()), 150, null);
					}
				}	
				else {
					if(!following) {
						if(isLocationOffScreen()) stopTracking();
						pendingTarget = null;
						pendingPath = null;
					}
					following = false;
					onCameraPositionChanged(pos);
					runPendingCallback();
					lastCameraPosition = pos;
				}
			}
		}
	};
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
	private com.google.android.gms.maps.model.d_2 selectedMarker;
	private com.google.android.gms.maps.model.f_2 selectedOverlay;
	private com.google.android.gms.maps.model.e_2 selectedCluster;
	private int topPadding = -1;
	private int bottomPadding = -1;
	private TextView statusText;
	private boolean tracking = true;
	private long lastInteractionTime = 0;
	
	public static enum MapType {
		none, standard_google, standard_osm, satellite, terrain_google, terrain_osm, bicycle_google, bicycle_osm;
	}
	
	public static interface SelectionListener {
		void		onItemSelected(int pos);
		boolean 	onSelectedMarkerRemoved();
	}
	
	public LayerTileProvider.LayerType[] getAvailableMapTypes() { throw null; }
	public void setAvailableMapTypes(LayerTileProvider.LayerType...availableMapTypes) {}
	
	public void refreshMap() {}
	
	private void runPendingCallback() {
		if(pendingCallback != null)	{
			pendingCallback.run();
			pendingCallback = null;
		}
	}
	
	private int computeBottomInset() {
		float height = getView().getHeight();
		return (int) ((float) (height - getBottomPadding()) / (float) height * Analytics.dpToPx(24, getView().getContext()));
	}
	
	private boolean isLocationOffScreen() {
		Point p = null;
		try {
			if(googleMap != null) {
				Location l = lastLocation == null ? googleMap.d() : lastLocation;
				if(l != null) {
					p = googleMap.e().a(new LatLng(l.getLatitude(), l.getLongitude()));
				}
			}
		}
		catch(Throwable unhandled) {}
		return p != null && (p.x < 0 || p.y < getTopPadding() || p.x > getView().getWidth() || p.y > getView().getHeight());
	}
	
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
	                if(doubleTapped || (touchDownX == ev.getX() && touchDownY == ev.getY())) {
	                	if(googleMap != null) cameraListener.s0();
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

	@Override
	public View getView() {
		return mapView;
	}
	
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
	
	public boolean isMyLocationEnabled() {
		return googleMap != null && googleMap.g();
	}

	public int getTopPadding() {
		return topPadding;
	}
	
	public float getZoom() {
		return googleMap == null ? 10 : googleMap.b().c;
	}

	public void setTopPadding(int topPadding) {
		if(this.topPadding != topPadding) {
			if(googleMap != null)
				googleMap.a(0, topPadding, 0, bottomPadding);
			this.topPadding = topPadding;
		}
	}
	
	public void setBottomPadding(int bottomPadding) {
		if(this.bottomPadding != bottomPadding) {
			if(googleMap != null)
				googleMap.a(0, topPadding, 0, bottomPadding);
			this.bottomPadding = bottomPadding;
		}
	}
	
	public boolean isMapLoaded() {
		return googleMap != null;
	}
	
	public int getBottomPadding() {
		return bottomPadding;
	}
	
	public com.google.android.gms.maps.model.d_2 getSelectedMarker() {
		return selectedMarker;
	}
	
	public com.google.android.gms.maps.model.f_2 getSelectedOverlay() {
		return selectedOverlay;
	}
	
	public long getLastInteractionTime() {
		return lastInteractionTime;
	}
	
	public com.google.android.gms.maps.c_2 getGoogleMap() {
		return googleMap;
	}
	
	public void setSelectedMarker(com.google.android.gms.maps.model.d_2 selectedMarker) {
		boolean diff = this.selectedMarker != null && selectedMarker != null && !this.selectedMarker.c().equals(selectedMarker.c());
		if(diff || (this.selectedMarker == null && selectedMarker != null) || (this.selectedMarker != null && selectedMarker == null))
			a(selectedMarker);
		
	}
	
	public void setSelectedOverlay(com.google.android.gms.maps.model.f_2 overlay, boolean select) {
		boolean diff = this.selectedOverlay != null && overlay != null && !this.selectedOverlay.a().equals(overlay.a());
		if(((this.selectedOverlay == null && overlay != null) ||
		   (this.selectedOverlay != null && overlay == null) ||
		   diff) && select) {
			selectOverlay(overlay);
		}
		this.selectedOverlay = overlay;
	}
	
	public void setSelectedCluster(com.google.android.gms.maps.model.e_2 cluster, boolean select) {
		boolean diff = this.selectedCluster != null && cluster != null && !this.selectedCluster.a().equals(cluster.a());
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
	
	public boolean animateToMyLocation(float zoom, boolean force, boolean track) {
		this.tracking = true;
		boolean wasMoved = false;
		try {
			Location location = lastLocation == null && googleMap != null ? googleMap.d() : lastLocation;
			if(location != null)
				wasMoved = animateToLocation(new LatLng(location.getLatitude(), location.getLongitude()), zoom, track, false, force, false, null, 500);
		}
		catch(IllegalStateException unhandled) {}
		if(locationButton != null)
			locationButton.setImageResource(ColorRes.location_on);
		return wasMoved;
	}
	
	public boolean animateToBounds(double minLat, double maxLat, double minLon, double maxLon, Runnable callback) {
		return animateToBoundsWithPadding(minLat, maxLat, minLon, maxLon, computeBottomInset(), callback, 500);
	}
	
	public boolean animateToBoundsWithPadding(double minLat, double maxLat, double minLon, double maxLon, int padding, Runnable callback, int duration) {
		if(minLat != 0 || maxLat != 0 || minLon != 0 || maxLon != 0) {
			stopTracking();
			double top = maxLat > minLat ? maxLat : minLat;
			double bottom = maxLat > minLat ? minLat : maxLat;
			double right = maxLon < minLon ? maxLon : minLon;
			double left = maxLon < minLon ? minLon : maxLon;
			following = true;
			try {
				LatLngBounds bounds = new LatLngBounds(new LatLng(bottom, right), new LatLng(top, left));
				com.google.android.gms.maps.a_2 u = isGoogleMapType() ? com.google.android.gms.maps.b_2.a(bounds, padding) : com.google.android.gms.maps.b_2.a(
						new LatLng((top + bottom) / 2, (right + left) / 2), 
						(float) Math.floor(computeZoomForBounds(bounds, getView().getWidth() - (2 * padding), getView().getHeight() - getTopPadding() - getBottomPadding() - (2 * padding))));
				googleMap.a(u, duration, null);
				if(callback != null) 
					pendingCallback = callback;
				return true;
			} 
			catch(Throwable unhandled) {}
		}
		return false;
	}
	
	public boolean fitPoints(List<LatLng> points) {
		double top = 0, bottom = 0, right = 0, left = 0;
		for(LatLng point : points) {
			if(top == 0 && bottom == 0 && right == 0 && left == 0) {
				top = bottom = point.b;
				left = right = point.c;
			} else {
				top = Math.max(point.b, top);
				bottom = Math.min(point.b, bottom);
				right = Math.min(point.c, right);
				left = Math.max(point.c, left);
			}
		}
		return animateToBounds(top, bottom, right, left, null);
	}
	
	private double toMercatorY(double lat) {
        double sinus = Math.sin(lat * Math.PI / 180);
        return Math.max(Math.min(Math.log((1 + sinus) / (1 - sinus)) / 2, Math.PI), -Math.PI) / 2;
	}
	
	private double zoomForSize(int size, int tileSize, double angle) {
		return Math.log((double) (size / tileSize) / angle) / Math.log(2);
	}
	
	private double computeZoomForBounds(LatLngBounds bounds, int mapWidth, int mapHeight) {
		LatLng ne = bounds.c;
		LatLng sw = bounds.b;
		
		double w = ((toMercatorY(ne.b) - toMercatorY(sw.b)) / Math.PI);
		double e = ne.c - sw.c;
		double h = (e < 0 ? e + 360 : e) / 360;
		
		int dimension = 256;
		return Math.min(Math.min(zoomForSize(mapHeight, dimension, w), zoomForSize(mapWidth, dimension, h)), LayerTileProvider.minMaxZoom(getAvailableMapTypes()));
	}
	
	public boolean fitBounds(LatLngBounds bounds) {
		return fitBoundsThen(bounds, null);
	}
	
	public boolean fitBoundsThen(LatLngBounds bounds, Runnable callback) {
		return animateToBounds(bounds.c.b, bounds.b.b, bounds.b.c, bounds.c.c, callback);
	}
	
	public void focusSelection() {
		if(selectedMarker != null) {
			stopTracking();
			if(selectedCluster != null)
				fitPoints(selectedCluster.b());
			else if(selectedOverlay != null)
				fitPoints(selectedOverlay.b());
			else
				animateToLocation(selectedMarker.b(), -1, true, false, false, true, null, 500);
		}
	}
	
	public boolean animateToLocation(LatLng location, float zoom, boolean animate, boolean ignoreLimits, boolean force, boolean noPan, Runnable callback, int duration) {
		boolean moved = false;
		if((location.b != 0 || location.c != 0) && googleMap != null) {
			Point p = googleMap.e().a(location);
			int w = getView().getWidth(), h = getView().getHeight(), t = getTopPadding(), b = getBottomPadding();
			int padding = 45;
			boolean screenPanRequired = p.x < padding || p.y < t + padding || p.x > w - padding || p.y > h - padding - b;
			if(force || (zoom != -1 && getZoom() < zoom) || ((w > padding && h > padding) && screenPanRequired)) {
				moved = true;
				float z = zoom == -1 ? getZoom() : zoom;
				CameraPosition.a_2 builder = new CameraPosition.a_2();
				builder.a(location);
				builder.c(z);
				CameraPosition pos = builder.a();
				if(animate) {
					following = !ignoreLimits;
					if(duration == 0)
						googleMap.a(com.google.android.gms.maps.b_2.a(pos), null);
					else 
						googleMap.a(com.google.android.gms.maps.b_2.a(pos), duration, null);
				}
				else
					googleMap.b(com.google.android.gms.maps.b_2.a(pos));
			}
			else if(zoom != -1 && animate) {
				following = !ignoreLimits;
				if(duration == 0)
					googleMap.a(com.google.android.gms.maps.b_2.a(zoom), null);
				else 
					googleMap.a(com.google.android.gms.maps.b_2.a(zoom), duration, null);
			}
			else if(zoom != -1)
				googleMap.b(com.google.android.gms.maps.b_2.a(zoom));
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
			locationButton.setImageResource(ColorRes.location_off);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		containerLayout = new TouchInterceptLayout(getActivity());
		containerLayout.addView(mapView);
		clearSurfaceBackgrounds(containerLayout);
		return containerLayout;
	}
	
	@Override
	public void c(com.google.android.gms.maps.model.d_2 marker) {
		mapWidth = getView().getWidth();
		mapHeight = getView().getHeight();
	}

	@Override
	public void d(com.google.android.gms.maps.model.d_2 marker) {
		if(!following) {
			LatLng target = marker.b();
			Point p = googleMap.e().a(target);
			int padding = 45;
			boolean shouldCenter = p.x < padding || p.y < topPadding + padding || p.x > mapWidth - padding || p.y > mapHeight - padding - bottomPadding;
			if(mapWidth > padding && mapHeight > padding && shouldCenter) {
				if(topPadding > 0 || bottomPadding > 0) {
					LatLng centered = googleMap.e().a(new Point(p.x, p.y + bottomPadding / 2 - topPadding / 2));
					if(centered != null)
						target = centered;
				}
				following = true;
				CameraPosition pos = googleMap.b();
				CameraPosition.a_2 builder = new CameraPosition.a_2();
				builder.c(pos.c);
				builder.b(pos.d);
				builder.a(target);
				googleMap.a(com.google.android.gms.maps.b_2.a(builder.a()));
		
			}
		}
	}
	
	public void onCameraPositionChanged(CameraPosition camera) {}

	@Override
	public void b(com.google.android.gms.maps.model.d_2 marker) {}
	
	@Override
	public void b(LatLng point) {
		clearSelection();
	}

	public void clearSelection() {
		selectedMarker = null;
		if(listener != null)
			listener.onItemSelected(-1);
	}
	
	public MapType getMapType() {
		if(mapType == null && googleMap != null) {
			switch(googleMap.c()) {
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

	@Override
	public boolean a(com.google.android.gms.maps.model.d_2 marker) {
		if(marker != null) {
			String id = marker.c();
			if(listener != null && selectedMarker != null && id != null && !"".equals(id) && id.equals(selectedMarker.c())) {
				listener.onSelectedMarkerRemoved();
			}
			lastInteractionTime = System.currentTimeMillis();
		}	
		selectedMarker = marker;
		return true;
	}
	
	public boolean selectOverlay(com.google.android.gms.maps.model.f_2 overlay) {
		selectedOverlay = overlay;
		if(overlay != null)
			lastInteractionTime = System.currentTimeMillis();
		return true;
	}
	
	public boolean selectCluster(com.google.android.gms.maps.model.e_2 cluster) {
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
		a(this);
	}

	public void setMapType(MapType mapType) {
		if(googleMap != null && mapType != this.mapType) {
			switch(mapType) {
				case standard_google:
					googleMap.a(1);
					break;
				case satellite:
					googleMap.a(2);
					break;
				case terrain_google:
					googleMap.a(3);
					break;
				default:
					googleMap.a(0);
					break;	
			}
			this.mapType = mapType;
		}
	}

	@Override
	public void a(com.google.android.gms.maps.c_2 map) {
		googleMap = map;
        googleMap.a(cameraListener);
        googleMap.a((com.google.android.gms.maps.c_2.d_2)this);
        googleMap.a((com.google.android.gms.maps.c_2.f_2)this);
        googleMap.a((com.google.android.gms.maps.c_2.g_2)this);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        if(adView != null && adView.getVisibility() == View.VISIBLE)
    		adView.c();
    }
	
    @Override
    public void onPause() {
    	try {
    		super.onPause();
    		if(adView != null && adView.getVisibility() == View.VISIBLE)
    			adView.b();
    	}
    	catch(Throwable unhandled) {}
    	if(googleMap != null) {
    		googleMap.b(false);
    		googleMap.f().a(false);
    	}
    }
    
    @Override
    public void onDestroyView() {
    	if(googleMap != null) googleMap.a();
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	try {
    		super.onDestroy();
    		if(adView != null && adView.getVisibility() == View.VISIBLE)
    			adView.a();
    	}
    	catch(Throwable unhandled) {}
    }
    
    public void setMyLocationEnabled(boolean enabled) {
    	if(googleMap != null && enabled != isMyLocationEnabled())
    		googleMap.c(enabled);
    }
    
    // On API 14 and 15, gives every nested SurfaceView a transparent background
    private void clearSurfaceBackgrounds(ViewGroup viewGroup) {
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
