/*
 * Supplies the app-specific parts of the refresh service. It builds a feed URL from the stored
 * payment mode, device id and cache hashes, then downloads and parses one category from it. It
 * returns raw response text for distance labels through the same kind of URL. It also realigns
 * item text lines when some begin with a short slash prefix, and answers fixed values for the
 * notification, screen-split, priority and source-name hooks.
 */
package calvorix.android.alpha;

import share.ContentSource;
import share.ShortItemRenderer;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;

import android.alpha.core.AppHelper;
import android.alpha.core.refresh.ItemService;
import android.alpha.core.refresh.RefreshService;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;

import app.feed.FeedUtils;

import common.util.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the RefreshService class for this app.  Most
 * app specific behaviour is described here.
 *
 */
public class BikeService extends RefreshService {

    private static final ContentSource provider = new ShortItemRenderer();

	@Override
	public List<Category> fetchCategories(String rawUrl, Category category, ItemService.UpdateType updateType, String ... cacheHashes) throws IOException {
		SharedPreferences sp = getPreferences();
		String nextUrl;
		List<Category> categories = new ArrayList<Category>();
		String deviceId = AppHelper.getDeviceId(this);
		// The last update time falls back to the stored install date, and to zero when neither key
		// is present.
		long lastUpdate = sp.getLong("update", getPreferences().getLong("_INSTALL_DATE", 0L));
        boolean includeHeavyAdverts = true;
        String paymentMode = sp.getString("_PAYMENT", ItemService.NO_PAYMENT);
        // Heavy adverts are requested only when a payment mode other than NO_PAYMENT is stored;
        // the initial true is always overwritten.
        includeHeavyAdverts = !paymentMode.equals(ItemService.NO_PAYMENT);
        nextUrl = FeedUtils.nextApiUrl(this.category, includeHeavyAdverts, Analytics.masterBuild);

	    // The incoming rawUrl is replaced by the filled template: comma-joined cache hashes plus a
	    // tracking string, e.g. device abc, non-master build, cache duration 60, last update 0 and
	    // version 5 give abc_DEBUG_60_0_<updateType>_5.
	    rawUrl = String.format(nextUrl, FeedUtils.join(cacheHashes, ","), 
	    		(deviceId + "_DEBUG_" + (Analytics.masterBuild ? "MASTER_" : "") +
	    		getCacheDuration() + "_" + lastUpdate + "_" + updateType + 
	    		"_" + AppHelper.getVersionCode(this))
	    );
        try {
            Category freshCategory = CategoryReader.parseCategory(FeedUtils.fetch(rawUrl, "UTF-8", 0));
            categories.add(freshCategory);
        } catch (Throwable e) {
            Analytics.reportError(this, e, false);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
		return categories;				        
	}

	@Override
	protected String getSourceName(Item item) {
		return "transport";
	}

	@Override
    public ContentSource getFormatter() {
        return BikeService.provider;
    }

    @Override
    public String getDistanceLabel(double latitude, double longitude, Object result, String ... cacheHashes) throws IOException {
    	String nextUrl;
        boolean includeHeavyAdverts = true;
        String paymentMode = getPreferences().getString("_PAYMENT", ItemService.NO_PAYMENT);
        includeHeavyAdverts = !paymentMode.equals(ItemService.NO_PAYMENT);
        nextUrl = FeedUtils.nextApiUrl(category, includeHeavyAdverts, Analytics.masterBuild);

        // Only the cache hashes and the device id fill this template, and the response text is
        // returned as is.
        String url = String.format(nextUrl, FeedUtils.join(cacheHashes, ","),
                AppHelper.getDeviceId(this));
        String csv = FeedUtils.fetch(url, "UTF-8", 0);
        return csv;
    }

    @Override
    protected List<SpannableStringBuilder> buildItemLines(int position, ContentSource.ContentType type) {
        List<SpannableStringBuilder> lines = super.buildItemLines(position, type);
        // When some lines start with a short "x/y" prefix, indent the others to line up
        boolean shift = false;
        for (SpannableStringBuilder line : lines) {
            int slash = line.toString().indexOf("/");
            // A slash at index 1 to 4 counts as a short prefix; a slash at index 0 does not.
            if (slash > 0 && slash < 5) {
                shift = true;
                break;
            }
        }
        if (shift) {
            for (SpannableStringBuilder line : lines) {
                String text = line.toString();
                int slash = text.indexOf("/");
                // Other lines get four non-breaking spaces before their first space, e.g. "Open
                // now" becomes "Open", the spaces, then " now"; lines with no space stay as they
                // are.
                if (slash == -1 || slash >= 5) {
                    int space = text.indexOf(" ");
                    if (space >= 0) {
                        line.insert(space, "\u00A0\u00A0\u00A0\u00A0");
                    }
                }
            }
        }
        return lines;
    }

    @Override
    public boolean supportsNotificationBar() {
        return true;
    }

    @Override
    protected int getNotificationId() {
        return 24701;
    }

    @Override
    protected boolean supportsScreenSplit() {
        return true;
    }

    @Override
    protected boolean isProgrammedActive() {
        return true;
    }

    @Override
    protected int getPriority(Item item) {
        // Every item gets the same priority of zero.
        return 0;
    }

}
