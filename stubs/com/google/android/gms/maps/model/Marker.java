// Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap, holding the state its options gave it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public float getAlpha() {
        return options.alpha;
    }

    public void setAlpha(float alpha) {
        options.alpha = alpha;
        map.invalidate();
    }

    public void remove() {
        map.remove(this);
    }

    // read by the map to draw and hit-test the marker
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }
}
