/*
 * Checks the main screen's map, city list and station panel on a seven-line data set. Each test
 * launches a MainScreen on DATA, taps markers or the map, and reads views, marker titles and
 * alphas. Some tests go through serviceController into the service to change counts, force an
 * update or restart it, then wait for the screen to catch up. stop() shuts down whatever screen
 * the test started.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.alpha.core.refresh.ItemService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen, started as the README starts the app, on a data file made for the run. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // the cities and a station of the app's own seed data (res/raw/items), the other stations spread apart, and no
    // bike left in Lyon
    private static final String DATA = "root|BIK|Bikes|300000|60000\n"
            + "city|PAR|Paris|48.8150|48.9020|2.2240|2.4700|OPEN\n"
            + "city|LYO|Lyon|45.7000|45.8100|4.7700|4.9000|OPEN\n"
            + "station|PAR0001|48.8300|2.2600|West|Street 1|5|3|2,4,5\n"
            + "station|PAR0002|48.8530|2.3499|Centre|Street 2|0|8|1,0,0\n"
            + "station|PAR0003|48.8900|2.4400|East|Street 3|7|1|6,7,7\n"
            + "station|LYO0001|45.7640|4.8357|Empty|Street 4|0|10|0,0,0\n";

    private MainScreen screen;

    @After
    public void stop() {
        screen.stop();
    }

    /**
     * Keeps the launched screen in the field so stop() can reach it, and returns it for a chained
     * tap.
     */
    private MainScreen start() throws Exception {
        screen = new MainScreen(DATA).launch();
        return screen;
    }

    /**
     * getChildAt counts laid-out children, so position matches the list index only while the list
     * shows its first row at the top.
     */
    private TextView row(int position) {
        ListView list = screen.activity.findViewById(R.id.category);
        return list.getChildAt(position).findViewById(R.id.title);
    }

    @Test
    public void launcherShowsTheServersStationsAndCities() throws Exception {
        start();
        Set<String> ids = new TreeSet<>();
        for (Marker marker : screen.markers()) {
            ids.add(marker.getSnippet());
        }
        // Only the three Paris stations are expected among the markers; LYO0001 is in the data but
        // not among them.
        assertEquals("[PAR0001, PAR0002, PAR0003]", ids.toString());
        assertEquals("Paris", row(0).getText().toString());
        assertEquals("Lyon", row(1).getText().toString());
        // Lyon has no bike left: inactive, greyed
        assertEquals(screen.activity.getResources().getColor(R.color.darkgrey), row(0).getCurrentTextColor());
        assertEquals(screen.activity.getResources().getColor(R.color.grey), row(1).getCurrentTextColor());
    }

    @Test
    public void tappingAStationShowsItsPanelAndMenu() throws Exception {
        start().tap(screen.marker("PAR0001"));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.bottomsheet).getVisibility());
        assertEquals("West", screen.text(R.id.title));
        // 5 and 3 are PAR0001's two counts in DATA.
        assertEquals("5 bikes 3 docks", screen.text(R.id.description));
        assertTrue(screen.text(R.id.info), screen.text(R.id.info).startsWith("Station updated"));
        screen.activity.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Statistics", menu.getMenu().findItem(100).getTitle().toString());
    }

    @Test
    public void aTappedStationIsDrawnAsSelectedRightAway() throws Exception {
        start().tap(screen.marker("PAR0001"));
        // The selected marker is fully opaque and the others are fainter.
        assertEquals(1f, screen.marker("PAR0001").getAlpha(), 0);
        assertTrue(screen.marker("PAR0002").getAlpha() < 1f);
    }

    @Test
    public void aTapAwayFromTheStationsClosesThePanelAndKeepsTheMap() throws Exception {
        start().tap(screen.marker("PAR0001"));
        // A point between the stations closes the panel without leaving the activity and brings
        // PAR0002 back to full opacity.
        screen.tap(new LatLng(48.875, 2.30));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.bottomsheet).getVisibility());
        assertFalse(screen.activity.isFinishing());
        assertEquals(1f, screen.marker("PAR0002").getAlpha(), 0);
    }

    @Test
    public void aFavouriteIsKeptAcrossAServiceRestart() throws Exception {
        start().tap(screen.marker("PAR0002"));
        screen.activity.findViewById(R.id.favorite).performClick();
        // The star in the favourite button marks the station as a favourite.
        assertEquals("\u2605", screen.text(R.id.favorite));
        // The activity is torn down first, then the service, and a fresh service starts. The star
        // seen after relaunch can then only come from what the service kept.
        screen.controller.pause().stop().destroy();
        screen.serviceController.destroy();
        screen.startService();
        // The restarted service must know the favourite before the activity is launched again.
        assertNotNull(screen.serviceController.get().category.getFavorite("PAR0002"));
        screen.launch().tap(screen.marker("PAR0002"));
        assertEquals("\u2605", screen.text(R.id.favorite));
    }

    @Test
    public void aSnackbarLiftsTheLocationButton() throws Exception {
        start().activity.showMessage("hello", true);
        // Showing a snackbar must lift the location button to a negative translation.
        screen.waitFor(() -> screen.activity.findViewById(R.id.mylocation).getTranslationY() < 0);
    }

    @Test
    public void aRefreshWithNewCountsUpdatesThePanelAndTheMarker() throws Exception {
        start().tap(screen.marker("PAR0001"));
        assertEquals("5", screen.marker("PAR0001").getTitle());
        // setCounts gives PAR0001 8 and 0, and the forced update below must carry them to the
        // screen.
        screen.setCounts("PAR0001", 8, 0);
        // as the app menu's refresh does
        screen.serviceController.get().getTimeUntilUpdate(ItemService.UpdateType.ASAP, true);
        // Both the panel text and the marker title must pick up 8.
        screen.waitFor(() -> screen.text(R.id.description).equals("8 bikes 0 docks"));
        assertEquals("8", screen.marker("PAR0001").getTitle());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        start();
        // Replaces the data file with one record of unknown type, so the next update fails with a
        // message naming it.
        java.nio.file.Files.write(screen.data.toPath(), "bogus|line\n".getBytes());
        screen.serviceController.get().getTimeUntilUpdate(ItemService.UpdateType.ASAP, true);
        screen.waitFor(() -> screen.shows("bad data: unknown record bogus"));
    }

    @Test
    public void aNotificationsItemIdSelectsThatStation() throws Exception {
        screen = new MainScreen(DATA);
        // A launch intent with this action and an item_id extra must select PAR0002, named Centre
        // in DATA.
        screen.launch(new Intent("android.intent.action.MAIN_bike").putExtra("item_id", "PAR0002"));
        screen.waitFor(() -> screen.text(R.id.title).equals("Centre"));
    }
}
