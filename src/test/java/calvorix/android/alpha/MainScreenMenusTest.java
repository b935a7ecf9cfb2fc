/*
 * Drives the main screen through its menus on a small data set. Each test builds a MainScreen on
 * DATA, launches it, and acts through views, popup menus, option items and dialogs. It then
 * asserts on what appears: charts, offers, map tile overlays and started intents. Robolectric
 * shadows give access to the latest alert dialog and popup menu, so the helpers read whichever
 * dialog opened last and wait for it when it shows up later. stop() shuts down the screen each
 * test assigned, and the owned-pass test resets the store state in a finally block.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alpha.core.AppHelper;
import android.alpha.core.MapActivity;
import android.alpha.core.refresh.ItemService;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import common.util.billing.StoreHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Statistics charts, the upgrade dialog, the place search and the app menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenusTest {
    /**
     * The Paris record carries a ninth field, FR, that MainScreenTest's data lacks. The two
     * stations hold 5+3 and 0+8, which is the 16 the Users chart below subtracts from.
     */
    private static final String DATA = "root|BIK|Bikes|300000|60000\n"
            + "city|PAR|Paris|48.8150|48.9020|2.2240|2.4700|OPEN|FR\n"
            + "station|PAR0001|48.8300|2.2600|West|Street 1|5|3|2,4,5\n"
            + "station|PAR0002|48.8530|2.3499|Centre|Street 2|0|8|1,0,0\n";

    private MainScreen screen;

    /**
     * Runs after each test, pass or fail, so no screen outlives its test; screen must have been
     * assigned by then.
     */
    @After
    public void stop() {
        screen.stop();
    }

    /**
     * Waits until the latest alert dialog exists and carries the given title, then returns its
     * content view as a chart. Matching the title keeps an earlier chart dialog that is still the
     * latest from being taken for the one asked for.
     */
    private MapActivity.ChartView chart(String title) {
        screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return (MapActivity.ChartView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void statisticsChartTheServersSeries() throws Exception {
        screen = new MainScreen(DATA).launch();
        screen.tap(screen.marker("PAR0001"));
        // The more button opens a popup; item 100, titled Statistics in MainScreenTest, is fired
        // through the click listener the shadow exposes.
        screen.activity.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(100));
        MapActivity.ChartView station = chart("Occupancy");
        // The series is PAR0001's last field, 2,4,5, in order.
        assertArrayEquals(new Double[] { 2d, 4d, 5d }, station.values);
        assertEquals(5d, station.current, 0);

        // the city's row: bikes in use = places (16) minus the parked bikes of each sample
        ListView cities = screen.activity.findViewById(R.id.category);
        // Row 0 is Paris; tapping its image opens the city chart.
        cities.getChildAt(0).findViewById(R.id.image).performClick();
        // Worked: the two stations' samples add to 2+1=3, 4+0=4 and 5+0=5, so 16 minus each gives
        // 13, 12 and 11.
        assertArrayEquals(new Double[] { 13d, 12d, 11d }, chart("Users").values);
    }

    @Test
    public void upgradeListsTheOffersAndEndsUnpaid() throws Exception {
        screen = new MainScreen(DATA).launch();
        // The offers dialog may appear later than the click, hence the wait.
        screen.activity.findViewById(R.id.upgrade).performClick();
        screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView offers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // Three offers are expected for this data: a city pass whose price and lowercased city
        // name the regex pins, one covering all cities of france, and a world pass.
        assertEquals(3, offers.getCount());
        assertTrue(offers.getItemAtPosition(0).toString().matches("City pass +1.99 EUR\nAll stations of paris.*"));
        assertTrue(offers.getItemAtPosition(1).toString().contains("All cities of france"));
        assertTrue(offers.getItemAtPosition(2).toString().startsWith("World pass"));
        // The test expects that choosing the first offer leaves the app unpaid, with state
        // NO_PAYMENT and the upgrade button and ad still shown.
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        screen.waitFor(() -> true);
        assertEquals(ItemService.NO_PAYMENT, screen.serviceController.get().getPaymentState());
        assertTrue(screen.activity.findViewById(R.id.upgrade).isShown());
        assertTrue(screen.activity.findViewById(R.id.ad).isShown());
    }

    @Test
    public void anOwnedWorldPassHidesTheAdsAndTheHeader() throws Exception {
        // Marks world4 as owned before launch so the service can find it while starting. The
        // finally block clears it with null so later tests start unpaid.
        StoreHelper.setOwned("world4", "");
        try {
            screen = new MainScreen(DATA).launch();
            // The header and ad are checked only after the payment state reads world4.
            screen.waitFor(() -> "world4".equals(screen.serviceController.get().getPaymentState()));
            assertFalse(screen.activity.findViewById(R.id.upgrade).isShown());
            assertFalse(screen.activity.findViewById(R.id.ad).isShown());
        } finally {
            StoreHelper.setOwned("world4", null);
        }
    }

    @Test
    public void aSearchedPlaceIsShownAndTheMapMovesThere() throws Exception {
        screen = new MainScreen(DATA).launch();
        EditText search = screen.activity.findViewById(R.id.search);
        search.setText("gare de lyon");
        // Firing IME_ACTION_SEARCH on the field runs the search as the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result is expected to be titled Place Louis-Armand and to move the camera within
        // 1e-3 degrees of 48.8443, 2.3744.
        screen.waitFor(() -> screen.text(R.id.title).startsWith("Place Louis-Armand"));
        screen.waitFor(() -> {
            LatLng target = screen.map().getGoogleMap().getCameraPosition().target;
            return Math.abs(target.latitude - 48.8443) < 1e-3 && Math.abs(target.longitude - 2.3744) < 1e-3;
        });
        // A marker whose snippet starts with MYS must also appear. The loop returns false while
        // none is on the map, so waitFor keeps checking.
        screen.waitFor(() -> {
            for (Marker marker : screen.markers()) {
                if (marker.getSnippet().startsWith("MYS")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aSearchWithoutMatchTellsSoAndTheAppGoesOn() throws Exception {
        screen = new MainScreen(DATA).launch();
        EditText search = screen.activity.findViewById(R.id.search);
        // Both a name with no match and an empty query must give the no-result message without
        // closing the activity.
        for (String query : new String[] {"atlantis", ""}) {
            search.setText(query);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            screen.waitFor(() -> screen.shows(screen.activity.getString(R.string.android_core_search_none)));
            // Hiding the snackbar text before the next query keeps the first message from
            // satisfying the second wait.
            screen.activity.findViewById(R.id.snackbar_text).setVisibility(android.view.View.GONE);
        }
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void aTileBaseMapShowsItsTilesAndAGoogleOneRemovesThem() throws Exception {
        screen = new MainScreen(DATA);
        // The preference is written before launch so the activity starts on bicycle_osm.
        AppHelper.getPreferences(screen.app).edit().putString("layers", "bicycle_osm").commit();
        screen.launch();
        // A tile request containing cycle shows the chosen map's tiles were fetched.
        screen.waitFor(() -> screen.mapServer.getRequests().stream().anyMatch(r -> r.contains("cycle")));
        assertEquals(-1000f, screen.map().getGoogleMap().getTileOverlays().get(0).getZIndex(), 0);

        shadowOf(screen.activity).clickMenuItem(R.id.layers);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // terrain osm
        screen.waitFor(() -> screen.mapServer.getRequests().stream().anyMatch(r -> r.contains("landscape")));
        // Switching to another tile map keeps exactly one overlay, so the old one is replaced
        // rather than stacked.
        assertEquals(1, screen.map().getGoogleMap().getTileOverlays().size());

        shadowOf(screen.activity).clickMenuItem(R.id.layers);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // standard google
        // Item 0 must leave no tile overlay, checked right after the click with no wait.
        assertTrue(screen.map().getGoogleMap().getTileOverlays().isEmpty());
    }

    @Test
    public void eachMenuItemStartsItsIntentOrDialog() throws Exception {
        screen = new MainScreen(DATA).launch();
        // a mail app is installed
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        shadowOf(screen.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO,
                android.net.Uri.parse("mailto:")), mail);

        // Settings must resolve to BikePreferences, share must wrap an ACTION_SEND intent in
        // EXTRA_INTENT as a chooser does, vote must open a market URI, and feedback must use
        // SENDTO.
        assertEquals(BikePreferences.class.getName(), started(R.id.settings).resolveActivity(
                screen.app.getPackageManager()).getClassName());
        assertEquals(Intent.ACTION_SEND, ((Intent) started(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("market", started(R.id.vote).getData().getScheme());
        assertEquals(Intent.ACTION_SENDTO, started(R.id.feedback).getAction());

        shadowOf(screen.activity).clickMenuItem(R.id.note);
        assertEquals("What's new in Bikes (1.0)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The count is taken before the click, so any later request shows refresh reached the
        // server.
        int requests = screen.server.getRequestCount();
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        screen.waitFor(() -> screen.server.getRequestCount() > requests);

        shadowOf(screen.activity).clickMenuItem(R.id.layers);
        AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
        // Row 11 of the layers list is rain; picking it must add a tile overlay.
        assertEquals("rain", layers.getListView().getItemAtPosition(11).toString());
        shadowOf(layers).clickOnItem(11);
        assertFalse(screen.map().getGoogleMap().getTileOverlays().isEmpty());
    }

    /**
     * Clicks an options-menu item and returns the activity intent it started, failing the test
     * when it started none.
     */
    private Intent started(int menuItem) {
        shadowOf(screen.activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
