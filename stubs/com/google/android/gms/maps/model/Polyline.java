// Stand-in for the Google Maps SDK's Polyline: a line on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Without equals or hashCode, two Polyline objects here are equal only when they are the same
 * object, unlike the Maps SDK's Polyline.
 */
public final class Polyline {

    private final GoogleMap map;
    private final String id;
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public void setColor(int color) {
        options.color = color;
        map.invalidate();
    }

    public int getColor() {
        return options.color;
    }

    public float getWidth() {
        return options.width;
    }

    public void remove() {
        map.remove(this);
    }
}
