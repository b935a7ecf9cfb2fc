// Stand-in for the Google Maps SDK's CameraUpdateFactory: camera moves to a position, a zoom, a point or a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the SDK's factory, this stub offers no newLatLng, scrollBy, zoomIn, zoomOut or zoomBy,
 * and no newLatLngBounds form that takes a width and height.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((map, from) -> position);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((map, from) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((map, from) -> new CameraPosition(target, zoom, from.tilt, from.bearing));
    }

    /** The largest zoom at which the box fits the map (less its padding and this padding), centred on the box. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((map, from) -> {
            int[] size = map.viewportSize();
            if (size[0] <= 0 || size[1] <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                        + " Most likely, layout has not yet occured for the map view.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double w = Math.max(size[0] - 2 * padding, 1), h = Math.max(size[1] - 2 * padding, 1);
            double tile = Projection.worldSize(0, map.density());
            double zoom = Math.min(Math.log(w / (Math.max(east - west, 1e-9) * tile)),
                    Math.log(h / (Math.max(south - north, 1e-9) * tile))) / Math.log(2);
            LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(center, (float) zoom, 0, 0);
        });
    }
}
