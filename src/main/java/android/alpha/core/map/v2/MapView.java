/*
 * Draws a category's items on a Google map fragment as markers, polylines and polygons, and keeps
 * them in step with three cluster layers. updateLayers asks MarkerClusterer to fill the pin, group
 * and favorite layers for the current zoom and projection. repaint then turns those layers'
 * cluster markers into overlay options through buildMarkers, takes stale overlays off the map and
 * adds the new ones, recording each in overlays, overlayBounds and the polyline and polygon id
 * maps. previousZoom, previousSelection and lastSelectedKey carry state between repaints so that,
 * short of a full rebuild, only changed overlays are replaced. Selection dims the other markers
 * and, unless the style is NONE, adds a pin, polygon or polyline held in selectionOverlay, while
 * tile layers and a periodically refreshed day/night terminator are managed by
 * setAvailableMapTypes and setMapType. configure must run first, since it supplies the layers,
 * listeners and zoom limits the other methods use.
 */
package android.alpha.core.map.v2;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.Manifest;
import android.alpha.core.AppHelper;
import android.alpha.core.R;
import android.alpha.core.MapActivity.MarkerStyle;
import android.alpha.core.map.BoundsListener;
import android.alpha.core.map.MarkerClusterer;
import android.alpha.core.map.MarkerInfoListener;
import android.alpha.core.map.ZoomListener;
import android.alpha.core.map.cluster.BaseClusterRenderer;
import android.alpha.core.map.cluster.ClusterMarkerFactory;
import android.alpha.core.map.cluster.DefaultClusterRenderer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import com.alrovo.view.LayerTileProvider;
import com.alrovo.view.LayerTileProvider.LayerType;
import com.alrovo.view.LocationMapFragment;

import solar.SolarTerminator;
import app.feed.FeedUtils;

import common.util.Analytics;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map fragment that draws the items of a category as markers, polylines and polygons,
 * highlights the selected item and shows tile layers and the day/night terminator.
 */
public class MapView extends LocationMapFragment {

    /**
     * Display density shared by all instances; -1 means it has not been read yet, and getDensity
     * fills it in. The label drawing in buildMarkers reads this field directly, after the
     * getDensity call at the start of that method.
     */
    public static float density = -1f;

    /**
     * Center at the last reported move; onCameraPositionChanged compares new targets with it in
     * screen pixels.
     */
    private LatLng lastCenter;
    /**
     * Anchor of the selection pin in image-relative units; a vertical value above 1 puts the
     * anchor below the image's bottom edge, so the pin is drawn above the selected position.
     */
    private float anchorY = 1.25f;
    private float anchorX = .5f;
    /**
     * Zoom passed to MarkerClusterer.populateClusters; lowered by one on the terrain map type.
     */
    private float clusterZoom;
    /**
     * Static, so the zoom seen by the first map carries into later instances; onMapReady sets it
     * only while it is still null.
     */
    private static Float lastZoom;

    private Runnable markerClickListener;
    private Runnable polylineClickListener;
    private Runnable mapClickListener;
    /**
     * Told of center moves in onCameraPositionChanged, unless the zoom listener was notified for
     * the same change.
     */
    private BoundsListener cameraChangeListener;
    private ZoomListener zoomChangeListener;
    /**
     * Three cluster layers supplied by configure: pins become markers or paths, group markers are
     * built non-draggable, and favorites are always built with warp, so their encoded paths become
     * polygons.
     */
    private BaseClusterRenderer favoriteLayer;
    private ClusterMarkerFactory groupLayer;
    private DefaultClusterRenderer pinLayer;
    /**
     * Receives the snippet and new position of a draggable marker once it is dropped.
     */
    private MarkerInfoListener positionListener;
    /**
     * Chooses how the selection is shown: NONE uses the marker itself, PIN adds a pin, POLYGON and
     * POLYLINE draw the item's path.
     */
    private MarkerStyle markerStyle;
    private Context context;
    private GoogleMap.OnMapLoadedCallback mapLoadedCallback;

