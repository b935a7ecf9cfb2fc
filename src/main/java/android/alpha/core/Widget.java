/*
 * App widget provider that logs widget add and remove events to analytics. On widget updates and
 * option changes it sends the app's service an intent with the REFRESH_NOTIFICATION_BAR flag set
 * to true.
 */
package android.alpha.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import common.util.Analytics;

public class Widget extends AppWidgetProvider {

    /**
     * The action name is built from the category_id_app resource, as in the other receivers that
     * start this service.
     */
    private void refreshNotificationBar(Context context) {
        String cat_id = context.getResources().getString(R.string.category_id_app);
        String action = "android.intent.action.SERVICE_" + cat_id;
        Intent intent = new Intent(action);
        intent.putExtra("REFRESH_NOTIFICATION_BAR", true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notificationBar = prefs.getBoolean("bar", false);
        // With the "bar" preference on, the service is started as a foreground service; with it
        // off, a plain start is only attempted before Android O, so on O and later nothing is
        // started.
        if (notificationBar)  ContextCompat.startForegroundService(context, AppHelper.resolveServiceIntent(context, intent));
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
            context.startService(AppHelper.resolveServiceIntent(context, intent));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        refreshNotificationBar(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Fires when the last widget of this provider is removed, just as onEnabled fires for the
        // first one added.
        Analytics.logEvent(context, "client", "widget_remove");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Analytics.logEvent(context, "client", "widget_add");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshNotificationBar(context);
    }
}
