/*
 * Exercises the zone list on the main screen end to end. Clicking a zone or the plus button starts
 * MyXPreferences for a result; the test builds that activity from the started intent, edits and
 * finishes it, and hands its result back to the main activity. A swipe removes a row. After each
 * step the test checks the row titles shown and the JSON file that CategoryReader reads from
 * external storage, so both the list in AppHelper and what was saved are covered.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;

import android.alpha.core.AppHelper;
import android.alpha.core.MyXPreferences;
import android.alpha.core.MyXPreferencesFragment;
import android.alpha.core.ViewIdConstants;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** On the main screen: the zone list opens a zone in MyXPreferences, stores its result; swipe and plus. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    private MainScreen screen;

    @After
    public void stop() {
        screen.stop();
    }

    private ListView zones() {
        return screen.activity.findViewById(R.id.myX);
    }

    private String title(int row) {
        // Reads the title view inside the row's child view, so row is a visible position, not an
        // adapter index.
        return ((TextView) zones().getChildAt(row).findViewById(R.id.x_list_title)).getText().toString();
    }

    private List<Item> stored() throws Exception {
        // The file name is built from the category id string resource, giving ".myxs_<id>.json" in
        // external storage.
        return CategoryReader.readItems(new File(Environment.getExternalStorageDirectory(),
                ".myxs_" + screen.app.getString(R.string.category_id_app) + ".json"));
    }

    /** Edits the zone screen the main screen started (renamed when name is set) and hands its result back. */
    private void editStartedZone(String name) {
        ShadowActivity main = shadowOf(screen.activity);
        // Takes the intent that the main activity started for a result, so each call handles one
        // started editor.
        Intent started = main.getNextStartedActivityForResult().intent;
        MyXPreferences edit = Robolectric.buildActivity(MyXPreferences.class, started).setup().get();
        MyXPreferencesFragment form = (MyXPreferencesFragment) edit.getFragmentManager()
                .findFragmentById(ViewIdConstants.content);
        if (name != null) {
            // Calls the name preference's change listener directly, the same path a user edit
            // takes, without typing into a dialog.
            form.namePreference.getOnPreferenceChangeListener().onPreferenceChange(form.namePreference, name);
        }
        edit.finish();
        // Robolectric does not deliver the result to the caller by itself, so the editor's result
        // code and intent are passed to the main activity here.
        main.receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        screen.waitFor(() -> true);
    }

    /** A finger drag across most of the row, from left to right. */
    private void swipe(int row) {
        View view = zones().getChildAt(row);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Drags 80 % of the row's width to the right, starting 10 px inside its left edge at half
        // its height.
        float x = at[0] + 10, y = at[1] + view.getHeight() / 2f, dx = view.getWidth() * 0.8f;
        // Touches are sent to the decor view so they travel down the whole view tree to the list's
        // touch listener.
        View root = screen.activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        // No idling here: the test waits afterwards for the zone list to shrink.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void zonesAreEditedRemovedAndAddedFromTheMainScreen() throws Exception {
        // Clearing the field before MainScreen is created keeps zones from other tests out of this
        // list.
        Field myItems = AppHelper.class.getDeclaredField("myItems"); // static state of earlier tests
        myItems.setAccessible(true);
        myItems.set(null, null);
        screen = new MainScreen();
        // The test adds zones to the list that getMyItems returns before launching, relying on the
        // screen showing that same list.
        List<Item> zones = AppHelper.getMyItems(screen.app);
        zones.add(MyXPreferencesTest.zone("0", "Home", 48.85, 2.35, "2"));
        zones.add(MyXPreferencesTest.zone("1", "Work", 48.87, 2.30, "1"));
        screen.launch();
        assertEquals("Home", title(0));

        zones().performItemClick(zones().getChildAt(0), 0, 0);
        editStartedZone("Office");
        assertEquals("Office", title(0));
        // The stored title is an array, so it is turned into a String for comparison.
        assertEquals("Office", new String(stored().get(0).title));

        swipe(0);
        // The swipe removes the zone after its animation, so the test waits until the list holds
        // one item before checking the rows and the file.
        screen.waitFor(() -> AppHelper.getMyItems(screen.app).size() == 1);
        assertEquals("Work", title(0));
        assertEquals(1, stored().size());

        // The plus button starts the editor for a new zone. Finishing it unedited appends "Zone 2"
        // at index 1, with other set to "1".
        screen.activity.findViewById(R.id.x_list_plus).performClick();
        editStartedZone(null);
        assertEquals(2, stored().size());
        assertEquals("Zone 2", new String(stored().get(1).title));
        assertEquals("1", stored().get(1).other);
    }
}
