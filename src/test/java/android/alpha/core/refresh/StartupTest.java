/*
 * Checks that Startup, on BOOT_COMPLETED, starts BikeService when either the "startup" or the
 * "bar" preference is true and starts nothing when both are false. bootWith writes both
 * preferences, calls the receiver directly and returns the next service start Robolectric
 * recorded.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.alpha.core.Startup;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import calvorix.android.alpha.BikeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start at boot. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private Intent bootWith(boolean startup, boolean bar) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup", startup)
                .putBoolean("bar", bar).commit();
        new Startup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric records startService calls instead of running them; null means no start was
        // asked for.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWhenStartupIsOn() {
        assertEquals(BikeService.class.getName(), bootWith(true, false).getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceWhenTheBarIsOn() {
        assertEquals(BikeService.class.getName(), bootWith(false, true).getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheServiceWhenBothAreOff() {
        assertNull(bootWith(false, false));
    }
}
