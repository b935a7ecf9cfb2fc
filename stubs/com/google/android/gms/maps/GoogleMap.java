// Stand-in for the Google Maps SDK's GoogleMap: keeps the map's real state (camera, padding, map type, traffic,
// markers, polylines, polygons, circles, tile overlays, listeners) for the MapView that shows it. Camera moves take
// effect at once, report onCameraMove, and report onCameraIdle (and the callback's onFinish) from the main looper;
// after each idle the tile overlays are asked, off the main thread, for the tiles in view. The map view draws it all.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private static final ExecutorService TILE_THREADS = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private int nextId;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private CancelableCallback pendingCallback;
    private boolean idlePosted;
    private boolean destroyed;
    private final Map<Tile, Bitmap> tileBitmaps = new WeakHashMap<>();

    private boolean shown;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Called once the map was handed to its OnMapReadyCallback: like the real map, it then reports the first camera idle. */
    void shown() {
        if (!shown) {
            shown = true;
            postIdle();
        }
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(), density());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this, camera), null);
    }

    public void animateCamera(CameraUpdate update) {
        // Applies the camera at once, as moveCamera does, with no animation, unlike the SDK, which
        // moves the camera smoothly.
        setCamera(update.move.apply(this, camera), null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        setCamera(update.move.apply(this, camera), callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        // The duration is only checked, then ignored: the move is immediate and onCameraMove fires
        // once, not throughout an animation.
        setCamera(update.move.apply(this, camera), callback);
    }

    private void setCamera(CameraPosition position, CancelableCallback callback) {
        if (pendingCallback != null) {
            CancelableCallback interrupted = pendingCallback;
            pendingCallback = null;
            interrupted.onCancel();
        }
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        double lat = Math.max(-Projection.MAX_LAT, Math.min(Projection.MAX_LAT, position.target.latitude));
        // Tilt and bearing are stored but Projection and draw ignore them, so the map never looks
        // rotated or tilted as the SDK's would.
        camera = new CameraPosition(new LatLng(lat, position.target.longitude), zoom, position.tilt, position.bearing);
        invalidate();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        pendingCallback = callback;
        postIdle();
    }

    /** Moves the camera by screen pixels (a finger drag on the map view). */
    void scrollBy(float dx, float dy) {
        Point center = getProjection().toScreenLocation(camera.target);
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(center.x + dx), Math.round(center.y + dy)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), null);
    }

    private void postIdle() {
        if (!idlePosted) {
            idlePosted = true;
            main.post(this::cameraIdle);
        }
    }

    private void cameraIdle() {
        idlePosted = false;
        if (destroyed) {
            return;
        }
        CancelableCallback finished = pendingCallback;
        pendingCallback = null;
        if (finished != null) {
            finished.onFinish();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
        fetchVisibleTiles();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        invalidate();
    }

    // ---- map state

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        // Only stored: draw shows no traffic layer, unlike the SDK.
        trafficEnabled = enabled;
        invalidate();
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && view.getContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only records the flag: no location dot or my-location button is drawn, unlike the SDK's
        // my-location layer.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The newest fix of the device's location providers while the my-location layer is on. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    // ---- overlays

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, "m" + nextId++, options);
        markers.add(m);
        invalidate();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, "pl" + nextId++, options);
        polylines.add(p);
        invalidate();
        return p;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(this, "pg" + nextId++, options);
        polygons.add(p);
        invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, "ci" + nextId++, options);
        circles.add(c);
        invalidate();
        return c;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(this, "to" + nextId++, options);
        tileOverlays.add(t);
        fetchVisibleTiles();
        return t;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        tileOverlays.clear();
        invalidate();
    }

    /** Takes an overlay off the map; called by the overlays' remove(). */
    public void remove(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        circles.remove(overlay);
        tileOverlays.remove(overlay);
        invalidate();
    }

    // What the map holds, for whoever shows or checks it (the real SDK keeps this inside its renderer).
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }

    // ---- listeners

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener is stored but nothing here ever drags a marker, so it is never called, unlike
     * the SDK, where a long press drags a draggable marker.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            // Runs on the next main-looper turn without waiting for anything to render, unlike the
            // SDK, which calls back once the map has finished rendering its tiles.
            main.post(() -> {
                if (!destroyed) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    // ---- for the map view

    public void invalidate() {
        view.postInvalidate();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size less the padding. */
    int[] viewportSize() {
        return new int[] {view.getWidth() - padding[0] - padding[2], view.getHeight() - padding[1] - padding[3]};
    }

    void destroy() {
        destroyed = true;
    }

    /** A tap at screen pixels: the topmost marker there gets the click, else the map. */
    void click(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (markerBox(m, getProjection()).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    // The default only centres the camera on the marker; the SDK also opens the
                    // marker's info window, which this stub never shows.
                    animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private RectF markerBox(Marker m, Projection p) {
        Point at = p.toScreenLocation(m.getPosition());
        Bitmap icon = markerIcon(m);
        float w = icon == null ? 24 * density() : icon.getWidth(), h = icon == null ? 24 * density() : icon.getHeight();
        float left = at.x - m.getAnchorU() * w, top = at.y - m.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private Bitmap markerIcon(Marker m) {
        return m.getIcon() == null ? null : m.getIcon().toBitmap(view.getContext());
    }

    /** Zoom level of the tiles drawn at the current camera. */
    private int tileZoom() {
        return (int) Math.floor(camera.zoom);
    }

    /** The tiles in view at the tile zoom, as {x, y} (x wrapped around the world). */
    private List<int[]> visibleTiles() {
        List<int[]> tiles = new ArrayList<>();
        int z = tileZoom();
        int n = 1 << z;
        double[] grid = getProjection().tileGrid(z);
        int x0 = (int) Math.floor(-grid[0] / grid[2]), x1 = (int) Math.floor((view.getWidth() - grid[0]) / grid[2]);
        int y0 = Math.max(0, (int) Math.floor(-grid[1] / grid[2]));
        int y1 = Math.min(n - 1, (int) Math.floor((view.getHeight() - grid[1]) / grid[2]));
        for (int x = x0; x <= x1 && x - x0 < n; x++) {
            for (int y = y0; y <= y1; y++) {
                tiles.add(new int[] {x, y});
            }
        }
        return tiles;
    }

    void fetchVisibleTiles() {
        if (destroyed || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        final int z = tileZoom();
        final int n = 1 << z;
        for (final TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            for (final int[] t : visibleTiles()) {
                TILE_THREADS.execute(() -> {
                    if (!destroyed && tileOverlays.contains(overlay) && overlay.fetchTile(Math.floorMod(t[0], n), t[1], z)) {
                        invalidate();
                    }
                });
            }
        }
    }

    /** Draws the map: a plain ground for the map type, tile overlays, shapes, then markers. */
    void draw(Canvas canvas) {
        Projection p = getProjection();
        // No base map is drawn: the map type only picks a flat ground colour, where the SDK shows
        // street, satellite or terrain imagery.
        canvas.drawColor(mapType == MAP_TYPE_NONE ? 0xFFF2F2F2 : mapType == MAP_TYPE_SATELLITE ? 0xFF40503A
                : mapType == MAP_TYPE_TERRAIN ? 0xFFE8E0C8 : 0xFFE8ECE0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<TileOverlay> overlays = new ArrayList<>(tileOverlays);
        overlays.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        int z = tileZoom();
        double[] grid = p.tileGrid(z);
        for (TileOverlay overlay : overlays) {
            paint.setAlpha(Math.round(255 * (1 - overlay.getTransparency())));
            for (int[] t : visibleTiles()) {
                Tile tile = overlay.getLoadedTile(Math.floorMod(t[0], 1 << z), t[1], z);
                Bitmap b = tile == null || tile.data == null ? null : tileBitmap(tile);
                if (b != null) {
                    float left = (float) (grid[0] + t[0] * grid[2]), top = (float) (grid[1] + t[1] * grid[2]);
                    canvas.drawBitmap(b, null, new RectF(left, top, left + (float) grid[2], top + (float) grid[2]), paint);
                }
            }
        }
        paint.setAlpha(255);
        for (Polygon polygon : new ArrayList<>(polygons)) {
            Path path = path(p, polygon.getPoints(), true);
            fill(canvas, path, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth());
        }
        for (Polyline line : new ArrayList<>(polylines)) {
            fill(canvas, path(p, line.getPoints(), false), 0, line.getColor(), line.getWidth());
        }
        for (Circle circle : new ArrayList<>(circles)) {
            Point c = p.toScreenLocation(circle.getCenter());
            double metresPerPx = Math.cos(Math.toRadians(circle.getCenter().latitude)) * 2 * Math.PI * 6371009
                    / Projection.worldSize(camera.zoom, density());
            Path path = new Path();
            path.addCircle(c.x, c.y, (float) (circle.getRadius() / metresPerPx), Path.Direction.CW);
            fill(canvas, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
        }
        for (Marker m : new ArrayList<>(markers)) {
            RectF box = markerBox(m, p);
            paint.setAlpha(Math.round(255 * m.getAlpha()));
            Bitmap icon = markerIcon(m);
            if (icon != null) {
                canvas.drawBitmap(icon, null, box, paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawOval(box, paint);
            }
        }
    }

    private Bitmap tileBitmap(Tile tile) {
        synchronized (tileBitmaps) {
            Bitmap b = tileBitmaps.get(tile);
            if (b == null) {
                b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                tileBitmaps.put(tile, b);
            }
            return b;
        }
    }

    private static Path path(Projection p, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] xy = p.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(xy[0], xy[1]);
            } else {
                path.lineTo(xy[0], xy[1]);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    private static void fill(Canvas canvas, Path path, int fillColor, int strokeColor, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (Color.alpha(fillColor) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawPath(path, paint);
        }
        if (Color.alpha(strokeColor) != 0 && strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawPath(path, paint);
        }
    }
}
