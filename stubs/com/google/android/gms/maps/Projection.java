// Stand-in for the Google Maps SDK's Projection: Web-Mercator conversion between screen pixels and LatLng for the
// camera and view size at the time it was taken (tiles of 256 dp; the target sits at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double MAX_LAT = 85.05112878;

    private final double worldPx;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.worldPx = worldSize(camera.zoom, density);
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** The width of the whole world in pixels at a zoom. */
    static double worldSize(double zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        // the nearest copy of the world
        dx -= Math.rint(dx);
        return new Point((int) Math.round(centerX + dx * worldPx),
                (int) Math.round(centerY + (worldY(location.latitude) - targetY) * worldPx));
    }

    /** Like toScreenLocation without choosing the nearest copy of the world: shapes stay in one piece. */
    float[] toScreen(LatLng location) {
        return new float[] {(float) (centerX + (worldX(location.longitude) - targetX) * worldPx),
                (float) (centerY + (worldY(location.latitude) - targetY) * worldPx)};
    }

    public LatLng fromScreenLocation(Point point) {
        double y = Math.max(0, Math.min(1, targetY + (point.y - centerY) / worldPx));
        return fromWorld(targetX + (point.x - centerX) / worldPx, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        boolean wholeWorld = width >= worldPx;
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, wholeWorld ? -180 : farLeft.longitude),
                new LatLng(farLeft.latitude, wholeWorld ? 179.999999 : farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Screen x of the left edge of world tile column 0 and the tile size in pixels, at a whole zoom level. */
    double[] tileGrid(int zoom) {
        double tilePx = worldPx / Math.pow(2, zoom);
        return new double[] {centerX - targetX * worldPx, centerY - targetY * worldPx, tilePx};
    }
}
