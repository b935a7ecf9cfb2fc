package android.alpha.core;

import android.content.Context;
import android.content.Intent;

import compat.legacy.content.WakefulReceiver;

public class Alarm extends WakefulReceiver {

    @Override
    public void onReceive(Context context, Intent startup) {
        String cat_id = context.getResources().getString(StringRes.category_id_app);
        String action = "android.intent.action.SERVICE_" + cat_id;
        Intent service = new Intent(action);
        service.putExtra("REFRESH_NOTIFICATION_BAR_ALARM", true);
        context.startService(AppHelper.resolveServiceIntent(context, service));
    }
}