    /**
     * Sets the alpha of every marker overlay, skipping markers already at that value; polylines
     * and polygons are left alone. Does nothing while the map is not ready.
     */
    private void setMarkersAlpha(float alpha) {
        if (getGoogleMap() == null) {
            return;
        }
        for (Object overlay : overlays.values()) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (marker.getAlpha() != alpha) {
                    marker.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Reads the display density once and stores it in the static field for later calls.
     */
    private float getDensity() {
        if (density == -1f) {
            density = getResources().getDisplayMetrics().density;
        }
        return density;
    }

    // item keys of the drawn polygons and polylines
    private Map<Polygon,String> polygonIds = new HashMap<>();
    /**
     * Reverse lookup from a drawn polyline to its overlay key, filled when repaint adds a polyline
     * and cleared in removeOverlay.
     */
    private Map<Polyline,String> polylineIds = new HashMap<>();

    /**
     * Reports the dropped marker's snippet, which buildMarkers sets to the cluster marker's extra,
     * together with the new coordinates.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        super.onMarkerDragEnd(marker);
        if (positionListener != null) {
            positionListener.onMarkerMoved(marker.getSnippet(), marker.getPosition().latitude, marker.getPosition().longitude);
        }
    }
    /**
     * Passes the category to the pin and group layers; the favorite layer is not given it here.
     * Either layer may still be null before configure.
     */
    public void setCategory(Category category) {
        if (pinLayer != null) {
            pinLayer.setCategory(category);
        }
        if (groupLayer != null) {
            groupLayer.setCategory(category);
        }
    }

    /**
     * Returns null for a polyline that repaint did not add, such as the selection line drawn by
     * updateSelection.
     */
    public String getPolylineKey(Polyline polyline) {
        return polylineIds.get(polyline);
    }
    /**
     * Removes one overlay from the map and from the bounds and id maps; the caller must already
     * have taken it out of overlays. A null overlay, from a key that was not drawn, is otherwise
     * ignored.
     */
    private void removeOverlay(Object overlay) {
        overlayBounds.remove(overlay);
        if (overlay != null) {
            if (overlay instanceof Marker) {
                ((Marker)overlay).remove();
            }
            else if (overlay instanceof Polyline) {
                ((Polyline)overlay).remove();
                polylineIds.remove(overlay);
            }
            else if (overlay instanceof Polygon) {
                ((Polygon)overlay).remove();
                polygonIds.remove(overlay);
            }
        }
    }

    /**
     * Removes the overlays under the given keys, skipping keys that are not drawn. Returns true
     * when no overlay is left, which repaint treats as a reason to rebuild the selection.
     */
    private boolean removeOverlays(Set<String> keys) {
        for (String key : keys) {
            Object overlay = overlays.remove(key);
            removeOverlay(overlay);
        }
        return overlays.size() == 0;
    }

    /**
     * Drawn overlays by key, which is the cluster marker's title; each value is a Marker, Polyline
     * or Polygon.
     */
    private Map<String,Object> overlays = new HashMap<>();
    /**
     * Cluster bounds for each drawn overlay, used to zoom in when an untitled overlay is tapped.
     */
    private Map<Object, LatLngBounds> overlayBounds = new HashMap<>();
    /**
     * Pin-layer cluster markers from the latest repaint, keyed by their extra, so highlighted
     * items can be matched by itemId.
     */
    private Map<String, BaseClusterRenderer.ClusterMarker> renderedItems = new HashMap<>();

    /**
     * Bound to the looper of the thread that creates the fragment; runs the terminator refresh.
     */
    protected Handler handler = new Handler();

    // untitled overlays and the selection pin ("SEL") zoom to their bounds instead of selecting
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (FeedUtils.isBlank(marker.getSnippet()) || "SEL".equals(marker.getSnippet())) {
            LatLngBounds bounds = overlayBounds.get(marker);
            if (bounds != null) {
                fitBounds(bounds);
            }
        } else {
            super.onMarkerClick(marker);
            if (markerClickListener != null) {
                markerClickListener.run();
            }
        }

        // Returning true consumes the click, so the map's default camera move and info window do
        // not happen.
        return true;
    }

    @Override
    public boolean selectOverlay(Polyline polyline) {

        // A null polyline finds no bounds, since nothing is stored under null, so nothing happens;
        // a polyline with a blank id zooms to its bounds.
        if (polyline == null || FeedUtils.isBlank(polyline.getId()) ) {
            LatLngBounds bounds = overlayBounds.get(polyline);
            if (bounds != null) {
                fitBounds(bounds);
            }
        } else {
            super.selectOverlay(polyline);
            if (polylineClickListener != null) {
                polylineClickListener.run();
            }
        }
        // Always reports the click as handled.
        return true;
    }

    /**
     * Selected marker passed to the previous repaint, compared with the next one to detect a
     * change of selection.
     */
    private Marker previousSelection = null;
    /**
     * Extra overlay drawn for the selection, or the selected marker itself when the style is NONE;
     * updateSelection removes the extra overlay before drawing a new one.
     */
    private Object selectionOverlay;
    /**
     * Overlay key of the selected pin from the last repaint; with style NONE that overlay is
     * removed when the selection changes.
     */
    private String lastSelectedKey = null;
    /**
     * Alpha given to every marker other than the selection while something is selected.
     */
    private float unselectedAlpha = 0.6f;
    /**
     * Zoom at the previous repaint; -1 until the first pass, which therefore rebuilds everything.
     */
    private float previousZoom = -1f;
    /**
     * Returns the child categories of category that cover the visible map area. Without a map only
     * the first child, if there is one, is returned. With a map the top-left (0,0) and
     * bottom-right (width,height) view corners are projected to latitude and longitude and handed
     * to Category.intersect, so the fragment's view must exist.
     */
    public List<Category> getVisibleCategories(boolean intersect, Category category) {

        List<Category> categories = new ArrayList();
        if (category == null) {
            return categories;
        }
        GoogleMap map = getGoogleMap();
        if (map == null) {
            if (category.categories != null && category.categories.size() > 0) {
                categories.add(category.categories.get(0));
            }
            return categories;
        }
        Projection projection = map.getProjection();
        LatLng northWest = projection.fromScreenLocation(new Point(0,0));
        LatLng southEast = projection.fromScreenLocation(new Point(getView().getWidth(), getView().getHeight()));
        categories = category.intersect(northWest.latitude, northWest.longitude, southEast.latitude, southEast.longitude, intersect);
        return categories;
    }

    /**
     * Refills the cluster layers and repaints. inRange is true when any child category is visible;
     * with shouldCheckFavs false the clusters are populated even when none is. Nothing is drawn
     * while following or before the map and category exist, but the visible list is still
     * returned.
     */
    public List<Category> updateLayers(boolean forceUpdate, boolean asynch, boolean warp, boolean isLike, boolean shouldCheckFavs, Category category, int brandId, Item... highlightedItems) {

        List<Category> list = getVisibleCategories(false, category);
        GoogleMap map = getGoogleMap();

        boolean inRange = list.size() > 0;
        boolean hasFaves = category == null ? false : category.getFavsSearch().size() > 0;

        if (!isFollowing() && map != null && category != null) {
            // Publishes the zoom in the renderer's static field for the clustering code.
            BaseClusterRenderer.currentZoom = getZoom();
            if (BaseClusterRenderer.currentZoom >= minZoom) {
                // On terrain maps the clusterer gets one level less: a clusterZoom of 14 is passed
                // as 13.
                MarkerClusterer.populateClusters(
                        inRange || !shouldCheckFavs,
                        hasFaves,
                        isLike,
                        BaseClusterRenderer.currentZoom, getView(), map.getProjection(),
                        pinLayer, groupLayer, favoriteLayer, false, getMapType() == MapType.terrain_google ? clusterZoom -1 : clusterZoom, 0f, category, brandId);
            }
            else {
                // Below minZoom every layer is emptied; the three layers must be set here, so
                // configure must have run.
                MarkerClusterer.clearClusters();
                pinLayer.clear();
                groupLayer.clear();
                favoriteLayer.clear();
            }
            // forceUpdate rebuilds every overlay; otherwise repaint replaces only changed ones.
            if (forceUpdate) {
                refreshItems(warp, isLike, category, highlightedItems);
            } else {
                refresh(warp, isLike, category, highlightedItems);
            }
        }
        return list;
    }
    private float minZoom;

    /**
     * Takes effect for the next selection pin created in updateSelection.
     */
    public void setAnchorY(float anchor) {
        this.anchorY = anchor;

    }

    /**
     * Turns cluster markers into overlay options keyed by title and records each key's bounds; the
     * options are only collected here and added to the map by repaint. Every bitmap created is
     * appended to bitmaps so the caller can recycle it after the markers are added.
     */
    private void buildMarkers(Marker selectedMarker, Category currentCategory, Set<BaseClusterRenderer.ClusterMarker> items, BaseClusterRenderer layer, Map<String, Object> markers, Map<String, LatLngBounds> bounds, List<Bitmap> bitmaps, boolean warp, boolean isLike) {

        // Side in pixels of a drawn cluster icon, e.g. 110 at density 2; this call also fills the
        // static density used for labels below.
        int size = (int)(getDensity() * 55);

        for (BaseClusterRenderer.ClusterMarker m : items) {
            Drawable icon = m.getIcon(0);
            String key = m.getTitle();
            // Full opacity when nothing is selected or this marker carries the selected item's id;
            // other markers get unselectedAlpha.
            boolean isIt = selectedMarker == null || selectedMarker.getSnippet().equals(m.getExtra());
            AbstractSafeParcelable item = null;
            // Without its own drawable, the marker is drawn from the item found by its extra among
            // the category's items and favorites.
            if (icon == null) {
                String id = m.getExtra();
                Item categoryItem = currentCategory.getItem(id);
                Item fav = currentCategory.getFavorite(id);
                // An item with an encoded path is drawn as that path unless the style is POLYGON
                // or POLYLINE; under those styles paths only appear as updateSelection's selection
                // overlay.
                if (categoryItem != null && categoryItem.shortName != null && markerStyle != MarkerStyle.POLYGON && markerStyle != MarkerStyle.POLYLINE) {

                    // Decodes the encoded polyline string with the maps utility library; an empty
                    // result falls through to a pin.
                    List<LatLng> points = PolyUtil.decode(categoryItem.shortName);
                    if (points.size() > 0) {
                        // warp chooses a filled polygon; otherwise the path is an open green line.
                        if (warp) {
                            PolygonOptions option = new PolygonOptions();
                            item = option;

                            option.fillColor(getResources().getColor(R.color.green_light));
                            option.strokeWidth(2f);
                            option.strokeColor(getResources().getColor(R.color.green));
                            option.add(points.toArray(new LatLng[points.size()]));
                        }
                        else {
                            PolylineOptions opt = new PolylineOptions();
                            item = opt;

                            opt.color(getResources().getColor(R.color.green));
                            opt.width(3f);
                            opt.add(points.toArray(new LatLng[points.size()]));
                        }
                    }
                    else {
                        // The selected item gets the layer's selected icon and favorites their
                        // favorite icon; a null id means the layer gives no icon and nothing is
                        // built for this marker.
                        Integer pinDrawableId;
                        if (selectedMarker != null && selectedMarker.getSnippet() != null && selectedMarker.getSnippet().equals(id)) {
                            pinDrawableId = fav == null ? layer.getSelectedItemIcon(categoryItem) : layer.getSelectedFavoriteIcon(fav);
                        } else {
                            pinDrawableId = fav == null ? layer.getItemIcon(categoryItem) : layer.getFavoriteIcon(fav);
                        }
                        if (pinDrawableId != null) {
                            MarkerOptions opt = new MarkerOptions();
                            item = opt;
                            // Horizontally centered, anchored slightly above the icon's vertical
                            // middle.
                            opt.anchor(0.5f, 0.4f);
                            opt.alpha(isIt ? 1f: unselectedAlpha);
                            opt.flat(false);
                            opt.position(m.getPosition());

                            opt.title(m.getSubtitle());
                            opt.snippet(m.getExtra());
                            // Draggable only when isLike; dropped positions reach positionListener
                            // through onMarkerDragEnd.
                            opt.draggable(isLike);

                            opt.icon(BitmapDescriptorFactory.fromResource(pinDrawableId));
                        }
                    }

                }
                else {
                    // Items without a path, or any item under the POLYGON and POLYLINE styles,
                    // become pins using a 36 by 36 badge bitmap rather than the raw resource.
                    Integer pinDrawableId;
                    if (selectedMarker != null && selectedMarker.getSnippet() != null && selectedMarker.getSnippet().equals(id)) {
                        pinDrawableId = fav == null ? layer.getSelectedItemIcon(categoryItem) : layer.getSelectedFavoriteIcon(fav);
                    }
                    else {
                        pinDrawableId = fav == null ? layer.getItemIcon(categoryItem) : layer.getFavoriteIcon(fav);
                    }
                    if (pinDrawableId != null) {
                        MarkerOptions opt = new MarkerOptions();
                        item = opt;
                        opt.anchor(0.5f, 0.4f);
                        opt.alpha(isIt ? 1f: unselectedAlpha);
                        opt.flat(false);
                        opt.position(m.getPosition());
                        opt.title(m.getSubtitle());
                        opt.snippet(m.getExtra());
                        opt.draggable(isLike);
                        opt.icon(createBadgeIcon(pinDrawableId, 36, 36));
                    }
                }
            }
            else {
                // Draws the cluster's drawable on a square bitmap with the origin moved to its
                // center, so drawable coordinates are relative to the middle.
                Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                canvas.translate(size / 2, size / 2);
                Drawable layerDrawable = m.getIcon(0);

                layerDrawable.draw(canvas);
                Point anchor = m.getAnchor();

                String str = m.getSubtitle();

                // The label sits at the marker's anchor scaled by density and is moved down by
                // half the text height; e.g. a 20 px tall label at anchor y 10 and density 2 gets
                // its baseline at 30.
                if (!FeedUtils.isBlank(str)) {
                    Rect rc = new Rect();
                    Paint paint = m.obtainTextPaint(density);
                    paint.getTextBounds(str, 0, str.length(), rc);
                    canvas.drawText(str, anchor.x * density, (anchor.y * density) + ((rc.bottom - rc.top) / 2), paint);
                }

                MarkerOptions opt = new MarkerOptions();
                item = opt;
                opt.anchor(0.5f, 0.4f);
                opt.alpha(isIt ? 1f: unselectedAlpha);
                opt.position(m.getPosition());
                opt.title(m.getSubtitle());
                opt.snippet(m.getExtra());
                opt.draggable(isLike);
                opt.icon(BitmapDescriptorFactory.fromBitmap(b));
                // Kept so repaint can recycle it once the marker has been added.
                bitmaps.add(b);
            }

            // Markers whose options stay null, because no icon or points were found, are skipped
            // and get no bounds.
            if (item != null) {
                markers.put(key, item);
                bounds.put(key, m.getBounds());
            }

        }
    }

    /**
     * Builds a badge bitmap of the given size for the resource through Analytics.createBadgeBitmap
     * and wraps it as a marker icon.
     */
    private BitmapDescriptor createBadgeIcon(int pinDrawableId, int width, int height) {

        return BitmapDescriptorFactory.fromBitmap(Analytics.createBadgeBitmap(context, pinDrawableId, width, height));
    }

    /**
     * Copies the key set because removeOverlays removes entries from overlays while iterating over
     * the keys.
     */
    private void removeAllOverlays() {
        removeOverlays(new HashSet(overlays.keySet()));
    }

    /**
     * Repaints the items, redrawing every overlay.
     */
    public void refreshItems(boolean warp, boolean isLike, Category category, Item... keys) {
        repaint(getSelectedMarker(), true, warp, isLike, category, keys);
    }

    /**
     * Repaints with the current selected marker, replacing only changed overlays unless the zoom
     * moved by more than half a level.
     */
    public void refresh(boolean warp, boolean isLike, Category category, Item... items) {
        repaint(getSelectedMarker(), false, warp,isLike, category,items);
    }

    // Redraws only the overlays whose item, label or selection state changed since the last pass,
    // or all of them when forced or after a zoom change of more than half a level.
    private void repaint(Marker skipOverlay, boolean forceClear, boolean warp, boolean isLike, Category category, Item ... highLightedItems) {

        // Keys to take off the map, and the cluster markers to build for each layer: pins, group
        // markers (lines) and favorites (polygons).
        Set<String> toRemove = new HashSet<>();
        Set<BaseClusterRenderer.ClusterMarker> markers = new HashSet<>();
        Set<BaseClusterRenderer.ClusterMarker> lines = new HashSet<>();
        Set<BaseClusterRenderer.ClusterMarker> polygons = new HashSet<>();

        float mapZoom = getZoom();

        // Example: a previous zoom of 12.0 and a current one of 12.4 differ by 0.4 and keep the
        // drawn overlays; at 12.6 everything is rebuilt.
        boolean clearAll = forceClear || previousZoom == -1f || Math.abs(mapZoom - previousZoom) > .5;

        // The selection counts as changed when exactly one of the current and previous selection
        // is null, or on a forced pass.
        boolean skipOverlayChanged = ((skipOverlay == null && this.previousSelection != null) || (skipOverlay != null && this.previousSelection == null) || forceClear);
        if (!skipOverlayChanged) {
            // With both selections present, a non-null snippet on the current one that differs
            // from the previous snippet also counts as a change.
            skipOverlayChanged = ((skipOverlay != null && this.previousSelection != null) && (skipOverlay.getSnippet() != null && !skipOverlay.getSnippet().equals(this.previousSelection.getSnippet())) || skipOverlayChanged);
        }

        String nextKey = null;

        // Rebuilt on every pass so the highlight step below sees only the current pin layer.
        renderedItems.clear();
        for (BaseClusterRenderer.ClusterMarker m : pinLayer.getMarkers()) {
            String key = m.getTitle();

            boolean isSkipOverlay = skipOverlay != null && skipOverlay.getSnippet() != null && skipOverlay.getSnippet().equals(m.getExtra());
            boolean wasNextKey = this.previousSelection != null && this.previousSelection.getSnippet() != null && this.previousSelection.getSnippet().equals(m.getExtra());

            // A pin that is not drawn yet, or any pin on a full rebuild, is built anew.
            boolean markerUpdated = !overlays.containsKey(key) || clearAll;

            boolean skipMarker = markerUpdated;
            if (!skipMarker) {
                Object obj = overlays.get(key);
                String title = "";
                if (obj instanceof Marker) {
                    title = ((Marker)obj).getTitle();
                }
                // A drawn pin is replaced when its marker title no longer matches the cluster's
                // subtitle; a non-marker overlay is compared as an empty title.
                boolean labelChanged = !title.equals(m.getSubtitle());
                skipMarker = labelChanged;
                if (!skipMarker) {
                    // With style NONE the selection is the marker itself, so on a selection change
                    // the markers of the new and previous selection are removed.
                    skipMarker = skipOverlayChanged && markerStyle == MarkerStyle.NONE && (isSkipOverlay || wasNextKey);
                }

                if (skipMarker) {
                    toRemove.add(key);
                    // Only the previously selected pin, or one with a new label, is rebuilt in
                    // this pass; a newly selected pin removed here stays off the map until a
                    // repaint finds its key missing.
                    if (wasNextKey || labelChanged) {
                        markers.add(m);
                    }
                }
            } else {
                markers.add(m);
            }

            if (isSkipOverlay) {
                nextKey = key;
            }
            // The previous selection was handled in this loop, so the step below does not also
            // remove it by key.
            if (wasNextKey) {
                lastSelectedKey = null;
            }
            // Stored under the item id so highlighted items can be matched by itemId.
            renderedItems.put(m.getExtra(), m);
        }

        // For each highlighted item drawn as a pin, label drawables are marked highlighted when
        // the item is a favorite, a drawn polyline turns red in place, and any other overlay is
        // removed and rebuilt to pick up the new icon. Items not drawn yet were already queued by
        // the loop above.
        if (highLightedItems != null) {
            for (Item i : highLightedItems) {
                BaseClusterRenderer.ClusterMarker m = i==null?null:renderedItems.get(i.itemId);
                if (m != null) {
                    Drawable icon = m.getIcon(0);
                    if (icon instanceof DefaultClusterRenderer.LabelDrawable) {
                        DefaultClusterRenderer.LabelDrawable lab = (DefaultClusterRenderer.LabelDrawable) icon;
                        lab.highlighted = category.getFavorite(i.itemId) != null;
                    }
                    String key = m.getTitle();
                    Object o = overlays.get(key);
                    if (o != null) {
                        if (o instanceof Polyline) {
                            ((Polyline)o).setColor(Color.RED);
                        } else {
                            toRemove.add(key);
                            markers.add(m);
                        }
                    }
                }
            }
        }
        // Favorites are built only when new or on a full rebuild; a label change does not replace
        // them.
        for (BaseClusterRenderer.ClusterMarker m : favoriteLayer.getMarkers()) {
            String key = m.getTitle();
            if (!overlays.containsKey(key) || clearAll) {
                polygons.add(m);
            }
        }

        // With style NONE the previous selection's overlay is removed by key, covering the case
        // where that pin was not matched in the loop above.
        if (skipOverlayChanged) {
            if (markerStyle == MarkerStyle.NONE && lastSelectedKey != null) {
                if (lastSelectedKey != null) {
                    toRemove.add(lastSelectedKey);
                }
            }
        }
        // Remembers the new selection's key for the next pass; null when the selection is not
        // among the pins.
        lastSelectedKey = nextKey;
        Set<BaseClusterRenderer.ClusterMarker> nextSet = lines;
        // Group markers are rebuilt when new, on a full rebuild, or when the drawn marker's title
        // differs from the subtitle.
        for (BaseClusterRenderer.ClusterMarker m : groupLayer.getMarkers()) {

            String key = m.getTitle();
            if (!overlays.containsKey(key) || clearAll) {
                nextSet.add(m);
            } else {
                Object o = overlays.get(key);
                String title = o instanceof Marker ? ((Marker) o).getTitle() : "";
                if (!title.equals(m.getSubtitle())) {
                    toRemove.add(key);
                    nextSet.add(m);
                }
            }
        }

        Map<String,Object> nextMarkers = new HashMap<>();
        Map<String,LatLngBounds> nextBounds = new HashMap<>();
        List<Bitmap> allBitmap = new ArrayList<>();

        // All three layers write into one map, so a key repeated across layers keeps the last
        // built options. Group markers are never draggable and favorites are always built with
        // warp.
        buildMarkers(skipOverlay, category, markers, pinLayer, nextMarkers, nextBounds, allBitmap, warp, isLike);
        buildMarkers(skipOverlay, category, nextSet, groupLayer, nextMarkers, nextBounds, allBitmap, warp, false);
        buildMarkers(skipOverlay ,category, polygons, favoriteLayer, nextMarkers, nextBounds, allBitmap, true, false);

        boolean resetSelectedOverlay = false;

        // Removal runs before adding, so removing a replaced key cannot take away its new overlay.
        // On a full rebuild, or when removal left no overlays, the selection is rebuilt.
        if (clearAll) {
            removeAllOverlays();
            resetSelectedOverlay = true;
        } else {
            resetSelectedOverlay = removeOverlays(toRemove);
        }

        if (skipOverlayChanged || resetSelectedOverlay) {
            // Runs after removal and before new overlays are added, so setMarkersAlpha dims only
            // the surviving markers; new ones get their alpha in buildMarkers.
            updateSelection(skipOverlay, DefaultClusterRenderer.getCurrentItem());
        }

        for (String sKey : nextMarkers.keySet()) {
            Object o = nextMarkers.get(sKey);
            Object next = null;

            if (o instanceof MarkerOptions) {
                // Each added overlay is stored under its key with its bounds; polylines and
                // polygons also get a reverse id entry.
                next = getGoogleMap().addMarker((MarkerOptions) o);
            } else if (o instanceof PolylineOptions) {
                next = getGoogleMap().addPolyline((PolylineOptions)o);
                polylineIds.put((Polyline)next, sKey);
            } else if (o instanceof PolygonOptions) {
                next = getGoogleMap().addPolygon((PolygonOptions)o);
                polygonIds.put((Polygon)next, sKey);
            }

            overlays.put(sKey, next);
            overlayBounds.put(next, nextBounds.get(sKey));
        }
        // Frees the bitmaps created by buildMarkers once the markers built from them have been
        // added.
        for (Bitmap bitmap : allBitmap) {
            bitmap.recycle();
        }

        // Counts the cluster markers queued for building, including any that produced no options.
        int addedCount = markers.size() + lines.size() + polygons.size();

        // Logs only when something was removed or queued.
        if (toRemove.size() != 0 || addedCount != 0) {
            Log.i("repaint", "current markers " + overlays.size() + ", remove " + toRemove.size() + ", add " + addedCount + ", selection has changed " + skipOverlayChanged + ", current " + (skipOverlay == null? "" : skipOverlay.getSnippet()) + ", previous " + (this.previousSelection == null ? "" : this.previousSelection.getSnippet()));
        }

        // Saved for the next pass's zoom and selection comparisons.
        this.previousZoom = mapZoom;
        this.previousSelection = skipOverlay;
    }

    /**
     * Sets the alpha of one overlay if it is a marker whose alpha differs; other objects,
     * including null, are ignored.
     */
    private void applyAlpha(Object o, float alpha) {
        if (getGoogleMap() == null) {
            return;
        }
        if (o instanceof Marker) {
            Marker marker = (Marker)o;
            if (marker.getAlpha() != alpha) {
                marker.setAlpha(alpha);
            }
        }
    }

    /**
     * Shows the selection for the given marker and current item. If a selection overlay exists,
     * full alpha is restored when nothing will be selected, and unless the style is NONE that
     * overlay is removed and the selected cluster and overlay are cleared. With both marker and
     * item present the other markers are dimmed and a new selection overlay is set.
     */
    private void updateSelection(Marker skipOverlay, Item currentItem) {
        boolean hasItems = skipOverlay != null && currentItem != null;
        if (this.selectionOverlay != null) {

            if (!hasItems) {
                setMarkersAlpha(1f);
                applyAlpha(skipOverlay, 1f);
            }

            if (markerStyle != MarkerStyle.NONE) {
                if (this.selectionOverlay instanceof Marker) {
                    ((Marker) this.selectionOverlay).remove();
                }
                else if (this.selectionOverlay instanceof Polyline) {
                    ((Polyline) this.selectionOverlay).remove();

                }
                else if (this.selectionOverlay instanceof Polygon) {
                    ((Polygon) this.selectionOverlay).remove();

                }
                setSelectedCluster((Polygon)null, true);
                setSelectedOverlay((Polyline)null, true);
            }
        }
        if (hasItems) {
            setMarkersAlpha(unselectedAlpha);

            if (markerStyle != MarkerStyle.NONE) {
                // A pin marks the selection under style PIN or when the item has neither path
                // field; its "SEL" snippet makes onMarkerClick treat it as the selection pin
                // rather than an item.
                if (markerStyle == MarkerStyle.PIN || (currentItem.shortName == null && currentItem.platform == null)) {
                    MarkerOptions opt = new MarkerOptions();
                    opt.anchor(anchorX, anchorY);
                    opt.position(skipOverlay.getPosition());
                    opt.snippet("SEL");
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
                    this.selectionOverlay = getGoogleMap().addMarker(opt);
                } else {
                    if (markerStyle == MarkerStyle.POLYGON && currentItem.shortName != null)  {
                        List<LatLng> points = PolyUtil.decode(currentItem.shortName);
                        short lastOption = currentItem.getLastOption();
                        // Colors follow the item's last option: 1 green, 2 yellow, 4 orange,
                        // anything else red, so 3 gives a red fill and stroke.
                        int colorRes = lastOption == 1 ? R.color.green_slight : lastOption == 2 ? R.color.yellow_slight : lastOption == 4? R.color.orange_slight : R.color.red_slight;
                        int strokeColor = lastOption == 1 ? R.color.green : lastOption == 2 ? R.color.yellow : lastOption == 4 ? R.color.orange : R.color.red;
                        PolygonOptions option = new PolygonOptions();
                        option.fillColor(getResources().getColor(colorRes));
                        option.strokeWidth(2f);
                        option.strokeColor(getResources().getColor(strokeColor));
                        option.add(points.toArray(new LatLng[points.size()]));
                        this.selectionOverlay = getGoogleMap().addPolygon(option);
                        setSelectedCluster((Polygon) this.selectionOverlay, false);

                    }
                    else if (markerStyle == MarkerStyle.POLYLINE || currentItem.platform != null) {
                        short option = currentItem.getLastOption();

                        int resId = option == 1 ? R.color.green : option == 2 ? R.color.yellow : option == 4 ? R.color.orange : R.color.red;
                        List<LatLng> points = PolyUtil.decode(currentItem.platform);
                        PolylineOptions opt = new PolylineOptions();
                        opt.color(getResources().getColor(resId));
                        opt.width(5f);
                        opt.add(points.toArray(new LatLng[points.size()]));
                        this.selectionOverlay = getGoogleMap().addPolyline(opt);
                        setSelectedOverlay((Polyline)this.selectionOverlay, false);
                    } else {
                        this.selectionOverlay = null;
                    }
                }
            }
            else {
                // With style NONE the selected marker itself stands as the selection overlay and
                // is never removed by this method.
                this.selectionOverlay = skipOverlay;
            }
        }
        else {
            this.selectionOverlay = null;
        }
    }

    /**
     * Stores the item in the renderer and selects its drawn overlay, looked up by itemId. Returns
     * true only when a marker or polyline is found there; a null item clears the selection and
     * returns false.
     */
    public boolean setCurrentItem(Item item) {

        DefaultClusterRenderer.setCurrentItem(item);

        if (Analytics.debug) {
            Log.d("setCurrentItem", item == null ? "" : item.itemId);
        }
        boolean hasSelection = false;
        if (item != null) {
            Object overlay = overlays.get(item.itemId);
            hasSelection = true;
            if (overlay instanceof Marker) {
                setSelectedMarker((Marker) overlay);
            } else if (overlay instanceof Polyline) {
                setSelectedOverlay((Polyline)overlay, false);
            } else {
                hasSelection = false;
            }
        } else {
            clearSelection();
        }
        return hasSelection;
    }

    public boolean showCategory(Category category) {
        return showCategory(category, null);
    }
    /**
     * Moves the camera to the category's stored bounding box, passing the listener on to
     * animateToBounds.
     */
    public boolean showCategory(Category category, Runnable listener) {
        return animateToBounds(category.minLat, category.maxLat, category.minLng, category.maxLng, listener);
    }

    /**
     * Layer types last applied; it starts empty, so the first non-empty array passed to
     * setAvailableMapTypes is applied.
     */
    private LayerType[] layers = new LayerType[] {};

    @Override
    public LayerType[] getAvailableMapTypes() {
        return  layers;
    }
    /**
     * Terminator polygon kept between refreshes so its points can be updated in place.
     */
    Polygon dayTerminator = null;

    boolean dayNightEnabled = false;

    /**
     * Redraws the day/night terminator for the current time and reposts itself every 30 seconds
     * while enabled; once disabled it removes the polygon and stops. onPause cancels it and
     * onResume restarts it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            GoogleMap map = getGoogleMap();

            if (dayNightEnabled) {
                int style = R.color.grey_slight, stroke = R.color.grey;
                List<LatLng> verts = new ArrayList<>();
                SolarTerminator calc = new SolarTerminator();

                // Each point is a latitude and longitude pair.
                for (double[] p : calc.terminatorPoints(System.currentTimeMillis())) {
                    verts.add(new LatLng(p[0], p[1]));
                }

                Polygon overlay = dayTerminator;
                if (overlay == null) {
                    PolygonOptions opt = new PolygonOptions();
                    opt.fillColor(getResources().getColor(style));
                    opt.strokeWidth(2f);
                    opt.strokeColor(getResources().getColor(stroke));
                    opt.addAll(verts);
                    dayTerminator = map.addPolygon(opt);
                }
                else {
                    overlay.setPoints(verts);
                }

                handler.postDelayed(this, 30000);
            }
            else {
                if (dayTerminator != null) {
                    dayTerminator.remove();
                    dayTerminator = null;
                }
            }
        }
    };

    /**
     * Records the initial camera target and, only when no zoom has been seen yet, the zoom, so the
     * first camera change has values to compare against.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        CameraPosition position = map.getCameraPosition();
        if (position != null) {
            LatLng center = position.target;
            if (center != null) {
                lastCenter = center;
            }
            if (lastZoom == null) {
                lastZoom = position.zoom;
            }
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setIndoorEnabled(false);
        if (mapLoadedCallback != null) {
            map.setOnMapLoadedCallback(mapLoadedCallback);
        }

        // My-location is turned on only with fine location permission, since the maps API refuses
        // it without a location permission.
        if (AppHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Replaces the tile layers and traffic setting only when the map exists and the types differ
     * element by element from those applied. Traffic and the terminator are flags, none adds
     * nothing, and every other type becomes a tile overlay. The terminator refresh is scheduled
     * after 350 ms on every call, which removes the polygon when the terminator is off.
     */
    @Override
    public void setAvailableMapTypes(LayerType ... layers) {

        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null && layers != null && !Arrays.asList(layers).equals(Arrays.asList(this.layers))) {
            setTrafficEnabled(false);
            for (LayerTileProvider layer : new ArrayList<>(tileOverlays)) {
                layer.getTileOverlay().remove();
                tileOverlays.remove(layer);
            }
            // The legend comes from the first tile layer's name, looked up as a drawable named
            // "legend_" plus that name; getIdentifier returns 0 when there is none, which hides
            // the status text. The legend is re-evaluated and an analytics event logged for each
            // non-null type.
            dayNightEnabled = false; String legendImageFile = null; for (int i = 0; i < layers.length; i++) {
                LayerType layer = layers[i];

                if (layer != null) {
                    if (layer == LayerType.traffic) {
                        setTrafficEnabled(true);
                    } else if (layer == LayerType.day_terminator) {
                        dayNightEnabled = true;
                    } else if (layer != LayerType.none) {
                        LayerTileProvider provider = addTileLayer(googleMap, layer);
                        tileOverlays.add(provider);


                        if (legendImageFile == null) {
                            legendImageFile = provider.getLayerName();
                        }
                    }
                    Integer drawableId = legendImageFile == null ? null : getResources().getIdentifier("legend_" + legendImageFile, "drawable", context.getApplicationContext().getPackageName());

                    boolean showLegend = drawableId != null && drawableId != 0;

                    getStatusText().setVisibility(showLegend ? View.VISIBLE : View.GONE);

                    if (showLegend) {
                        Drawable image = getResources().getDrawable(drawableId);
                        image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
                        getStatusText().setCompoundDrawables(null, null, null, image);
                    }
                    Analytics.logEvent(context, "client", "layer-" + layer);
                }
            }
            // Stored only after the loop, so a later call with the same types is skipped.
            this.layers = layers;
            super.setAvailableMapTypes(layers);
        }
        handler.postDelayed(refreshRunnable, 350);
    }

