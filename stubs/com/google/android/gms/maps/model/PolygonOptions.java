// Stand-in for the Google Maps SDK's PolygonOptions: outline points, fill and stroke of a new polygon.
package com.google.android.gms.maps.model;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This stub keeps only the outline points, fill and stroke; the SDK's holes, z-index, geodesic,
 * visible and clickable options are absent.
 */
public final class PolygonOptions extends AbstractSafeParcelable {

    final List<LatLng> points = new ArrayList<>();
    int fillColor = 0;
    int strokeColor = 0xff000000;
    float strokeWidth = 10f;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
