package common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * The app's tracking and device helpers, in one class. Tracking calls only log (no tracking service here);
 * the helpers do their work on the device.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	public static boolean DEBUG = false;

	public static boolean debug = false;

	public static boolean enabled = false;

	public static boolean masterBuild = false;

	public static boolean apiVariant = false;

	/** Base of the statistics API; null = the API url setting (FeedUtils). */
	public static String baseUrl = null;

	/** Paid features: off, nothing turns them on. */
	public static final boolean unlocked = false;

	public static final boolean fullVersion = false;

	public static void trackEvent(Context context, String category, String action) {
		Log.i(TAG, "event " + category + "/" + action);
	}

	public static void trackEvent(Context context, String category, String action, long value) {
		Log.i(TAG, "event " + category + "/" + action + " " + value);
	}

	public static void trackEvent(Context context, String action) {
		Log.i(TAG, "event " + action);
	}

	public static void trackAction(Context context, String category, String action) {
		trackEvent(context, category, action);
	}

	public static void logEvent(Context context, String category, String action) {
		trackEvent(context, category, action);
	}

	/** What the view shows changed (an alert zone's name or radius): redraw it. */
	public static void notifyChange(View view) {
		view.invalidate();
	}

	public static void trackException(Context context, Throwable t, boolean fatal) {
		reportError(context, t, fatal);
	}

	public static void reportError(Context context, Throwable t, boolean fatal) {
		Log.w(TAG, "error" + (fatal ? " (fatal)" : ""), t);
	}

	public static boolean shouldReport(Context context, boolean force) {
		return force || debug;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnected(Context context) {
		return isOnline(context);
	}

	/** Refresh is allowed on an unmetered (Wi-Fi) network. */
	public static boolean isRefreshAllowed(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || !cm.isActiveNetworkMetered());
	}

	/** Newest fix known to the location providers; the fallback when none is newer and useCached. */
	public static Location getLastKnownLocation(Context context, Location fallback, boolean useCached) {
		Location best = null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			for (String provider : lm.getProviders(false)) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				} catch (SecurityException e) {
					// no location permission
				}
			}
		}
		if (useCached && fallback != null && (best == null || fallback.getTime() > best.getTime())) {
			return fallback;
		}
		return best;
	}

	public static String getStoredDeviceId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("_DEVICE_ID", null);
	}

	public static String clientInfo(Context context) {
		String version = "0";
		try {
			version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** The drawable drawn on a bitmap of w x h pixels. */
	public static Bitmap loadIcon(Context context, int resId, int w, int h) {
		Drawable d = context.getResources().getDrawable(resId);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The drawable drawn on a bitmap of w x h dp. */
	public static Bitmap createBadgeBitmap(Context context, int drawableId, int w, int h) {
		return loadIcon(context, drawableId, dpToPx(w, context), dpToPx(h, context));
	}

	/** The drawable drawn on a bitmap of w x h dp (the map's cluster and badge icons pass drawable ids). */
	public static Bitmap createBitmap(Context context, int drawableId, int w, int h) {
		return loadIcon(context, drawableId, dpToPx(w, context), dpToPx(h, context));
	}

	/** Slides the view in from the gravity side; gravity 0 fades it out. */
	public static void animateView(Context context, int gravity, View view) {
		int anim = gravity == 0 ? android.R.anim.fade_out
				: (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? android.R.anim.slide_out_right
				: android.R.anim.slide_in_left;
		view.startAnimation(AnimationUtils.loadAnimation(context, anim));
	}
}
