/*
 * Keeps a cached category of items for a bound Android service, tracks the device position through
 * the fused location provider, and publishes the result to a status-bar notification, home-screen
 * widgets and registered listeners. At creation the category is read from the JSON cache, else
 * from a raw resource, else created empty, and the last saved position is restored. Each later
 * position passes through updateLocation, which re-sorts lists, updates the inArea flag and
 * notifies listeners once the position has moved past set distances. Subclasses supply the content
 * formatter and the refresh scheduling. Static dirty flags decide when storeItems and
 * storeFavorites write to disk.
 */
package android.alpha.core.refresh;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;

import android.Manifest;
import android.alpha.core.AppHelper;
import android.alpha.core.ItemsIds;
import android.alpha.core.R;
import android.alpha.core.Widget;
import android.alpha.core.util.AlertTypesPreference;
import android.alpha.core.util.DistanceFormatter;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import common.util.Analytics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import share.ContentSource;
import share.ContentSource.ContentType;
import share.ContentSource.MapImage;
import common.content.Storage;
import app.feed.FeedUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Abstract base service that is its own fused-location listener and GoogleApiClient callback, so
 * connection and location events arrive straight at onConnected, onConnectionFailed and
 * onLocationChanged. Subclasses must provide getFormatter and getTimeUntilUpdate.
 */
