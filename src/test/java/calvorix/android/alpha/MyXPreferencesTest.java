/*
 * Tests the zone editor MyXPreferences. Zones go in as a serialized list in the MYX extra with the
 * edited index in MYX_POS. Each test drives the form rows through their dialogs, drags the map,
 * and reads the edited zone back from the result intent. The map comes from getMapAsync and is
 * usable only after the main looper has been idled. Before each test, permissions are granted and
 * AppHelper's static zone list is cleared through reflection. One test also stores the result to
 * the external file and reopens it, and the last two exercise MinMaxPreference on its own.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;

import android.Manifest;
import android.alpha.core.AppHelper;
import android.alpha.core.MyXPreferences;
import android.alpha.core.MyXPreferencesFragment;
import android.alpha.core.ViewIdConstants;
import android.alpha.core.util.MinMaxPreference;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.feed.FeedUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One alert zone edited in MyXPreferences (form and map), handed back with result 1502. */
@RunWith(RobolectricTestRunner.class)
public class MyXPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyXPreferences screen;
    private MyXPreferencesFragment form;
    private GoogleMap map;

    @Before
    public void allowedAndNoZonesYet() throws Exception {
        // Fine location and external read and write are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Field myItems = AppHelper.class.getDeclaredField("myItems"); // static state of earlier tests
        myItems.setAccessible(true);
        myItems.set(null, null);
    }

    /**
     * Builds a zone with its radius in km as a string in other and the same extra, 21,4, which the
     * x row later prefixes.
     */
    static Item zone(String id, String title, double lat, double lng, String radiusKm) {
        Item zone = new Item();
        zone.itemId = id;
        zone.title = title.toCharArray();
        zone.latitude = lat;
        zone.longitude = lng;
        zone.other = radiusKm;
        zone.extra = "21,4".toCharArray();
        return zone;
    }

    /**
     * Advances the main looper's clock and runs what falls due, so posted UI work and callbacks
     * happen inside the test.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the zone screen as the main screen does: all zones in MYX, the edited one in MYX_POS. */
    private void open(List<Item> zones, int position) throws Exception {
        // The zones travel as a string made by CategoryWriter; result() reads them back with
        // CategoryReader.
        Intent intent = new Intent(app, MyXPreferences.class)
                .putExtra("MYX", CategoryWriter.itemsToString(zones)).putExtra("MYX_POS", position);
        // setup() takes the activity through create, start and resume, so the fragment exists for
        // the lookup below.
        screen = Robolectric.buildActivity(MyXPreferences.class, intent).setup().get();
        form = (MyXPreferencesFragment) screen.getFragmentManager().findFragmentById(ViewIdConstants.content);
        ((MapView) screen.findViewById(ViewIdConstants.x_map)).getMapAsync(m -> map = m);
        // The map arrives through the getMapAsync callback above; idling a second lets it run, and
        // map stays null until then.
        idle(1000);
    }

    /** Taps a row of the form; returns the dialog it opens. */
    private AlertDialog tap(String key) {
        // Finds the row by object identity in the adapter and clicks it as a user would. If no row
        // matches, nothing is clicked and the returned dialog may be an older one.
        Preference preference = form.findPreference(key);
        ListView list = form.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        idle(10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /**
     * The dialog must be open before the text is set, since OK is then pressed on that same
     * dialog.
     */
    private void type(String key, String text) {
        AlertDialog dialog = tap(key);
        ((EditTextPreference) form.findPreference(key)).getEditText().setText(text);
        ok(dialog);
    }

    private void toggle(String key, int... rows) {
        AlertDialog dialog = tap(key);
        ListView choices = dialog.getListView();
        for (int row : rows) {
            // Position and id are both the row number; getChildAt needs the row laid out in the
            // dialog's list.
            choices.performItemClick(choices.getChildAt(row), row, row);
        }
        ok(dialog);
    }

    private void dragMap(float dx, float dy) {
        MapView view = screen.findViewById(ViewIdConstants.x_map);
        // Worked: for dx -120 the moves land at -30, -60, -90 and -120 from the centre, 50 ms
        // apart, and the up event at 250 ms ends at the full offset.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(10);
    }

    private Item result() throws Exception {
        // Finishing sets the result, whose data holds all zones again plus the index of the edited
        // one.
        screen.finish();
        assertEquals(1502, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        // A missing MYX_POS gives -1, and get then throws, failing the test.
        return CategoryReader.readItems(data.getStringExtra("MYX"), true).get(data.getIntExtra("MYX_POS", -1));
    }

    @Test
    public void editedZoneComesBackWithItsChanges() throws Exception {
        // The app-wide distance unit is set to K first, so the end can show that typing the zone's
        // distance left it alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance", "K").commit();
        open(Arrays.asList(zone("0", "Home", 48.85, 2.35, "2"), zone("1", "Work", 48.87, 2.30, "1")), 1);
        // The camera target after the drag is the position the zone is expected to take.
        dragMap(-120, 80);
        LatLng moved = map.getCameraPosition().target;
        type("name", "Office");
        type("distance", "3");
        // Rows 0 and 2 are toggled, and the expected options value is 5, that is 1 + 4.
        toggle("options", 0, 2);
        AlertDialog minMax = tap("min_max");
        minMax.<android.widget.EditText>findViewById(ViewIdConstants.min).setText("2");
        minMax.<android.widget.EditText>findViewById(ViewIdConstants.max).setText("8");
        ok(minMax);
        toggle("x", 0);

        Item zone = result();
        assertEquals("Office", new String(zone.title));
        assertEquals("3", zone.other);
        assertEquals(5, zone.getOptions());
        // Distance 3, min 2 and max 8, joined with |.
        assertEquals("3|2|8", zone.data);
        // The x row's choice, 1, is put before the zone's 21,4.
        assertEquals("1,21,4", new String(zone.extra));
        // The zone left its start, so its latitude must no longer be 48.87 and must equal the
        // camera target rounded by FeedUtils.
        assertNotEquals(48.87, zone.latitude, 1e-6);
        assertEquals(FeedUtils.roundCoordinate(moved.latitude), zone.latitude, 1e-9);
        assertEquals(FeedUtils.roundCoordinate(moved.longitude), zone.longitude, 1e-9);
        // the zone's radius is not the settings' distance unit
        assertEquals("K", PreferenceManager.getDefaultSharedPreferences(app).getString("distance", null));
    }

    @Test
    public void editedZoneIsStoredAndShowsItsCircleWhenOpenedAgain() throws Exception {
        List<Item> zones = AppHelper.getMyItems(app);
        zones.add(zone("0", "Home", 48.85, 2.35, "2"));
        zones.add(zone("1", "Work", 48.87, 2.30, "1"));
        open(zones, 1);
        type("distance", "4");
        Item edited = result();
        AppHelper.replaceMyItem(1, edited); // the main screen's handling of result 1502
        AppHelper.myItemsDirty = true;
        AppHelper.storeMyItems(app, false);

        // The stored file is in external storage, named from the app's lowercased category id.
        File file = new File(Environment.getExternalStorageDirectory(),
                ".myxs_" + app.getString(R.string.category_id_app).toLowerCase() + ".json");
        List<Item> stored = CategoryReader.readItems(file);
        assertEquals("4", stored.get(1).other);
        open(stored, 1);
        // Reopening the stored zone must draw one circle, 4 km as 4000 m, at the zone's unchanged
        // centre.
        assertEquals(1, map.getCircles().size());
        assertEquals(4000, map.getCircles().get(0).getRadius(), 1e-6);
        assertEquals(new LatLng(48.87, 2.30), map.getCircles().get(0).getCenter());
    }

    @Test
    public void radiusCircleFollowsTheRadius() throws Exception {
        open(new ArrayList<>(Arrays.asList(zone("0", "Home", 48.85, 2.35, "2"))), 0);
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        // A radius of 2 km is drawn as 2000 m around the zone.
        assertEquals(2000, circle.getRadius(), 1e-6);
        assertEquals(new LatLng(48.85, 2.35), circle.getCenter());
        // Zero and an empty radius both remove the circle, and 5 brings one back at 5000 m.
        type("distance", "0");
        assertTrue(map.getCircles().isEmpty());
        type("distance", "5");
        assertEquals(1, map.getCircles().size());
        assertEquals(5000, map.getCircles().get(0).getRadius(), 1e-6);
        type("distance", "");
        assertTrue(map.getCircles().isEmpty());
    }

    @Test
    public void minMaxDialogShowsTheLastValuesWhenOpenedAgain() throws Exception {
        open(Arrays.asList(zone("0", "Home", 48.85, 2.35, "2")), 0);
        AlertDialog minMax = tap("min_max");
        minMax.<EditText>findViewById(ViewIdConstants.min).setText("2");
        minMax.<EditText>findViewById(ViewIdConstants.max).setText("8");
        ok(minMax);
        // Reopening the row must show the values saved by the first OK.
        minMax = tap("min_max");
        assertEquals("2", minMax.<EditText>findViewById(ViewIdConstants.min).getText().toString());
        assertEquals("8", minMax.<EditText>findViewById(ViewIdConstants.max).getText().toString());
    }

    @Test
    public void minMaxDialogOpensWithNothingStored() {
        // Passes as long as binding the layout and preparing a builder with nothing stored throw
        // nothing; the instance initializer reaches the protected methods.
        new MinMaxPreference(app) {
            {
                onBindDialogView(LayoutInflater.from(app).inflate(R.layout.myx_preference_minmax, null));
                onPrepareDialogBuilder(new AlertDialog.Builder(app));
            }
        };
    }

    @Test
    public void minMaxSavedValueIsSplit() {
        MinMaxPreference minMax = new MinMaxPreference(app) {
            {
                // The stored string 2,8, ends with a comma, and only the two values are expected
                // back, with no empty third.
                onSetInitialValue(false, "2,8,");
            }
        };
        assertArrayEquals(new String[] {"2", "8"}, minMax.getValues());
    }
}
