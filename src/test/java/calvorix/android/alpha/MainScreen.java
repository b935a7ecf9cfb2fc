package calvorix.android.alpha;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.alpha.core.AppHelper;
import android.alpha.core.map.v2.MapView;

import app.feed.FeedUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dataapi.DataApiServer;

import mapapi.MapApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as its users do, under Robolectric: the data API stand-in on a data file, the map stand-in (tiles,
 * places), BikeService ready to be bound, then the activity the launcher intent names; and acts on the screen as a
 * user does.
 */
final class MainScreen {
    final Application app = RuntimeEnvironment.getApplication();
    final File data;
    final DataApiServer server;
    final MapApiServer mapServer;
    ServiceController<BikeService> serviceController;
    ActivityController<BikeActivity> controller;
    BikeActivity activity;

    /** With the stand-in's own data file. */
    MainScreen() throws IOException {
        this(new String(Files.readAllBytes(new File("stubs/dataapi/data.txt").toPath())));
    }

    /** With a data file of these lines (DataApiServer's format). */
    MainScreen(String dataLines) throws IOException {
        data = File.createTempFile("data", ".txt");
        Files.write(data.toPath(), dataLines.getBytes());
        server = DataApiServer.start(0, data);
        System.setProperty(FeedUtils.API_URL_PROPERTY, server.getUrl());
        mapServer = MapApiServer.start(0, new File("stubs/mapapi/places.txt"));
        System.setProperty("alpha.map.url", mapServer.getUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the run's input: the device's clock shows the time of day, the app was used before and its data is
        // older than its refresh period
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHelper.getPreferences(app).edit().remove("_PAYMENT").putLong("update", 1).commit();
        startService();
    }

    /** Creates BikeService and lets bindService reach it. */
    void startService() {
        serviceController = Robolectric.buildService(BikeService.class).create();
        Intent intent = new Intent(app, BikeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BikeService.class), serviceController.get().onBind(intent));
    }

    /** Starts the launcher's activity and waits until its map shows the server's stations. */
    MainScreen launch() throws ClassNotFoundException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent resolves to and waits until its map shows the server's stations. */
    MainScreen launch(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        @SuppressWarnings("unchecked")
        Class<BikeActivity> type = (Class<BikeActivity>) Class.forName(component.getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // the server's category (its time is the data file's) is in, and drawn
        waitFor(() -> serviceController.get().category.lastUpdate == data.lastModified()
                && !serviceController.get().isLoading() && !markers().isEmpty());
        waitFor(() -> true);
        return this;
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
        server.stop();
        mapServer.stop();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SystemClock.sleep(20);
        }
    }

    MapView map() {
        return (MapView) activity.getFragmentManager().findFragmentById(R.id.map);
    }

    List<Marker> markers() {
        GoogleMap googleMap = map().getGoogleMap();
        return googleMap == null ? List.of() : googleMap.getMarkers();
    }

    Marker marker(String itemId) {
        for (Marker marker : markers()) {
            if (itemId.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** A finger tap on the map at the marker. */
    void tap(Marker marker) {
        tap(marker.getPosition());
    }

    /** A finger tap on the map at the place. */
    void tap(LatLng place) {
        android.graphics.Point p = map().getGoogleMap().getProjection().toScreenLocation(place);
        View view = map().getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        waitFor(() -> true);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True when some TextView on screen shows the text (Snackbar messages included). */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rewrites one station's bike and dock counts in the server's data file. */
    void setCounts(String stationId, int bikes, int docks) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.split("\\|", -1);
            if (f.length > 7 && f[0].equals("station") && f[1].equals(stationId)) {
                f[6] = String.valueOf(bikes);
                f[7] = String.valueOf(docks);
                line = String.join("|", f);
            }
            out.append(line).append('\n');
        }
        Files.write(data.toPath(), out.toString().getBytes());
    }
}
