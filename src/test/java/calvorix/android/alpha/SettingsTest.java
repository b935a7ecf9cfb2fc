/*
 * Drives the BikePreferences activity under Robolectric and checks two things for each setting:
 * the summary it shows and the value written to the default SharedPreferences. The activity is
 * created on the first call to open and reused for the rest of the test. A test changes a
 * preference either directly through its setter or through tap, which clicks the matching list row
 * and then drains the main looper so click handlers and dialogs have run before the assertions.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (BikePreferences) and what it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assertions read the app's default preferences, which is where every test here expects the
     * screen to have written its values.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private BikePreferences settings;

    private Preference open(String key) {
        // Creating the activity on the first call, rather than in a @Before method, lets a test
        // write preferences before the screen reads them, as
        // distanceValueOutsideTheListKeepsTheScreenAlive does with "12".
        if (settings == null) settings = Robolectric.setupActivity(BikePreferences.class);
        return settings.findPreference(key);
    }

    /** Taps a preference's row in the settings list, as the user does. */
    private void tap(String key) {
        Preference preference = open(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // The adapter's items are the Preference objects themselves, so rows are matched by
        // identity. If the key has no row in this list, nothing is clicked and the test goes on
        // without an error.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Runs work posted by the click, such as showing a dialog or saving a value, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changedSettingsAreStoredAndSummarised() {
        ListPreference distance = (ListPreference) open("distance");
        // The summary is the entry label for the stored value, so "M" shows "Miles" afterwards.
        assertEquals("Kilometres", distance.getSummary());
        distance.setValue("M");
        assertEquals("M", prefs.getString("distance", null));
        assertEquals("Miles", distance.getSummary());

        // The test expects "bar" to start unchecked, so one tap turns it to true.
        tap("bar");
        assertTrue(prefs.getBoolean("bar", false));

        EditTextPreference minutes = (EditTextPreference) open("alerttext");
        assertEquals("30", minutes.getSummary());
        minutes.setText("15");
        assertEquals("15", prefs.getString("alerttext", null));
        assertEquals("15", minutes.getSummary());
    }

    /**
     * A 1 MiB file in the cache folder gives the summary "1.00M". After the tap, the file must be
     * gone and the summary must be recomputed.
     */
    @Test
    public void emptyCacheEmptiesItAndSaysSo() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        try (RandomAccessFile file = new RandomAccessFile(new File(cacheDir, "tiles.bin"), "rw")) {
            file.setLength(1024 * 1024);
        }
        assertEquals("1.00M", open("empty_cache").getSummary());
        tap("empty_cache");
        assertFalse(new File(cacheDir, "tiles.bin").exists());
        assertTrue(open("empty_cache").getSummary().toString().startsWith("0.0")); // only the empty cache folders
    }

    @Test
    public void alertTypesNeedStartupAndStoreFlags() {
        Preference types = open("alerttypes");
        // alerttypes stays disabled until startup is ticked. The tap on startup also stores
        // alertfirsttime.
        assertFalse(types.isEnabled());
        assertEquals("Vibrate, Ring, Light", types.getSummary());
        tap("startup");
        assertTrue(types.isEnabled());
        assertTrue(prefs.getBoolean("alertfirsttime", false));

        tap("alerttypes");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1); // light off
        // Only the positive button commits the choice. Idling afterwards lets its listener store
        // the value and rebuild the summary.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The set of choices is stored as one string value, and the summary is rebuilt from it
        // without the unticked entry.
        assertEquals("5", prefs.getString("alerttypes", null));
        assertEquals("Vibrate, Ring", types.getSummary());
    }

    @Test
    public void distanceValueOutsideTheListKeepsTheScreenAlive() {
        // A stored value that matches none of the list's values must not crash the activity when
        // it opens.
        prefs.edit().putString("distance", "12").commit(); // e.g. a radius written under the unit's key
        ListPreference distance = (ListPreference) open("distance");
        // Changing the value after the screen is open drives the change path as well. The summary
        // is then null rather than an entry label.
        prefs.edit().putString("distance", "13").commit();
        assertEquals(null, distance.getSummary());
    }
}
