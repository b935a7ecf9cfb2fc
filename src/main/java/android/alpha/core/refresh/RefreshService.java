/*
 * Keeps a category's data current through two timed refresh paths that share one java.util.Timer.
 * The main path fetches a new main category, carries favorites over into it and swaps it in. The
 * "X" path fetches a label string that sets per-item labels, durations and category status, and
 * may also reload RSS news. Each path has its own TimerTask field, loading flag and refreshed
 * flag, and reads its last-update time from preferences ("update" or "updateX"). onCreate creates
 * the timer and schedules both paths; onDestroy cancels the main task and the timer.
 */
package android.alpha.core.refresh;

import app.feed.FeedUtils;

import share.ContentSource;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.R;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import app.feed.FeedException;

import common.util.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the data calls this class relies on, such as fetchCategories and
 * getDistanceLabel, while this class decides when those calls run.
 */
public abstract class RefreshService extends ItemService {
	/**
	 * Set after the first main refresh that succeeds; until then, any update type can schedule a
	 * main task.
	 */
	protected boolean refreshed;
	/**
	 * Set after the first X refresh that produces labels; until then, any update type can schedule
	 * an X task.
	 */
	protected boolean refreshedX;
	/**
	 * Created in onCreate and set to null in onDestroy, so scheduling calls made after destruction
	 * build a task but never start it.
	 */
	private Timer timer;
	/**
	 * True while a main task is fetching; scheduleRefresh then returns 0 and does not schedule
	 * anything.
	 */
	protected boolean loading;
	protected boolean loadingX;
	/**
	 * The pending main task, kept so a later call can keep it or cancel and replace it.
	 */
	private TimerTask refreshTask;
	private TimerTask refreshXTask;

	private boolean isPersistentRefresh() {
		return category != null && category.persistentRefresh;
	}

	private boolean isPersistentRefreshX() {
		return category != null && category.persistentRefreshX;
	}

	/**
	 * A missing category counts as Wi-Fi only, so refreshes then also need
	 * Analytics.isRefreshAllowed.
	 */
	private boolean isOnlyWifi() {
		return category == null || category.onlyWifiFlag;
	}

