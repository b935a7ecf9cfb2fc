/*
 * Runs the MapView fragment under Robolectric with native graphics, against a local MapApiServer
 * whose URL goes into the alpha.map.url system property. It checks markers, clustering, selection,
 * layers, zoom limits and shape drawing. Each test gets a new Activity and MapView configured with
 * bike marker and cluster factories and a fresh root category of four stations. The main looper
 * stays paused, so idle or idleFor must run after each camera move, layer change or tap before its
 * effects can be asserted. The refresh helper calls updateLayers as MapActivity.refreshMarkers
 * does.
 */
package android.alpha.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.MapActivity.MarkerStyle;
import android.alpha.core.map.cluster.ClusterMarkerFactory;
import android.alpha.core.map.cluster.DefaultClusterRenderer;
import android.alpha.core.map.v2.MapView;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import calvorix.android.alpha.R;
import calvorix.android.alpha.marker.BikeClusterMarkerFactory;
import calvorix.android.alpha.marker.BikeMarkerFactory;

import com.alrovo.view.LayerTileProvider.LayerType;
import com.alrovo.view.LocationMapFragment;
import com.alrovo.view.LocationMapFragment.MapType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mapapi.MapApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map (layers, clustering, the map part of the main screen and the station panel) with the maps stand-in, configured as BikeActivity's
 * hooks configure it, and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    /**
     * Shared by all tests; it is started once before the class and stopped after it, and the
     * layers test reads the request paths it received.
     */
    private static MapApiServer server;

    private Activity activity;
    private MapView mapView;
    private GoogleMap map;
    private TextView status;
    private BikeMarkerFactory pins;
    private BikeClusterMarkerFactory clusters;
    /**
     * Counts calls of the click callback passed to configure; the tapping test expects exactly
     * one.
     */
    private int clicks;

    // three stations within 300 m of each other, one 4 km away
    private final Item a = station("PAR0001", 48.8566, 2.3522, "5/3");
    /**
     * extra holds two counts separated by a slash, and the tests show the first one as the marker
     * title, so b is titled 0.
     */
    private final Item b = station("PAR0002", 48.8580, 2.3540, "0/20");
    private final Item c = station("PAR0003", 48.8550, 2.3500, "12/8");
    /**
     * far lies about 4 km north-west of a, so it stays its own marker when the others cluster.
     */
    private final Item far = station("PAR0004", 48.8900, 2.3300, "7/13");
    private Category root;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub file path is relative to the working directory of the test run.
        server = MapApiServer.start(0, new File("stubs/mapapi/places.txt"));
        // The property is set before any test builds a MapView.
        System.setProperty("alpha.map.url", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Item station(String id, double lat, double lng, String counts) {
        Item i = new Item();
        i.itemId = id;
        i.latitude = lat;
        i.longitude = lng;
        i.title = id.toCharArray();
        i.extra = counts.toCharArray();
        return i;
    }

    @Before
    public void setUp() {
        Category paris = new Category("PAR");
        paris.minLat = 48.815;
        paris.maxLat = 48.902;
        paris.minLng = 2.224;
        paris.maxLng = 2.470;
        // The lists are wrapped in ArrayList so a test can add stations to root.items, as
        // clusteringRules does.
        root = new Category(new ArrayList<>(Arrays.asList(paris)), new ArrayList<>(Arrays.asList(a, b, c, far)));

        // setCurrentItem is called on the class itself, so clearing it here keeps one test's
        // selection out of the next.
        DefaultClusterRenderer.setCurrentItem(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        status = new TextView(activity);
        pins = new BikeMarkerFactory(R.drawable.logo);
        clusters = new BikeClusterMarkerFactory(R.drawable.group_green, R.drawable.group_green);
        mapView = new MapView();
        // The third argument is the click callback; the tap test shows it runs once per marker
        // tap.
        mapView.configure(activity, MarkerStyle.PIN, () -> clicks++, null, null, null, null, pins, clusters,
                new BikeMarkerFactory(R.drawable.logo), 15f, 9f, null);
        mapView.setStatusText(status);
        mapView.setCategory(root);
        // commitNow attaches the fragment at once, and idle then runs the queued main-thread work
        // before the map is fetched.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, mapView).commitNow();
        idle();
        map = mapView.getGoogleMap();
        mapView.setMapType(MapType.standard_google);
    }

    private static void idle() {
        // The paused looper runs posted work only when idled, so every helper that changes the map
        // ends with this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void moveTo(double lat, double lng, float zoom) {
        // moveCamera alone does not run camera listeners under the paused looper, hence the idle
        // that follows.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        idle();
    }

    /** What MapActivity.refreshMarkers does. */
    private void refresh(Item... selected) {
        // The selected items are passed through as varargs; refresh() with none means nothing is
        // selected.
        mapView.updateLayers(true, false, false, true, false, root, 60, selected);
    }

    /**
     * The snippet holds the station id, or SEL for the selection pin. The method returns null when
     * no marker matches.
     */
    private Marker marker(String snippet) {
        for (Marker m : map.getMarkers()) {
            if (snippet.equals(m.getSnippet())) {
                return m;
            }
        }
        return null;
    }

    private void tap(LatLng at) {
        // The screen point comes from the current projection, so the camera must already be where
        // the test expects.
        Point p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        android.view.View v = mapView.getView();
        // A down and an up at the same pixel, 50 ms apart, form a tap for the map view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    @Test
    public void stationsBecomeBikeMarkersThatClusterWhenZoomedOutAndSplitWhenZoomedIn() {
        moveTo(48.8566, 2.3522, 12);
        refresh();
        // zoomed out: the three near stations are one cluster marker at their mean, the far one its own pie
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, clusters.getMarkers().size());
        LatLng mean = clusters.getMarkers().get(0).getPosition();
        // The cluster sits at the plain mean, (48.8566 + 48.8580 + 48.8550) / 3 = 48.85653...,
        // checked to 1e-9.
        assertEquals((a.latitude + b.latitude + c.latitude) / 3, mean.latitude, 1e-9);
        // far's title is 7, the first count of "7/13".
        assertEquals("7", marker("PAR0004").getTitle());

        moveTo(48.8566, 2.3522, 16);
        refresh();
        // zoomed in: one marker per station in view, titled with its bike count
        assertEquals(0, clusters.getMarkers().size());
        assertEquals("5", marker("PAR0001").getTitle());
        assertEquals("0", marker("PAR0002").getTitle());
        assertEquals("12", marker("PAR0003").getTitle());
        // the icon is BikeMarkerFactory's pie: green for the bikes' share, right of the centre
        Bitmap icon = marker("PAR0001").getIcon().toBitmap(activity);
        assertEquals(0xFF537E26, icon.getPixel(icon.getWidth() / 2 + 6, icon.getHeight() / 2));

        // below the minimum zoom nothing is drawn
        moveTo(48.8566, 2.3522, 8);
        refresh();
        // At zoom 8 not even a cluster is left.
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void tappingAStationSelectsItDimsTheOthersAndPinsIt() {
        moveTo(48.8566, 2.3522, 16);
        refresh();
        tap(new LatLng(b.latitude, b.longitude));
        // One tap on b runs the click callback exactly once.
        assertEquals(1, clicks);
        assertEquals("PAR0002", mapView.getSelectedMarker().getSnippet());

        // the screen then selects the station as MapActivity does
        mapView.setCurrentItem(b);
        refresh(b);
        // The selected station keeps full opacity, while the others are drawn at 0.6.
        assertEquals(1f, marker("PAR0002").getAlpha(), 0);
        assertEquals(0.6f, marker("PAR0001").getAlpha(), 1e-6);
        // A separate marker with snippet SEL pins the selected station at its exact position.
        Marker pin = marker("SEL");
        assertNotNull(pin);
        assertEquals(new LatLng(b.latitude, b.longitude), pin.getPosition());

        // a tap on the empty map clears the selection
        List<Integer> selected = new ArrayList<>();
        // The listener is set only now, so it sees just the tap on the empty map, which reports
        // position -1.
        mapView.setListener(new LocationMapFragment.SelectionListener() {
            public void onItemSelected(int pos) {
                selected.add(pos);
            }

            public boolean onSelectedMarkerRemoved() {
                return false;
            }
        });
        tap(new LatLng(48.8600, 2.3600));
        assertEquals(Arrays.asList(-1), selected);
        assertNull(mapView.getSelectedMarker());
    }

    @Test
    public void layersGiveTileOverlaysFromTheTileServerTrafficAndTheNightPolygon() throws Exception {
        moveTo(48.8566, 2.3522, 12);
        mapView.setAvailableMapTypes(LayerType.none, LayerType.traffic, LayerType.day_terminator, LayerType.air_temp);
        // Traffic is a map flag, not an overlay, so the four layer types give traffic plus a
        // single tile overlay drawn at transparency 0.5.
        assertTrue(map.isTrafficEnabled());
        List<TileOverlay> overlays = map.getTileOverlays();
        assertEquals(1, overlays.size());
        assertEquals(0.5f, overlays.get(0).getTransparency(), 0);
        // Index 3 of getCompoundDrawables is the bottom drawable of the status TextView.
        assertNotNull(status.getCompoundDrawables()[3]);

        // the overlay's tiles come from the tile stand-in, and the status line says when
        long until = System.currentTimeMillis() + 10000;
        while (!status.getText().toString().startsWith("Layers updated") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Layers updated"));
        boolean tileAsked = false;
        for (String r : server.getRequests()) {
            // The pattern requires zoom 12, the camera's zoom, in the tile path, followed by tile
            // x and y numbers.
            tileAsked |= r.matches("/sm/tile/\\d{8}_00z/tmp/\\d{8}_\\d\\dz/12/\\d+/\\d+\\.png");
        }
        assertTrue(server.getRequests().toString(), tileAsked);

        // the night side is drawn from the solar terminator
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        List<Polygon> polygons = map.getPolygons();
        assertEquals(1, polygons.size());
        // More than 3600 points are needed for the night polygon to pass.
        assertTrue(polygons.get(0).getPoints().size() > 3600);

        // Leaving only none removes traffic, every tile overlay and the night polygon.
        mapView.setAvailableMapTypes(LayerType.none);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(map.isTrafficEnabled());
        assertTrue(map.getTileOverlays().isEmpty());
        assertTrue(map.getPolygons().isEmpty());
    }

    @Test
    public void zoomSnapsToWholeLevelsOnOtherTilesAndStaysWithinTheLayersMaximum() {
        moveTo(48.8566, 2.3522, 12);
        moveTo(48.8566, 2.3522, 13.4f);
        idle();
        // On the standard map type a fractional zoom is kept: 13.4 stays 13.4.
        assertEquals(13.4f, mapView.getZoom(), 1e-6);

        mapView.setMapType(MapType.bicycle_osm);
        // With bicycle_osm the base map type becomes none, and 14.3 is not kept: the zoom ends at
        // the whole level 15.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        moveTo(48.8566, 2.3522, 14.3f);
        idle();
        assertEquals(15f, mapView.getZoom(), 0);

        mapView.setMapType(MapType.standard_google);
        mapView.setAvailableMapTypes(LayerType.rain);
        moveTo(48.8566, 2.3522, 17.5f);
        idle();
        // With the rain layer on, a move to 17.5 ends at 15.
        assertEquals(15f, mapView.getZoom(), 0);
    }

    @Test
    public void clusteringRules() {
        // a small cluster's box takes in its stations' own bounds (max lat, min lng | min lat, max lng)
        a.setBound(48.8600, 2.3400, 48.8500, 2.3700);
        moveTo(48.8566, 2.3522, 12);
        refresh();
        com.google.android.gms.maps.model.LatLngBounds box = clusters.getMarkers().get(0).getBounds();
        assertEquals(2.3400, box.southwest.longitude, 1e-9);
        assertEquals(2.3700, box.northeast.longitude, 1e-9);
        assertEquals(48.8600, box.northeast.latitude, 1e-9);

        // tapping the cluster zooms to its box
        tap(clusters.getMarkers().get(0).getPosition());
        LatLng target = map.getCameraPosition().target;
        // The camera centres on the box: (2.3400 + 2.3700) / 2 = 2.3550 in longitude, at a zoom
        // above 12.
        assertEquals(2.3550, target.longitude, 1e-3);
        assertTrue(map.getCameraPosition().zoom > 12);

        // a station just off the left edge (within 50 px) is still placed, with a small grid too
        moveTo(48.8566, 2.3522, 16);
        // x = -30 is 30 px left of the view, inside the 50 px margin.
        LatLng left = map.getProjection().fromScreenLocation(new Point(-30, mapView.getView().getHeight() / 2));
        Item edge = station("PAR0005", left.latitude, left.longitude, "1/1");
        root.items.add(edge);
        // Passing 10 instead of 60 and no selection checks that the edge station is still placed
        // with the smaller value.
        mapView.updateLayers(true, false, false, true, false, root, 10);
        assertNotNull(marker("PAR0005"));
    }

    @Test
    public void anItemsShapeIsDrawnAsTheCallerAsks() {
        // layers without icons draw an item's encoded shape; a group is drawn with its first station's
        a.shortName = PolyUtil.encode(Arrays.asList(new LatLng(48.85, 2.35), new LatLng(48.86, 2.36), new LatLng(48.85, 2.36)));
        // Each group marker carries the id of its first item, so the group is drawn with that
        // station's shape.
        ClusterMarkerFactory groups = new ClusterMarkerFactory(R.drawable.logo, R.drawable.logo) {
            @Override
            public ClusterMarker createMarker(Context context, String name, LatLng at, LatLngBounds bounds, int color,
                    Category category, Collection<Item> items) {
                return new ClusterMarker(name, at, bounds, "", items.iterator().next().itemId);
            }
        };
        // configure is called again on the attached fragment, replacing the bike factories with
        // DefaultClusterRenderer and the custom group factory.
        mapView.configure(activity, MarkerStyle.PIN, null, null, null, null, null,
                new DefaultClusterRenderer(R.drawable.logo), groups, new DefaultClusterRenderer(R.drawable.logo), 15f, 9f, null);
        idle();
        moveTo(48.8566, 2.3522, 12);
        // One polygon and no polyline must result from the encoded shape.
        mapView.updateLayers(true, false, true, true, false, root, 60); // warp: as a polygon
        assertEquals(1, map.getPolygons().size());
        assertTrue(map.getPolylines().isEmpty());
    }
}
