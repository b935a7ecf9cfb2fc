/*
 * Shows bike-share stations on the map and ties their display to store subscriptions. The store
 * inventory fills inventory, and checkPlayServices turns it into a payment state. That state
 * drives isMapReady, the ads, the header and the upgrade dialog. The station list adapter and the
 * statistics menu load a statistics category in the background and chart its series.
 * refreshUserCount adds a user-count item at the head of the current category's items and
 * sometimes pops a news item. The inventory is only queried after the store helper, created on
 * service connection, reports setup finished.
 */
package calvorix.android.alpha;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.AppHelper;
import android.alpha.core.MapActivity;
import android.alpha.core.map.cluster.ClusterMarkerFactory;
import android.alpha.core.map.cluster.DefaultClusterRenderer;
import android.alpha.core.refresh.ItemService;
import android.alpha.core.util.DistanceFormatter;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.alrovo.view.LayerTileProvider.LayerType;
import com.alrovo.view.LocationMapFragment.MapType;

import common.util.Analytics;
import common.util.billing.StoreHelper;
import common.util.billing.StoreInventory;
import common.util.billing.StoreProduct;
import common.util.billing.StorePurchase;
import common.util.billing.StoreResult;

import app.feed.FeedUtils;
import share.ContentSource;

import calvorix.android.alpha.marker.BikeMarkerFactory;
import calvorix.android.alpha.marker.BikeClusterMarkerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BikeActivity extends MapActivity implements StoreHelper.InventoryListener, StoreHelper.SetupListener, StoreHelper.PurchaseListener {

	@Override
	protected MarkerStyle getMarkerType() {
		return MarkerStyle.NONE;
	}

	@Override
	protected Intent getServiceIntent() {
		return new Intent(getApplicationContext(), BikeService.class);
	}
	
	@Override
	protected boolean isMapReady() {
		// Ready when the purchases resolve to any payment state other than NO_PAYMENT, or when
		// paid or Analytics.unlocked is set.
		return !checkPlayServices().equals(ItemService.NO_PAYMENT) || paid || Analytics.unlocked;
	}	
	
	@Override
	protected AlertDialog showUpgradeDialog() {
		// Returns null until onInventoryLoaded has stored an inventory, so no dialog can show
		// before purchases and prices are known.
		if (inventory == null)
			return null;
		boolean hasCity3 = inventory != null && inventory.hasPurchase("city3");
		boolean hasCity4 = Analytics.unlocked || (inventory != null && inventory.hasPurchase("city4"));
		boolean hasCountry3 = inventory != null && inventory.hasPurchase("country3");
		boolean hasCountry4 = inventory != null && inventory.hasPurchase("country4");
		boolean hasWorld3 = inventory != null && inventory.hasPurchase("world3");
		boolean hasWorld4 = inventory != null && inventory.hasPurchase("world4");
		
		StoreProduct isub_city4 = inventory == null ? null : inventory.getProductDetails("city4");
		StoreProduct isub_country4 = inventory == null ? null : inventory.getProductDetails("country4");
		StoreProduct isub_world4 = inventory == null ? null : inventory.getProductDetails("world4");
		
		final List<Category> categories = service.getCurrentCategory().getCategories();
		
		// Offers are chained: world is shown only without a world purchase; country also needs the
		// world offer; city also needs the country offer. So the list holds world, country plus
		// world, or all three.
		boolean showWorldSub = isub_world4 != null && !hasWorld3 && !hasWorld4;
		boolean showCountrySub = isub_country4 != null && showWorldSub && !hasCountry3 && !hasCountry4;
		boolean showCitySub = isub_city4 != null && showCountrySub && !hasCity3 && !hasCity4;
		
		// build list
		List<CharSequence> currentCategoryStrings = new ArrayList<CharSequence>();
		// The city row label is the first category's name, with " / region" appended when a region
		// is present.
		String local = new String(categories.get(0).name);

		if (categories.get(0).region != null) {
			local += " / " + new String(categories.get(0).region);
		}
		
		if (showCitySub) {
			currentCategoryStrings.add(AppHelper.formatProduct(isub_city4, local));
		}
		if (showCountrySub) {
			currentCategoryStrings.add(AppHelper.formatProduct(isub_country4, FeedUtils.countryNameFromChars(categories.get(0).descriptionChars)));
		}
		if (showWorldSub) {
			currentCategoryStrings.add(AppHelper.formatProduct(isub_world4, null));
		}
		// The dialog layout comes from the superclass; only its list is filled and wired here.
		AlertDialog ret = super.showUpgradeDialog();
		
		ListView list = (ListView) ret.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.list, currentCategoryStrings
				.toArray(new CharSequence[currentCategoryStrings.size()])));
		final boolean cityOk = showCitySub;
		final boolean countryOk = showCountrySub;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String category_id;
				final String subscription_id;
				// Rows keep the order city, country, world. With city shown, row 0 is city and row
				// 1 is country. With only country and world, row 0 is country. Any other row is
				// world.
				if (cityOk && position == 0) {
					category_id = categories.get(0).id;
					subscription_id = "city4";
				} else if ((cityOk && position == 1) || (!cityOk && countryOk && position == 0)) {
					// The country purchase carries the category's descriptionChars as its payload,
					// and city carries the category id. checkPlayServices compares purchase
					// payloads against these same values.
					category_id = new String(categories.get(0).descriptionChars);
					subscription_id = "country4";
				} else {
					category_id = "";
					subscription_id = "world4";
				}
				Analytics.trackEvent(BikeActivity.this, "client", "launch_purchase_" + subscription_id + "_" + category_id);
				// The request code 64000 and the payload category_id go to the store helper with
				// this activity as the purchase listener.
				activityResultHandler.launchPurchaseFlow(BikeActivity.this, subscription_id, 64000, BikeActivity.this, category_id);
			}
		});
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Kept so onPurchaseFinished can dismiss the dialog after a successful purchase.
		purchaseDialog = ret;
		return ret;
	}	
	
	@Override
	protected LayerType[] getMapLayers(boolean initial) {
    	// Unlocked users get the lightening layer in both the initial and the later layer sets.
    	if (Analytics.unlocked) {
    		if (initial)
    			return new LayerType[] { LayerType.none, LayerType.traffic, LayerType.day_terminator, LayerType.air_temp, LayerType.aqicn_aqi, LayerType.rain, LayerType.sea_wind_10meter, LayerType.lightening};
    		else
    			return new LayerType[] { LayerType.none, LayerType.lightening, LayerType.traffic, LayerType.day_terminator };
    	}
    	if (initial)
    		return new LayerType[] { LayerType.none, LayerType.traffic, LayerType.day_terminator, LayerType.air_temp, LayerType.aqicn_aqi, LayerType.rain, LayerType.sea_wind_10meter };
    	else
    		return new LayerType[] { LayerType.none, LayerType.traffic, LayerType.day_terminator };
	}
	
	@Override
    protected void showItemDialog(Item item) {
    	showDialog(1);    	
    }
    
    /**
     * Busy flag for onStatisticsSelected. It is separate from the adapter's own flag of the same
     * name, and it is cleared on the background thread, hence volatile.
     */
    private volatile boolean loading = false;

	@Override
	protected CategoryAdapter newCategoryAdapter() {
		return new ItemListAdapter(this);
	}

	@Override
	protected ClusterMarkerFactory createClusterMarkerFactory() {
		return new BikeClusterMarkerFactory(R.drawable.group_green, R.drawable.group_green);
	}
	
	@Override
	protected DefaultClusterRenderer createMarkerRenderer() {
		return new BikeMarkerFactory(R.drawable.logo);
	}
	
	@Override
	protected Integer getItemIcon(Item item) {
		return R.drawable.directions;
	}

	@Override
    protected MapType[] getMapTypes(boolean initial) {
    	return new MapType[] { MapType.standard_google, MapType.bicycle_google, MapType.bicycle_osm, MapType.satellite, MapType.terrain_google, MapType.terrain_osm };
	}
	
	public class ItemListAdapter extends CategoryAdapter {

		private volatile boolean loading = false;

		public ItemListAdapter(Context context) {
			super(context, service);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			CategoryViewHolder holder = (CategoryViewHolder) view.getTag();

			boolean inactive = false;
			
			// Capacity is a slash-separated string. The row is grey when the text is blank, when
			// the second field is "0", or when it ends in empty fields. Example: "12/0/3" is
			// inactive because split[1] is "0". String.split drops trailing empty fields, so
			// "4/2//" splits to two fields and is caught by the "//" test.
			String text = holder.category.capacity;
			String[] split;
			if (!FeedUtils.isBlank(text) && (split = text.split("/")) != null && split.length > 0) {
				if (split.length == 3 && text.endsWith("/") || split.length == 2 && text.endsWith("//") || split.length > 1 && "0".equals(split[1])) {
					inactive = true;
				}
				holder.subtitle.setTextColor(inactive ? BikeActivity.this.getResources().getColor(R.color.grey) : BikeActivity.this.getResources().getColor(R.color.darkgrey));					
			} else {
				inactive = true;
			}
			
			AppHelper.setImageIf(holder.icon, R.drawable.chart, true);			
			if (!isTablet)
				holder.secondaryView.setVisibility(View.GONE);
			holder.title.setTextColor(inactive ? BikeActivity.this.getResources().getColor(R.color.grey) : BikeActivity.this.getResources().getColor(R.color.darkgrey));
			
			// In debug builds, appends the extra2 percentage from the statistics category. This
			// happens only when that value exceeds 10 and the first count exceeds 500, and both
			// must parse as longs.
			if (Analytics.debug) {
				if (statsCategory != null && holder.category != null) {
					Category nbCat = statsCategory.getCategory(holder.category.id);
					String counts = holder.category.capacity;
					String[] values = counts == null ? new String[0] : counts.split("/");
					if (values.length > 0 && nbCat != null) {
						if (nbCat.extra2 != null && nbCat.extra2.length() > 0 && Long.parseLong(nbCat.extra2) > 10 && values[0].length() > 0 && Long.parseLong(values[0]) > 500) {
							holder.title.setText(holder.title.getText() + " - " + nbCat.extra2 + "%");
						}
					}
				}
			}
			
			return view;
		}

		@Override
		public void loadStatistics(final Category category) {
			// Only one statistics load runs at a time; a second tap just shows a loading toast.
			if (loading) {
				BikeActivity.this.showToast(BikeActivity.this.getString(R.string.android_core_loading));
				return;
			}
			loading = true;
			new AsyncTask<Void, Void, Category>() {
				@Override
				protected Category doInBackground(Void... params) {
					try {
						// The statistics category id is the first category's id with "SX"
						// appended. The result is kept in statsCategory so getView can read it
						// later.
						statsCategory = AppHelper.loadCategory(BikeActivity.this, service.getCurrentCategory(),
								service.getCurrentCategory().getCategories().get(0).id + "SX", isMapReady(), 1800000L);
						return statsCategory.getCategory(category.id);
					} catch (Throwable e) {
						Log.e("xButtonClick", "", e);
						BikeActivity.this.showError(BikeActivity.this.getResources().getString(R.string.android_core_not_connected), null);
					} finally {
						// Cleared in finally so a failed load does not block later requests.
						loading = false;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Category cat) {
					if (cat == null) {
						return;
					}
					// Inverts the series against its peak. maxUsers starts from descriptionChars
					// (or 0) and rises to the largest rounded sample, and each sample becomes
					// maxUsers minus itself. Example: descriptionChars "10" and samples [3, 12]
					// give a peak of 12 and a chart of [9, 0].
					Double[] users = FeedUtils.toDoubleArray(cat.extra3);
					Long maxUsers = cat.descriptionChars == null ? Long.valueOf(0) : Long.parseLong(new String(cat.descriptionChars));
					for (int i = 0; i < users.length; i++) {
						maxUsers = Math.max(maxUsers, Math.round(users[i]));
					}

					for (int i = 0; i < users.length; i++) {
						users[i] = maxUsers - users[i];
					}
					BikeActivity.this.showChart(BikeActivity.this.getResources().getString(R.string.android_core_users), null, users, cat.lastUpdate, 0.5f);
					Analytics.trackEvent(BikeActivity.this, "client", "stats_category");
				}				
			}.execute();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Clears the static flag during the superclass call and restores it afterwards. That
		// leaves the original value for onInventoryLoaded, which can then show the upgrade dialog
		// once purchases are known.
		boolean showUpgrade = MapActivity.showUpgradeOnConnect;
		MapActivity.showUpgradeOnConnect = false;
		super.onServiceConnected(name, binder);
		MapActivity.showUpgradeOnConnect = showUpgrade;
		
		// Any earlier helper is disposed before a new one is created, so each connection starts
		// one store setup.
		if (activityResultHandler != null) {
			activityResultHandler.dispose();
		}
		activityResultHandler = new StoreHelper(this, getResources().getString(R.string.play_public_key));
		activityResultHandler.startSetup(this);
	}
	
	@Override
	public void refreshUserCount(final boolean syncredundant, boolean loadXml) {
		super.refreshUserCount(syncredundant, loadXml);
		Category category = service.getCurrentCategory().getCategories().get(0);
		String[] split = category == null || category.capacity == null ? null : category.capacity.split("/");
		// Needs at least two capacity fields and an unpaused activity; a non-numeric field ends
		// silently in the NumberFormatException catch.
		if (ItemService.inArea && split != null && split.length > 1 && !paused) {
			try {
				long totalCapacity = Long.parseLong(split[0]);
				long availableCapacity = Long.parseLong(split[1]);
				// Users are the total minus the available count. Example: "20/5" gives 15.
				long realCapacity = totalCapacity - availableCapacity;
				final String usersText = String.format(getString(R.string.android_core_nbusers),
						realCapacity);
				int previousItemCount = service.category.items.size();
				// lastUpdate is in milliseconds. Data older than 20 minutes shows the busy message
				// instead of any item.
				if (category.lastUpdate + 20 * 60 * 1000 < System.currentTimeMillis()) {
					showMessage(getString(R.string.android_core_busy_no_panic), true);
				} else {
					boolean handled = false;
					final double rand = Math.random();
					boolean hasItems = category.news != null && category.news.size() > 0;
					// About one call in five, when someone is using bikes, the user count is shown
					// and stored as an "NBUSERS" item.
					if (rand < 0.2 && realCapacity > 0) {
						final int NBUSERS_POS = 0;
						Item item = new Item();
						item.title = usersText.toCharArray();
						item.itemId = "NBUSERS";
						showInfoItem(item);
						// update nb users/available capacity
						int position = NBUSERS_POS;
						// An empty list, or one whose first item is not "NBUSERS", gets the item
						// inserted at index 0. Otherwise the existing head entry is replaced:
						// index 0 normally, index 1 when the second item is also "NBUSERS".
						if (service.category.items.size() == 0) {
							service.category.items.add(NBUSERS_POS, item);
						} else if (service.category.items.size() > position && !"NBUSERS".equals(service.category.items.get(position++).itemId)) {
							service.category.items.add(NBUSERS_POS, item);
						} else if (service.category.items.size() > position && !"NBUSERS".equals(service.category.items.get(position++).itemId)) {
							service.category.items.set(NBUSERS_POS, item);
						} else {
							service.category.items.set(position - 1, item);
						}
						handled = true;
					}

					// Only when no user count was shown and rand exceeds 0.7. The newest news item
					// shows if created (in seconds) is within 48 hours; an older one shows only
					// when rand exceeds 0.85.
					if (!handled && rand > 0.7 && hasItems) {
						Item lastUpdatedItem = category.news.get(0);
						boolean recent = System.currentTimeMillis() - lastUpdatedItem.created * 1000L < 48 * 60 * 60 * 1000;
						if (recent || !recent && rand > 0.85) {
							showInfoItem(category.news.get(0));
						}
					}
					
					if (service != null && service.category != null) {
						// A changed item count marks the items dirty and rebuilds the menu.
						if (service.category.items.size() != previousItemCount) {
							ItemService.itemsDirty = true;
							refreshMenu();
						}
					}
				}
			} catch (NumberFormatException e) {
			}
		}
	}
	
	@Override
	public void onLocationUpdate(Location loc, Boolean changed) {
		super.onLocationUpdate(loc, changed);
		// Recomputed on each location update because city and country purchases depend on the
		// current category.
		service.setPaymentState(checkPlayServices());
	}
	
	@Override
	protected boolean shouldShowItem(Item item, ContentSource.ContentType type) {
		return false;
	}

	@Override
	protected void addContextMenuItems(PopupMenu popupMenu, Category categ, Category metaCateg, Item item, boolean focus) {
		// The statistic entry, menu id 100, is added only for items that belong to categ.
		boolean itemSet = item != null && item.itemId != null && categ.getItem(item.itemId) != null;
		if (itemSet) {
			isMapReady();
		}
		if (itemSet) {
			popupMenu.getMenu().add(0, 100, 0, getResources().getString(R.string.android_core_statistic))
			.setIcon(R.drawable.chart);
		}	
		super.addContextMenuItems(popupMenu, categ, metaCateg, item, focus);
		
	}

	
	@Override
	protected void updateStationInfo(Category categ, Category metaCateg, Item foundItem, boolean focus, boolean set) {
		super.updateStationInfo(categ, metaCateg, foundItem, focus, set);
		// modified is in seconds. A zero value or the user's own search hides the last-update
		// line.
		String text = foundItem.modified == 0 || foundItem.isMySearch()? null : getResources().getString(R.string.android_core_last_update_station, DistanceFormatter.formatRelativeTime(foundItem.modified * 1000L));
		AppHelper.setTextOrHide(bottomPanel.details, text);
	}	
	
	@Override
	protected boolean onStatisticsSelected(MenuItem item, final Item selectedItem) {
		boolean stats = super.onStatisticsSelected(item, selectedItem);
		// Runs only when the superclass did not handle the selection, and then always reports it
		// as handled.
		if (!stats) {
			if (loading) {
				showToast(BikeActivity.this.getString(R.string.android_core_loading));
				return false;
			}
			loading = true;
			new AsyncTask<Void, Void, Category>() {
				@Override
				protected Category doInBackground(Void... params) {
					try {
						return AppHelper.loadCategory(BikeActivity.this, service.getCurrentCategory(),
								service.getCurrentCategory().getCategory(selectedItem).id + "SX", isMapReady(), 1800000L);
					} catch (Throwable e) {
						Log.e("xButtonClick", "", e);
						showError(getResources().getString(R.string.android_core_not_connected), null);
					} finally {
						loading = false;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Category statsCat) {
					// The chart uses the item open in the bottom panel when the load completes,
					// which may differ from selectedItem. Results are dropped when no item is open
					// or the item is missing from the statistics.
					Item currentItem = BikeActivity.this.bottomPanel.marker.item;
					if (statsCat == null || currentItem == null) {
						return;
					}
					Item foundItem = statsCat.getItem(currentItem.itemId);
					if (foundItem == null) {
						return;
					}
					Double sparkDouble = foundItem.other == null ? null : Double.valueOf(Double.parseDouble(new String(foundItem.other)));
					showChart(getResources().getString(R.string.android_core_occupy), sparkDouble,
							FeedUtils.toDoubleArray(foundItem.extra == null? null : new String(foundItem.extra)), statsCat.lastUpdate, 0.5f);
					Analytics.trackEvent(BikeActivity.this, "client", "stats_station");
				}				
			}.execute();
			stats = true;
		}
		return stats;
	}	

	@Override
	protected boolean supportsStatistics() {
		return true;
	}	

	/**
	 * All six subscription SKUs queried from the store; "3" and "4" variants are both honoured by
	 * checkPlayServices.
	 */
	private static final String[] skus = { "city3", "country3", "world3", "city4", "country4", "world4" };
	private StoreInventory inventory;
	private Category statsCategory = null;
	private android.app.AlertDialog purchaseDialog = null;

	@Override
	public void onInventoryLoaded(StoreResult result, StoreInventory inventory) {
		// On failure the old inventory is kept, so the payment state still comes from the saved
		// preference or earlier purchases.
		if (result.isFailure())
			return;
		this.inventory = inventory;
		service.setPaymentState(checkPlayServices());
		if (MapActivity.showUpgradeOnConnect) {
			showUpgradeDialog();
			MapActivity.showUpgradeOnConnect = false;
		}
	}

	@Override
	public void onIabSetupFinished(StoreResult result) {
		if (activityResultHandler != null && result.isSuccess()) {
			// Skips the query while the helper reports another asynchronous operation in progress.
			if (!activityResultHandler.asyncInProgress) {
				try {
					activityResultHandler.queryInventoryAsync(true, Arrays.asList(skus), this);
				} catch (Throwable e) {
					Log.e("onIabSetupFinished", "onIabSetupFinished", e);
				}
			}
		}
	}


	@Override
	public void onPurchaseFinished(StoreResult result, StorePurchase purchase) {
		if (result.isSuccess()) {
			// Re-queries the inventory so onInventoryLoaded recomputes the payment state with the
			// new purchase.
			activityResultHandler.queryInventoryAsync(true, Arrays.asList(skus), this);
			if (purchaseDialog != null) {
				purchaseDialog.dismiss();
				purchaseDialog = null;
			}
		}
	}

	private String checkPlayServices() {
		if (inventory == null) {
			// Before any inventory arrives, the payment state saved under "_PAYMENT" is used, with
			// NO_PAYMENT as the default.
			return getPrefs().getString("_PAYMENT", ItemService.NO_PAYMENT);
		}
		boolean city4 = inventory != null && inventory.hasPurchase("city4");
		boolean city3 = inventory != null && inventory.hasPurchase("city3");
		boolean country4 = inventory != null && inventory.hasPurchase("country4");
		boolean country3 = inventory != null && inventory.hasPurchase("country3");
		boolean world4 = inventory != null && inventory.hasPurchase("world4");
		boolean world3 = inventory != null && inventory.hasPurchase("world3");
		Category currentCategory = service.getCurrentCategory().categories.get(0);
		// Country purchases count only when their payload equals the current category's
		// descriptionChars. City purchases count when their payload is blank or equals the
		// category id, and city4 also counts when Analytics.unlocked is set.
		boolean country4Ok = country4 && inventory.getPurchase("country4").getDeveloperPayload().equals(new String(currentCategory.descriptionChars));
		boolean country3Ok = country3 && inventory.getPurchase("country3").getDeveloperPayload().equals(new String(currentCategory.descriptionChars));
		boolean city4Ok = Analytics.unlocked
				|| (city4 && (FeedUtils.isBlank(inventory.getPurchase("city4").getDeveloperPayload()) || inventory.getPurchase("city4").getDeveloperPayload().equals(currentCategory.id)));
		boolean city3Ok = city3 && (FeedUtils.isBlank(inventory.getPurchase("city3").getDeveloperPayload()) || inventory.getPurchase("city3").getDeveloperPayload().equals(currentCategory.id));
		String paymentStatus;

		// The first match wins, in the order world, country, city, with "3" checked before "4" at
		// each level.
		if (world3) {
			paymentStatus = "world3";
		} else if (world4) {
			paymentStatus = "world4";
		} else if (country3Ok) {
			paymentStatus = "country3";
		} else if (country4Ok) {
			paymentStatus = "country4";
		} else if (city3Ok) {
			paymentStatus = "city3";
		} else if (city4Ok) {
			paymentStatus = "city4";
		} else {
			paymentStatus = ItemService.NO_PAYMENT;
		}

		return paymentStatus;
	}

	@Override
	public void onMessage(String message) {
		super.onMessage(message);
		// Ads show while the map is not ready, and the header hides only for world subscriptions.
		setupAds(!isMapReady());
		setHeaderVisible(clearImageCaches());
	}
	
	private boolean clearImageCaches() {			
		String payment = checkPlayServices();
		return !"world3".equals(payment) && !"world4".equals(payment);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.activityResultHandler != null) {
			StoreHelper helper = this.activityResultHandler;
			// The field is cleared before dispose, so later callbacks see no helper.
			this.activityResultHandler = null;
			helper.dispose();
		}		
	}

}