	/**
	 * Returns the delay in ms before the main task runs, 0 while a load is running, or
	 * Long.MAX_VALUE when stopped or when no new task is scheduled. A task is scheduled only when
	 * cacheDuration is positive.
	 */
	private long scheduleRefresh(final UpdateType updateType, final boolean notify) {
		long delayMS = 0;
		final long cacheDuration = getCacheDuration();
		if (updateType == UpdateType.STOP) {
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
			return Long.MAX_VALUE;
		} else if (loading) {
			if (notify) {
				notifyMessage(getResources().getString(R.string.android_core_loading) + " ... " + getResources().getString(R.string.android_core_please_wait));
			}
			return delayMS;
		} else if ((refreshed == false || updateType == UpdateType.ASAP ||
				updateType == UpdateType.RESCHEDULE || updateType == UpdateType.BACKGROUND_ONCE) && cacheDuration > 0) {
			// Falls back to the install date, then to 0. A value of 0 makes diff larger than any
			// period, so the delay becomes the minimum 250 ms.
			long lastUpdate = getPreferences().getLong("update", getPreferences().getLong("_INSTALL_DATE", 0));
			long diff = System.currentTimeMillis() - lastUpdate;
			if (updateType == UpdateType.ASAP) {
				delayMS = 0;
			} else {
				// Example: with a 600000 ms period and a last update 200000 ms ago, the delay is
				// 400000 and becomes 400250 after the margin below. Any diff at or past the period
				// gives 0.
				delayMS = cacheDuration - Math.min(diff, cacheDuration);
			}
			delayMS += 250;
			// Exactly 250 means "due now". A pending task is replaced only then; otherwise the
			// existing schedule stays and the computed delay is still returned.
			if (refreshTask == null || delayMS == 250) {
				if (refreshTask != null) {
					refreshTask.cancel();
				}
				refreshTask = new TimerTask() {
					@Override
					public void run() {
						try {
							if (!Analytics.isOnline(RefreshService.this)) {
								if (Analytics.debug) {
									Log.d("scheduleRefresh", "not online");
								}
								if (notify) {
									notifyMessage(getResources().getString(R.string.android_core_not_connected));
								}
							} else {
								if (category.refreshOnlyInArea) {
									// Outside the area, a refresh is skipped while the last update
									// is less than five periods old.
									if (!inArea && System.currentTimeMillis() - getPreferences().getLong("update", 0l) < getCacheDuration() * 5) {
										Log.i("scheduleRefresh", "fareaway, skip refresh");
										return;
									}
								}
								// Wi-Fi-only categories need Analytics.isRefreshAllowed, and
								// smart-refresh categories need at least one listener.
								boolean accepted = !isOnlyWifi() || isOnlyWifi() && Analytics.isRefreshAllowed(RefreshService.this);
								boolean listenersAccepted = !category.smartRefreshFlag || category.smartRefreshFlag && getListeners().size() > 0;

								accepted &= listenersAccepted;
								// ASAP and BACKGROUND_ONCE runs ignore both of those checks.
								if (accepted || updateType == UpdateType.ASAP || updateType == UpdateType.BACKGROUND_ONCE) {
									boolean periodChanged = false;
									try {
										loading = true;
										long start = System.currentTimeMillis();
										Location myLoc = getLocation();
										// Without a known location, 0,0 is passed as the
										// coordinates.
										String smartIds[] = category.getSmartIds(myLoc == null ? 0 : myLoc.getLatitude(), myLoc == null ? 0 : myLoc.getLongitude());
										Log.i("scheduleRefresh", "Refresh datas, " + Arrays.toString(smartIds));
										notifyRefreshing(notify);
										Category mainCat = category;
										// The first category returned becomes the new main
										// category; an optional second one is stored as changes.
										List<Category> cats = fetchCategories(null, mainCat, updateType, smartIds);
										if (cats != null && cats.size() > 0) {
											Category mainCat2 = cats.get(0);
											final ArrayList<Item> favs = new ArrayList<Item>();
											mainCat2.favorites = favs;
											if (mainCat.favorites != null) {
												// Each old favorite is replaced by the fresh item
												// with the same itemId when one exists, so favorites
												// survive the refresh. The old list is copied before
												// it is iterated.
												for (Item fav : new ArrayList<Item>(mainCat.favorites)) {
													Item favItem = mainCat2.getItem(fav.itemId);
													mainCat2.favorites.add(favItem != null ? favItem : fav);
												}
											}
											mainCat2.buildFavoritesCache();
											final int size = mainCat2.favorites.size();
											Item[] items = mainCat2.favorites.toArray(new Item[size]);
											// Copies extra from the old items onto the favorites
											// so labels set by the X path are not lost before the
											// next X run.
											for (int i = 0; i < size; i++) {
												Item item = items[i];
												Item item2 = mainCat.getItem(item.itemId);
												if (item2 != null) {
													item.extra = item2.extra;
												}
											}
											if (refreshTask != null) {
												// The new period is compared before setCategory. On
												// a change, the task is dropped here and rebuilt
												// after the finally block by the RESCHEDULE call,
												// which then uses the new period.
												if (mainCat2.refreshPeriod != getCacheDuration()) {
													refreshTask.cancel();
													refreshTask = null;
													periodChanged = true;
													Analytics.trackEvent(RefreshService.this, "client", "rescheduled to " + mainCat2.refreshPeriod);
												}
											}
											setCategory(mainCat2);
											if (cats.size() > 1) {
												changes = cats.get(1);
											}
											long duration = System.currentTimeMillis() - start;
											notifyCategoryChanged(mainCat2);
											Analytics.trackEvent(RefreshService.this, "server", "refresh", duration / 1000);
											updateNotifications();
											// The "update" timestamp is written only when
											// categories were returned.
											getPreferences().edit().putLong("update", System.currentTimeMillis()).commit();
											Log.i("scheduleRefresh", "Refreshed in " + duration / 1000 + " secondes");
											refreshed = true;
											itemsDirty = true;
											storeItems();
										}
									} catch (FeedException e) {
										notifyError(e.getMessage(), null);
									} catch (IOException e) {
										Log.e("scheduleRefresh", "", e);
										notifyError(getResources().getString(R.string.android_core_not_connected), null);
									} catch (Throwable e) {
										Log.e("scheduleRefresh", "", e);
										notifyError(null, e);
									} finally {
										// Runs on success and on failure, so a failed fetch never
										// leaves loading stuck at true.
										notifyLoadState(notify, false);
										loading = false;
									}
									if (periodChanged) {
										scheduleRefresh(UpdateType.RESCHEDULE, false);
									}
								}
							}
							// Outside the area, "update" is also written when no refresh happened,
							// so the five-period skip check above applies to later runs.
							if (category.refreshOnlyInArea && !inArea) {
								getPreferences().edit().putLong("update", System.currentTimeMillis()).commit();
							}
						} catch (Throwable e) {
							// Catches everything, because an exception escaping run() would cancel
							// the shared Timer and stop both paths.
							Analytics.reportError(RefreshService.this, e, false);
						}
					}
				};
				if (timer != null) {
					Log.i("scheduleRefresh", "next start " + DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + delayMS) + ", last " + DateUtils.getRelativeTimeSpanString(lastUpdate));
					startTimer(timer, refreshTask, delayMS, cacheDuration, updateType);
				}
				return delayMS;
			}
		}
		return Long.MAX_VALUE;
	}

	/**
	 * Get if the last main refresh is Running
	 * 
	 * @return true of false
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Get if the last secondary refresh is Running
	 * 
	 * @return true of false
	 */
	public boolean isLoadingX() {
		return loadingX;
	}

	/**
	 * Overridable hook that loads the RSS items from the category's rssUrl.
	 */
	protected List<Item> fetchRssItems(final Category cat) throws IOException {
		return FeedUtils.fetchItems(cat.rssUrl);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		timer = new Timer();
		// A category with no items and no changes counts as a first start, so both paths run at
		// once instead of waiting for the remaining period.
		boolean firstTime = category.getItems().size() == 0 && changes == null;
		scheduleRefresh(firstTime ? UpdateType.ASAP : UpdateType.RESCHEDULE, false);
		scheduleRefreshXDefault(firstTime ? UpdateType.ASAP : UpdateType.RESCHEDULE, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		// timer is cleared before it is cancelled, so tasks that finish later and reschedule see
		// null instead of scheduling on a cancelled Timer, which throws IllegalStateException.
		final Timer _timer = timer;
		timer = null;
		_timer.cancel();
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// The service asks to be restarted if either path is marked persistent.
		return isPersistentRefresh() || isPersistentRefreshX() ? START_STICKY : START_NOT_STICKY;
	}

	@Override
	public long getTimeUntilUpdate(UpdateType updateType, boolean notify) {
		// Both paths are scheduled, and the sooner of the two delays is returned.
		return Math.min(scheduleRefresh(updateType, notify), scheduleRefreshXDefault(updateType, notify));
	}

	public long scheduleRefreshXDefault(final UpdateType updateType, final boolean notify) {
		return scheduleRefreshX(updateType, null, notify, null);
	}

	private void startTimer(Timer timer, TimerTask timerTask, long delay, long duration, UpdateType updateType) {
		if (timer != null) {
			// A BACKGROUND_ONCE request with no listeners runs a single time; every other task
			// repeats at a fixed delay of one period.
			if (updateType == UpdateType.BACKGROUND_ONCE && getListeners().size() == 0) {
				timer.schedule(timerTask, delay);
			} else {
				timer.schedule(timerTask, delay, duration);
			}
		}
	}

	/**
	 * Works like scheduleRefresh but uses refreshXPeriod and "updateX". fixedLoc and extras affect
	 * only the label request, and a BACKGROUND_ONCE request always replaces the pending task.
	 */
	public long scheduleRefreshX(final UpdateType updateType, final Location fixedLoc, final boolean notify, final Object extras) {
		long delayMS = 0;
		final long cacheDuration = category.refreshXPeriod;
		if (updateType == UpdateType.STOP) {
			if (refreshXTask != null) {
				refreshXTask.cancel();
				refreshXTask = null;
			}
			return Long.MAX_VALUE;
		} else if (loadingX) {
			String msg = getResources().getString(R.string.android_core_loading) + " ... ";
			if (notify) {
				notifyMessage(msg + getResources().getString(R.string.android_core_please_wait));
			}
			// The loading notification is shown even when notify is false.
			showNotification(true, msg);
			return delayMS;
		} else if ((refreshedX == false || updateType == UpdateType.ASAP ||
				updateType == UpdateType.RESCHEDULE || updateType == UpdateType.BACKGROUND_ONCE) && cacheDuration > 0) {
			long lastUpdate = getPreferences().getLong("updateX", 0);
			long now = System.currentTimeMillis();
			if (category != null) {
				// When in the area after an earlier X refresh, timing is based on the
				// server-reported category.lastUpdate plus 5 s instead of the stored local time.
				if (inArea == Boolean.TRUE && refreshedX) {
					if (Analytics.debug) {
						Log.d("scheduleRefreshX", new Date(category.lastUpdate) + " instead of " + new Date(lastUpdate));
					}
					lastUpdate = category.lastUpdate + 5000L;
				}
			}
			// Example: with a 60000 ms period and a last update 50000 ms ago, diff is 10000 and
			// the delay is 10250 ms. A due or overdue update gives 250.
			long diff = updateType == UpdateType.ASAP ? 0 : Math.max(lastUpdate + cacheDuration - now, 0);
			delayMS = diff + 250;
			if (refreshXTask == null || delayMS == 250 || updateType == UpdateType.BACKGROUND_ONCE) {
				if (refreshXTask != null) {
					refreshXTask.cancel();
				}
				refreshXTask = new TimerTask() {
					@Override
					public void run() {
						boolean ok = false;
						try {
							// Set at the start of every run, before the online check, so skipped
							// runs also update it.
							lastUpdateTime = System.currentTimeMillis();

							if (!Analytics.isOnline(RefreshService.this)) {
								if (Analytics.debug) {
									Log.d("scheduleRefreshX", "not online");
								}
								String msg = getResources().getString(R.string.android_core_not_connected);
								if (notify) {
									notifyMessage(msg);
								}
								showNotification(false, msg);
								return;
							}
							final long lastUpdate = getPreferences().getLong("updateX", 0);
							// A history of less than 20 periods allows an out-of-area run to be
							// skipped. A stored value of 0, meaning no earlier X refresh, never
							// allows a skip.
							final boolean shouldSaveCredit = System.currentTimeMillis() - lastUpdate < category.refreshXPeriod * 20;
							if (category.refreshXOnlyInArea) {
								if (!inArea && shouldSaveCredit && lastUpdate != 0) {
									Log.i("scheduleRefreshX", "fareaway, skip refresh, delta: " + (System.currentTimeMillis() - lastUpdate) / 1000 + " secs, threshold: "
											+ category.refreshXPeriod * 10 / 1000 + " sec");
									return;
								}
							}
							boolean accepted = !isOnlyWifi() || isOnlyWifi() && Analytics.isRefreshAllowed(RefreshService.this);
							boolean listenersAccepted = !category.smartRefreshXFlag || category.smartRefreshXFlag && getListeners().size() > 0;

							accepted &= listenersAccepted;
							if (!accepted && updateType != UpdateType.ASAP && updateType != UpdateType.BACKGROUND_ONCE) {
								return;
							}

							long start = 0;
							try {
								start = System.currentTimeMillis();
								// solveConflict is passed to getSmartXIds and is true for
								// per-category smart refresh or when in the area after an earlier
								// update.
								final boolean solveConflict = category.isSmartRefreshXByCat() || inArea && lastUpdate != 0;
								Location myLoc = getLocation();
								final String[] smartIds = category.getSmartXIds(myLoc == null ? 0.0 : myLoc.getLatitude(), myLoc == null ? 0.0 : myLoc.getLongitude(), solveConflict);
								// When there are no ids, the run returns before loadingX is set,
								// though the finally block still reports the load state.
								if (smartIds.length <= 0) {
									return;
								}
								if (Analytics.debug) {
									Log.d("scheduleRefreshX", "Refresh datas X, " + Arrays.toString(smartIds));
								}
								loadingX = true;
								showNotification(true, getResources().getString(R.string.android_core_loading) + " ... ");
								notifyRefreshing(notify);
								// fixedLoc replaces the location only for the label request; the
								// ids were already chosen with the device location.
								if (fixedLoc != null) {
									myLoc = fixedLoc;
								}
								String res = getDistanceLabel(myLoc == null ? 0.0 : myLoc.getLatitude(),
										myLoc == null ? 0.0 : myLoc.getLongitude(), extras, smartIds);
								if (res != null) {
									Map<String, String> lblsMap = new HashMap<String, String>();
									Map<String, Long> lblsDurMap = new HashMap<String, Long>();
									// each entry: "catId_updateTime[_status[_detail]];key|label[|duration];..."
									for (String values : res.split(",")) {
										// Example: "A_1000_ok;7|5 min|300" gives category A with
										// lastUpdate 1000 and status ok, and maps key "A7" to
										// label "5 min" with duration 300.
										String strValues[] = values.split(";");
										String catInfos[] = strValues[0].split("_");
										String catId = catInfos[0];
										Category updatedCat = category.getCategory(catId);
										// An id that getCategory does not find may be the main
										// category itself; its lastUpdate is then set even when
										// the entry has no parts after ';'.
										if (updatedCat == null && catId.equals(category.id)) {
											updatedCat = category;
											updatedCat.lastUpdate = Long.parseLong(catInfos[1]);
										}
										if (updatedCat == null) {
											Log.d("scheduleRefreshX", "Category '" + catId + "' not found in main list");
										} else {
											if (strValues.length > 1) {
												updatedCat.lastUpdate = Long.parseLong(catInfos[1]);
											}
											// Status and detail are reset to null when the entry
											// does not carry them.
											updatedCat.status = catInfos.length > 2 ? catInfos[2] : null;
											updatedCat.statusDetail = catInfos.length > 3 ? catInfos[3] : null;
										}
										for (int i = 1; i < strValues.length; i++) {
											String info = strValues[i];
											String strValInfos[] = info.split("\\|");
											// A part without '|' is the category's info text and
											// is not stored in the maps.
											if (strValInfos.length == 1) {
												if (updatedCat != null) {
													updatedCat.info = strValInfos[0];
												}
												continue;
											}
											String val = strValInfos[1];
											// The key is the category id joined to the part's key,
											// and it is matched against item.itemId below.
											lblsMap.put(catId + strValInfos[0], val);
											lblsDurMap.put(catId + strValInfos[0], strValInfos.length > 2 ? Long.parseLong(strValInfos[2]) : 0);
										}
									}
									// Items with no match keep their previous extra and duration.
									for (Item item : category.getItems()) {
										String distanceLabel = lblsMap.get(item.itemId);
										if (distanceLabel != null) {
											item.extra = distanceLabel.toCharArray();
										}
										Long dur = lblsDurMap.get(item.itemId);
										if (dur != null) {
											item.duration = dur;
										}
									}
									long duration = System.currentTimeMillis() - start;

									final long lastUpdateRSS = getPreferences().getLong("updateRSS", 0);
									// RSS comes from the first subcategory if it has an rssUrl,
									// and otherwise from the main category.
									Category rssCategory = category.categories == null || category.categories.isEmpty() ? null : category.categories.get(0);
									if (rssCategory == null || rssCategory.rssUrl == null) {
										rssCategory = category;
									}
									// RSS is reloaded only after rssRefreshPeriod has passed since
									// the "updateRSS" time.
									if (rssCategory != null && rssCategory.rssUrl != null && (System.currentTimeMillis() - lastUpdateRSS) >= rssCategory.rssRefreshPeriod) {
										if (Analytics.debug) {
											Log.d("scheduleRefreshX", "load RSS");
										}
										// An RSS failure is only logged, so the X refresh still
										// completes and ok stays false.
										try {
											if (rssCategory.rssItems == null) {
												rssCategory.rssItems = new ArrayList<Item>();
											}
											rssCategory.rssItems.clear();
											rssCategory.rssItems.addAll(fetchRssItems(rssCategory));
											category.news.clear();
											category.news.addAll(rssCategory.rssItems);
											refreshList(ContentSource.ContentType.news);
											onCategoryUpdated(rssCategory, rssCategory.rssItems);

											final long currentTimeMillis = System.currentTimeMillis();

											getPreferences().edit().putLong("updateRSS", currentTimeMillis).commit();

											ok = true;
											itemsDirty = true;
										} catch (Throwable e) {
											Log.e("scheduleRefreshX", "load RSS", e);
										}
									}

									// ok is true only when RSS was reloaded in this run.
									notifyCategoryUpdated(category, ok);

									// Only runs that take 3 s or more are reported, each in the
									// single highest bucket it reaches.
									if (start != 0 && duration >= 1000 * 10) {
										Analytics.trackEvent(RefreshService.this, "server", "refreshX_sup_10000", duration);
									} else if (start != 0 && duration >= 1000 * 5) {
										Analytics.trackEvent(RefreshService.this, "server", "refreshX_sup_5000", duration);
									} else if (start != 0 && duration >= 1000 * 3) {
										Analytics.trackEvent(RefreshService.this, "server", "refreshX_sup_3000", duration);
									}
									updateNotifications();
									// "updateX" is written only when a label string came back; a
									// null result changes no timestamps or flags.
									getPreferences().edit().putLong("updateX", System.currentTimeMillis()).commit();
									Log.i("scheduleRefreshX", "Refreshed X in " + duration / 1000 + " secondes. " + (Arrays.toString(smartIds)));
									refreshedX = true;
									itemsDirty = true;
								}
							} catch (FeedException e) {
								notifyMessage(e.getMessage());
								showNotification(false, e.getMessage());
							} catch (IOException e) {
								Log.e("scheduleRefreshX", "", e);
								if (notify) {
									notifyMessage(getResources().getString(R.string.android_core_not_connected));
								}
								showNotification(false, getResources().getString(R.string.android_core_not_connected));
							} catch (Throwable e) {
								Analytics.reportError(RefreshService.this, e, false);
								Log.e("scheduleRefresh", "", e);
								notifyError(null, e);
							} finally {
								// Clears loadingX on every exit from the inner try, including the
								// early returns.
								loadingX = false;
								notifyLoadState(notify, ok);
							}
						} catch (Throwable e) {
							Analytics.reportError(RefreshService.this, e, false);
						}
					}

				};
				if (timer != null) {
					Log.i("scheduleRefreshX", "next start " + DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + delayMS) + ", last " + DateUtils.getRelativeTimeSpanString(lastUpdate));
					startTimer(timer, refreshXTask, delayMS, cacheDuration, updateType);
				}
				return delayMS;
			}
		}
		return Long.MAX_VALUE;
	}

	/* Called after the RSS items of a category have been loaded. */
	protected void onCategoryUpdated(final Category category, final List<Item> itemList) {
	}
}
