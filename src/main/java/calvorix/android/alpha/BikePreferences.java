/*
 * Bike app settings screen, using the inherited settings behaviour unchanged.
 */
package calvorix.android.alpha;

import android.alpha.core.SettingsActivity;

public class BikePreferences extends SettingsActivity {

}
