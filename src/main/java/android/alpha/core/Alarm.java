/*
 * Broadcast receiver that, on any intent it receives, starts the app's own service. The action is
 * built from the category_id_app string resource, and the intent carries the
 * REFRESH_NOTIFICATION_BAR_ALARM flag set to true.
 */
package android.alpha.core;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class Alarm extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String cat_id = context.getResources().getString(R.string.category_id_app);
        String action = "android.intent.action.SERVICE_" + cat_id;
        Intent service = new Intent(action);
        service.putExtra("REFRESH_NOTIFICATION_BAR_ALARM", true);
        // AppHelper.resolveServiceIntent turns the action-only intent into the one actually
        // started; the extra set above stays on that intent.
        context.startService(AppHelper.resolveServiceIntent(context, service));
    }
}
