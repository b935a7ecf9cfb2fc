/*
 * Supplies the summary that ContentSource asks for by reading an item's extra chars as
 * slash-separated counts and writing them as bikes and docks. Every target except share gets HTML
 * font colors. List, fav, news and detail targets get a time prefix, and a leading + or - on the
 * first count adds a trend arrow. Widget, notification, fav and list targets write bare numbers
 * where the others use localized phrases.
 */
package share;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.IOException;

public class ShortItemRenderer extends ContentSource {
    /**
     * Returns true only when a bikes or docks value was written. The time prefix and the <b></b>
     * pair can be written even when it returns false.
     */
    @Override
    public boolean appendShortText(Category c, Item item, ContentType type, Appendable w, ResourceFormatter fmt) {
        boolean updatedContent = false;
        boolean html = type != ContentType.share;
        boolean widget = type == ContentType.notification || type == ContentType.widget;
        boolean fullText = widget || type == ContentType.fav || type == ContentType.list;
        try {
            if (type == ContentType.list || type == ContentType.fav || type == ContentType.news || type == ContentType.detail) {
                // Uses the category's lastUpdate when set, otherwise item.modified in seconds
                // times 1000; for example, 1,700,000,000 becomes 1,700,000,000,000 ms.
                long t = c == null || c.lastUpdate == 0 ? item.modified * 1000 : c.lastUpdate;
                w.append(fmt.formatTime(t)).append(" ");
            }

            Item itemSummary = item;
            // For favourites, the category's copy of the item, found by itemId, supplies the
            // counts when present.
            if (type == ContentType.fav && c != null) {
                Item itFav = c.getItem(item.itemId);
                if (itFav != null) {
                    itemSummary = itFav;
                }
            }

            char[] extraChars = itemSummary.extra;
            if (extraChars == null) {
                extraChars = new char[0];
            }
            String counts = new String(extraChars);
            String[] parts = counts.split("/");
            // String.split drops trailing empty strings, so "5//" gives ["5"] and "3/7/" gives
            // ["3","7"]. Both count as no data, while "3/7/1" does not.
            boolean noData = (parts.length == 2 || parts.length == 3) && counts.endsWith("/")
                    || (parts.length == 1 && counts.endsWith("//"));
            // Notifications get no time prefix, so a notification with no data writes nothing.
            if (noData && type == ContentType.notification) {
                return false;
            }
            String bikes = parts.length > 0 ? parts[0] : null;
            // An empty middle field yields no docks: "4//2" gives docks null and newBikes "2".
            String docks = parts.length > 1 && !"".equals(parts[1]) ? parts[1] : null;
            String newBikes = parts.length > 2 && !"".equals(parts[2]) ? parts[2] : null;

            if (html) {
                w.append("<b>");
            }

            if (bikes != null && !"".equals(bikes)) {
                updatedContent = true;

                // charAt(0) is reached only for a non-empty value. A leading sign marks a trend
                // and is removed before the count is written.
                boolean increase = bikes.charAt(0) == '+';
                boolean decrease = bikes.charAt(0) == '-';
                if (increase || decrease) {
                    bikes = bikes.substring(1);
                }

                if (increase) {
                    if (html) {
                        w.append(type == ContentType.widget ? "<font color='#93C102'>" : "<font color='#669900'>");
                    }
                    w.append('\u2197').append('\u00A0');
                    if (html) {
                        w.append("</font>");
                    }
                } else if (decrease) {
                    if (html) {
                        w.append("<font color='#FF3C00'>");
                    }
                    w.append('\u2198').append('\u00A0');
                    if (html) {
                        w.append("</font>");
                    }
                }
                if (widget && !increase && !decrease) {
                    w.append("\u00A0\u00A0\u00A0\u00A0");
                }
                if (html) {
                    w.append(type == ContentType.widget ? "<font color='#93C102'>"
                            : "<font color='#669900'>");
                }
                // fullText is always true for widgets, so any single-character count there is
                // zero-padded, and 7 becomes 07. The test runs before newBikes is joined on.
                if (fullText && widget && bikes.length() == 1) { // pad single digit
                    w.append("0");
                }

                // A nonzero newBikes is joined with a slash, so 5 and 2 give 5/2. That value never
                // equals "1", so it takes the plural key.
                if (newBikes != null && !("0").equals(newBikes)) {
                    bikes = bikes + "/" + newBikes;
                }

                if (!fullText) {
                    w.append(fmt.getString("1".equals(bikes) ? "android.core.1item" : "android.core.nitems", bikes));
                } else {
                    w.append(bikes);
                }
                if (html) {
                    w.append("</font>");
                }
            }

            if (docks != null) {
                updatedContent = true;
                if (html) {
                    w.append("<font color='#FF3C00'>");
                }
                w.append(" ");
                if (fullText && widget && docks.length() == 1) {
                    w.append("0");
                }

                if (!fullText) {
                    String key = "1".equals(docks) ? "android.core.dock" : "android.core.docks";
                    w.append(fmt.getString(key, docks));
                } else {
                    w.append(docks);
                }
                if (html) {
                    w.append("</font>");
                }
            }


            if (html) {
                w.append("</b>");
            }


        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }

        return updatedContent;
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
