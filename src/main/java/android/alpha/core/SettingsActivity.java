/*
 * Settings screen built from the preferences XML. It shows when the "update" and "updateX" times
 * were last set and the cache size, and lets the user clear the cache. The startup checkbox's
 * stored value decides whether alert types can be edited. While the screen is resumed it listens
 * for shared-preference changes to refresh summaries and react to toggles, and the listener is
 * removed again on pause.
 */
package android.alpha.core;

import android.alpha.core.util.AlertTypesPreference;
import android.alpha.core.util.DistanceFormatter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import common.util.Analytics;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected PreferenceCategory alertCategory;
	protected PreferenceCategory generalCategory;
    protected CheckBoxPreference barPreference;
	protected CheckBoxPreference startupPreference;
	protected SharedPreferences prefs;
    protected Preference updateAltPreference;
    protected Preference updatePreference;
    protected Preference emptyCachePreference;
    protected ListPreference temperaturePreference;
    protected ListPreference distancePreference;
    protected AlertTypesPreference alertTypesPreference;
    public EditTextPreference alertTextPreference;

	/**
	 * Each click on the startup checkbox re-reads the stored startup flag and enables or disables
	 * alert types to match.
	 */
	private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			updateAlertTypesEnabled();
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
        alertCategory = (PreferenceCategory) findPreference("alert");
        alertTypesPreference = (AlertTypesPreference) alertCategory.findPreference("alerttypes");
        alertTextPreference = (EditTextPreference) alertCategory.findPreference("alerttext");
        alertCategory.findPreference("alert");
		generalCategory = (PreferenceCategory) findPreference("general");
        barPreference = (CheckBoxPreference) generalCategory.findPreference("bar");
        temperaturePreference = (ListPreference) generalCategory.findPreference("temperature");
        distancePreference = (ListPreference) generalCategory.findPreference("distance");
        emptyCachePreference = generalCategory.findPreference("empty_cache");
		startupPreference = (CheckBoxPreference) findPreference("startup");
		startupPreference.setOnPreferenceClickListener(clickListener);
        updatePreference = findPreference("update");
        updateAltPreference = findPreference("updateX");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored time of 0 means "never" and leaves the summary empty; otherwise it is shown as
        // relative time.
        long date = prefs.getLong("update", 0);
        updatePreference.setSummary(date == 0 ? "" : DistanceFormatter.formatRelativeTime(date));
        date = prefs.getLong("updateX", 0);
        updateAltPreference.setSummary(date == 0 ? "" : DistanceFormatter.formatRelativeTime(date));
        alertTypesPreference.updateSummary(this);
        alertTextPreference.setSummary(alertTextPreference.getText());
        emptyCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // After clearing the cache the summary is recomputed so the new size shows at
                // once.
                AppHelper.clearCache(getApplicationContext());
                updateCacheSummary();
                return true;
            }
        });

        updateAlertTypesEnabled();
        // From KitKat on, the list is made to fit system windows; the lookup may return null, and
        // then nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View list = findViewById(android.R.id.list);
            if (list != null) {
                list.setFitsSystemWindows(true);
            }
        }
        updateCacheSummary();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while paused do not reach this
        // listener.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are refreshed on resume because changes made while paused were not seen; the
        // distance summary is set only when a matching entry exists.
        temperaturePreference.setSummary(temperaturePreference.getEntry().toString());
        if (distancePreference.getEntry() != null) distancePreference.setSummary(distancePreference.getEntry().toString());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("temperature")) {
            temperaturePreference.setSummary(temperaturePreference.getEntry().toString());
        }
        else if (key.equals("distance")) {
            if (distancePreference.getEntry() != null) distancePreference.setSummary(distancePreference.getEntry().toString());
        }
        else if (key.equals("bar")) {
            Analytics.logEvent(this, "client", barPreference.isChecked() ? "activate_bar" : "desactivate_bar");
        }
        else if (key.equals("startup")) {
            if (startupPreference.isChecked()) {
                // Turning startup on stores alertfirsttime = true with a synchronous commit;
                // turning it off leaves that flag unchanged.
                sharedPreferences.edit().putBoolean("alertfirsttime", true).commit();
            }
        }
        else if (key.equals("alerttext")) {
            alertTextPreference.setSummary(alertTextPreference.getText());
        }
    }

    /**
     * The full version shows AppHelper's own summary; otherwise the first value from getCacheSize
     * is divided by 1024 twice: 5 242 880 shows as "5.00M", with the decimal separator of the
     * default locale.
     */
    private void updateCacheSummary() {
        if (Analytics.fullVersion) {
            emptyCachePreference.setSummary(AppHelper.getCacheSummary(getApplicationContext()));
        }
        else {
            float cacheSize = AppHelper.getCacheSize(getApplicationContext())[0];
            emptyCachePreference.setSummary(String.format("%.2f", cacheSize / 1024f / 1024f) + "M");
        }
    }

	private void updateAlertTypesEnabled() {
		// Startup defaults to false, so alert types start disabled until it is stored as true.
		boolean startup = prefs.getBoolean("startup", false);
		alertTypesPreference.setEnabled(startup);
	}
}
