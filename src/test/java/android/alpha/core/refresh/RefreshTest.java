/*
 * Drives the service's main station refresh and its live counts refresh against the local data
 * server, then checks the category, favourites, cache file and listener calls that result. Each
 * test registers a Recorder, starts a refresh with UpdateType.ASAP and blocks until the expected
 * number of onLoadState calls arrive before asserting.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Category;
import alpha.core.model.Item;
import android.alpha.core.refresh.ItemService.UpdateType;
import calvorix.android.alpha.BikeService;
import calvorix.android.alpha.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station data refresh and live counts, against the stand-in data server. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends ServiceTestSupport {

    @Test
    public void refreshReplacesTheSeedWithTheServersStationsAndKeepsFavourites() throws Exception {
        BikeService service = startService();
        assertEquals("BIK", service.category.id);
        Item seedFav = service.category.getItem("PAR0001");
        // The seed holds 4/4 for PAR0001 while the file says 7/1, so a changed value later proves
        // the server's data was taken.
        assertEquals("4/4", new String(seedFav.extra));
        service.category.addFavorite(seedFav);
        // Two onLoadState calls mark the end of this refresh; await waits up to 20 s for them.
        Recorder listener = new Recorder(2);
        service.addListener(listener);

        service.getTimeUntilUpdate(UpdateType.ASAP, true);
        listener.await();

        Category fresh = service.category;
        assertSame(fresh, listener.changed);
        assertEquals(3, fresh.items.size()); // the stations of Paris, where the user is
        Item station = fresh.getItem("PAR0001");
        assertEquals("7/1", new String(station.extra));
        // assertSame shows the favourite list now points at the fresh Item object, not the seed's,
        // after the category was replaced.
        assertSame(station, fresh.favorites.get(0));
        // The server's answer is cached in the cache directory under the category id.
        assertTrue(new File(app.getCacheDir(), "json_cache/BIK.json").isFile());
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    public void serverDownTellsNotConnectedAndKeepsTheCategory() throws Exception {
        BikeService service = startService();
        Category seed = service.category;
        seed.addFavorite(seed.getItem("PAR0002"));
        // With the server stopped the refresh cannot connect: the listener must get the
        // not-connected text and the service must keep the very same seed category and its
        // favourite.
        server.stop();
        Recorder listener = new Recorder(2);
        service.addListener(listener);

        service.getTimeUntilUpdate(UpdateType.ASAP, true);
        listener.await();

        assertTrue(listener.errors.contains(app.getString(R.string.android_core_not_connected)));
        assertSame(seed, service.category);
        assertEquals("PAR0002", seed.favorites.get(0).itemId);
        server.start(0); // for tearDown
    }

    @Test
    public void liveCountsChangeStationCountsAndCityUpdateTime() throws Exception {
        BikeService service = startService();
        Recorder listener = new Recorder(1);
        service.addListener(listener);

        // scheduleRefreshX asks for live counts only; a single onLoadState ends it.
        service.scheduleRefreshX(UpdateType.ASAP, null, true, null);
        listener.await();

        assertEquals("7/1", new String(service.category.getItem("PAR0001").extra));
        assertEquals("0/20", new String(service.category.getItem("PAR0002").extra));
        assertEquals("9/11", new String(service.category.getItem("LYO0001").extra)); // seed value, city not asked
        Category paris = service.category.getCategory("PAR");
        // The city's lastUpdate takes the data file's modification time, as the server reports it.
        assertEquals(dataFile.lastModified(), paris.lastUpdate);
        assertEquals("OPEN", paris.status);
    }

    @Test
    public void liveCountsOfACategoryWithoutCitiesEndWithoutError() throws Exception {
        BikeService service = startService();
        // With no cities left and updateX at 0 the counts request goes to the root; the test
        // passes when no onError arrives.
        service.category.categories.clear();
        prefs().edit().putLong("updateX", 0).commit(); // first counts refresh: asks the root
        Recorder listener = new Recorder(1);
        service.addListener(listener);

        service.scheduleRefreshX(UpdateType.ASAP, null, true, null);
        listener.await();

        assertTrue(listener.errors.toString(), listener.errors.isEmpty());
    }

    @Test
    public void aNewRefreshPeriodFromTheServerIsScheduled() throws Exception {
        // Lowering the root's period from 300000 to 1000 ms makes the service schedule its next
        // main refresh one second later.
        Files.write(dataFile.toPath(), DATA.replace("root|BIK|Bikes|300000", "root|BIK|Bikes|1000")
                .getBytes(StandardCharsets.UTF_8));
        BikeService service = startService();
        // A listener is attached as in the other tests; nothing waits on it.
        service.addListener(new Recorder(0));
        service.getTimeUntilUpdate(UpdateType.ASAP, false);

        // Polls the server's request count for up to 15 s, since the repeat comes from the
        // service's own schedule.
        long end = System.currentTimeMillis() + 15000;
        while (server.getRequestCount() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // ASAP main + ASAP counts, then the main refresh again at the server's 1 s period
        assertTrue("requests: " + server.getRequestCount(), server.getRequestCount() >= 4);
        assertEquals(1000, service.category.refreshPeriod);
    }
}
