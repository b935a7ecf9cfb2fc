// Stand-in for the Google Maps SDK's Polygon: a filled shape on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Without equals or hashCode, two Polygon objects here are equal only when they are the same
 * object, unlike the Maps SDK's Polygon.
 */
public final class Polygon {

    private final GoogleMap map;
    private final String id;
    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, String id, PolygonOptions options) {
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

    public void setPoints(List<LatLng> points) {
        options.points.clear();
        options.points.addAll(points);
        map.invalidate();
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public void remove() {
        map.remove(this);
    }
}
