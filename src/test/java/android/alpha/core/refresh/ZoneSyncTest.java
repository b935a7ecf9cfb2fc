/*
 * Stores one alert zone through AppHelper, creates a service subclass whose canSync returns true,
 * and idles the main looper until the zone is registered on the data server for the device id. It
 * then turns "startup" off, calls syncNearby and waits until the server has dropped the
 * registration and the stored "_GCM" list is empty. Each wait idles the looper every 20 ms under a
 * single 20 s deadline shared by all three loops.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import android.Manifest;
import android.alpha.core.AppHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import calvorix.android.alpha.BikeService;
import dataapi.DataApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where the service allows it, the stored alert zones are posted to the data server when the screen binds. */
@RunWith(RobolectricTestRunner.class)
public class ZoneSyncTest extends ServiceTestSupport {

    /** A service that allows the sync (BikeService does not). */
    public static class SyncingService extends BikeService {
        @Override
        protected boolean canSync() {
            return true;
        }
    }

    @Test
    public void storedZonesArePostedWhenTheAlertsAreOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putBoolean("startup", true).commit();
        // The server keeps registrations by device id, so the test fixes ANDROID_ID and looks it
        // up by the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Item zone = new Item();
        zone.itemId = "0";
        zone.title = "Home".toCharArray();
        zone.other = "2";
        AppHelper.getMyItems(app).add(zone);
        AppHelper.myItemsDirty = true;
        // With myItemsDirty set, storeMyItems writes the zone before the service is created.
        AppHelper.storeMyItems(app, false);

        SyncingService service = Robolectric.buildService(SyncingService.class).create().get();
        service.addListener(new Recorder(0)); // as the main screen does once bound
        String device = "device-1";
        long end = System.currentTimeMillis() + 20000;
        // "alertfirsttime" reads true until the first sync has ended; at the deadline the loop
        // stops anyway and the asserts below fail.
        while (prefs().getBoolean("alertfirsttime", true) && System.currentTimeMillis() < end) { // until it ends
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        DataApiServer.Registration registration = server.getRegistration(device);
        assertEquals("update", registration.type); // zones the server does not have yet
        // The registration names the category in lower case, "bik" for the root id BIK.
        assertEquals("bik", registration.category);
        assertEquals("Home", new String(CategoryReader.parseItems(registration.items).get(0).title));

        prefs().edit().putBoolean("startup", false).commit(); // alerts off: the registration is withdrawn
        // end is not reset, so this wait and the next share what is left of the 20 s.
        service.syncNearby(false);
        while (server.getRegistration(device) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        assertNull(server.getRegistration(device));
        // Waits until the stored "_GCM" value is the empty JSON array.
        while (!"[]".equals(prefs().getString("_GCM", null)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        assertTrue(AppHelper.getGcmItems(app).isEmpty()); // as stored: nothing left on the server
        // The service was built without going into controllers, so it is destroyed here rather
        // than by stopServer.
        service.onDestroy();
    }
}
