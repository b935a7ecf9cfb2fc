/*
 * Broadcast receiver that, on any intent, starts the app's service as a foreground service if the
 * "startup" or "bar" preference is set. The action name is built from the category_id_app string
 * resource.
 */
package android.alpha.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

public class Startup extends BroadcastReceiver {
    public Startup() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean boot = prefs.getBoolean("startup", false);
        boolean bar = prefs.getBoolean("bar", false);
        // With both preferences off, or never stored, nothing is started.
        if (boot || bar) {
            String cat_id = context.getResources().getString(R.string.category_id_app);
            String action = "android.intent.action.SERVICE_" + cat_id;
            Intent service = AppHelper.resolveServiceIntent(context, new Intent(action));
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(context, service);
        }
    }
}