public abstract class ItemService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Payment state stored under the "_PAYMENT" preference while unpaid; isPaid treats any other
	 * value, null included, as paid.
	 */
	public static String NO_PAYMENT = "NO_PAID";
	
	/**
	 * Payment state that setPaymentState forces once forcePaidState has been called.
	 */
	public static String PAYMENT = "PAID";

	/**
	 * Set whenever the cached category changes; storeItems writes only while it is true and clears
	 * it afterwards. Static, so every instance shares it.
	 */
	public static boolean itemsDirty;

	/**
	 * Set when favorites change; storeFavorites writes only while it is true and clears it even
	 * when the write fails or permission is missing.
	 */
	public static boolean favoritesDirty;
	
	/** Cached items current state. */
	public Category category;
	
	/**
	 * Category read from the "_CHANGES" cache file at creation and saved beside the main cache
	 * whenever it is non-null.
	 */
	public Category changes;
	
    private LocalBinder binder;
	
	public long lastUpdateTime;
	
	/**
	 * Static tri-state: null until onCreate sets it to false, then recomputed on each position by
	 * updateLocation. The notification bar is only kept while it is TRUE.
	 */
	public static Boolean inArea;
	
	/**
	 * Anchor positions used by updateLocation: lastLocation is the latest accepted fix;
	 * categoryLocation and listLocation are where the last sorts ran; refreshLocation and
	 * newsLocation are where syncNearby was last triggered for each of the two distance
	 * thresholds.
	 */
	protected Location lastLocation, categoryLocation, listLocation, refreshLocation, newsLocation;
	
	protected String paymentState = NO_PAYMENT;
	
	public boolean connected = false;
	
	/**
	 * Binder returned from onBind so clients in the same process can reach the service object
	 * directly.
	 */
	public class LocalBinder extends Binder {
		
		private ItemService service;
		
		public LocalBinder(ItemService service) {
			this.service = service;
		}
		
        public ItemService getService() {
            return service;
        }
    }

	/**
	 * Formatter handed to the ContentSource renderer, giving it resource strings, relative times
	 * and distances measured from the service's current position.
	 */
	public ContentSource.ResourceFormatter formatter = new ContentSource.ResourceFormatter() {

		// Finds a string resource by name in this package and formats it with the given arguments.
		// Returns null when no resource of that name exists; a lookup failure after a positive id
		// becomes a RuntimeException naming the key.
		@Override
		public String getString(String key, Object... data) {
			String result = null;
			int i = getResources().getIdentifier(key, "string", getPackageName());
			if (i > 0) {
				try {
					result = getResources().getString(i, data);
				} catch (Resources.NotFoundException e) {
					throw new RuntimeException("Resource for id not found: " + key);
				}
			}
			return result;
		}

		// Produces an abbreviated relative span such as "5 min. ago", resolved to whole minutes
		// against the current clock.
		@Override
		public String formatTime(long time) {
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}

		// Returns an empty string while no position is known. Otherwise it measures from
		// lastLocation and formats in miles when the "distance" preference is "M"; that preference
		// falls back to "M" for imperial locales and "K" otherwise.
		@Override
		public String formatCoordinates(double lat, double lng) {
			String dist = "";
			Location location = getLocation();
			if (location != null) {
				double _dist = Item.getDistance(location.getLatitude(),
						location.getLongitude(), lat, lng);
				String _unit = getPreferences().getString("distance",
						DistanceFormatter.isImperialLocale() ? "M" : "K");
				dist = DistanceFormatter.formatDistance(getResources(), (float) _dist, "M"
						.equals(_unit));
			}
			return dist;
		}

		// Same as formatCoordinates, but lets the item measure its own distance from the current
		// position.
		@Override
		public String formatDistance(Item item) {
			String dist = "";
			Location location = getLocation();
			if (location != null) {
				double _dist = item.getDistance(location.getLatitude(), location.getLongitude());
				String _unit = getPreferences().getString("distance",
						DistanceFormatter.isImperialLocale() ? "M" : "K");
				dist = DistanceFormatter.formatDistance(getResources(), (float) _dist, "M"
						.equals(_unit));
			}
			return dist;
		}
	};
	
	/**
	 * Orders items by a date key: created, else modified, else end. Items keyed by created or
	 * modified sort newest first among themselves; items keyed only by end sort ascending by end.
	 * In a mixed pair the end-only item comes first. Example: created 100 against created 200
	 * returns 1, so the 200 item leads; end 100 against end 200 returns -1, so the 100 item leads.
	 */
	Comparator<Item> itemComparator = new Comparator<Item>() {
		
		@Override
		public int compare(Item lhs, Item rhs) {
			
			long lhdt = lhs.created;
			if (lhdt == 0) {
				lhdt = lhs.modified;
			}
			// True when the key came from created or modified, false when the code had to fall
			// back to end.
			boolean lhds = true;
			if (lhdt == 0) {
				lhdt = lhs.end;
				lhds = false;
			}
			
			long rhdt = rhs.created;
			if (rhdt == 0) {
				rhdt = rhs.modified;
			}
			boolean rhds = true;
			if (rhdt == 0) {
				rhdt = rhs.end;
				rhds = false;
			}
			
			if (lhds == rhds) {
				// Sign is 1 when both sides use created/modified, reversing the order to newest
				// first; it stays -1 when both use end, keeping ascending order.
				int sign = -1;
				if (lhds && rhds) {
					sign = 1;
				}
				
				if (lhdt < rhdt) {
					return sign;
				}
				if (lhdt > rhdt) {
					return -sign;
				}
				
				return 0;
			}

			// Reached only when exactly one side has a created/modified key, so this returns 1
			// (left after right) when the left is the dated one.
			return lhds || !rhds ? 1 : -1;
		}
	};
	
    /**
     * Callbacks for UI components bound to the service; all are invoked on whatever thread
     * triggers the matching notify method.
     */
    public static interface CategoryListener{
        
		public void onCategoryChanged(Category category);
		
	    public void onCategoryUpdated(Category category, boolean failure);

	    public void onMessage(String message);

	    public void onError(String message, Throwable failure);
		
	    public void onRefreshing(boolean start);

		public void onLoadState(boolean inited, boolean hasItems);
	}
	
	/**
	 * Content type whose items getCurrentItems returns; nothing in this class changes it from
	 * list.
	 */
	private ContentType currentType = ContentType.list;

	/**
	 * Once true, every call to setPaymentState stores PAYMENT, and the unchanged-value short cut
	 * is skipped so the value is written and broadcast again each time.
	 */
	private boolean forcePaid = false;
	
	public List<Item> getCurrentItems() {
		return getItemsOfType(currentType);
	}
	
	public String getPaymentState() {
		return paymentState;
	}

	/**
	 * Persists the payment state and tells listeners through onMessage. It returns early only when
	 * the value is unchanged and paid state is not forced; null and null count as unchanged.
	 */
	public void setPaymentState(String state) {
		if (forcePaid) {
			state = PAYMENT;
		}
		if (state == null && paymentState == null && !forcePaid
				|| state != null && state.equals(paymentState) && !forcePaid) {
			return;
		}
		paymentState = state;
		getPreferences().edit().putString("_PAYMENT", state).commit();
		notifyStatus(state);
	}
	
	/**
	 * Listeners registered through addListener. The first one added starts refresh work and
	 * removing the last one stops it.
	 */
	private Set<ItemService.CategoryListener> listeners = new HashSet<>();

	/**
	 * The order matters: the category must be non-null before restoreLocation, because
	 * restoreLocation calls loadFavorites, which reads category.favorites.
	 */
	@Override
	public void onCreate() {
		// The storage root is set to the external storage directory first so that anything using
		// Storage during start-up resolves paths from there.
		Storage.setRootPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
		SharedPreferences pref = getPreferences();
		binder = new ItemService.LocalBinder(this);
		paymentState = pref.getString("_PAYMENT", NO_PAYMENT);

		// shouldResetCache is true unless overridden, so until the what's-new screen is marked
		// read every start deletes the JSON cache and zeroes the "updateX" and "update"
		// timestamps. Failures here are ignored.
		if (shouldResetCache() && !AppHelper.isWhatsNewRead(this)) {
			try {
				new File(getApplicationContext().getCacheDir().getAbsolutePath()
						+ "/json_cache/" + getCategoryId() + ".json").delete();
				getPreferences().edit().putLong("updateX", 0).putLong("update", 0)
						.commit();
			} catch (Throwable e) {
			}
		}

		if (category == null) {
			File file = new File(getApplicationContext().getCacheDir().getAbsolutePath()
					+ "/json_cache/" + getCategoryId() + ".json");
	
			try {
				// A missing cache file is logged and skipped, and an IOException is logged. Any
				// other failure, such as a malformed file, deletes the file, zeroes the update
				// timestamps and rethrows, so the next start does not load it again.
				category = CategoryReader.readCategory(file);
				try {
					file = new File(getApplicationContext()
							.getCacheDir().getAbsolutePath() + "/json_cache/"
							+ getCategoryId() + "_CHANGES.json");
					// Changes are read only after the main cache loaded. A failure here is logged
					// and leaves changes as it was, without affecting the main category.
					changes = CategoryReader.readCategory(file);
					if (changes != null) {
						// Re-sorts the list only when changes were found; refreshList does nothing
						// while no position is known yet.
						refreshList(ContentType.list);
					}
				}
				catch (Throwable e) {
					Log.i("ItemService", "Moderation problem: " + e.getMessage());
				}
			} catch (FileNotFoundException e) {
				if (Analytics.DEBUG) {
					Log.d("ItemService",
							"Items cache not found: " + file.getAbsolutePath());
				}
			} catch (IOException e) {
				Log.e("ItemService", "Cannot load items cache: " + file.getAbsolutePath(), e);
			}
			catch (Throwable e) {
				file.delete();
				getPreferences().edit().putLong("updateX", 0).putLong("update", 0)
						.commit();
				throw new RuntimeException(e);
			}
		}
		// With no usable cache, the category bundled as a raw resource is parsed and installed
		// through setCategory, which also loads favorites and sorts every list.
		if (category == null) {
			try {
				long start = System.currentTimeMillis();
				Category embedded = CategoryReader.readCategory(getResources().openRawResource(
						ItemsIds.items), true);
				if (Analytics.DEBUG) {
					Log.d("deserialize",
							"deserialize " + (System.currentTimeMillis() - start));
				}
				setCategory(embedded);
			} catch (IOException e) {
				Log.e("onCreate", "Cannot load embeded items", e);
			}
		}
		// Final fallback when neither source loaded, so that later code can dereference category
		// without null checks.
		if (category == null) {
			category = new Category();
			// Expiration after 1 month
			category.refreshPeriod = 2592000000L;
		}
		// Later code iterates and sorts category.items directly, so an empty list stands in when
		// the source had none.
		if (null == category.getItems()) {
			category.setItems(new ArrayList<Item>());
		}
		restoreLocation();		
		// Gives inArea a definite value when restoreLocation had no position to compute it from.
		if (inArea == null) {
			inArea = false;
		}
		
		// Writes first-run preference defaults; it must run before updateNotifications, which
		// reads the "bar" flag.
		storePreferences(category);
		
		// Network timeouts for feed fetches: 10 s to read and 15 s to connect.
		FeedUtils.setReadTimeout(10 * 1000);
		FeedUtils.setConnectTimeout(15 * 1000);
		AppHelper.registerScreenReceiver(this);
		AppHelper.restoreTimer(this);
		AppHelper.createNotificationChannel(this);
		updateNotifications();
		// Starts connecting the location client; once connected, onConnected requests location
		// updates.
		ensureApiClient();
	}
	
	/**
	 * Releases the screen and connectivity receivers and the location client, then drops all
	 * category listeners. Location listeners and cached data are left as they are.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppHelper.unregisterScreenReceiver(this);
		unregisterConnectivityReceiver();
		disconnectApiClient();
		listeners.clear();
		Log.i("ItemService", "onDestroy");
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
	 
	/**
	 * Dispatches the actions carried as intent extras, such as those sent by the notification
	 * buttons and by pushed items. Several extras can be handled in one call. START_STICKY asks
	 * the system to restart the service after it is killed, with a null intent, which skips all
	 * handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String dump = intent.getExtras() == null ? "null" : String.valueOf(intent.getExtras().keySet());
	        Log.i("ItemService", "onStartCommand, " + intent + ", " + flags + ", " + startId
	                        + ", " + dump);
	        // Feeds the newest known position through the normal location path, then redraws the
	        // notification only when inside the area and the next background update is more than
	        // 30 seconds away.
	        if (intent.getBooleanExtra("REFRESH", false)) {
				onLocationChanged(getLastLocation(false));
                if (inArea == Boolean.TRUE && getTimeUntilUpdate(UpdateType.BACKGROUND_ONCE, false) > 30 * 1000) {
                    updateNotifications();
                }
	        }
	        if ("START".equals(intent.getStringExtra("TIMER"))) {
	            AppHelper.startTimer(this);
                updateNotifications();
	        }
	        else if ("STOP".equals(intent.getStringExtra("TIMER"))) {
	            AppHelper.stopTimer(this);
                updateNotifications();
	        }
	        // Dismisses the notification with this tag. The item is also deleted from the cache
	        // only when the subclass allows removal, and it is marked dirty so storeItems writes
	        // the change.
	        if (intent.hasExtra("CANCEL_NOTIFICATION_ID")) {
	            String id = intent.getStringExtra("CANCEL_NOTIFICATION_ID");
	            AppHelper.cancelNotificationTag(this, id);
	            if (isItemRemovable()) {
	                if (category != null) {
	                    Item item = category.getItem(id);
	                    if (item != null) {
		                    category.remove(item);
		                    category.buildItemsCache();
		                    itemsDirty = true;
	                    }
	                }
	            }
	        }
	        else if (intent.hasExtra("SHARE_NOTIFICATION_ID")) {
                String id = intent.getStringExtra("SHARE_NOTIFICATION_ID");
                AppHelper.cancelNotificationTag(this, id);
                // Collapses the notification shade before opening the share chooser over it; both
                // intents need FLAG_ACTIVITY_NEW_TASK because they start from a service context.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                if (category != null) {
	                Item item = category.getItem(id);
	                if (item != null) {
		                try {
	        				Intent send = shareItem(item,
	        						getResources().getString(R.string.android_core_shareevent_title));
	        		        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        send = Intent.createChooser(send,
	                                getResources().getString(R.string.android_core_share));
	                        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        startActivity(send);
	                        Analytics.trackEvent(getApplicationContext(), "client",
	                                "share_notif");
	                    } catch (Throwable e) {
	                        Analytics.trackException(this, e, false);
	                    }
	                }
                }
	        }
        else if (intent.hasExtra("FIRST_LOCATION")) {
            restoreLocation();
        }
	        
	        // The notification is redrawn only if the location client is already connected;
	        // otherwise ensureApiClient just starts the connection.
	        if (intent.getBooleanExtra("REFRESH_NOTIFICATION_BAR", false)) {
				onLocationChanged(getLastLocation(false));
				if (ensureApiClient()) {
					updateNotifications();
				}
			}
			// Rebuilds the notification with ringAlarm set, so buildNotification can sound the
			// timer alarm when exactly 10 minutes remain.
			if (intent.getBooleanExtra("REFRESH_NOTIFICATION_BAR_ALARM", false)) {
				showNotification(false, null, true);
			}
			// Turns the bar preference off; updateNotifications then cancels the notification and
			// leaves the foreground state.
			if (intent.getBooleanExtra("DESACTIVATE_NOTIFICATION_BAR", false)) {
				getPreferences().edit().putBoolean("bar", false).commit();
				Analytics.trackEvent(this, "client", "desactivate_bar_bar");
				Log.i("ItemService", "onStartCommand desactivate notification bar");
				updateNotifications();
			}
	        
            // Pushed items arrive as a JSON array in the "items" extra. Parse or display failures
            // are logged and reported to analytics without ending the service.
            if (intent.getBooleanExtra("GCM", false)) {
                Bundle res = intent.getExtras();
                if (!res.isEmpty()) {
                    try {
                        String str = res.getString("items");
                        Log.i("debug", str);
                        List<Item> items = CategoryReader.readItems(res.getString("items"), true);
                        handleNewItems(items);
                    }
                    catch (Throwable e) {
                        Analytics.trackException(this, e, false);
                        Log.e("GCM", "", e);
                    }
                }
            }
        }
		return START_STICKY;
	}

	
	/**
	 * Restores the last saved position from preferences. Infinite coordinates or accuracy, or a
	 * time of Long.MAX_VALUE, mean nothing was saved. It then runs a full updateLocation with the
	 * freshest position available. It returns true only when lastLocation was null on entry and is
	 * set on exit.
	 */
	protected boolean restoreLocation() {
	    loadFavorites();
		Location previous = lastLocation;
		
		SharedPreferences prefs = getPreferences();
		Float lat = prefs.getFloat("_LOC_LAT", Float.POSITIVE_INFINITY);
		Float lgn = prefs.getFloat("_LOC_LNG", Float.POSITIVE_INFINITY);
		Float accuracy = prefs.getFloat("_LOC_ACC", Float.POSITIVE_INFINITY);
		Long tim = prefs.getLong("_LOC_TIME", Long.MAX_VALUE);
		boolean loc = false;

		if (!Float.isInfinite(lat) && !Float.isInfinite(lgn) && !Float.isInfinite(accuracy)
				&& tim != Long.MAX_VALUE) {
			loc = true;
		}
		
		if (lastLocation == null) {
			if (loc) {
				// The saved position is used only when no live position has been taken yet, so it
				// never overwrites a newer fix.
				Location ll = lastLocation = new Location("");
				ll.setLatitude(lat);
				ll.setLongitude(lgn);
				ll.setAccuracy(accuracy);
				ll.setTime(tim);
			}
		}

        // The sync anchor starts at the first pushed item's coordinates when there are any, else
        // at the restored position. updateLocation then measures the 20 km sync distance from it.
        if (refreshLocation == null) {
            List<Item> items = AppHelper.getGcmItems(this);
            if (items.size() > 0) {
    			refreshLocation = new Location("");
    			refreshLocation.setLatitude(items.get(0).latitude);
    			refreshLocation.setLongitude(items.get(0).longitude);
            }
            else {
            	refreshLocation = lastLocation;
            }
        }
		updateLocation(getCurrentLocation(), true);

        return previous == null && lastLocation != null;
	}

	
    public void updateNotifications() {
        showNotification(false, null, false);
    }

	protected void showNotification(boolean forceRefresh, String message) {
		showNotification(forceRefresh, message, false);
	}

	/**
	 * The paid flag is read from preferences here, not from the paymentState field. After
	 * building, the notification is cancelled and foreground is left again whenever the bar is
	 * disabled or the device is not in the area.
	 */
	protected void showNotification(boolean forceRefresh, String message, boolean ringAlarm) {
		boolean paid = !getPreferences().getString("_PAYMENT", NO_PAYMENT).equals(NO_PAYMENT);
		buildNotification(getLastLocation(false), category, getNotificationId(), paid, isProgrammedActive(),
				forceRefresh, message, inArea, getFormatter(), formatter, ringAlarm);
		if (!getPreferences().getBoolean("bar", false) || inArea != Boolean.TRUE) {
			AppHelper.cancelNotification(this, getNotificationId());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				stopForeground(STOP_FOREGROUND_REMOVE);
			}
		}
	}
    
	public boolean isPaid() {
		return !NO_PAYMENT.equals(paymentState);
	}
	
	public void forcePaidState() {
		forcePaid = true;
	}
	
	/**
	 * Loads favorites once per category, from "favorites_<app category id>.json" in external
	 * storage. An empty list is installed before the read, so a failed or empty read leaves an
	 * empty list and no later retry. Without storage permission it stays null and is tried again
	 * on the next call.
	 */
	public void loadFavorites() {
		if (category.favorites == null) {
			if (AppHelper.hasStoragePermission(this)) {
				try {
					category.favorites = new ArrayList<Item>();
					List<Item> items = CategoryReader.readItems(new File(Environment
							.getExternalStorageDirectory(), "favorites_"
							+ getAppCategoryId().toLowerCase() + ".json"));
					if (items.size() > 0) {
						category.favorites.clear();
						category.favorites.addAll(items);
						category.buildFavoritesCache();
					}
				} catch (Throwable e) {
				}
			}
		}
	}
	
	protected boolean canSync() {
	    return false;
	}
	
	/**
	 * Single-item form of getAccentColor, letting subclasses colour one notification per item.
	 */
	public int getItemAccentColor(Item item) {
		List<Item> items = new ArrayList<>();
		items.add(item);
		return getAccentColor(items);
	}
	
	/**
	 * Writes favorites to the same external file loadFavorites reads, and only when favoritesDirty
	 * is set. Without write permission the missing permission is tracked and the flag is still
	 * cleared, so those changes are not retried.
	 */
	public void storeFavorites() {
		if(!favoritesDirty) {
			return;
		}
	    if (AppHelper.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		try {
    			CategoryWriter.saveItems(new File(Environment
    					.getExternalStorageDirectory(), "favorites_"
    					+ getAppCategoryId().toLowerCase() + ".json"), category.favorites);
    		} catch (Throwable e) {
    			Log.e("storeFavs", "storeFavs", e);
    		}
	    }
	    else {
	        Analytics.trackEvent(this.getApplicationContext(), "client", "no_permission_write_external_storage");
	    }
		favoritesDirty = false;
	}
	
	public Category getCurrentCategory() {
		return getCategoryForType(currentType);
	}
	
	/**
	 * Merges pushed items into the category, re-sorts and notifies listeners, then posts one
	 * notification per item. Cache dirtiness is set only when the cache duration is 0 and the
	 * category was never updated. This path throws IOException only from the merge.
	 */
	protected void handleNewItems(List<Item> items) throws IOException {
        if (category != null) {
            category.add(items, Item.ATTRIBUTES);
            refreshList(ContentType.list);
            notifyRefreshing(false);
            notifyCategoryChanged(category);
            notifyLoadState(false, false);
            if (getCacheDuration() == 0 && category.lastUpdate == 0) {
                itemsDirty = true;
            }
        }
        // NOTIFICATION
        String optionals = getPreferences().getString("alerttypes", "" + getAlertTypes());
        boolean useLight = AlertTypesPreference.isFlagSet(optionals, 2);
        boolean useVibrate = AlertTypesPreference.isFlagSet(optionals, 1);
        boolean useSound = AlertTypesPreference.isFlagSet(optionals, 4);
        int color = getAccentColor(items);
        int ticker = getUpdateInterval(items);
        long[] vibrate = getVibrationPattern(items);
        Uri uri = getSoundUri(items);
        int i = 0;
        for (Item item : items) {
        	int small = getNotificationIcon(item);
        	int large = getLargeIcon(item);
            List<MapImage> imageEntries = getFormatter().getImages(
                    category, item, ContentType.notification,
                    formatter,
                    isPaid());
            // Only the first item (i == 0) may light, vibrate or play sound, so a batch alerts
            // once. Item times are multiplied by 1000, which shows they are stored in seconds. A
            // literal backslash-n in the description becomes ". " so it reads as one line.
            AppHelper.showNotification(this,
                    		item.itemId,
                    Html.fromHtml(getFormatter()
                            .renderTitle(category, item, currentType,
                                    formatter).toString()),
                    Html.fromHtml(getFormatter()
                            .renderDetails(category, item,
                                    ContentType.notification,
                                    formatter).toString()),
                    item.description == null ? null : Html.fromHtml(
                			item.description.replace("\\n", ". ")).toString(),
                    (item.modified != 0 ? item.modified : item.created) * 1000,
                    useLight && i == 0, getItemAccentColor(item),
                    color, ticker, useVibrate && i == 0,
                    vibrate, useSound && i == 0 ? uri : null, false,
                    small, imageEntries != null && imageEntries.size() > 0 ? imageEntries.get(0).url : null, large, getPriority(item), getStyle(item), getSourceName(item), getItemKey(item),
					false);
        	i++;
        }
	}
	
	/**
	 * Key passed with every item notification; by default all items share the category id.
	 */
	protected String getItemKey(Item item) {
		return category.id;
	}
	
    protected int getStyle(Item item) {
		return 1;
	}

	protected int getPriority(Item item) {
		return NotificationCompat.PRIORITY_DEFAULT;
	}
	
	protected String getSourceName(Item item) {
		return "service";
	}

	public String getDistanceLabel(double lat, double lng, Object extra, String... params) throws IOException {
		return "";
	}

	/**
	 * Picks the value passed as the ticker argument of each notification from the option that
	 * Item.getLastOption returns for the batch: option 2 gives 5000, 4 gives 2500, 8 gives 1000,
	 * and anything else gives 10000.
	 */
	protected int getUpdateInterval(List<Item> items) {
		switch (Item.getLastOption(items)) {
			case 2:
				return 5 * 1000;
			case 4:
				return 2500;
			case 8:
				return 1000;
		}
		return 10 * 1000;
	}

    protected void notifyStatus(String message) {
        for (ItemService.CategoryListener ca : listeners) {
            ca.onMessage(message);
        }
    }
	
	/**
	 * First-run defaults, each block guarded so that user choices are never overwritten. The bar
	 * is on by default only when the subclass supports it and the SDK is 16 or higher. Temperature
	 * defaults to Fahrenheit only for the US country code.
	 */
	protected void storePreferences(Category data) {
		SharedPreferences pref = getPreferences();
		if (!pref.contains("bar")) {
			getPreferences().edit().putBoolean("bar",
					supportsNotificationBar() && Build.VERSION.SDK_INT >= 16).commit();
		}
		if (!pref.contains("startup")) {
			if (Analytics.DEBUG) {
				Log.d("storePreferences", "never modified preferences");
			}
			long now = System.currentTimeMillis();
			getPreferences()
					.edit()
					.putString("temperature",
							"US".equals(Locale.getDefault().getCountry()) ? "F" : "C")
					.putString("distance",
							DistanceFormatter.isImperialLocale() ? "M" : "K")
					.putBoolean("startup", isStartupEnabled())
					.putString("alerttypes", "" + getAlertTypes())
					.putString("layers", getMapType().name())
					.putBoolean("_AD_ELLIGIBLE", true)
					.putLong("_INSTALL_DATE", now).commit();
		}
	}

	protected com.alrovo.view.LocationMapFragment.MapType getMapType() {
		return com.alrovo.view.LocationMapFragment.MapType.standard_google;
	}

    private String getCategoryId() {
        return this.getResources().getString(R.string.category_id);
    }

    private String getAppCategoryId() {
        return this.getResources().getString(R.string.category_id_app);
    }

	/**
	 * Writes the category, and changes when present, to the JSON cache in the app cache directory,
	 * only while itemsDirty is set. The flag is cleared even when serialisation fails.
	 */
	protected void storeItems() {
        if (!itemsDirty) {
            return;
        }

        // Drops items older than storePeriod. created is in seconds, so the cut-off is (now -
        // storePeriod) / 1000. Example: a one-day period of 86,400,000 ms at now =
        // 1,700,000,000,000 ms gives a limit of 1,699,913,600, and any item created before it is
        // removed. Items with created 0 are kept. The loop walks an array copy because removal
        // changes the list.
        if (category.storePeriod > 0) {
			long now = System.currentTimeMillis();
			long limit = (now - category.storePeriod) / 1000;
			int len = category.items.size();
			Item[] items = category.items.toArray(new Item[len]);
            for (int i = 0; i < len; i++) {
				if (items[i].created > 0 && items[i].created < limit) {
					category.remove(items[i]);
				}
			}
		}

		String path = getApplicationContext()
				.getCacheDir().getAbsolutePath()
				+ "/json_cache/";
		new File(path).mkdirs();

		File file = new File(path + getCategoryId() + ".json");
		long start = System.currentTimeMillis();
		try {
            // Favorites are detached while the category is serialised so they stay out of the
            // cache file, which means they persist only through storeFavorites. The finally block
            // puts them back even when the write throws.
            List<Item> favorites = category.favorites;
            category.favorites = null;
            try {
                CategoryWriter.saveCategory(file, category);
            } finally {
                category.favorites = favorites;
            }
			if (changes != null) {
				file = new File(path + getCategoryId() + "_CHANGES.json");
				CategoryWriter.saveCategory(file, changes);
			}
		} catch (IOException e) {
			Log.i("storeItems",
					"Cannot serialize items into cache: " + file.getName(), e);
		}
		itemsDirty = false;
		if (Analytics.DEBUG) {
			Log.d("storeItems", "cacheItems " + getCategoryId() + " in "
					+ (System.currentTimeMillis() - start) + " ms");
		}
	}
	
	public Location getCurrentLocation() {
	    return getLastLocation(true);
	}

	/**
	 * Prefers the fused provider's last fix when the client is connected. An IllegalStateException
	 * drops the client so ensureApiClient builds a new one, and a null fix falls through to the
	 * Analytics helper, given lastLocation and the useCached flag.
	 */
	public Location getLastLocation(boolean useCached) {
		GoogleApiClient client = apiClient;
		if (client != null && client.isConnected()) {
			try {
				Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				if (location != null) {
					return location;
				}
			} catch (IllegalStateException e) {
				apiClient = null;
			}
		}
		return Analytics.getLastKnownLocation(this, lastLocation, useCached);
	}

	/**
	 * Returns a new list of categories after HTTP/HTTPS request encoded in UTF8.
	 */
	public List<Category> fetchCategories(String sinceDate,
			Category parent, UpdateType updateType, String... status) throws IOException {

		// The feed URL is a format template filled with the status values joined by commas and the
		// device id; the response headers are collected but unused. A blank body gives an empty
		// list, otherwise the list holds the single parsed category.
		List<Category> result = new ArrayList<>();
		HashMap<String, List<String>> headers = new HashMap<>();
        String data = FeedUtils.fetch(String.format(
        		FeedUtils.getApiUrl(category, isPaid(), Analytics.apiVariant),
        		FeedUtils.join(status, ","),
        		AppHelper.getDeviceId(this)), "UTF-8", 0, headers);
		if (!FeedUtils.isBlank(data)) {
			Category cat = CategoryReader.parseCategory(data);
			result.add(cat);
		}
        return result;
	}

	/**
	 * Default alert flag set: 7 = 1 + 2 + 4, so vibration, light and sound are all on.
	 */
	public int getAlertTypes() {
		return 7;
	}

	public Set<ItemService.CategoryListener> getListeners() {
		return listeners;
	}

	/**
	 * Associate an {@link CategoryListener} with this service.
	 */
	public void addListener(ItemService.CategoryListener listener) {
		// Duplicates are ignored. The first listener writes any pending cache, asks the subclass
		// to reschedule updates and, when the category shows a refresh action, starts watching
		// connectivity. Every new listener also re-enables nearby sync.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			if (listeners.size() == 1) {
				// start refresh
				storeItems();
				getTimeUntilUpdate(UpdateType.RESCHEDULE, false);
				if (category != null && (category.refreshVisible || category.refreshXVisible)) {
					registerConnectivityReceiver();
				}
			}
			syncNearby(true);
		}
	}

	/**
	 * When the last listener leaves, pending items, favorites and personal items are saved, the
	 * connectivity watch stops and scheduled updates are told to stop. Removing an unknown
	 * listener while others remain does nothing.
	 */
	public void removeListener(ItemService.CategoryListener listener) {
		listeners.remove(listener);
		if (listeners.size() == 0) {
			// stop refresh
			storeItems();
			storeFavorites();
			AppHelper.saveMyItems(getApplicationContext());
			unregisterConnectivityReceiver();
			getTimeUntilUpdate(UpdateType.STOP, false);
		}
	}
	
	/**
	 * Does nothing unless the subclass enables syncing. Without a position, latitude and longitude
	 * 0 are sent; the category's backup URL is used when set, otherwise the API base.
	 */
	public void syncNearby(boolean enable) {
		if (canSync()) {
			String cid = getCurrentCategory().id;
			double lat = lastLocation == null ? 0 : lastLocation.getLatitude(), lgn = lastLocation == null ? 0
					: lastLocation.getLongitude();
			int dist = getUpdateDistance();
			String backupUrl = category == null || category.backupUrl == null ? FeedUtils.getApiBase()
					: category.backupUrl;
			AppHelper.syncGcmItems(this, cid, lat, lgn, dist, enable, backupUrl);
		}
	}
	
	/**
	 * Sorts one list by distance from lastLocation using the category's date-sort settings, and
	 * does nothing while no position is known. Only the list and category cases record their
	 * anchor, which updateLocation measures against later; news and favorites are re-sorted
	 * together with the list.
	 */
	public void refreshList(ContentType update) {
		if (lastLocation != null) {
			switch (update) {
			case list:
				FeedUtils.sortItems(lastLocation.getLatitude(),
						lastLocation.getLongitude(), getCurrentItems(), category.sortByDate,
						category.sortByDateReverse);
				listLocation = lastLocation;
				break;
			case news:
				FeedUtils.sortItems(lastLocation.getLatitude(),
						lastLocation.getLongitude(), category.news, category.sortByDate, category.sortByDateReverse);
				break;
			case fav:
				FeedUtils.sortItems(lastLocation.getLatitude(),
						lastLocation.getLongitude(), category.favorites, category.sortByDate, category.sortByDateReverse);
				break;
			case category:
				FeedUtils.sortCategories(lastLocation.getLatitude(),
						lastLocation.getLongitude(), getCurrentCategory().categories);
				categoryLocation = lastLocation;
				break;
			default:
				break;
			}
		}
	}
	

	public static interface LocationCallback{
		
	    public void onLocationUpdate(Location location, Boolean inArea);

	}

	private Set<ItemService.LocationCallback> locationListeners = new HashSet<>();


	public GoogleApiClient apiClient;
	
	/**
	 * Duplicates are ignored. The first listener triggers a new location request, which becomes
	 * high accuracy because createLocationRequest now sees a listener.
	 */
	public void addLocationListener(ItemService.LocationCallback listener) {
		if (!locationListeners.contains(listener)) {
			locationListeners.add(listener);
			if (locationListeners.size() == 1) {
				startLocationUpdates();
			}
		}
	}
	
	/**
	 * When the last listener leaves, updates are requested again, and with no listeners
	 * createLocationRequest now builds a no-power request. The last position is saved under the
	 * "_LOC_" keys that restoreLocation reads.
	 */
	public void removeLocationListener(ItemService.LocationCallback listener) {
		locationListeners.remove(listener);
		if (locationListeners.size() == 0) {
			startLocationUpdates();
			if (lastLocation != null) {
				getPreferences().edit().putFloat("_LOC_LAT",
						(float) lastLocation.getLatitude())
						.putFloat("_LOC_LNG", (float) lastLocation.getLongitude())
						.putFloat("_LOC_ACC", lastLocation.getAccuracy())
						.putLong("_LOC_TIME", lastLocation.getTime()).commit();
			}
		}
	}

	/**
	 * The position set here replaces every later fix in onLocationChanged until it is set again,
	 * for example to null.
	 */
	public void setPendingLocation(Location l) {
		pendingLocation = l;
		onLocationChanged(l);
	}
	
	
	/**
	 * Does nothing without fine-location permission. If the client is not yet connected,
	 * ensureApiClient only starts the connection, and onConnected calls back here to make the
	 * request.
	 */
	private void startLocationUpdates() {
		if (!AppHelper.hasPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
		    Analytics.trackEvent(this.getApplicationContext(), "client", "no_permission_fine_location");
			return;
		}

		if (ensureApiClient()) {
	        try {
	            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(),
	                    this);
            }
            catch (IllegalStateException e) {
                // rebuild the client and retry
                try {
                    // On IllegalStateException the client is rebuilt and the request is sent at
                    // once. Errors from this second attempt are ignored, and a new attempt follows
                    // if onConnected fires for the new client.
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                            this);
                    builder.addApi(LocationServices.API);
                    builder.addConnectionCallbacks(this);
                    builder.addOnConnectionFailedListener(this);
                    apiClient = builder.build();
                    apiClient.connect();
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(),
                            this);
                }
                catch (Throwable e2) {
                }
	        }
		}
	}

	/* Called by Location Services when the request to connect the
     * client finishes successfully.
     */
	@Override
	public void onConnected(Bundle bundle) {
		connected = true;
	    startLocationUpdates();
	}

	/**
	 * Drops the client so the next ensureApiClient builds a fresh one.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		apiClient = null;
	}

	Location pendingLocation = null;
	
	@Override
	public void onLocationChanged(Location location) {
		updateLocation(pendingLocation != null ? pendingLocation : location, false);
	}
	
	
	
	/**
	 * With no location listeners the request uses the no-power priority, 90 s interval and 60 s
	 * fastest interval, so it only receives fixes that other apps ask for. With listeners it uses
	 * high accuracy every 10 s, at most every 5 s, and only after 20 m of movement.
	 */
	private LocationRequest createLocationRequest() {
		LocationRequest lq = LocationRequest.create();
		if (locationListeners.size() == 0) {
			lq.setPriority(LocationRequest.PRIORITY_NO_POWER);
			lq.setInterval(90000);
			lq.setFastestInterval(1 * 60000);
			Log.i("ensureFusedRequest", "PRIORITY_NO_POWER");
		}
		else {
			lq.setSmallestDisplacement(20f);
			lq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			lq.setInterval(10000);
			lq.setFastestInterval(5000);
			Log.i("ensureFusedRequest", "PRIORITY_HIGH_ACCURACY");
		}
		return lq;
	}

	/**
	 * Builds the client lazily and starts connecting when it is neither connected nor connecting.
	 * It returns true only if the client was already connected at call time, so callers that act
	 * on true skip work until onConnected.
	 */
	private boolean ensureApiClient() {
		boolean connected = false;
		if (apiClient == null) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
			builder.addApi(LocationServices.API);
			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			apiClient = builder.build();
		}
		connected = apiClient.isConnected();
		if (!connected && !apiClient.isConnecting()) {
			apiClient.connect();
		}
		return connected;
	}

	/**
	 * Processes one position. inArea is true when the category has no sub-categories or when one
	 * contains the point. A fix is accepted when it is at least 20 m from lastLocation, when there
	 * is no lastLocation, or when full is set. Otherwise only lastLocation's timestamp moves
	 * forward. The notification is always redrawn.
	 */
	public void updateLocation(Location loc, boolean full) {
		if (loc == null) {
			return;
		}

		List<Category> sub = category.categories;
		inArea = sub == null || sub.size() == 0 || category.intersect(loc.getLatitude(), loc.getLongitude(), false).size() > 0;
		
		Log.i("onLocationChanged", "" + loc);

		// Starts at 100 so that with no previous position the 20 m test below passes.
		float[] res = new float[] { 100 };
		if (lastLocation != null) {
			Location.distanceBetween(lastLocation.getLatitude(),
					lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude(),
					res);
		}
		if (res[0] >= 20 || full) {
			lastLocation = loc;
			boolean refresh = false;
			// -1 marks that no anchor exists to measure from, which forces the action for that
			// anchor.
			res[0] = -1;
			if (loc != null && categoryLocation != null) {
				Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
						categoryLocation.getLatitude(), categoryLocation.getLongitude(),
						res);
			}
			// Sub-categories are re-sorted when the position is more than 1000 m from where they
			// were last sorted.
			if (res[0] == -1 || res[0] > 1000) {
				refreshList(ContentType.category);
				refresh = true;
			}
			
            res[0] = -1;
            if (loc != null && listLocation != null) {
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                        listLocation.getLatitude(), listLocation.getLongitude(),
                        res);
            }
            // Lists are re-sorted past 1000 m, past 25 m while inside the area, or on a full
            // update. Example: a fix 30 m from listLocation re-sorts only when inArea is TRUE.
            if (res[0] == -1 || res[0] > 1000 || Boolean.TRUE == inArea && res[0] >= 25 || full) {
                refreshList(ContentType.list);
                refreshList(ContentType.fav);
                refreshList(ContentType.news);
                refresh = true;
            }
            
			if (refresh) {
				notifyCategoryChanged(category);
			}
			notifyLocationListeners(loc, inArea);
            res[0] = -1;
            if (loc != null && refreshLocation != null) {
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                        refreshLocation.getLatitude(), refreshLocation.getLongitude(),
                        res);
            }
            // Nearby sync is re-sent once the position is more than getUpdateDistance (20,000 m by
            // default) from the last sync point.
            if (res[0] == -1 || res[0] > getUpdateDistance()) {
                syncNearby(false);
            	refreshLocation = loc;
            }
            res[0] = -1;
            if (loc != null && newsLocation != null) {
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                		newsLocation.getLatitude(), newsLocation.getLongitude(),
                        res);
            }
            // With the default secondary distance of 0, any non-zero move from newsLocation
            // re-sends the sync and moves that anchor.
            if (res[0] == -1 || res[0] > getSecondaryDistance()) {
                syncNearby(false);
            	newsLocation = loc;
            }
		} else if (lastLocation != null && loc != null) {
			lastLocation.setTime(loc.getTime());
		}
 
		updateNotifications();
	}
	
    protected int getSecondaryDistance() {
		return 0;
	}
    
    protected int getUpdateDistance() {
    	return 20 * 1000;
	}

	public Location getLocation() {
		return lastLocation;
	}

	/**
	 * Subclass hook that schedules, reschedules, runs once or stops the remote refresh according
	 * to the type, and returns a delay in milliseconds; onStartCommand compares it with 30,000.
	 */
	public abstract long getTimeUntilUpdate(UpdateType updateType, boolean forceNow);
	
	protected void notifyLocationListeners(Location loc, Boolean inArea) {

		for (ItemService.LocationCallback ca : locationListeners) {
			ca.onLocationUpdate(loc, inArea);
		}
	}

	/**
	 * Drops the failed client so that ensureApiClient can build a new one later.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (apiClient != null) {
			apiClient.disconnect();
		}
		apiClient = null;
	}
	
	protected void notifyCategoryChanged(Category result) {
		for (CategoryListener ca : listeners) {
			ca.onCategoryChanged(result);
		}
	}
	
    protected void notifyCategoryUpdated(Category result, boolean failure) {
        for (CategoryListener ca : listeners) {
            ca.onCategoryUpdated(result, failure);
        }
    }

	protected void notifyRefreshing(boolean success) {
		for (CategoryListener ca : listeners) {
			ca.onRefreshing(success);
		}
	}

	protected void notifyLoadState(boolean inited, boolean hasItems) {
		for (CategoryListener ca : listeners) {
			ca.onLoadState(inited, hasItems);
		}
	}

    /**
     * Messages go through onError with a null failure, not through onMessage.
     */
    protected void notifyMessage(String message) {
        notifyError(message, null);
    }
    
	protected void notifyError(String message, Throwable failure) {
		for (CategoryListener ca : listeners) {
			ca.onError(message, failure);
		}
	}
	
	protected SharedPreferences getPreferences() {
		return AppHelper.getPreferences(this);
	}

    /**
     * Id used for the status notification before Android O; from O onward buildNotification posts
     * it through startForeground with id 10000.
     */
    protected int getNotificationId() {
        return 24700;
    }

    public boolean isItemRemovable() {
		return false;
	}

	public  abstract ContentSource getFormatter();

    public boolean isStartupEnabled() {
        return false;
    }

    protected boolean supportsScreenSplit() {
        return false;
    }
    
    public boolean supportsNotificationBar() {
		return false;
	}
	
    /**
     * Builds the status notification listing up to four item lines, adds refresh and timer actions
     * when they apply, and posts it when the "bar" preference is on: as a foreground notification
     * from Android O onward, otherwise through the notification manager. Widgets are refreshed
     * with the same message and intents whether or not the bar is shown.
     */
    @TargetApi(21)
    protected void buildNotification(Location lastLocation, Category category,
            int id, boolean isPaid, boolean isProgramed, boolean forceRefresh,
            String message, Boolean inArea, ContentSource source, ContentSource.ResourceFormatter formatter, final boolean ringAlarm) {

        Category cat = null;
        if (category.categories.size() > 0) {
            cat = category.categories.get(0);
        }
        boolean hasLast = cat != null && cat.lastUpdate != 0;

        // With no explicit message, the first sub-category's name and the relative time of its
        // last update become the text.
        if (message == null && hasLast) {
            message = (cat != null && cat.name != null ? new String(cat.name) + " " : "")
                    + DistanceFormatter
                            .formatRelativeTime(cat.lastUpdate);
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // The expanded title is set only up to Android M; later versions show the content title
        // instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            style.setBigContentTitle(message);
        }

            List<SpannableStringBuilder> builders = buildItemLines(4,
                    ContentType.notification);
            for (SpannableStringBuilder builder : builders) {
                style.addLine(builder);
            }

        Intent intent = new Intent(Intent.ACTION_MAIN
                + "_" + getAppCategoryId());
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "CHANNEL_ID");
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notif));
            builder.setContentTitle((CharSequence)
                            getResources().getString(
                                    R.string.android_core_closest_items));
            builder.setContentIntent(activity);
            builder.setContentText((CharSequence) message);
            builder.setStyle(style);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setSmallIcon(R.drawable.logo_notif);
            builder.setColor(getResources().getColor(R.color.colorAccent));
        }

        if (hasLast) {
            builder.setWhen(cat.lastUpdate);
        }

        Intent newremote = new Intent("android.intent.action.SERVICE_" + getAppCategoryId());
        newremote.putExtra("REFRESH", true);
        boolean timerStarted = AppHelper.isTimerRunning();
        Intent timerSwitch = new Intent("android.intent.action.SERVICE_" + getAppCategoryId());
        timerSwitch.putExtra("TIMER", timerStarted ? "STOP"
        		: "START");

        // Request codes 2 and 3 keep the start and stop PendingIntents separate, so
        // FLAG_UPDATE_CURRENT does not replace one with the other.
        PendingIntent timerButton = isProgramed ? PendingIntent
                .getService(getApplicationContext(),
                        timerStarted ? 2 : 3,
                        timerSwitch,
                        PendingIntent.FLAG_UPDATE_CURRENT) : null;
                
        // The refresh action appears only for paid users and when the category exposes a refresh.
        PendingIntent refreshButton = !isPaid || !(category.refreshVisible || category.refreshXVisible) ? null : PendingIntent
                .getService(
                        getApplicationContext(),
                        0,
                        newremote,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        if (refreshButton != null) {
            builder.addAction(R.drawable.refresh,
                    this.getString(R.string.android_core_refresh),
                    refreshButton);
        }
        if (timerButton != null) {
            Object[] timerInfo = getTimerInfo();
            String notificationText = (String) timerInfo[0];
            Long elapsed = (Long) timerInfo[1];
            // Alarm alerts fire only on an alarm rebuild while the timer runs and exactly 10
            // minutes remain; with the default "alerttext" of 30 that is 20 minutes after the
            // timer start. The alert flags decide light, vibration and sound as in handleNewItems.
            if (ringAlarm && timerStarted && elapsed == 10) {
                SharedPreferences preferences = getPreferences();
                String optionals = preferences.getString("alerttypes", "" + getAlertTypes());
                boolean useLight = AlertTypesPreference.isFlagSet(optionals, 2);
                boolean useVibrate = AlertTypesPreference.isFlagSet(optionals, 1);
                boolean useSound = AlertTypesPreference.isFlagSet(optionals, 4);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory("alarm");
                }
                if (useLight) {
                    builder.setLights(0xFFFF0000, 1000, 5000);
                }
                if (useVibrate) {
                    builder.setVibrate(new long[] { 0, 4000, 1000, 4000 });
                }
                if (useSound) {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
            builder.addAction(timerStarted ? R.drawable.stop
                    : R.drawable.play, notificationText, timerButton);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManager mgr = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (getPreferences().getBoolean("bar", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(10000, builder.build());
                }
                else {
                    mgr.notify(id, builder.build());
                }
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }
        }
        updateWidgets(message, activity, refreshButton, timerButton);
    }
    
    /**
     * Redraws every placed instance of the widget provider with a fresh RemoteViews each time.
     */
    private void updateWidgets(String message, PendingIntent activity, PendingIntent refreshButton,
            PendingIntent timerButton) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(
                this, Widget.class));
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
            updateWidget(appWidgetId, views, message, activity, refreshButton, timerButton);
            widgetManager.updateAppWidget(appWidgetId, views);
        }
    }

	/**
	 * Widgets on the lock screen, or with equal minimum and maximum heights, keep 4 lines.
	 * Otherwise lines = delta / 4 - 6; for example heights 110 and 250 give 140 / 4 - 6 = 29
	 * lines. A delta under 28 gives zero or fewer lines, so no item lines are built.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void updateWidget(int appWidgetId, RemoteViews views, String message,
			PendingIntent activity, PendingIntent refreshButton, PendingIntent timerButton) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int lines = 4;
		boolean keyguard = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
			keyguard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			int delta = Math.abs(height - maxHeight);
			if (!keyguard && delta != 0) {
				lines = delta / 4 - 6;
			}
		}

		List<SpannableStringBuilder> builders = buildItemLines(lines,
				ContentType.widget);
		fillWidgetViews(views, message, builders, activity, refreshButton,
				timerButton);
    }

    /**
     * Joins the item lines with newlines into the content view, titles it with the message or the
     * default title, and shows each button only when its intent exists. The whole button row is
     * hidden when neither does.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void fillWidgetViews(RemoteViews views, String message, List<SpannableStringBuilder> builders,
			PendingIntent activity, PendingIntent refreshButton, PendingIntent timerButton) {
    	
        boolean timerStarted = AppHelper.isTimerRunning();
		SpannableStringBuilder details = new SpannableStringBuilder();
		String preffix = "";
		for (SpannableStringBuilder sb : builders) {
			details.append(preffix).append(sb);
			preffix = "\n";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			views.setTextViewCompoundDrawables(R.id.refresh, R.drawable.refresh, 0, 0, 0);
			views.setTextViewCompoundDrawables(R.id.timer,
					timerStarted ? R.drawable.stop : R.drawable.play, 0, 0, 0);
		}
		views.setTextViewText(R.id.title, null != message ? message
				: this.getResources().getString(
						R.string.android_core_closest_items));
		views.setTextViewText(R.id.content, details);
		Object[] timerInfo = getTimerInfo();
		views.setTextViewText(R.id.timer, (String) timerInfo[0]);

		views.setOnClickPendingIntent(R.id.content, activity);
		views.setViewVisibility(R.id.buttons, refreshButton == null && timerButton == null ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.refresh, refreshButton == null ? View.GONE : View.VISIBLE);
		if (refreshButton != null) {
			views.setOnClickPendingIntent(R.id.refresh, refreshButton);
		}
		views.setViewVisibility(R.id.timer, timerButton == null ? View.GONE : View.VISIBLE);
		if (timerButton != null) {
			views.setOnClickPendingIntent(R.id.timer, timerButton);
		}
	}

	/**
	 * Returns the timer label and the minutes left: the "alerttext" preference (default 30) minus
	 * whole minutes since the timer started. Example: 12 minutes after the start it gives 30 - 12
	 * = 18. The count is computed even when the timer is not running, and the label uses it only
	 * while it runs.
	 */
	private Object[] getTimerInfo() {
		String notificationText = this.getResources().getString(R.string.android_core_timer);
		long elapsed = Long.parseLong(getPreferences().getString("alerttext", "30"))
				- (System.currentTimeMillis() - AppHelper.timerStart) / 1000 / 60;
        if (AppHelper.isTimerRunning()) {
            notificationText = this.getResources().getString(
                    R.string.android_core_timer_still, elapsed);
        }
		return new Object[] { notificationText, elapsed };
	}

	public Intent shareItem(Item item, String subject) throws IOException {
		List<Item> items = new ArrayList<>();
		items.add(item);
		return shareItems(items, subject);
	}

	/**
	 * Builds a text share intent from the rendered HTML. API 16 and later also receive the HTML
	 * itself. The plain-text copy turns each list item into a new line starting with a guillemet
	 * bullet.
	 */
	@TargetApi(16)
	public Intent shareItems(List<Item> items, String subject) throws IOException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String html = getFormatter().renderItems(ContentType.share, getCurrentCategory(), items, formatter, isPaid())
				.toString();
		if (Build.VERSION.SDK_INT >= 16) {
			intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
		}
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html.replace("<li>", "<br>\u00bb ")).toString());
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		return intent;
	}
	
    /**
     * Builds up to the requested number of display lines from the nearest items. When fewer than
     * half are favorites, favorites from the same sub-category as the first one are swapped in
     * until half are. Each line gets a favorite marker column when any favorite is shown, followed
     * by the item's details.
     */
    protected List<SpannableStringBuilder> buildItemLines(
            int items, ContentType contentType) {
		/*
		 * Find favorites in the same category as the closest item
		 */
        Category firstCategory = null;
        if (category.categories.size() > 0) {
            firstCategory = category.categories.get(0);
        }
		List<SpannableStringBuilder> builders = new ArrayList<>();

		// A negative or zero request yields no lines at all.
		int count = Math.min(items, category.items.size());
		
		List<Item> ditems = new ArrayList<>();
		List<Spanned> titles = new ArrayList<>();
		List<Boolean> isFav = new ArrayList<>();
		int countFav = 0;
		for (int m = 0; m < count; m++) {
			Item itemX = category.items.get(m);
			try {
				Appendable b = getFormatter()
						.renderShort(category, itemX, contentType, formatter);
                // Items the formatter declines to render are skipped, and the window grows by one
                // so the line count is kept while items remain.
                if (b == null) {
					count = Math.min(count + 1, category.items.size());
					continue;
				}
                titles.add(Html.fromHtml(b.toString()));
				ditems.add(itemX);
			} catch (Exception e) {
				// Ignore
			}
			Item itemF = category.getFavorite(itemX.itemId);
			boolean favorite = itemF != null;
			isFav.add(favorite);
			if (favorite) {
				countFav ++;
			}
		}
		// If not enough favorites, add favorites from the same category as the closest item
		if (countFav < items / 2) {
			if (category != null && category.favorites != null) {
				int currentFav = 1;
				for (int i = 0, l = category.favorites.size(); i < l; i++) {
					Item itemF = category.favorites.get(i);
					if (itemF.isMySearch()) {
						continue;
					}
					// currentFav counts favorites examined, so the first countFav favorites,
					// assumed to be among those already shown, are passed over.
					if (currentFav++ > countFav) {
						Item item = category.getItem(itemF.itemId);
						Category itemCategory = category.getCategory(item);
						if (itemCategory != null && firstCategory != null
								&& itemCategory.id.equals(firstCategory.id)) {
								try {
									Appendable b = getFormatter().renderShort(category,
											item, contentType,
											formatter);
									if (ditems.size() < items) {
										titles.add(Html.fromHtml(b.toString()));
										isFav.add(true);
									    ditems.add(item);
									}
									else {
										// Works out to ditems.size() - 2 + countFav, clamped to
										// the last index. With 4 lines and countFav 0 it replaces
										// index 2; with countFav 1 it replaces index 3.
										int index = Math.min(ditems.size() - 1 - (1 - countFav), titles.size() - 1);
										titles.set(index, Html.fromHtml(b.toString()));
										isFav.set(index, true);
										ditems.set(index, item);
									}
								} catch (Exception e) {
									// Ignore
								}
								countFav ++;
								// Stops as soon as half of the requested lines are favorites.
								if (countFav == items / 2) {
									break;
								}
						}
					}
				}
			}
		}
		for (int t = 0; t < ditems.size(); t++) {
			Item itemX = ditems.get(t);
			SpannableStringBuilder b = null;

			if (null != titles.get(t))
				b = new SpannableStringBuilder(titles.get(t));
			
			if (null == b) {
				b = new SpannableStringBuilder();
			}
			
			// Set favorite marker
			if (countFav > 0) {
				b.append(Html.fromHtml(isFav.get(t) ? "\u00a0<b><font color='#FCB524'>@</font></b>" : "<b>\u00a0\u00a0\u00a0\u00a0\u00a0</b>"));
			}
			
			// A separating space is added only when the line already has text.
			b.append(b.toString().length() == 0 ? "" : " ");
			try {
				if (itemX != null) {
					getFormatter()
					.appendDetails(category, itemX, contentType, b,
							formatter);
				}
			} catch (IOException e) {
			}
			builders.add(b);
		}
		return builders;
	}
    
	protected int getNotificationIcon(Item item) {
		return R.drawable.logo_notif;
	}

	protected int getLargeIcon(Item item) {
		return R.drawable.logo_notif;
	}

	protected Uri getSoundUri(List<Item> items) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}

	protected int getAccentColor(List<Item> items) {
		return this.getResources().getColor(R.color.colorAccent);
	}

	protected long[] getVibrationPattern(List<Item> items) {
		return new long[] { 0, 200, 100, 200, 100, 200 };
	}

    /**
     * Every content type currently maps to the single cached category; subclasses can split this
     * by type.
     */
    public Category getCategoryForType(ContentType type) {
        switch (type) {
        case category:
            return category;
        case list:
            return category;
        case news:
            return category;
        case fav:
            return category;
        case notification:
            return category;
        }
        return category;
    }
    
    /**
     * Installs a category and prepares it for display: favorites are loaded first, then every list
     * is sorted. The sorts are skipped while no position is known.
     */
    public void setCategory(Category category) {
    	 this.category = category;
		 loadFavorites();
		 refreshList(ContentType.category);
         refreshList(ContentType.list);
         refreshList(ContentType.fav);
         refreshList(ContentType.news);
    }
    
    /**
     * Unknown types return a new empty list, so changes to it are not kept. For list, news and
     * favorites the live list is returned, and may be null when the category has none.
     */
    public List<Item> getItemsOfType(ContentType type) {
        Category category = getCurrentCategory();
        List<Item> items;
        switch (type) {
        case list:
            items = category.items;
            break;
        case news:
            items = category.news;
            break;
        case fav:
            items = category.favorites;
            break;
        default:
            items = new ArrayList<Item>();
            break;
        }
        return items;
    }

	/**
	 * Maps each single-bit option flag from 1 to 128 to its icon; any other value, including a
	 * combination of flags, gives null.
	 */
	public Integer getOptionIcon(Item item, short option, ContentType type) {
		if (option == 1) {
			return R.drawable.option_1;
		} else if (option == 2) {
			return R.drawable.option_2;
		} else if (option == 4) {
			return R.drawable.option_3;
		} else if (option == 8) {
			return R.drawable.option_4;
		} else if (option == 16) {
			return R.drawable.option_5;
		} else if (option == 32) {
			return R.drawable.option_6;
		} else if (option == 64) {
			return R.drawable.option_7;
		} else if (option == 128) {
			return R.drawable.option_8;
		}
		return null;
	}

	public StringBuilder getOptionText(Item item, short option) {
		return getOptionTextWithPrefix(item, "", option);
	}
	
    /**
     * Looks up the string named "android.core." + prefix + "optionN_s" for a single-bit option. It
     * returns null for other option values or when no such resource exists.
     */
    public StringBuilder getOptionTextWithPrefix(Item item, String prefix, short option) {
        int id = 0;
        if (option == 1) {
            id = getResources().getIdentifier("android.core." + prefix + "option1_s", "string", getPackageName());
        } else if (option == 2) {
            id = getResources().getIdentifier("android.core." + prefix + "option2_s", "string", getPackageName());
        } else if (option == 4) {
            id = getResources().getIdentifier("android.core." + prefix + "option3_s", "string", getPackageName());
        } else if (option == 8) {
            id = getResources().getIdentifier("android.core." + prefix + "option4_s", "string", getPackageName());
        } else if (option == 16) {
            id = getResources().getIdentifier("android.core." + prefix + "option5_s", "string", getPackageName());
        } else if (option == 32) {
            id = getResources().getIdentifier("android.core." + prefix + "option6_s", "string", getPackageName());
        } else if (option == 64) {
            id = getResources().getIdentifier("android.core." + prefix + "option7_s", "string", getPackageName());
        } else if (option == 128) {
            id = getResources().getIdentifier("android.core." + prefix + "option8_s", "string", getPackageName());
        }
        return id == 0 ? null : new StringBuilder(getResources().getString(id));
    }

    /**
     * Defaults to the category's refresh period; handleNewItems marks the cache dirty only when
     * this is 0.
     */
    protected long getCacheDuration() {
		return category.refreshPeriod;
	}

    public boolean shouldResetCache() {
        return true;
    }
	
	/**
	 * Registered only by addListener, for the first listener of a category with a visible refresh
	 * action.
	 */
	private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectivityReceiver, filter);
	}
	
	/**
	 * Stops location updates before disconnecting and ignores the error when the client is in a
	 * state that rejects removal. The field is cleared so the next ensureApiClient starts over.
	 */
	private void disconnectApiClient() {
		if (apiClient != null) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			} catch (IllegalStateException e) {
			}
			if (apiClient.isConnected()) {
				apiClient.disconnect();
			}
			apiClient = null;
		}
	}

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * ignored, so this can be called on every teardown.
     */
    private void unregisterConnectivityReceiver() {
        try {
            this.unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException e) {
        }
	}

	protected boolean isProgrammedActive() {
		return false;
	}
	
    /**
     * When connectivity returns and the device is inside the area, the subclass is asked to
     * reschedule its update; loss-of-connectivity broadcasts are ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                boolean failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                if (Analytics.DEBUG) {
                    Log.d("connectionStateChangedReceiver", "connectivity, failover " + failover + ", reason " + reason);
                }
                if (Boolean.TRUE.equals(inArea)) {
                    getTimeUntilUpdate(UpdateType.RESCHEDULE, false);
                }
            }
        }
    };

    /**
     * Commands passed to getTimeUntilUpdate: RESCHEDULE on the first listener and on regained
     * connectivity, BACKGROUND_ONCE from the REFRESH action, STOP when the last listener leaves;
     * ASAP is not used in this class.
     */
    public enum UpdateType {
        RESCHEDULE,
        ASAP,
        BACKGROUND_ONCE,
        STOP
    }

}
