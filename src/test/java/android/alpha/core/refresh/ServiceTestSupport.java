/*
 * Prepares every service test: it clears static state left in AppHelper and ItemService, writes
 * DATA to a temporary file, starts DataApiServer on a free port and points FeedUtils at it through
 * a system property. It also stores a fresh location fix in Paris with both refresh times at now,
 * so no refresh is due when the service starts and tests trigger them explicitly. startService
 * creates BikeService and keeps its controller for stopServer to destroy, deliver hands it
 * intents, and Recorder counts onLoadState calls so a test can wait for a background refresh.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Category;
import android.alpha.core.AppHelper;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.feed.FeedUtils;
import calvorix.android.alpha.BikeService;
import dataapi.DataApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the stand-in data server on a data file made for the test and starts BikeService (in Paris) against it. */
public abstract class ServiceTestSupport {

    /**
     * Pipe-separated lines: the root with id, name, the 300000 ms refresh period and one more
     * number; each city with a box of minimum and maximum latitude then longitude and a status;
     * each station with id, position, name, address, bike and dock counts and a comma list.
     */
    static final String DATA = "root|BIK|Bikes|300000|60000\n"
            + "city|PAR|Paris|48.8150|48.9020|2.2240|2.4700|OPEN\n"
            + "city|LYO|Lyon|45.7000|45.8100|4.7700|4.9000|OPEN\n"
            + "station|PAR0001|48.8566|2.3522|Hotel de Ville|Place de l'Hotel de Ville|7|1|2,4,5,7\n"
            + "station|PAR0002|48.8530|2.3499|Notre-Dame|Parvis Notre-Dame|0|20|3,2,1,0\n"
            + "station|PAR0003|48.8606|2.3376|Louvre|Rue de Rivoli|12|8|10,12,14,12\n"
            + "station|LYO0001|45.7640|4.8357|Bellecour|Place Bellecour|3|17|6,7,9,3\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File dataFile;
    protected DataApiServer server;
    protected final List<ServiceController<BikeService>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These fields are private, so reflection nulls them; a test run in the same JVM would
        // otherwise see values an earlier test left behind.
        for (String name : new String[] { "prefs", "myItems", "gcmItems" }) { // static state of earlier tests
            Field f = AppHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        AppHelper.timerStart = 0;
        ItemService.inArea = null;
        ItemService.itemsDirty = false;
        ItemService.favoritesDirty = false;
        // A new file for each test lets a test rewrite it without touching others; the
        // TemporaryFolder rule deletes it afterwards.
        dataFile = tmp.newFile("data.txt");
        Files.write(dataFile.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the operating system pick a free port; getUrl returns the address the
        // service reads through FeedUtils.API_URL_PROPERTY.
        server = DataApiServer.start(0, dataFile);
        System.setProperty(FeedUtils.API_URL_PROPERTY, server.getUrl());
        long now = System.currentTimeMillis();
        // The fix sits on PAR0001, with accuracy 10 and time now; "update" and "updateX" at now
        // keep the main and counts refreshes from being due at start.
        prefs().edit().putFloat("_LOC_LAT", 48.8566f).putFloat("_LOC_LNG", 2.3522f).putFloat("_LOC_ACC", 10f)
                .putLong("_LOC_TIME", now).putLong("update", now).putLong("updateX", now).commit();
    }

    @After
    public void stopServer() {
        // Every controller from startService is destroyed here; a test that destroys one itself
        // removes it from the list first.
        for (ServiceController<BikeService> c : controllers) {
            c.destroy();
        }
        server.stop();
        System.clearProperty(FeedUtils.API_URL_PROPERTY);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected BikeService startService() {
        ServiceController<BikeService> c = Robolectric.buildService(BikeService.class).create();
        controllers.add(c);
        // Idling the main looper runs what onCreate posted, so the returned service has done its
        // main-thread start work.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Hands a started-service intent to the service, as the system would. */
    protected void deliver(BikeService service, Intent intent) {
        // Passes flags 0 and start id 1, then idles the main looper so handlers the command posted
        // run before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the listener calls; await() waits for the given number of refresh ends. */
    protected static class Recorder implements ItemService.CategoryListener {
        /**
         * Counted down on each onLoadState; await returns once the count given to the constructor
         * is used up, or fails after 20 s.
         */
        final CountDownLatch loads;
        final List<String> errors = new ArrayList<>();
        /**
         * Written by the callback, which may run on a refresh thread, and read by the test thread
         * after await.
         */
        volatile Category changed;

        Recorder(int loads) {
            this.loads = new CountDownLatch(loads);
        }

        void await() throws InterruptedException {
            assertTrue("refresh did not end", loads.await(20, TimeUnit.SECONDS));
        }

        @Override
        public void onCategoryChanged(Category category) {
            changed = category;
        }

        @Override
        public void onCategoryUpdated(Category category, boolean failure) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public synchronized void onError(String message, Throwable failure) {
            errors.add(message);
        }

        @Override
        public void onRefreshing(boolean start) {
        }

        @Override
        public void onLoadState(boolean inited, boolean hasItems) {
            // Every load-state report counts as one refresh end, whatever its arguments.
            loads.countDown();
        }
    }
}
