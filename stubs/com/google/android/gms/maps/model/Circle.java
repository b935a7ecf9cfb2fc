// Stand-in for the Google Maps SDK's Circle: a circle of a radius in metres on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Without equals or hashCode, two Circle objects here are equal only when they are the same
 * object, whereas the Maps SDK's Circle compares the shapes they stand for.
 */
public final class Circle {

    private final GoogleMap map;
    private final String id;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(GoogleMap map, String id, CircleOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setCenter(LatLng center) {
        options.center = center;
        map.invalidate();
    }

    public double getRadius() {
        return options.radius;
    }

    public void setRadius(double radius) {
        options.radius = radius;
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
