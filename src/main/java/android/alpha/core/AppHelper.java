/*
 * Static helper for an Android app, keeping process-wide state in static fields: cached
 * preferences, the user's item list loaded from external storage, a snapshot of the last synced
 * items, a category cache, search words to highlight and a timer start time. The user's items go
 * from getMyItems into syncGcmItems, which compares them with the stored snapshot, posts any
 * change together with the Firebase token to the server on a background task, and saves the new
 * snapshot once the post succeeds. The notification helpers build, tag and cancel notifications
 * whose action buttons send intents back to the app's own service, and the alarm timer is kept in
 * preferences so restoreTimer can bring it back. The remaining methods are view helpers that
 * mostly change visibility or text only when the value differs, plus cache, dialog and intent
 * shortcuts.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageTextView;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.loopj.android.image.WebImageCache;

import share.ContentSource;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;
import android.alpha.core.util.JustifiedTextView;
import com.alrovo.view.LayerTileProvider;
import common.util.Analytics;
import common.util.TextFormatter;
import common.util.billing.StoreProduct;
import app.feed.FeedUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppHelper {
	/**
	 * Shared span instances used by formatProduct: the whole product line is bold and the price
	 * part is also green.
	 */
	public static final CharacterStyle boldStyle = new StyleSpan(Typeface.BOLD);
	/**
	 * Opaque green with RGB 115, 155, 55.
	 */
	public static final CharacterStyle greenStyle = new ForegroundColorSpan(Color.argb(255, 115, 115+40, 55));

	
	/**
	 * Space-separated search words that setSpannedHighlighted colours. They are set through
	 * setHighlightWords and read on every highlighted update.
	 */
	private static String highlightWords;
	
	/**
	 * Default SharedPreferences, filled on the first getPreferences call and reused after that.
	 */
	private static SharedPreferences prefs;

	/**
	 * myItems is the user's item list, loaded lazily by getMyItems. gcmItems is the snapshot of
	 * the items as they were last synced to the server, which syncGcmItems compares against.
	 */
	private static List<Item> myItems, gcmItems;

	/**
	 * Wall-clock time of the last notification that vibrated or played a sound. showNotification
	 * uses it to suppress a new alert within 10 seconds.
	 */
	private static long lastNotifyTime;
	
	
	/**
	 * Epoch milliseconds at which the timer was started. A value of 0 means no timer is running,
	 * which is what isTimerRunning checks.
	 */
	public static long timerStart = 0;
	/**
	 * Created when the class loads, so it posts to the looper of the thread that first touches
	 * AppHelper. loadImage uses it.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Handles both the screen-on broadcast and the REFRESH_NOTIFICATION_BAR broadcast by starting
	 * the app's own service with a refresh flag. The service action is built from the
	 * category_id_app string.
	 */
	private static BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Intent serviceIntent = new Intent("android.intent.action.SERVICE_"+context.getResources().getString(R.string.category_id_app));
			serviceIntent.putExtra("REFRESH_NOTIFICATION_BAR", true);
			context.startService(resolveServiceIntent(context, serviceIntent));
		}
	};
	
	/**
	 * storeMyItems writes the list only while this flag is set (unless it is forced). Code that
	 * edits myItems sets it.
	 */
	public static boolean myItemsDirty = false;
	/**
	 * In-memory category cache keyed by id. loadCategory fills it and has no eviction, so entries
	 * last for the life of the process.
	 */
	private static Map<String,Category>
		categoryCache = new HashMap<String,Category>();
	public static TextFormatter textFormatter = new TextFormatter();
	
	
	
	/**
	 * Clone by serialize and deserialize.
	 */
	private static List<Item> cloneItems(List<Item> items){
		try {
			String jsonText = CategoryWriter.itemsToString(items);
			items = CategoryReader.readItems(jsonText, true);
		} catch (IOException e) {
			// Serialization failures are rethrown unchecked, so callers such as onPostExecute need
			// no handler.
			throw new RuntimeException(e);
		}
		return items;
	}
	
		
	/**
	 * True only when Play services report SUCCESS. syncGcmItems does nothing otherwise.
	 */
	public static boolean isPlayServicesAvailable(Context context){
    	return GoogleApiAvailability.getInstance()
    		.isGooglePlayServicesAvailable(context)==ConnectionResult.SUCCESS;
    }
	
	/**
	 * The snapshot is kept in memory, while the preference stores the JSON string passed as reg,
	 * which in syncGcmItems is the item JSON that was posted. getGcmItems parses that same key
	 * after a restart.
	 */
	private static void saveGcmItems(Context context, List<Item> items, String reg){
		gcmItems = items;
		getPreferences(context).edit()
			.putString("_GCM", reg)
			.commit();
	}
	/**
	 * Lazily restores the snapshot from the "_GCM" preference; a missing key parses "[]" as an
	 * empty list. A parse failure also gives an empty list, which makes the next sync see a size
	 * difference.
	 */
	public static List<Item> getGcmItems(Context context){
		if(gcmItems==null)
		try {
			String items = getPreferences(context).getString("_GCM", "[]");
			gcmItems = CategoryReader.parseItems(items);
		} catch (IOException e) {
			gcmItems = new ArrayList<Item>();
			Log.e("getGCM", "getGCM", e);
		}
		return gcmItems;
	}
	
	/**
	 * The first Context passed in decides which default preferences are cached for the rest of the
	 * process.
	 */
	public static SharedPreferences getPreferences(Context context){
		if(prefs==null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs;
	}
	
	/**
	 * Set while a sync request is in flight and cleared in onPostExecute, so a second call
	 * meanwhile skips sending.
	 */
	private static boolean syncing = false;
	/**
	 * Sends the user's items to the server when they differ from the last synced snapshot or when
	 * the "startup" preference toggles the feature. A preference of true posts "update" or
	 * "enable" together with the items, false posts "disable" with an empty list. Public items
	 * take the given position; a position of 0,0 skips the distance check. Returns early without
	 * Play services or without a loaded item list.
	 */
	public static void syncGcmItems(Context context, String categoryId, double lat, double lng, int radius, boolean notify, String baseUrl){
		if(!isPlayServicesAvailable(context)) return;
		
		String deviceId = getAndroidId(context);
		final SharedPreferences prefs = getPreferences(context);
		Boolean firstTime = prefs.getBoolean("alertfirsttime",  true);
		final List<Item> items = getMyItems(context);
		if(items==null) return;
		List<Item> syncedItems = getGcmItems(context);
		Boolean startup = prefs.getBoolean("startup", false);
		// A size difference already counts as a change and skips the loop, which also keeps
		// syncedItems.get(i) within range.
		boolean updatesFound = items.size()!=syncedItems.size();
		if(!updatesFound)
		for(int i=0;i<items.size();i++){
			Item inew = items.get(i), iold = syncedItems.get(i);
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.extra, iold.extra);
			if(!updatesFound)
				updatesFound=inew.getOptions()!=iold.getOptions();
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.start, iold.start);
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.end, iold.end);
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.title, iold.title);
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.source, iold.source);
			if(!updatesFound)
				updatesFound=!FeedUtils.objectsEqual(inew.other, iold.other);
			// A public item counts as changed once the current position is farther from it than
			// radius, measured in getDistance's units. For example, with radius 500 and a distance
			// of 800 the item is re-sent with the new coordinates.
			if(!updatesFound && inew.pub)
				updatesFound=lat!=0 && lng!=0 && inew.getDistance(lat, lng) > radius;
			
			// Items that are not public keep their own coordinates, so any moved coordinate counts
			// as a change.
			if(!updatesFound && !inew.pub) {
				updatesFound=inew.longitude != iold.longitude
				|| inew.latitude != iold.latitude;
			}
			if(updatesFound) break;
		}
		// A request is sent when enabled and something changed or this is the first run, or when
		// disabled and the server still holds items or this is the first run. For example, startup
		// false with an empty snapshot after the first run sends nothing.
		if(!syncing && ((startup && (updatesFound || firstTime)) || (!startup && (syncedItems.size()!=0 || firstTime)))){
			final String type = startup?(updatesFound?"update":"enable"):"disable";
			// When offline, a toast is shown only when the caller asked for notices and this is
			// not the first run. Nothing is saved, so a later call tries again.
			if(!Analytics.isConnected(context)){
				if(!firstTime && notify){
					Toast.makeText(context,
							context.getResources().getString(R.string.android_core_not_connected)+
							". "+context.getResources().getString(R.string.android_core_cannot_update_server),
						Toast.LENGTH_LONG).show();
				}
			}else{
				// Public items are stamped with the current position before they are serialized.
				// When disabling, the in-memory snapshot is emptied right away.
				if(startup) {
					for(Item item : items)
						if(item.pub){
							item.latitude=lat;
							item.longitude=lng;
						}
				} else syncedItems.clear();
				
				// Final copies so the anonymous AsyncTask can capture these values.
				final Context context2 = context;
				final String categoryId2 = categoryId;
				final String baseUrl2 = baseUrl;
				final Boolean firstTime2 = firstTime;
				final SharedPreferences prefs2 = prefs;
				final String deviceId2 = deviceId;
				syncing = true;
				new AsyncTask<Void,Void, String>(){
					
					protected String doInBackground(Void... params) {
						String result = null;
						try {
							Context context = context2;
							
							FirebaseApp.initializeApp(context.getApplicationContext());
							// Any exception from the token lookup or the post is caught below,
							// leaving result null so that no snapshot is saved.
							String regId = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
							String categoryId = categoryId2;
							String baseUrl = baseUrl2;
							
							String xs = "[]";
							// Items are serialized only when enabling or updating; a disable
							// request posts "[]".
							if(startup==true)
					        if(items!=null && items.size()>0){
					        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					        	CategoryWriter.saveItems(outputStream, items, false, false);
					    		xs = new String( outputStream.toByteArray() );
					        }
							
							// The endpoint is baseUrl/api/gcm/type/categoryId/deviceId, with the
							// category id in lower case; the token and items go as the "regid" and
							// "items" form fields.
							String p = baseUrl+"/api/gcm/"+type+"/"+categoryId.toLowerCase() + "/"
								+ deviceId2;
							FeedUtils.post(p, new String[0], new String[0],
								new String[]{"regid", "items"}, new String[]{regId, xs});
							
							Analytics.trackEvent(context, type);
							result = xs;
						}catch(Throwable t){
							// Errors are logged and reported only when Analytics allows it;
							// otherwise the failure is silent.
							if(Analytics.shouldReport(context2, true)) {
								Analytics.reportError(context2, t, true);
								Log.e("checkGCM", "checkGCM", t);
							}
						}
						return result;
					}
					
					protected void onPostExecute(String result) {
						// Runs on the main thread, so clearing the flag here follows the end of
						// the background work.
						syncing = false;
						if(result!=null){
							// On success the snapshot becomes a deep copy of the sent items, so
							// later edits to myItems are still seen as changes. The first-run flag
							// is also cleared.
							saveGcmItems(context2, startup ? cloneItems(items) : new ArrayList<Item>(), result);
							prefs2.edit().putBoolean("alertfirsttime", false).commit();
							if(notify && !firstTime2 && startup)
								Toast.makeText(context2,
									context2.getResources().getString(R.string.android_core_applied_update_server),
									Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		}
    }
	
	/**
	 * The same receiver is registered for two filters; unregisterScreenReceiver removes both
	 * registrations with one call.
	 */
	public static void registerScreenReceiver(Context context){
		IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenReceiver, screenIntentFilter);
		
		screenIntentFilter = new IntentFilter("android.intent.action.REFRESH_NOTIFICATION_BAR");
		context.registerReceiver(screenReceiver, screenIntentFilter);
	}
	
	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
	 * ignored so this can be called at any time.
	 */
	public static void unregisterScreenReceiver(Context context){
		try {
			context.unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {}
	}

	
	public static void dialPhone(Context context, String number){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+number));
		context.startActivity(intent);
	}
	
	/**
	 * Returns 0 when the app's own package cannot be found.
	 */
	public static int getVersionCode(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}
	
	
	/**
	 * On the first call (empty record) the current version is recorded and true is returned, so a
	 * fresh install shows no notice. After that it is true only if the version name occurs in the
	 * recorded list.
	 */
	public static boolean isWhatsNewRead(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String recordedVersions = getPreferences(context).getString("_WHATSNEW_VERSIONS_READ", "");
			if("".equals(recordedVersions))
				recordWhatsNewVersion(context);
			// recordedVersions was read before the record call above, so the empty check still
			// reflects the state at entry.
			return "".equals(recordedVersions) || recordedVersions.indexOf(version)>=0;
				
		}catch (PackageManager.NameNotFoundException e){
		}
		return true;
	}
	/**
	 * Appends ";" plus the current version name to the stored list. Calling it twice for the same
	 * version adds it twice.
	 */
	public static void recordWhatsNewVersion(Context context){
		try{
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String recordedVersions = getPreferences(context).getString("_WHATSNEW_VERSIONS_READ", "");
			getPreferences(context).edit()
				.putString("_WHATSNEW_VERSIONS_READ", recordedVersions+";"+version)
				.commit();
		}catch(PackageManager.NameNotFoundException e){
			
		}
	}
	
	
	@SuppressLint("InlinedApi")
	public static boolean hasStoragePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Sets the text gravity and, inside a LinearLayout, the layout gravity too; the layout params
	 * are reassigned only when the layout gravity actually changes.
	 */
	public static void setTextGravity(TextView view, int gravity){
		if(view!=null){
			view.setGravity(gravity);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if(lp instanceof LinearLayout.LayoutParams){
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) lp;
				if(lp2.gravity!=gravity){
					lp2.gravity = gravity;
					view.setLayoutParams(lp2);
				}
			}
		}

	}
	/**
	 * Get file statistics
	 * 
	 * @return long[] (size & numbers of files)
	 */
	public static long[] getFileStats(File dir){
		// Index 0 holds total bytes and index 1 the file count; a null dir gives {0,0} and a plain
		// file gives its length and 1.
		long[] s = new long[]{0,0};
		if(dir != null){
			if(dir.isDirectory()){
				File[] files = dir.listFiles();
				if(files!=null){
					long len = 0;
					// Each direct child's length is added, and subdirectories also add their
					// recursive totals. For example, a dir holding file a (100 bytes) and subdir b
					// with file c (50 bytes) counts 3 entries and 150 bytes plus b's own length.
					for(File f : files){
						len += f.length();
						if(f!=null && f.isDirectory()){
							long[] s2 = getFileStats(f);
							len += s2[0];
							s[1] += s2[1];
						}
					}
					s[0] = len;
					s[1] += files.length;
				}
			}else{
				s[0] += dir.length();
				s[1] ++;
			}
		}
		return s;
	}	
	
	/**
	 * Builds the text "total M (count), " followed by each top-level cache entry above 100000
	 * bytes. For example, an "images" folder of 2621440 bytes with 12 files adds "images 2.50M
	 * (12)". The total count is a float, so it prints like "12.0".
	 */
	public static String getCacheSummary(Context context){
		File dirs[] = new File[]{ context.getCacheDir() };
		
		// The external cache is included only while external storage is mounted.
		if("mounted".equals(Environment.getExternalStorageState())){
			dirs =  new File[]{
					context.getCacheDir(),
					context.getExternalCacheDir()
			};
		}
		String str = "";
		float totalSize = 0, totalNum = 0;
		for(File dir : dirs){
			if(dir!=null)
			for (File file : dir.listFiles()) {
				long s[] = getFileStats(file);
				float len = s[0];
				if(len> 100000){
					str += (str.length()==0?"":", ")+file.getName()+" "+String.format("%.2f", len/1024/1024)+"M (" + s[1] + ")";
				}
				totalSize += len;
				totalNum += s[1];
			}	
		}
		return String.format("%.2f", totalSize/1024/1024)+"M ("+totalNum+"), " + str;
	}
	
	/**
	 * The PendingIntent must match the one in startTimer (same Alarm class and request code 10800)
	 * for cancel to find the alarm. The stored start time is removed too, so restoreTimer will not
	 * bring it back.
	 */
	public static void stopTimer(Context context){
		timerStart = 0;
		getPreferences(context)
			.edit().remove("_TIMER_STARTED").commit();
		Intent myIntent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10800, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public static boolean isTimerRunning(){
		return timerStart !=0;
	}
	
	
	public static void setImageIf(ImageView view, Integer resourceId, boolean condition){
		setImageResourceIf(view, resourceId, condition, false);
	}
	
	/**
	 * The view is shown only when the condition holds and the resource id is non-null and
	 * non-zero, and then the image is set and optionally animated. Otherwise it is set to GONE and
	 * its image is left as it was.
	 */
	public static void setImageResourceIf(ImageView view, Integer resourceId, boolean condition, boolean animated){
		if(view==null) return;
		boolean visible = condition && resourceId!=null && resourceId!=0;
		setVisibleIf(view, visible);
		if(visible) {
			view.setImageResource(resourceId);
			if(animated) startAnimatable(view);
		}
	}
	
	// Starts the animation if the image is Animatable.
	public static void startAnimatable(ImageView view) {
	    Drawable drawable = view.getDrawable();
	    if (drawable instanceof Animatable) {
	        final Animatable animatable = (Animatable) drawable;
	        
	        // Only start it when it is not already running.
	        if (!animatable.isRunning()) {
	        	animatable.start();
	        }
	    }
	}
	
	public static void setImageResourceOrHide(ImageView view, Integer resourceId){
		setImageIf(view, resourceId, resourceId!=null);
	}
	
	public static void setAnimatedImageOrHide(ImageView view, Integer resourceId){
		setImageResourceIf(view, resourceId, resourceId!=null, true);
	}
	
	/**
	 * Shows the text without highlighting, or hides the view when the text is null or empty.
	 */
	public static void setTextOrHide(TextView view, String text){
		setTextHighlighted(view, text == null ? null : text.toCharArray(), text!=null && text.length()>0, false);
	}
	
	/**
	 * Builds "title price", with the whole line bold and the price green, and adds the description
	 * on a new line. For example, title "Premium (App)" gives "Premium " followed by " " and the
	 * value.
	 */
	public static SpannableStringBuilder formatProduct(StoreProduct product, String value){
		SpannableStringBuilder text = new SpannableStringBuilder();
		String title = product.getTitle();
		// Drop everything from the first parenthesis on
		if(title!=null && title.indexOf('(')>=0)
			text.append(title.substring(0, title.indexOf('(')));
		else
			text.append(title);
		int start = text.length();
		text.append(" ").append(product.getValue());
		text.setSpan(greenStyle, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Both spans are exclusive at the end, so the description appended after them stays plain.
		text.setSpan(boldStyle, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// When value is given, the description is used as a format string and the value, in lower
		// case, fills its placeholder.
		if(product.getDescription().trim().length()>0)
			text.append("\n").append(value==null?product.getDescription():
				String.format(product.getDescription(), value.toLowerCase()));
		return text;
	}
	
	/**
	 * Posts one notification tagged with the item id under the constant NOTIFICATION_ID, so each
	 * item has its own notification and cancelNotificationTag can remove it by tag. Clicking it
	 * opens the app's main activity with the item id, and it gets two buttons, Ignore and Share,
	 * that send intents to the app's service.
	 */
	public static void showNotification(Context context, String id, CharSequence title, CharSequence message,
			String descrHtml,
			long when, boolean useLights, int color, int lightColor,
			int lightOffMs, boolean useVibrate, long[] vibrateArg, Uri soundUri, boolean continuous,
			int iconResourceId, String imageUrl, int smallIconId,
			int priority, int visibility, String category, String itemKey, boolean loadImageFromCache){
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		
		String category_id_app = context.getResources().getString(R.string.category_id_app);
		// The action is MAIN followed by "_" and the category id, so only the app's activity
		// filtering for that action receives the click.
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN+"_"+category_id_app);
		notificationIntent.putExtra("item_id", id);
		
		// The id's hash is the request code, so items get different PendingIntents and their
		// item_id extras do not collide.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), notificationIntent, 0);
		
		// "CHANNEL_ID" must match the channel created in createNotificationChannel, or Android 8+
		// will not show the notification.
		NotificationCompat.Builder n =
			new NotificationCompat.Builder(context, "CHANNEL_ID")
				.setContentTitle(title)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setVisibility(visibility)
				.setPriority(priority)
				.setCategory(category)
				.setContentText(message);
		
		//use color if lollipop (API>=21)
		if(lollipop){
			n.setSmallIcon(smallIconId)
			.setColor(color);
		}

		BitmapDrawable imageDrw = null;
		// The big picture is used only if the image is already cached; no download is started
		// here, and any failure is reported and falls back to the text styles.
		if(imageUrl!=null){
			try{
				if(WebImage.isCached(context, imageUrl, false, false))
					imageDrw = WebImage.load(
						imageUrl, -1L, context);
			}catch(Throwable t){
				Analytics.reportError(context, t, false);
			}
		}
		
		// With an image a big-picture style is used; otherwise a big-text style, with the HTML
		// description as expanded text when one is given.
		if(imageDrw!=null){
			n.setLargeIcon(Analytics.loadIcon(context, iconResourceId, 36, 36));
			
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			style.bigPicture(imageDrw.getBitmap());
			n.setStyle(style);
        }else if(descrHtml == null){
			n.setLargeIcon(Analytics.loadIcon(context, iconResourceId, 36, 36));

			
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			n.setStyle(style);
		}else{
			n.setLargeIcon(Analytics.loadIcon(context, iconResourceId, 36, 36));

			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			style.bigText(Html.fromHtml(descrHtml));
			n.setStyle(style);
		}	
        

		Intent ri = new Intent("android.intent.action.SERVICE_"+
			context.getString(R.string.category_id_app));
		ri.putExtra("CANCEL_NOTIFICATION_ID", id);
		// The "C" and "S" prefixes give the Ignore and Share buttons different request codes from
		// each other and from other items, so FLAG_UPDATE_CURRENT replaces only that button's own
		// extras.
		PendingIntent ignoreIntent =
			PendingIntent.getService( context.getApplicationContext(),
				("C"+id).hashCode(), ri,
				PendingIntent.FLAG_UPDATE_CURRENT );
		n.addAction(R.drawable.remove,
			context.getString(R.string.android_core_ignore),
			ignoreIntent);
		
		ri = new Intent("android.intent.action.SERVICE_"+
				context.getString(R.string.category_id_app));
		ri.putExtra("SHARE_NOTIFICATION_ID", id);
		PendingIntent shareIntent =
			PendingIntent.getService( context.getApplicationContext(),
				("S"+id).hashCode(), ri,
				PendingIntent.FLAG_UPDATE_CURRENT );
		n.addAction(R.drawable.share,
			context.getString(R.string.android_core_share),
			shareIntent);
		
		if(when>0) n.setWhen(when);
		if(useLights) n.setLights(lightColor, 100, lightOffMs);
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
        
		// Sound and vibration are allowed only if more than 10 seconds have passed since the last
		// alert. For example, an alert at time 0 makes one at 5000 ms silent but lets one at 10001
		// ms alert.
		boolean canAlertAgain = lastNotifyTime+10000 < System.currentTimeMillis();

		if(canAlertAgain
		&& useVibrate
		&& (ringerMode==AudioManager.RINGER_MODE_NORMAL
		|| ringerMode==AudioManager.RINGER_MODE_VIBRATE
		|| lollipop
		)){
			// The default pattern waits 0 ms, then vibrates 200 ms three times with 100 ms pauses.
			long[] vibrate = vibrateArg==null?new long[]{0,200,100, 200, 100, 200}:vibrateArg;
			n.setVibrate(vibrate);
			
			lastNotifyTime = System.currentTimeMillis();
		}
		
		
		// Sound needs the normal ringer mode before Lollipop; from Lollipop on it is set whatever
		// the ringer mode is.
		if(canAlertAgain
		&& soundUri!=null
		&&(ringerMode==AudioManager.RINGER_MODE_NORMAL
		|| lollipop
		)
		){
			n.setSound(soundUri);
			// Unless continuous, re-posting the same tag does not sound again.
			n.setOnlyAlertOnce(!continuous);
			lastNotifyTime = System.currentTimeMillis();
		}
		
        // Posting again with the same tag and id replaces that item's existing notification.
        nm.notify(id, NOTIFICATION_ID, n.build());
	}
	
	/**
	 * Every notification shares this id and is told apart by its tag.
	 */
	private static final int NOTIFICATION_ID = 1;	
	
	/**
	 * Removes the notification that showNotification posted for this item id.
	 */
	public static void cancelNotificationTag(Context context, String tag){
		((NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(tag, NOTIFICATION_ID);
	}
	
	/** Creates the channel every notification of the app names (Android 8+). */
	public static void createNotificationChannel(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.createNotificationChannel(new android.app.NotificationChannel("CHANNEL_ID",
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
	
	/**
	 * Cancels by numeric id without a tag, so it does not remove the tagged notifications that
	 * showNotification posts.
	 */
	public static void cancelNotification(Context context, int id){
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(id);
	}
	
	/**
	 * Makes the implicit service intent explicit when exactly one service in the system matches
	 * it. With zero or several matches it returns null.
	 */
	public static Intent resolveServiceIntent(Context context, Intent intent){
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if(services!=null && services.size()==1){
			ResolveInfo info = services.get(0);
			ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			Intent explicitIntent = new Intent(intent);
			explicitIntent.setComponent(component);
			return explicitIntent;
		}
		return null;
	}
	
	/**
	 * Ignored when the list is not loaded yet or the index is out of range.
	 */
	public static void replaceMyItem(int i, Item item){
		if(myItems!=null && i < myItems.size()) myItems.set(i, item);
	}
	
	/**
	 * Loads the list once from a hidden ".myxs_<category id>.json" file at the root of external
	 * storage. Without storage permission it stays null, so callers such as syncGcmItems must
	 * handle null. A read error gives an empty list.
	 */
	public static List<Item> getMyItems(Context context){
		if(myItems==null && hasStoragePermission(context))
			try{
				myItems = CategoryReader.readItems(new File(Environment.getExternalStorageDirectory(),
					".myxs_" + context.getResources().getString(R.string.category_id_app).toLowerCase() + ".json"));
				if(Analytics.enabled) Log.d("getMyXs", "MyXs have beed loaded");

		
				// repair items
				for(int i=0;i<myItems.size();i++){
					Item item = myItems.get(i);
					if(item.itemId==null) item.itemId = ""+i;
				}
					
			}catch(IOException e){
				myItems = new ArrayList<Item>();
			}
		return myItems;
	}
	
	
	/**
	 * Writes only when the list is marked dirty and is loaded, or when forced. Any write error is
	 * logged and not thrown.
	 */
	public static void storeMyItems(Context c, boolean force){
		if((myItemsDirty && myItems!=null) || force){
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
				".myxs_" + c.getResources().getString(R.string.category_id_app).toLowerCase() + ".json");
			CategoryWriter.saveItems(file, myItems, false, false);
			Log.i("storeMyXs", "MyX have been stored in "+file.getName());
		}catch(Throwable e){
			Log.e("storeMyXs", "storeMyXs", e);
		}
		}
	}
	
	/**
	 * Non-forced save, so nothing is written unless myItemsDirty is set.
	 */
	public static void saveMyItems(Context c){
		storeMyItems(c, false);
	}
	
	/**
	 * Does nothing for a null item or when either coordinate is exactly 0. It opens Street View at
	 * the item's position if an app can handle it, and otherwise opens the store page for
	 * installing it.
	 */
	public static void openStreetView(Context context, Item item){
		if(item!=null
		&& item.latitude!=0 && item.longitude!=0){
	    Intent intent = new Intent("android.intent.action.VIEW", 
	    			Uri.parse("google.streetview:cbll="+item.latitude+","+item.longitude+"&cbp=1,180,,0,1.0") );
	    if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            try {
        		context.startActivity(intent);
            } catch (Exception e) {
            	Log.w("", "", e);
            }
        } else {
            Intent installIntent = new Intent("android.intent.action.VIEW", 
            	Uri.parse("market://details?id=com.google.android.street"));
            context.startActivity(installIntent);
        }
	    }
	}
	
	public static boolean hasPermission(Context context, String permission){
		return ContextCompat.checkSelfPermission(context, permission)==PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Shows the app_name_whatsnew text in a justified view inside a dialog whose title includes
	 * the version name in parentheses. If the package lookup fails, the version is left out.
	 */
	public static void showWhatsNew(Context context){
		String msg = context.getString(R.string.app_name_whatsnew);
		
		JustifiedTextView h = new JustifiedTextView(context);
		h.setTextSize(16);
		h.setPadding(30,30,30,30);
		h.setText(msg);

		String version = "";
		try {
			version = " ("+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName+")";
		} catch (PackageManager.NameNotFoundException e) {}
		new AlertDialog.Builder(context)
        	.setView(h)
        	.setTitle(String.format(context.getResources().getString(R.string.android_core_whatsnews),
        		context.getResources().getString(R.string.app_name)+version))		    		
        	.setNeutralButton("OK", null)		    		
    		.show();
	}
	
	/**
	 * A null URL is ignored. A URL that no activity can open makes startActivity throw.
	 */
	public static void openUrl(final Context context, String url) {
		if(url==null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}
	/**
	 * Synchronous variant: returns null when the image is not cached yet.
	 */
	public static Drawable getImage(Context context, String imageUrl){
		return loadImage(context, imageUrl, true);
	}
	/**
	 * If the image is cached, or sync is false, it is loaded at once and given bounds from its
	 * minimum size so it can be drawn inline. Otherwise a throwaway SmartImageView is given the
	 * URL on the handler's thread, and null is returned.
	 */
	public static Drawable loadImage(final Context context, final String imageUrl, boolean sync){
		Drawable drawable = null;
    	if(WebImage.isCached(context, imageUrl, true, false) || !sync){
			drawable = WebImage.load(imageUrl,
				System.currentTimeMillis()+31536000000L,
				context);
			if(drawable!=null)
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}else{
			handler.post(new Runnable(){
				public void run() {
					SmartImageView view = new SmartImageView(context);
					view.setImageUrl(imageUrl);
				}
			});
		}
		return drawable;
    }
	/**
	 * Closes the image cache and tile caches before deleting the files under them, then reopens
	 * them. It also zeroes the "updateX" and "update" preferences. Any exception is reported and
	 * not thrown.
	 */
	public static void clearCache(Context context){
    	try{
		WebImage.closeCache(context);
		LayerTileProvider.releaseCaches(context);
		WebImageCache.clearMemory();
		File cacheDir = context.getCacheDir();
		if(cacheDir!=null && cacheDir.isDirectory()){
			// deleteRecursive removes the internal cache directory itself, while the external one
			// keeps its directory and loses only its contents.
			deleteRecursive(cacheDir);
		}
		
		if("mounted".equals(Environment.getExternalStorageState())){
			File externalCacheDir = context.getExternalCacheDir();
			if(externalCacheDir!=null && externalCacheDir.isDirectory()){
				for (File file : externalCacheDir.listFiles()) {
					deleteRecursive(file);
				}
			}
		}
	    
		WebImage.openCache(context);
		LayerTileProvider.initCaches(context);
	    Analytics.trackAction(context, "client", "clear_cache");
	    
	    getPreferences(context).edit()
	    	.putLong("updateX", 0).putLong("update", 0)
	    	.commit();

    	}catch(Exception e){
    		Analytics.reportError(context, e, false);
    	}
	}
	/**
	 * Deletes the children depth-first and stops at the first failure, returning false and leaving
	 * the rest in place. It returns whether the final delete of the given path succeeded.
	 */
	public static boolean deleteRecursive(File dir){
		if(dir!=null){
	        if (dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	                boolean success = deleteRecursive(new File(dir, children[i]));
	                if (!success) {
	                    return false;
	                }
	            }
	        }
		}
        return dir.delete();
	}

	
	/**
	 * Adds the external cache totals to the internal ones when external storage is mounted. The
	 * result has the same {bytes, count} layout as getFileStats.
	 */
	public static long[] getCacheSize(Context context){
		// Get size of the cache
		File dir = context.getCacheDir();
		long[] stats = getFileStats(dir);
	    if("mounted".equals(Environment.getExternalStorageState())){
			dir = context.getExternalCacheDir();
			long[] stats2 = getFileStats(dir);
			stats[0] += stats2[0];
			stats[1] += stats2[1];
		}
		return stats;
	}
	
	/**
	 * Returns the category from memory or the on-disk JSON while the cache file is younger than
	 * maxAge ms. Otherwise it downloads and stores a fresh copy. A missing file has lastModified
	 * 0, so it always counts as stale unless maxAge is as large as the current time.
	 */
	public static Category loadCategory(Context context, Category category, String id, boolean flag, long maxAge)
			throws IOException{
		String cacheDir = context.getCacheDir().getAbsolutePath()+"/json_cache/";
		File file = new File(cacheDir+id+".cache");
		Category result;
		// Use the cached copy while it is fresh enough
		if(file.lastModified()+maxAge >= System.currentTimeMillis()){
			if(categoryCache.containsKey(id))
				result = categoryCache.get(id);
			else
				result = CategoryReader.readCategory(file);
			categoryCache.put(id, result);
		}else{
			new File(cacheDir).mkdirs();
			try{
				// The URL template from buildCategoryUrl gets the category id and then the device
				// id as its format arguments.
				String json = FeedUtils.fetch(String.format(
					FeedUtils.buildCategoryUrl(category, flag, Analytics.baseUrl), id, getDeviceId(context)));
				result = CategoryReader.parseCategory(json);
				categoryCache.put(id, result);
				// The raw JSON is written only after parsing succeeds, so a response that cannot
				// be parsed never replaces a good cache file.
				FileOutputStream outputStream = new FileOutputStream(file);
				try{
					outputStream.write(json.getBytes());
				}finally{
					outputStream.close();
				}
			}catch(IOException e){
				// On a network or parse error it falls back to memory or to the stale file; if the
				// file cannot be read either, that IOException reaches the caller.
				if(categoryCache.containsKey(id))
					result = categoryCache.get(id);
				else
					result = CategoryReader.readCategory(file);
				categoryCache.put(id, result);
			}
		}
		return result;
	}
	
	/**
	 * Brings back the start time saved by startTimer after a restart. A stored 0 leaves timerStart
	 * unchanged.
	 */
	public static void restoreTimer(Context context){
		Long timer = getPreferences(context).getLong("_TIMER_STARTED", 0);
		if(timer!=0)
			AppHelper.timerStart = timer;
	}
	/**
	 * Saves the start time and sets an alarm for "alerttext" minus 10 minutes from now. For
	 * example, the default of 30 fires after 20 minutes. A value that is not a number makes
	 * parseInt throw after the start time has already been saved.
	 */
	@TargetApi(23)
	public static void startTimer(Context context){
		timerStart = System.currentTimeMillis();
		getPreferences(context).edit()
			.putLong("_TIMER_STARTED", timerStart).commit();
		Intent myIntent = new Intent(context, Alarm.class);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		int min = Integer.parseInt(getPreferences(context).getString("alerttext", "30"));
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.add(Calendar.MINUTE, min-10);
		
		// The request code 10800 must match stopTimer so it cancels this same alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10800, myIntent, 0);
		
		// On M and later the alarm may fire during Doze, on KitKat it is exact, and before that
		// the system may shift it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent); 
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent); 
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Opens an email composer addressed to email with the given subject, using a mailto: URI so
	 * only email apps match. If no app matches, nothing happens.
	 */
	@TargetApi(16)
	public static void sendEmail(Context context, String title, Spanned body, String email){
		Analytics.trackEvent(context, "sendComment");

		Intent mailSender = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:";
		Uri uri = Uri.parse(uriText);

		mailSender.setData(uri);
		mailSender.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		mailSender.putExtra(Intent.EXTRA_SUBJECT, title);
		if(mailSender.resolveActivity(context.getPackageManager())!=null)
			context.startActivity(mailSender);
	}
	/**
	 * The store id comes from the Java package of the context's class, not from the application's
	 * package name.
	 */
	public static void rateApp(final Context context){
		Analytics.trackEvent(context, "vote");
		context.startActivity(new Intent(Intent.ACTION_VIEW,
		  Uri.parse("market://details?id=" + context.getClass().getPackage().getName())));
	}
	
	public static void sendFeedback(final Context context){
		AppHelper.sendEmail(context,
        	context.getResources().getString(R.string.android_core_feedback),
        	null, context.getResources().getString(R.string.contact_email));
	}
	
	
	/**
	 * Shares a text with the app name and a Play Store link built from the context class's
	 * package, through a chooser titled with the app name.
	 */
	public static void shareApp(final Context context){
		Analytics.trackEvent(context, "share");
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name_lib));
		shareIntent.putExtra(Intent.EXTRA_TEXT,
			context.getResources().getString(R.string.android_core_sharedescr,
				context.getResources().getString(R.string.app_name),
				"https://play.google.com/store/apps/details?id="+
				context.getClass().getPackage().getName()));
		context.startActivity(Intent.createChooser(shareIntent,
			context.getResources().getString(R.string.android_core_shareapp,
				context.getResources().getString(R.string.app_name))));
	}
	
	/**
	 * List, favourite and notification views show the bare count. Other types use the singular
	 * string for "0" or "1" and the plural string otherwise.
	 */
	public static StringBuilder buildItemCount(Context context, String itemCount,
		ContentSource.ContentType contentType){
		// Display item count
		StringBuilder countMsg = new StringBuilder();
		if(contentType==ContentSource.ContentType.list
		|| contentType==ContentSource.ContentType.fav
		|| contentType==ContentSource.ContentType.notification){
			countMsg.append(itemCount);
		}else if("0".equals(itemCount) ||
				 "1".equals(itemCount)){
			countMsg.append(String.format(context.getString(R.string.android_core_1item), itemCount));
		}else{
			countMsg.append(String.format(context.getString(R.string.android_core_nitems), itemCount));
		}
		return countMsg;
	}
	
	/**
	 * A menu entry for OptionAdapter: the label returned by toString, an optional left icon and an
	 * accessibility description.
	 */
	public static class Option{
		final public String text, description;
		final public Integer iconResId;
		
		public Option(String text, Integer iconResId, String description){
			this.text = text;
			this.iconResId = iconResId;
			this.description = description;
		}
		
		public String toString(){
			return text;
		}
	}
	
	/**
	 * Shows Options in the system dialog row layout, with 18dp text, the description as content
	 * description and the icon at the left.
	 */
	public static class OptionAdapter extends ArrayAdapter<Option> {
		private Context context;
		private Option[] options;
		
		public OptionAdapter(Context context, Option[] objects) {
			super(context, android.R.layout.select_dialog_item, objects);
			this.options = objects;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	        tv.setContentDescription(
	    		options[position].description);
	        if(options[position].iconResId!=null)
	        	tv.setCompoundDrawablesWithIntrinsicBounds(options[position].iconResId, 0, 0, 0);
	        // Converts 10dp to pixels with rounding. For example, a density of 2.0 gives 20.5,
	        // cast to 20.
	        tv.setCompoundDrawablePadding(
    			(int) (10 * context.getResources().getDisplayMetrics().density + 0.5f));
	        return view;
		}

		
	}
	
	
	/**
	 * On Jelly Bean and later, layout changes inside the list are animated; older versions do
	 * nothing.
	 */
	@TargetApi(16)
	public static void enableLayoutTransition(ListView listView){
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        LayoutTransition layoutTransition=new LayoutTransition();
	        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
	        listView.setLayoutTransition(layoutTransition);
	    }
    }
	
	/**
	 * Prefers the id stored by Analytics and falls back to the system ANDROID_ID.
	 */
	public static String getDeviceId(Context context){
		String androidId = Analytics.getStoredDeviceId(context); 
		return androidId != null?androidId:AppHelper.getAndroidId(context);
	}
	
	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void setTextColorRes(TextView view, int resourceId) {
		view.setTextColor(view.getContext().getResources().getColor(resourceId));
	}
	
	/**
	 * Resets the typeface (default family) only when it is missing or its boldness differs from
	 * what was asked. A null view is ignored.
	 */
	public static void setTextBold(TextView view, boolean bold){
		Typeface typeface = view==null?null:view.getTypeface();
		boolean isBold = typeface!=null && typeface.isBold();
		if(view!=null && (typeface==null || (isBold && !bold) || (!isBold && bold)))
			view.setTypeface(null, bold?Typeface.BOLD:Typeface.NORMAL);
	}

	public static void setCharSequenceOrHide(TextView view, CharSequence text) {
		setTextVisibility(view, text, text!=null && text.length()>0);
	}
	/**
	 * The view is shown only when visible is true and the text is non-empty; otherwise it is GONE.
	 * The text is replaced only when its string form differs, which avoids needless relayouts.
	 */
	public static void setTextVisibility(TextView view, CharSequence text, boolean visible){
		boolean currentVisible = view.getVisibility()==View.VISIBLE;
		if((visible && text!=null && text.length()>0) != currentVisible)
			view.setVisibility(visible && text!=null && text.length()>0?View.VISIBLE:View.GONE);
		if(visible && text!=null && text.length()>0
		&& !text.toString().equals(view.getText().toString()))
			view.setText(text);
	}
	
	/**
	 * Gives every WidthSpan the view's current width before showing the text. Before layout,
	 * getWidth is 0.
	 */
	public static void setSpannedWithWidth(TextView view, Spanned text) {
		if(text!=null){
			int width = view.getWidth();
			TextFormatter.WidthSpan[] tsSpans =
				text.getSpans(0, text.length(),
					TextFormatter.WidthSpan.class);
			for(TextFormatter.WidthSpan span : tsSpans){
				span.setWidth(width);
			}
		}
		setCharSequenceOrHide(view, text);
	}
	
	/**
	 * Toggles only between VISIBLE and GONE, based on whether the view is currently VISIBLE. An
	 * INVISIBLE view asked to hide stays INVISIBLE, whereas setViewVisible turns it GONE.
	 */
	public static void setVisibleIf(View view, boolean visible){
		if(view==null) return;
		boolean wasVisible = view.getVisibility()==View.VISIBLE;
		if((visible==true) != wasVisible){
			view.setVisibility(
				visible?View.VISIBLE:View.GONE);
		}
	}
	
	/**
	 * Compares against the exact target visibility, so any state other than the target is changed.
	 */
	public static void setViewVisible(View view, boolean visible){
		int visibility = visible?View.VISIBLE:View.GONE;
		if(view!=null && view.getVisibility()!=visibility)
			view.setVisibility(visibility);
	}
	
	public static void setViewEnabled(View view, boolean enabled){
		if(view.isEnabled()!=enabled)
			view.setEnabled(enabled);
	}

	/**
	 * The checked state is applied only while the box is shown and a value is given.
	 */
	public static void setCheckedOrHide(CheckBox view, Boolean checked, boolean condition) {
		boolean wasVisible = view.getVisibility()==View.VISIBLE;
		if(condition != wasVisible)
			view.setVisibility(condition?View.VISIBLE:View.GONE);
		if(condition && checked!=null)
			view.setChecked(checked);
	}
	
	public static void setCachedImageText(Context context,
		SmartImageTextView view, String text, String url, boolean condition){
		setCachedImageText(context, view, text, url, condition, null);
	}
	
	public static void setCachedImageText(Context context,
			SmartImageTextView view, String text, String url, boolean condition, Integer defaultResId){
		setCachedImageText(context, view, text, url, condition, defaultResId, 0, null);
	}
	
	/**
	 * Shown only when the condition holds and url is non-null. Only then are the image URL and
	 * fallbacks passed on, and the text is set only when it differs.
	 */
	public static void setCachedImageText(Context context,
			SmartImageTextView view, String text, String url, boolean condition,
			Integer defaultResId, int defaultImageType, Integer errorResId){
		if(view==null) return;
		boolean wasVisible = view.getVisibility()==View.VISIBLE;
		boolean visible = condition && url!=null;
		if(visible != wasVisible)
			view.setVisibility(visible?View.VISIBLE:View.GONE);
		if(visible) view.setImageUrl(url, errorResId, defaultResId, defaultImageType);
		if(visible && text!=null && !text.equals(view.getText()))
			view.setText(text);
	}
	
	/**
	 * Unlike setCachedImageText, the URL (possibly null) is always passed to the view, even when
	 * it stays hidden.
	 */
	public static void setSmartImage(Context context, SmartImageView view, String url, boolean condition,
			Integer defaultResId, Integer errorResId, long cacheTime,
			SmartImageTask.OnCompleteListener listener){
		if(view==null) return;
		boolean wasVisible = view.getVisibility()==View.VISIBLE;
		boolean visible = condition && url!=null;
		if(visible != wasVisible)
			view.setVisibility(visible?View.VISIBLE:View.GONE);
		view.setImageUrl(url, errorResId, defaultResId, cacheTime, listener);
	}
	

	public static void setTextOrHideIf(TextView view, String text, boolean condition) {
		setTextHighlighted(view, text == null ? null : text.toCharArray(), condition, false);
	}
	/**
	 * The only String entry point that turns on highlighting of the search words.
	 */
	public static void setTextOrHideEmpty(TextView view, String text){
		setTextHighlighted(view, text == null ? null : text.toCharArray(), text!=null && text.length()>0, true);
	}


	/**
	 * Shows or hides the view by condition, then sets the text. When highlight is on and search
	 * words exist, the first match of each word is coloured orange; otherwise the text is set only
	 * when it differs.
	 */
	public static void setSpannedHighlighted(TextView view, Spanned text, boolean condition,
			boolean highlight) {
		if(view==null) return;
		
		if(text==null) text= new SpannableString("");
		
		boolean wasVisible = view.getVisibility()==View.VISIBLE;
		if(condition != wasVisible)
			view.setVisibility(condition?View.VISIBLE:View.GONE);
		
		if(condition && text!=null){
			
			// Apostrophes and hyphens become spaces before the split, so "rock-climb" yields the
			// words "rock" and "climb".
			String[] words = highlightWords == null || highlightWords.length()==0?
				new String[0]:
				highlightWords.replace('\'', ' ').replace('-', ' ').split(" ");
			
			if(highlight && words!=null && words.length>0){
				// Matching runs on the normalized text, and the span starts at the match index and
				// runs for the raw word's length.
				char[] normalizedText = FeedUtils.normalize(text.toString());

				SpannableString str = new SpannableString(text);
				for(String word: words){
					int start = FeedUtils.indexOf(normalizedText,
						FeedUtils.normalize(word), false);
					if(start>=0)
						str.setSpan(new ForegroundColorSpan(
								Color.argb(255, 255, 106, 0)),
								start, start+word.length(), 0);
				}
				view.setText(str);
			} else if(!text.equals(view.getText()))
				view.setText(text);
		}
	}
	public static void setSpannedOrHideEmpty(TextView view, Spanned text){
		setSpannedHighlighted(view, text, text!=null && text.length()>0, true);
	}
	
	/**
	 * Converts the char array back into a Spannable, with null passed through as null.
	 */
	public static void setTextHighlighted(TextView view, char[] text, boolean condition,
			boolean highlight) {
		setSpannedHighlighted(view, text == null ? null : new SpannableString(new String(text)),
			condition, highlight);
	}
	
	public static void setHighlightWords(String words){
		highlightWords = words;
	}
	
	/**
	 * Uses left gravity for the entry animation.
	 */
	public static void addViewToGroup(boolean statusBar, boolean top, ViewGroup group, View view){
		addViewToGroup(statusBar, top, Gravity.LEFT, group, view);
	}
	
	/**
	 * Plays the exit animation only when remove is true, but takes the view out of the group
	 * either way. A null view is ignored.
	 */
	public static void removeViewIf(boolean remove, ViewGroup group, View view){
		if(view!=null){
		if(remove) Analytics.animateView(group.getContext(), 0, view);
		group.removeView(view);}
	}
	
	/**
	 * Adds the view filling the group, pushed below the status bar when asked, then animates it
	 * in. A view already in this group is removed first, since addView rejects a view that already
	 * has a parent.
	 */
	public static void addViewToGroup(boolean statusBar, boolean top, int gravity, ViewGroup group, View view){
		if(group!=null){
		RelativeLayout.LayoutParams rlLp =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		rlLp.setMargins(0, statusBar?Analytics.getStatusBarHeight(group.getContext()):0, 0, 0);

		if(view.getParent()==group)
			group.removeView(view);
		
		group.addView(view, rlLp);
		
		Analytics.animateView(group.getContext(), gravity, view);
		
	}
	}
}