    /**
     * Tile providers currently on the map for the applied layer types.
     */
    List<LayerTileProvider> tileOverlays = new ArrayList<>();

    /** Adds the layer's tiles: an opaque layer goes under everything, another one is drawn see-through. */
    private LayerTileProvider addTileLayer(GoogleMap googleMap, LayerType layer) {
        LayerTileProvider provider = new LayerTileProvider(256, 256, layer, context, getStatusText());
        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(provider);
        // Alpha is a percentage; e.g. an alpha of 40 gives a transparency of 0.4.
        if (provider.getAlpha() == 100) {
            options.zIndex(-1000f);
        } else {
            options.transparency(provider.getAlpha() / 100f);
        }
        // The overlay handle is kept on the provider so it can be removed later.
        provider.setTileOverlay(googleMap.addTileOverlay(options));
        return provider;
    }

    /** The tiles of a base map that Google does not draw (the osm and bicycle ones), under everything. */
    private LayerTileProvider baseTiles;

    /**
     * When the type changes, the previous base tiles are removed and a tile layer is added for the
     * LayerType of the same name; a type without a matching LayerType adds none. The base class is
     * told the new type in every case.
     */
    @Override
    public void setMapType(MapType mapType) {
        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null && mapType != getMapType()) {
            if (baseTiles != null) {
                baseTiles.getTileOverlay().remove();
                baseTiles = null;
            }
            for (LayerType layer : LayerType.values()) {
                if (layer.name().equals(mapType.name())) {
                    baseTiles = addTileLayer(googleMap, layer);
                }
            }
        }
        super.setMapType(mapType);
    }

    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The base handling runs before the listener.
        super.onMapClick(latLng);

        if (mapClickListener != null) {
            mapClickListener.run();

        }
    }

    /**
     * Stops the terminator refresh while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Overlays are removed before the base view is destroyed, while the map can still be reached.
     */
    @Override
    public void onDestroyView() {
        removeAllOverlays();
        super.onDestroyView();
    }

    /**
     * Restarts the terminator refresh after one second when it is enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dayNightEnabled) {
            handler.postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Notifies listeners only on large changes. A zoom change above half a level goes to the zoom
     * listener; a center move of more than 70 screen pixels on either axis goes to the bounds
     * listener, unless the zoom listener was already told. Example: an old center at (500, 800)
     * and a new one at (560, 800) differ by 60 and count as no move, while (571, 800) does.
     */
    @Override
    public void onCameraPositionChanged(CameraPosition pos) {
        super.onCameraPositionChanged(pos);
        boolean zoomChanged = Math.abs(pos.zoom - lastZoom) > 0.5;
        boolean zoomNotified = false;

        if (zoomChanged) {
            if (zoomChangeListener  != null) {
                zoomNotified = true;

                zoomChangeListener.onZoomChanged(pos.zoom, lastZoom);
            }
            // Updated even without a listener, so later changes are measured from the last large
            // one.
            lastZoom = pos.zoom;
        }

        GoogleMap map = getGoogleMap();
        Point nextCenter = map ==null? null: map.getProjection().toScreenLocation(pos.target);
        Point prevCenter = lastCenter == null || map == null ? null : map.getProjection().toScreenLocation(lastCenter);

        // Without a map or a previous center the camera counts as moved.
        boolean mapMoved = prevCenter == null || nextCenter == null || Math.abs(prevCenter.x - nextCenter.x) > 70 || Math.abs(prevCenter.y - nextCenter.y) > 70;

        if (mapMoved ) {
            if (cameraChangeListener != null && !zoomNotified) {
                cameraChangeListener.onBoundsChanged(pos.target, lastCenter);
            }
            lastCenter = pos.target;
        }
    }

    /**
     * Must run before updateLayers or repaint, which use the layers without null checks.
     * Initializes the base map with the context and stores the listeners, layers, cluster and
     * minimum zoom and marker style; the map-loaded callback is attached to the map in onMapReady.
     */
    public void configure(Context context, MarkerStyle markerStyle, Runnable markerClickListener, Runnable polylineClickListener, Runnable mapClickListener, ZoomListener zoomChangeListener, BoundsListener cameraChangeListener, DefaultClusterRenderer pinLayer,ClusterMarkerFactory groupLayer, BaseClusterRenderer favoriteLayer, float clusterZoom, float minZoom, GoogleMap.OnMapLoadedCallback mapLoadedCallback) {
        super.initMap(context);

        this.markerClickListener = markerClickListener;
        this.polylineClickListener = polylineClickListener;
        this.mapClickListener = mapClickListener;
        this.cameraChangeListener = cameraChangeListener;
        this.zoomChangeListener = zoomChangeListener;
        this.pinLayer = pinLayer;
        this.groupLayer = groupLayer;

        this.favoriteLayer = favoriteLayer;

        this.clusterZoom = clusterZoom;
        this.minZoom = minZoom;
        this.markerStyle = markerStyle;

        this.context = context;
        this.mapLoadedCallback = mapLoadedCallback;

    }
}
