/*
 * Groups map items into grid clusters around the visible region and hands the resulting markers to
 * renderers. populateClusters turns a pixel distance into degrees for the current view, clears the
 * renderers, then runs addToClusters once for the category's items and once for its favorites
 * search. Each local cluster becomes a single-item marker or a grouped marker, and each favorites
 * cluster a marker built from its first item. Cluster state lives in static parallel lists that
 * persist between calls, so later calls extend the existing groups unless recomputeGroups resets
 * them along with each item's transientData, which marks an item as already placed.
 */
package android.alpha.core.map;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.map.cluster.BaseClusterRenderer;
import android.alpha.core.map.cluster.ClusterMarkerFactory;
import android.alpha.core.map.cluster.DefaultClusterRenderer;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class MarkerClusterer {
    /**
     * Each entry is a double[8]: seed lat, seed lng, sum of lats, sum of lngs, minLat, minLng,
     * maxLat, maxLng.
     */
    private static List<double[]> clusterBounds = new ArrayList<double[]>();
    /**
     * Parallel to clusterBounds: the item list at index i belongs to the bounds at index i.
     */
    private static List<List<Item>> clusterItems = new ArrayList<List<Item>>();
    /**
     * Same paired layout, for the favorites search clusters.
     */
    private static List<double[]> favBounds = new ArrayList<double[]>();
    private static List<List<Item>> favItems = new ArrayList<List<Item>>();

    /**
     * Empties the groups but leaves items' transientData set, so items placed earlier stay marked
     * and cannot join new clusters until a call with recomputeGroups.
     */
    public static void clearClusters(){
        clusterBounds.clear();
        clusterItems.clear();

        favBounds.clear();
        favItems.clear();
    }

    public static void populateClusters(boolean populateNearest, boolean populateFavs, boolean recomputeGroups,
                                        float oldZoom, View view, Projection map, DefaultClusterRenderer customClusterRenderer,
                                        ClusterMarkerFactory markerFactory, BaseClusterRenderer customFavClusterRenderer,
                                        boolean lockMode, float clusterUpdateZoomLevel, float cameraTilt, Category category, int mMaxDistance){

        List<Item> local = category.items;
        List<Item> filterResults = category.favorites;

        // Without a recompute, the clusters from earlier calls stay and new items are matched
        // against them.
        if(recomputeGroups) {
            // reset clusters groups
            clusterBounds.clear();
            clusterItems.clear();
            favBounds.clear();
            favItems.clear();
            int size = local.size();

            final Item[] markers = local.toArray(new Item[size]);

            // Clearing the marker lets every item be clustered again.
            for(int i = 0; i < size; i++){
                markers[i].transientData = null;
            }

            if(filterResults != null){
                size = filterResults.size();
                final Item[] favorites = filterResults.toArray(new Item[size]);

                for(int i = 0; i < size; i++){
                    favorites[i].transientData = null;
                }
            }
        }

        ///// start "MarkerClusterer" de-clutter algorithm /////////
        // setup square grid measurements
        LatLngBounds bounds = map.getVisibleRegion().latLngBounds;
        LatLng northeast = bounds.northeast;
        LatLng southwest = bounds.southwest;
        LatLng northwest = new LatLng(northeast.latitude, southwest.longitude);
        LatLng southeast = new LatLng(southwest.latitude, northeast.longitude);

        // Corners are truncated to integer microdegrees, the unit addToClusters compares in.
        int topLat = (int)(northwest.latitude * 1E6);
        int leftLng = (int)(northwest.longitude * 1E6);
        int bottomLat = (int)(southeast.latitude * 1E6);
        int rightLng = (int)(southeast.longitude * 1E6);

        // degrees per pixel
        double distanceLat = bottomLat - topLat;
        distanceLat = Math.abs(distanceLat/1E6);
        // Example: 0.1 degrees of latitude over a 1000 px tall view gives 0.0001 degrees per
        // pixel.
        double degPerPxLat = distanceLat / view.getHeight();

        double distanceLng = rightLng - leftLng;
        distanceLng = Math.abs(distanceLng/1E6);
        double degPerPxLng = distanceLng / view.getWidth();

        // Converts the pixel clustering distance into degrees; with 0.0001 degrees per pixel and
        // mMaxDistance 60, a grid cell is 0.006 degrees.
        double gridResolutionWidth = mMaxDistance * degPerPxLng;
        double gridResolutionHaight = mMaxDistance * degPerPxLat;

        int paddingPx = 50;
        double validSearchAreaWidth = degPerPxLng * paddingPx * 1E6;
        leftLng = (int)(leftLng - validSearchAreaWidth);
        rightLng = (int)(rightLng + validSearchAreaWidth);

        // latitude at the top of the screen, lowered according to the camera tilt
        int extraHaight = (int) ((0.3F * cameraTilt) * view.getHeight() / 90);
        Point top = new Point(0, extraHaight);
        LatLng latLngTop = map.fromScreenLocation(top);
        // This tilt-adjusted latitude, not the bounds' north edge, becomes the top limit in
        // addToClusters.
        int startPointY = (int) (1E6 * latLngTop.latitude);

        // Markers are rebuilt from scratch on every call, even when the groups are kept.
        customClusterRenderer.clear();
        markerFactory.clear();

        List<Category> subcategories = category != null ? category.categories : null;
        // A category without subcategories gets both passes whatever the populate flags say.
        boolean noSubcategories = subcategories == null || subcategories.size() == 0;

        //// Cluster For Local ////
        if(populateNearest || noSubcategories){
            // Fills clusterBounds and clusterItems in place; the loop below reads back every
            // group, old and new.
            addToClusters(category.items, clusterBounds, clusterItems, gridResolutionHaight,
                    gridResolutionWidth, mMaxDistance, oldZoom, clusterUpdateZoomLevel,
                    startPointY, leftLng, bottomLat, rightLng);

            int clusterSize = clusterBounds.size();
            for(int i = 0; i < clusterSize; i++) {

                double[] cluster = clusterBounds.get(i);
                List<Item> items = clusterItems.get(i);
                int markerSize = items.size();
                // A lone item is drawn at its seed position by the cluster renderer, tagged with
                // the item's id.
                if (markerSize == 1) {
                    Context context = view.getContext();
                    String tag = items.get(0).itemId;
                    LatLng center = new LatLng(cluster[0], cluster[1]);
                    LatLng sw = new LatLng(cluster[4], cluster[5]);
                    LatLng ne = new LatLng(cluster[6], cluster[7]);
                    LatLngBounds markerBounds = new LatLngBounds(sw, ne);
                    customClusterRenderer.addMarker(customClusterRenderer.createMarker(context, tag, center, markerBounds,
                            markerSize, customClusterRenderer.getCategory(), items.get(0)));
                } else if (markerSize > 1) {
                    // widen the bounds of small clusters by the items' own bounds
                    if (markerSize <= 4) {
                        // Up to four items, each item's own bound widens the cluster box; this
                        // writes into the stored array, so the widening carries into later calls.
                        for (int s = 0; s < markerSize; s++) {
                            Item item = items.get(s);
                            double[] range = item.getBound();
                            if(range != null){
                                // The bound is maxLat, minLng, minLat, maxLng: range[0] against maxLat,
                                // range[1] against minLng, range[2] against minLat, range[3] against maxLng.
                                if (range[0] > cluster[6]) {
                                    cluster[6] = range[0];
                                }
                                if (range[1] < cluster[5]) {
                                    cluster[5] = range[1];
                                }
                                if (range[2] < cluster[4]) {
                                    cluster[4] = range[2];
                                }
                                if (range[3] > cluster[7]) {
                                    cluster[7] = range[3];
                                }
                            }
                        }
                    }
                    Context context = view.getContext();
                    // Grouped markers are tagged by their seed coordinates, since no single item
                    // id stands for them.
                    String tag = cluster[0] + "-" + cluster[1];
                    // The marker sits at the mean position: items at lat 10 and 12 sum to 22,
                    // giving 11.
                    LatLng center = new LatLng(cluster[2] / markerSize, cluster[3] / markerSize);
                    LatLng sw = new LatLng(cluster[4], cluster[5]);
                    LatLng ne = new LatLng(cluster[6], cluster[7]);
                    LatLngBounds markerBounds = new LatLngBounds(sw, ne);
                    markerFactory.addMarker(markerFactory.createMarker(context, tag, center, markerBounds,
                            markerSize, customClusterRenderer.getCategory(), items));
                }
            }
        } // </Cluster For Local>

        //// Cluster For Favs Results ////
        customFavClusterRenderer.clear();
        // The favorites renderer is cleared even when this pass is skipped, so no stale favorite
        // markers stay.
        if(populateFavs || noSubcategories) {

            addToClusters(category.getFavsSearch(), favBounds, favItems, gridResolutionHaight,
                    gridResolutionWidth, mMaxDistance, oldZoom, clusterUpdateZoomLevel,
                    startPointY, leftLng, bottomLat, rightLng);

            int markerSize = 0;
            int clusterSize = favBounds.size();
            for(int i = 0; i < clusterSize; i++) {

                double[] cluster = favBounds.get(i);
                List<Item> items = favItems.get(i);
                markerSize = items.size();
                // Clusters can be empty when their seed item was already marked, and those draw
                // nothing.
                if (markerSize > 0) {
                    Context context = view.getContext();
                    String tag = items.get(0).itemId;
                    // Favorites always use the single-item renderer with the first item, placed at
                    // the mean of all members.
                    LatLng center = new LatLng(cluster[2] / markerSize, cluster[3] / markerSize);
                    LatLng sw = new LatLng(cluster[4], cluster[5]);
                    LatLng ne = new LatLng(cluster[6], cluster[7]);
                    LatLngBounds markerBounds = new LatLngBounds(sw, ne);
                    customFavClusterRenderer.addMarker(customFavClusterRenderer.createMarker(context, tag, center,
                            markerBounds, markerSize, customClusterRenderer.getCategory(), items.get(0)));
                }
            }
        } // </Cluster For Favs Results>
        Log.i("populateAllInner", "recomputeGroups: " + recomputeGroups + ", hasNearest: "+populateNearest+", hasFavSearch: "+populateFavs+", size: "+clusterBounds.size());
    }

    //// "MarkerClusterer" algorithms ////
    private static void addToClusters(List<Item> local, List<double[]> bounds, List<List<Item>> items, double gridHeight, double gridWidth,
                                      int maxDistance, float oldZoom, float clusterUpdateZoomLevel, int topLat,
                                      int leftLng, int bottomLat, int rightLng) {
        // microDegrees
        int e = 1000000;

        // Walks the items once. Each visible item joins the first existing cluster whose box
        // contains it, or else seeds a new cluster appended to bounds and items.
        int size = local.size();
        int clusterGroupSize = bounds.size();

        // The grid cell in microdegrees, to pad the area limits, which are in microdegrees too.
        int latUnit = (int)(gridHeight * e);
        int lngUnit = (int)(gridWidth * e);

        /// enlarged grid resolution
        int enlargeConst = 1;
        // Search half-widths in degrees: with a 0.006 cell, a multi-item cluster reaches 0.009,
        // the first single-item cluster 0.002, and other single-item ones 0.006.
        double enlargedGridHeight = gridHeight * 1.5;
        double enlargedGridWidth = gridWidth * 1.5;

        double headWeight = (gridHeight / 3);
        double widthWeight = (gridWidth / 3);

        // The visible area padded by one grid cell on every side.
        int enlTopLat = topLat + latUnit*enlargeConst;
        int enlBottomLat = bottomLat - latUnit*enlargeConst;
        int enlLeftLng = leftLng - lngUnit*enlargeConst;
        int enlRightLng = rightLng + lngUnit*enlargeConst;

        if(size != 0){
            final Item[] markers = local.toArray(new Item[size]);

            for(int m = 0; m < size; m++){
                Item marker = markers[m];

                int lat = (int)(1E6 * marker.latitude);
                int lng = (int)(1E6 * marker.longitude);

                // A coordinate that truncates to 0 microdegrees, such as a lat under 0.000001, is
                // treated as having no position.
                if(lat == 0 || lng == 0){
                    continue;
                }

                // inside the visible area
                boolean latOk = topLat >= lat && lat >= bottomLat;
                // Longitude checks cover a normal span, a span that wraps the antimeridian (right
                // below left, where either side matches), and equal edges, which accept any
                // longitude.
                boolean lngOk = leftLng >= 0 && leftLng <= rightLng && leftLng <= lng && lng <= rightLng
                        || leftLng < 0 && leftLng <= rightLng && leftLng <= lng && lng <= rightLng + 180
                        || rightLng < leftLng && (leftLng <= lng || lng <= rightLng)
                        || rightLng == leftLng;

                // inside the area enlarged by one grid cell
                boolean latOkLastZoom = enlTopLat >= lat && lat >= enlBottomLat;
                // Items in the padded band still join or seed clusters, so groups near the edge
                // stay stable.
                boolean lngOkLastZoom = enlLeftLng <= enlRightLng && enlLeftLng <= lng && lng <= enlRightLng
                        || enlRightLng < enlLeftLng && (enlLeftLng <= lng || lng <= enlRightLng)
                        || enlRightLng == enlLeftLng;

                if ((latOk && lngOk) || (latOkLastZoom && lngOkLastZoom)){
                    // The snapshot and clusterGroupSize grow together, so clusters created by
                    // earlier items in this call are checked too.
                    double[][] bs = bounds.toArray(new double[clusterGroupSize][]);
                    boolean canCreateCluster = true;
                    for(int i = 0; i < clusterGroupSize; i++) {
                        double[] cluster = bs[i];
                        List<Item> clusterItems = items.get(i);

                        double headDelta = 0;
                        double widthDelta = 0;
                        int sizeInLoop = clusterItems.size();

                        // A cluster's radius depends on its current item count, so a group widens
                        // its reach once a second item joins.
                        if(sizeInLoop > 1.0){
                            headDelta = enlargedGridHeight;
                            widthDelta = enlargedGridWidth;
                        } else {
                            if(i == 0){
                                headDelta = headWeight;
                                widthDelta = widthWeight;
                            } else {
                                headDelta = gridHeight;
                                widthDelta = gridWidth;
                            }
                        }

                        // below the update zoom level: group nearby items
                        if(oldZoom < clusterUpdateZoomLevel){
                            // The open box is centred on the seed position, not the running mean,
                            // so a cluster's reach never moves as items join it.
                            if ((marker.latitude > cluster[0] - headDelta && marker.latitude < cluster[0] + headDelta) &&
                                    (marker.longitude > cluster[1] - widthDelta && marker.longitude < cluster[1] + widthDelta)) {
                                // cluster it
                                if(marker.transientData == null){
                                    // Marks the item as placed; an already-marked item still
                                    // matches, which stops it seeding a duplicate cluster but is
                                    // not counted again.
                                    marker.transientData = marker;

                                    clusterItems.add(marker);
                                    // Sums feed the mean position computed in populateClusters.
                                    cluster[2] += marker.latitude;
                                    cluster[3] += marker.longitude;

                                    // Items in the padded band move the mean but never stretch the
                                    // min and max box.
                                    if(latOk && lngOk) {
                                        if (marker.latitude > cluster[6]) cluster[6] = marker.latitude; // maxLat
                                        if (marker.latitude < cluster[4]) cluster[4] = marker.latitude; // minLat
                                        if (marker.longitude > cluster[7]) cluster[7] = marker.longitude; // maxLng
                                        if (marker.longitude < cluster[5]) cluster[5] = marker.longitude; // minLng
                                    }
                                }

                                // The first matching cluster in creation order wins.
                                canCreateCluster = false; // don't create a new cluster
                                break;
                            }
                        }

                        if(oldZoom >= clusterUpdateZoomLevel){
                            // At or above the update zoom nothing merges; only an item exactly on
                            // an existing seed is kept from seeding another cluster, so each
                            // distinct position gets its own.
                            if(marker.latitude == cluster[0] && marker.longitude == cluster[1]){
                                canCreateCluster = false; // don't create a new cluster
                            }
                        }
                    }
                    if(canCreateCluster){
                        List<Item> clusterItems = new ArrayList<Item>();
                        // add the current item
                        if(marker.transientData == null){
                            // An already-marked item seeds an empty cluster, which the populate
                            // loops skip.
                            marker.transientData = marker;
                            clusterItems.add(marker);
                        }

                        // A new cluster starts as a single point: seed, sums, min and max all
                        // equal the item's position.
                        double[] cluster = new double[8];
                        cluster[0] = marker.latitude;     // cluster lat
                        cluster[1] = marker.longitude;     // cluster lng
                        cluster[2] = marker.latitude;     // cluster total lat
                        cluster[3] = marker.longitude;     // cluster total lng
                        cluster[4] = marker.latitude;     // cluster minLat
                        cluster[5] = marker.longitude;     // cluster minLng
                        cluster[6] = marker.latitude;     // cluster maxLat
                        cluster[7] = marker.longitude;     // cluster maxLng

                        bounds.add(cluster);
                        // Keeps the count in step with bounds so later items in this call test
                        // against the new cluster.
                        clusterGroupSize++;

                        items.add(clusterItems);
                    }
                }
            }
        }
    }
}
