package share;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.IOException;

public class ShortItemRenderer extends ContentSource {
    @Override
    public boolean appendShortText(Category c, Item item, ContentType type, Appendable w, ResourceFormatter fmt) {
        boolean updatedContent = false;
        boolean html = type != ContentType.share;
        boolean widget = type == ContentType.notification || type == ContentType.widget;
        boolean fullText = widget || type == ContentType.fav || type == ContentType.list;
        try {
            if (type == ContentType.list || type == ContentType.fav || type == ContentType.news || type == ContentType.detail) {
                long t = c == null || c.lastUpdate == 0 ? item.modified * 1000 : c.lastUpdate;
                w.append(fmt.formatTime(t)).append(" ");
            }

            Item itemSummary = item;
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
            String a = new String(extraChars);
            String[] effectStr = a.split("/");
            boolean hasCounts = (effectStr.length == 2 || effectStr.length == 3) && a.endsWith("/")
                    || (effectStr.length == 1 && a.endsWith("//"));
            if (hasCounts && type == ContentType.notification) {
                return false;
            }
            String effect = effectStr.length > 0 ? effectStr[0] : null;
            String events = effectStr.length > 1 && !"".equals(effectStr[1]) ? effectStr[1] : null;
            String newEffect = effectStr.length > 2 && !"".equals(effectStr[2]) ? effectStr[2] : null;

            if (html) {
                w.append("<b>");
            }

            if (effect != null && !"".equals(effect)) {
                updatedContent = true;

                boolean increase = effect.charAt(0) == '+';
                boolean decrease = effect.charAt(0) == '-';
                if (increase || decrease) {
                    effect = effect.substring(1);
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
                if (fullText && widget && effect.length() == 1) { // pad single digit
                    w.append("0");
                }

                if (newEffect != null && !("0").equals(newEffect)) {
                    effect = effect + "/" + newEffect;
                }

                if (!fullText) {
                    w.append(fmt.getString("1".equals(effect) ? "android.core.1item" : "android.core.nitems", effect));
                } else {
                    w.append(effect);
                }
                if (html) {
                    w.append("</font>");
                }
            }

            if (events != null) {
                updatedContent = true;
                if (html) {
                    w.append("<font color='#FF3C00'>");
                }
                w.append(" ");
                if (fullText && widget && events.length() == 1) {
                    w.append("0");
                }

                if (!fullText) {
                    String n = "1".equals(events) ? "android.core.dock" : "android.core.docks";
                    w.append(fmt.getString(n, events));
                } else {
                    w.append(events);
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
        throw (T) thrown;
    }
}
