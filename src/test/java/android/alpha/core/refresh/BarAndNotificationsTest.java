/*
 * Exercises BikeService's foreground bar, the home-screen widget, the countdown timer alarm,
 * notifications for pushed items and favourite storage. Each test writes preferences, starts the
 * service through ServiceTestSupport against the locally served data with the device stored in
 * Paris, then calls service methods or hands it intents with deliver. Results are read back
 * through Robolectric shadows of the service, notification manager, alarm manager and widget
 * manager. Static flags on ItemService such as inArea and favoritesDirty are shared with the
 * service and reset before every test by the support class.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import android.Manifest;
import android.alpha.core.Widget;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import calvorix.android.alpha.BikeService;
import calvorix.android.alpha.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Bar, widget, timer, push items and their actions, favourites. */
@RunWith(RobolectricTestRunner.class)
public class BarAndNotificationsTest extends ServiceTestSupport {

    /**
     * Joins the notification's inbox text lines into one string such as "[line1, line2]" so a test
     * can search it with contains; the bar puts one station on each line.
     */
    private static String lines(Notification n) {
        return Arrays.toString(n.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES));
    }

    @Test
    public void barListsClosestStationsWithCountsAndGoesWhenTurnedOff() {
        // A "_PAYMENT" value equal to ItemService.PAYMENT is what the refresh action on the bar
        // depends on; barOfAnUnpaidUserHasNoRefreshAction checks the opposite case.
        prefs().edit().putBoolean("bar", true).putString("_PAYMENT", ItemService.PAYMENT).commit();
        BikeService service = startService();

        // Right after start the service still holds its seed category, where PAR0001 reads 4/4, so
        // the bar shows the two-digit padded count 04 rather than the server's 7.
        Notification bar = shadowOf(service).getLastForegroundNotification();
        String lines = lines(bar);
        assertTrue(lines, lines.contains("Place de l'Hotel de Ville") && lines.contains("04"));
        assertEquals(app.getString(R.string.android_core_refresh), bar.actions[0].title.toString());

        // Turning the bar off must both leave foreground state and remove the notification;
        // checking only one would miss a bar left on screen.
        prefs().edit().putBoolean("bar", false).commit();
        service.updateNotifications();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    /**
     * Builds a fix with only latitude and longitude set, which is all onLocationChanged needs to
     * test the device against the city boxes.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void barGoesOutOfTheAreaAndComesBackInIt() {
        prefs().edit().putBoolean("bar", true).commit();
        BikeService service = startService();
        // Marseille lies outside both boxes in DATA (Paris latitudes 48.8150 to 48.9020, Lyon
        // 45.7000 to 45.8100), so inArea becomes false and the bar leaves foreground.
        service.onLocationChanged(at(43.2965, 5.3698)); // Marseille
        assertFalse(ItemService.inArea);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back inside the Paris box, inArea turns true and the bar is posted again with Paris
        // stations.
        service.onLocationChanged(at(48.8566, 2.3522)); // Paris
        assertTrue(ItemService.inArea);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(lines(shadowOf(service).getLastForegroundNotification()).contains("Place de l'Hotel de Ville"));
    }

    @Test
    public void aForegroundStartOutOfTheAreaStillCallsStartForeground() {
        // stored position in Nantes, outside Paris and Lyon
        prefs().edit().putBoolean("bar", true).putFloat("_LOC_LAT", 47.2184f).putFloat("_LOC_LNG", -1.5536f).commit();
        // The Nantes fix is read at create time, before any location update arrives.
        BikeService service = startService();
        assertFalse(ItemService.inArea);
        // Even out of the area the service calls startForeground, with id 10000, and then leaves
        // foreground state at once, as the next check shows.
        assertEquals(10000, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void barOfAnUnpaidUserHasNoRefreshAction() {
        prefs().edit().putBoolean("bar", true).commit();
        BikeService service = startService();
        // Without "_PAYMENT" no bar action may carry the refresh title; the loop passes as well
        // when the bar has no actions at all.
        for (Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) {
            assertFalse(app.getString(R.string.android_core_refresh).equals(a.title.toString()));
        }
    }

    @Test
    public void widgetShowsTheClosestStations() {
        // createWidget triggers the widget's update, which asks for BikeService with
        // REFRESH_NOTIFICATION_BAR; Robolectric only records that start, so the test takes the
        // intent and delivers it itself.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        prefs().edit().putBoolean("bar", true).commit();
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("REFRESH_NOTIFICATION_BAR", false));

        BikeService service = startService();
        // Delivering the recorded intent makes the service fill both the widget's content view and
        // the bar from the same station list.
        deliver(service, start);

        TextView content = widgets.getViewFor(id).findViewById(R.id.content);
        String text = content.getText().toString();
        assertTrue(text, text.contains("Place de l'Hotel de Ville") && text.contains("Parvis Notre-Dame"));
        assertTrue(lines(shadowOf(service).getLastForegroundNotification()).contains("Parvis Notre-Dame"));
    }

    @Test
    public void timerAlarmRingsTheBarAndStopCancelsIt() {
        // With "alerttext" at 10 the rung bar later shows "10 min left"; "alerttypes" is passed as
        // it stands.
        prefs().edit().putBoolean("bar", true).putString("alerttext", "10").putString("alerttypes", "1").commit();
        BikeService service = startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // TIMER START schedules an alarm; firing it by hand and idling the main looper makes its
        // pending intent start the service with REFRESH_NOTIFICATION_BAR_ALARM, which is then
        // delivered.
        deliver(service, new Intent().putExtra("TIMER", "START"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedService();
        assertTrue(ring.getBooleanExtra("REFRESH_NOTIFICATION_BAR_ALARM", false));
        deliver(service, ring);

        Notification bar = shadowOf(service).getLastForegroundNotification();
        // The rung bar is rebuilt with category "alarm" and the remaining minutes as its last
        // action's title.
        assertEquals("alarm", bar.category);
        assertEquals("10 min left", bar.actions[bar.actions.length - 1].title.toString());

        // TIMER STOP cancels the pending alarm, so none is left scheduled.
        deliver(service, new Intent().putExtra("TIMER", "STOP"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pushItemsGiveOneNotificationEachWithIgnoreAndShareActions() {
        BikeService service = startService();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Two items with distinct ids arrive as one JSON array in the "items" extra of a GCM
        // intent.
        deliver(service, new Intent().putExtra("GCM", true).putExtra("items",
                "[{\"i\":\"PAR9001\",\"t\":\"New station\",\"l\":48.85,\"n\":2.35},"
                        + "{\"i\":\"PAR9002\",\"t\":\"Other station\",\"l\":48.86,\"n\":2.34}]"));

        // Items are posted on channel "CHANNEL_ID", each with its item id as tag and 1 as id, so
        // the two notifications do not replace each other.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("CHANNEL_ID"));
        Notification first = nm.getNotification("PAR9001", 1);
        assertNotNull(nm.getNotification("PAR9002", 1));
        assertEquals("New station", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The saved intent behind the first action is delivered directly, as if the PendingIntent
        // had fired; it must remove only its own item's notification.
        deliver(service, shadowOf(first.actions[0].actionIntent).getSavedIntent());
        assertNull(nm.getNotification("PAR9001", 1));
        Notification second = nm.getNotification("PAR9002", 1);
        assertNotNull(second);

        // The second action cancels its notification and opens a chooser wrapping an intent whose
        // text holds the item's title.
        deliver(service, shadowOf(second.actions[1].actionIntent).getSavedIntent());
        assertNull(nm.getNotification("PAR9002", 1));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Other station"));
    }

    @Test
    public void pushItemsWithTheSameTitleOpenTheirOwnStation() {
        BikeService service = startService();
        // Android matches PendingIntents that differ only in extras as one, so with equal titles
        // this checks that PAR9002's content intent still carries its own item_id.
        deliver(service, new Intent().putExtra("GCM", true).putExtra("items",
                "[{\"i\":\"PAR9001\",\"t\":\"New station\",\"l\":48.85,\"n\":2.35},"
                        + "{\"i\":\"PAR9002\",\"t\":\"New station\",\"l\":48.86,\"n\":2.34}]"));
        Notification second = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("PAR9002", 1);
        assertEquals("PAR9002", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("item_id"));
    }

    @Test
    public void favouritesAreStoredAndLoadedByANewService() {
        // Favourites are stored and loaded with external storage permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BikeService service = startService();
        Item station = service.category.getItem("PAR0003");
        service.category.addFavorite(station);
        // addFavorite is not relied on to raise favoritesDirty; the flag is set by hand before
        // storeFavorites.
        ItemService.favoritesDirty = true;
        service.storeFavorites();
        // The first service is destroyed and dropped from controllers so tearDown does not destroy
        // it twice; the second service then has only what was stored to find PAR0003.
        controllers.remove(0).destroy();

        BikeService again = startService();
        assertEquals(1, again.category.favorites.size());
        assertEquals("PAR0003", again.category.favorites.get(0).itemId);
        assertNotNull(again.category.getFavorite("PAR0003"));
    }
}
