/*
 * Turns an Item, optionally within a Category, into plain-text and HTML fragments whose content
 * depends on the ContentType target. renderItem builds one item from appendShortText,
 * appendDetails, appendTitle, appendNews, getImages and a map block gated by hasMapArea, and
 * escapes most text with escapeHtml. renderItems joins several such items. Each render* method
 * wraps the matching append* call in a fresh StringBuilder and drops its boolean result. The base
 * appendShortText throws, so a subclass must supply it. Apart from the static URL templates, which
 * String.format fills, the class keeps no state.
 */
package share;

import alpha.core.model.Category;
import alpha.core.model.Item;

import app.feed.FeedUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ContentSource {

    public static String mapSearchUrl =  "http://maps.google.com/maps?q=%1$s,%2$s";
    public static String staticMapUrl = "http://maps.googleapis.com/maps/api/staticmap?size=600x400&path=color:orange|enc:%1$s";
    public static String staticMapAreaUrl = "http://maps.googleapis.com/maps/api/staticmap?size=600x400&path=color:orange|fillcolor:0xAA000033|enc:%1$s";
    /**
     * Centers on and marks the same point, so callers pass latitude and longitude twice: center
     * %1$s,%2$s, then marker %3$s,%4$s.
     */
    public static String markerMapUrl = "http://maps.googleapis.com/maps/api/staticmap?size=600x400&center=%1$s,%2$s&zoom=9&markers=color:blue|%3$s,%4$s";

    static {
        SimpleDateFormat.getTimeInstance(DateFormat.LONG);
        SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.FRENCH);
        SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, Locale.FRENCH);
        SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    /**
     * Prefers the item's own link. Only when that is null and a category is given does it fall
     * back to the url of the category that c.getCategory returns for the item; otherwise the
     * result is null.
     */
    public String getUrl(Category c, Item item) {
        String link = item == null ? null : item.link;
        if (link == null && c != null) {
            Category it = c.getCategory(item);
            link = it == null ? null : it.url;
        }
        return link;
    }

    protected boolean showImage(Item item, ContentType contentType) {
        return false;
    }

    /**
     * True only when the item has neither platform nor shortName and either has no bound, or has a
     * bound whose first and third entries differ and whose second and fourth entries differ.
     * Example: bound {48.1, 2.3, 48.1, 2.5} repeats its first value, so the result is false.
     */
    protected boolean hasMapArea(Item item, ContentType type) {
        double[] bound = item.getBound();
        return item.platform == null && item.shortName == null &&
                (bound == null || bound[0] != bound[2] && bound[1] != bound[3]);
    }

    /**
     * getString looks up a key and formats it with the given arguments, as for the share footer.
     * The other methods format an item's distance, a coordinate pair and a millisecond time.
     */
    public interface ResourceFormatter {
        String getString(String key, Object... args);

        String formatDistance(Item item);

        String formatCoordinates(double lat, double lng);

        String formatTime(long time);
    }

    public class MapImage {
        public String url;
        public String label;

        public MapImage(String url, String label, long expiry, long width, long height) {
            this.url = url;
            this.label = label;
        }
    }

    /**
     * Selects the output target: share drops links and adds a footer, email adds img tags, news
     * shows the description in the details, and widget and notification add distance and
     * coordinates.
     */
    public enum ContentType {
        notification,
        category, list, news, fav, detail,
        share,
        email,
        map,
        widget
    }

    public Appendable renderTitle(Category c, Item item, ContentType type, ResourceFormatter fmt) throws IOException {
        Appendable w = new StringBuilder();
        appendTitle(c, item, type, w, fmt);
        return w;
    }

    /**
     * Writes the title, or the address only when the title is empty, then a distance in
     * parentheses for widget and notification targets. Returns true when any of these was written.
     */
    public boolean appendTitle(Category c, Item item, ContentType type, Appendable w, ResourceFormatter fmt) throws IOException {
        char[] title = item.getTitle();
        char[] addr = item.getAddress();
        boolean updated = false;

        if (!FeedUtils.isEmpty(title)) {
            w.append(new String(title));
            updated = true;
        } else {
            if (addr != null) {
                w.append(new String(addr));
                updated = true;
            }
        }

        // A coordinate of exactly 0 counts as missing, so an item on the equator or the prime
        // meridian gets no distance. The same test recurs throughout this class.
        if ((type == ContentType.widget || type == ContentType.notification)
                && item.latitude != 0 && item.longitude != 0) {
            String dist = fmt.formatDistance(item);
            if (!FeedUtils.isBlank(dist)) {
                w.append(" (").append(dist).append(")");
                updated = true;
            }
        }

        return updated;
    }

    public Appendable renderShort(Category c, Item item, ContentType type, ResourceFormatter fmt) {
        Appendable w = new StringBuilder();
        appendShortText(c, item, type, w, fmt);
        return w;
    }

    /**
     * Provided by subclasses.
     *
     * @return True if at least one line was added.
     *
     */
    public boolean appendShortText(Category c, Item item, ContentType type, Appendable w, ResourceFormatter fmt) {
        throw new NullPointerException();
    }

    /**
     * Collects images from item.image, then an optional Street View image, then at most one static
     * map. item.image is a comma-separated list of url|label|expirySeconds|width|height entries in
     * which all but the url are optional. A non-numeric number field makes Long.parseLong throw
     * NumberFormatException. Example: "a.png|Front|3600|640|480" gives url a.png, label Front and
     * expiry now + 3,600,000 ms.
     */
    public List<MapImage> getImages(Category c, Item item, ContentType type, ResourceFormatter fmt, boolean streetView) {
        List<MapImage> r = new ArrayList<MapImage>();
        long now = System.currentTimeMillis();

        String image = item.image;
        if (image != null) {
            // The regex matches a backslash followed by a slash, turning JSON-escaped \/ into /
            // before splitting.
            image = image.replaceAll("\\\\/", "/");
            for (String s : Arrays.asList(image.split(","))) {
                String[] parts = s.split("\\|");
                // One year in milliseconds is 31,536,000,000. The L suffix keeps the product in
                // long, since in int it would pass 2,147,483,647 and overflow.
                long expires = 365L * 24 * 60 * 60 * 1000;
                long width = 0;
                long height = 0;
                if (parts.length > 2) {
                    expires = Long.parseLong(parts[2]) * 1000;
                }
                if (parts.length > 3) {
                    width = Long.parseLong(parts[3]);
                }
                if (parts.length > 4) {
                    height = Long.parseLong(parts[4]);
                }
                String label = parts.length > 1 ? parts[1] : "";
                r.add(new MapImage(parts[0], label, now + expires, width, height));
            }
        }

        // Street View needs the caller's flag, both coordinates nonzero and hasMapArea true, so
        // items with a platform, a shortName or a degenerate bound get none.
        boolean mapLocationImage = streetView && item.latitude != 0 && item.longitude != 0
                && hasMapArea(item, type);
        if (mapLocationImage) {
            r.add(new MapImage(String.format(Locale.US,
                    "http://maps.googleapis.com/maps/api/streetview?size=900x400&key=YOUR_GOOGLE_API_KEY&location=%f,%f&heading=0&sensor=true", item.latitude, item.longitude),
                    "StreetView", now + 365L * 24 * 60 * 60 * 1000, 900, 400));
        }

        // The base showImage returns false, so this adds nothing unless a subclass overrides it.
        // Otherwise the first match is used: platform outline, then shortName outline, then a
        // marker at the coordinates.
        if (showImage(item, type)) {
            if (item.platform != null) {
                r.add(new MapImage(String.format(staticMapAreaUrl, item.platform),
                        null, now + 365L * 24 * 60 * 60 * 1000, 600, 400));
            } else if (item.shortName != null) {
                r.add(new MapImage(String.format(staticMapAreaUrl, item.shortName),
                        null, now + 365L * 24 * 60 * 60 * 1000, 600, 400));
            } else if (item.latitude != 0 && item.longitude != 0) {
                r.add(new MapImage(String.format(markerMapUrl, item.latitude, item.longitude, item.latitude, item.longitude),
                        null, now + 365L * 24 * 60 * 60 * 1000, 600, 400));
            }
        }

        return r;
    }

    public Appendable renderNews(ContentType type, Category c, Item item, ResourceFormatter fmt) {
        Appendable w = new StringBuilder();
        appendNews(type, c, item, (StringBuilder) w, fmt);
        return w;
    }

    /**
     *
     * @return True if at least one line of content was added.
     */
    public boolean appendNews(ContentType type, Category c, Item item, StringBuilder w, ResourceFormatter fmt) {
        // Appends the description as it is, without escaping, and renderItem writes it straight
        // into its HTML.
        boolean updated = false;
        if (item.description != null) {
            updated = true;
            w.append(item.description);
        }
        return updated;
    }

    public Appendable renderDetails(Category c, Item item, ContentType type, ResourceFormatter fmt) throws IOException {
        Appendable w = new StringBuilder();
        appendDetails(c, item, type, w, fmt);
        return w;
    }

    /**
     * Renders the address, category details and coordinates.
     *
     * @return True if at least one line of content was added.
     */
    public boolean appendDetails(Category c, Item item, ContentType type,
            Appendable w,
            ResourceFormatter fmt) throws IOException {
        boolean addSpace = false;
        char[] title = item.getTitle();
        char[] addr = item.getAddress();
        boolean hasTitleAndAddress = !FeedUtils.isEmpty(title) && !FeedUtils.isEmpty(addr);

        if (type == ContentType.news && item.description != null) {
            w.append(item.description);
            return true;
        }

        // The address appears here only when a title also exists, because appendTitle already
        // shows the address in place of a missing title.
        if (hasTitleAndAddress) {
            w.append(new String(addr));
            addSpace = true;
        }

        if (c != null) {
            Category ic = c.getCategory(item);
            if (ic != null && !c.listVisibleFlag) {
                if (ic.name != null) {
                    w.append(addSpace ? ", " : "").append(new String(ic.name));
                    addSpace = true;
                }

                if (ic.descriptionChars != null) {

                    w.append(addSpace ? ", " : "").append(FeedUtils.countryNameFromChars(ic.descriptionChars));
                    addSpace = true;
                }
            }
        }

        // This suffix does not set addSpace, so it neither counts toward the result nor stops the
        // labeled fallback below.
        if ((type == ContentType.notification || type == ContentType.widget) && item.latitude != 0 && item.longitude != 0) {
            w.append(" - ").append(fmt.formatCoordinates(item.latitude, item.longitude));
        }

        // Fallback for when no address or category text was written. Latitude 48.85 and longitude
        // 2.35 give the latitude label, " 48.85 | ", the longitude label and " 2.35", using
        // Double.toString rather than the formatter.
        if (!addSpace && item.latitude != 0 && item.longitude != 0) {
            w.append(fmt.getString("android.core.latitude")).append(" ").append(Double.valueOf(item.latitude).toString());
            w.append(" | ").append(fmt.getString("android.core.longitude")).append(" ").append(Double.valueOf(item.longitude).toString());
            addSpace = true;
        }

        return addSpace;
    }

    /**
     * Null items are skipped. An <hr> goes before every rendered item except the first, which the
     * length test detects because renderItem always writes at least <b></b><br>. Share output ends
     * with a footer filled with the app_name and app_name_package strings.
     */
    public CharSequence renderItems(ContentType type, Category c, List<Item> items, ResourceFormatter fmt, boolean streetView) throws IOException {
        StringBuilder w = new StringBuilder();

        for (Item i : items) {
            if (i == null) {
                continue;
            }
            if (w.length() > 0) {
                w.append("<hr align=center width=50%>");
            }
            w.append(renderItem(type, c, i, fmt, streetView));
            w.append("<br>");
        }
        if (type == ContentType.share) {
            w.append("<br>");
            w.append(fmt.getString("android.core.shareevent.footer", fmt.getString("app_name"),
                    fmt.getString("app_name_package")));
        }
        return w;
    }

    public CharSequence renderItem(ContentType type, Category c, Item item, ResourceFormatter fmt, boolean streetView) throws IOException {
        StringBuilder w = new StringBuilder();

        final String link = getUrl(c, item);
        boolean hasLink = type != ContentType.share && !FeedUtils.isBlank(link);

        // Summary
        if (appendShortText(c, item, type, w, fmt)) {
            w.append("<br>");
        }

        // Details go into their own builder so they can be escaped in one pass. Only the
        // news-with-description case, whose details are the raw description, is written unescaped.
        StringBuilder details = new StringBuilder();
        boolean hasDetails = appendDetails(c, item, type, details, fmt);
        if (type == ContentType.news && item.description != null) {
            w.append(details);
        } else {
            w.append(escapeHtml(details));
        }
        if (hasDetails) {
            w.append("<br>");
        }

        // Title
        if (hasLink) {
            w.append("<a href='");
            w.append(escapeHtml(link));
            w.append("'>");
        }

        // The title is always wrapped in <b> and followed by <br>, even when appendTitle writes
        // nothing. With a link, the closing </a> comes after that <br>.
        w.append("<b>");
        StringBuilder title = new StringBuilder();
        appendTitle(c, item, type, title, fmt);
        w.append(escapeHtml(title));
        w.append("</b><br>");
        if (hasLink) {
            w.append("</a>");
        }

        // a news item's description is already in its details
        if (type != ContentType.news && appendNews(type, c, item, w, fmt)) {
            w.append("<br>");
        }

        // Image
        List<MapImage> images = getImages(c, item, ContentType.share, fmt, streetView);
        if (type == ContentType.email && images.size() > 0) {
            if (hasLink) {
                w.append("<a href='");
                w.append(escapeHtml(link));
                w.append("'>");
            }
            w.append("<img src='");
            w.append(escapeHtml(images.get(0).url));
            w.append("'>");
            w.append("</img>");
            if (hasLink) {
                w.append("</a>");
            }
            w.append("<br>");
        }

        if (!FeedUtils.isEmpty(item.style)) {
            w.append(item.style);
            w.append("<br>");
        }

        // Runs only when hasMapArea holds. With nonzero coordinates, email gets a marker map image
        // and other targets get plain text: the item's link, or mapSearchUrl filled through %s, so
        // latitude 48.85 and longitude 2.35 give q=48.85,2.35.
        if (hasMapArea(item, type)) {
            if (type == ContentType.email && item.platform != null) {
                String mapurl = String.format(staticMapAreaUrl, item.platform);
                w.append("<a href=\"");
                w.append(mapurl);
                w.append("\">");
                w.append("<img src=\"");
                w.append(String.format(staticMapUrl, item.platform));
                w.append("\"/></a>");
            } else if (type == ContentType.email && item.shortName != null) {
                String mapurl = String.format(staticMapAreaUrl, item.shortName);
                w.append("<a href=\"");
                w.append(mapurl);
                w.append("\">");
                w.append("<img src=\"");
                w.append(String.format(staticMapAreaUrl, mapurl));
                w.append("\"/></a>");
            } else if (item.latitude != 0 && item.longitude != 0) {
                if (type == ContentType.email) {
                    w.append("<img src=\"");
                    w.append(String.format(markerMapUrl, item.latitude, item.longitude, item.latitude, item.longitude));
                    w.append("\"/>");
                } else {
                    w.append("<br>");
                    String url = !hasLink ? String.format(mapSearchUrl, item.latitude, item.longitude) : link;
                    w.append(escapeHtml(url));
                }
            }
            w.append("<br>");
        }

        return w;
    }

    /**
     * Replaces <, >, &, " and ' with entities and copies every other character. For example, a<b &
     * 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(CharSequence s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }
}
