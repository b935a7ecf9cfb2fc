/*
 * Serialises categories and items as JSON through a JsonWriter, with public entry points for
 * files, output streams, Writers and strings. The file and stream savers wrap the target in a
 * UTF-8 OutputStreamWriter and pass it down to writeCategoryTo or writeItemsTo. Those build a
 * JsonWriter on the shared static charBuffer, write, flush and close. A category becomes one
 * object with short keys in a fixed order, followed by any child categories (recursively) and its
 * item lists. itemsToString instead writes a chosen set of item attributes into a StringWriter and
 * returns the text.
 */
package alpha.core.model.io;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.stream.CharBufferWriter;
import alpha.core.model.io.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class CategoryWriter extends JsonTree {

    /**
     * Writes child categories as a JSON array. Each child is written with shortId false whatever
     * the parent was given, so the caller's shortId only reaches the top category's own item
     * lists.
     */
    private static void writeCategories(JsonWriter writer, List<Category> categories) throws IOException {
        writer.beginArray();
        for (int i = 0; i < categories.size(); i++) {
            writeCategory(writer, categories.get(i), false);
        }
        writer.endArray();
    }

    /**
     * Emits one JSON object for a category, and the field order here is the output order. Keys are
     * short aliases that often differ from the Java field names (name goes under "t", region under
     * "alias", capacity under "x"), so anything reading this format must use these same keys.
     */
    private static void writeCategory(JsonWriter writer, Category category, boolean shortId) throws IOException {

        writer.beginObject();

        writer.stringField("i", category.id);

        writer.charsField("o", category.optionChars);
        writer.stringField("r", category.title);
        writer.stringField("data", category.data);
        writer.stringField("fc", category.number);
        writer.charsField("t", category.name);
        writer.charsField("alias", category.region);
        writer.stringArrayField("hubs", category.hubs);
        writer.stringArrayField("hubs2", category.hubs2);
        writer.stringField("hub_admin", category.hubAdmin);
        writer.charsField("c", category.descriptionChars);
        writer.stringField("rss", category.rssUrl);

        writer.booleanField("reviewable", category.reviewableFlag);

        writer.longField("rssRefreshPeriod", category.rssRefreshPeriod);
        writer.longField("refreshPeriod", category.refreshPeriod);
        writer.longField("refreshXPeriod", category.refreshXPeriod);
        writer.longField("newPeriod", category.newPeriod);
        writer.longField("storePeriod", category.storePeriod);
        writer.intField("tz", category.timeZone);

        writer.booleanField("refreshVisible", category.refreshVisible);
        writer.booleanField("refreshXVisible", category.refreshXVisible);
        writer.booleanField("bg", category.persistentRefresh);
        writer.booleanField("layers", category.layersFlag);
        writer.booleanField("sortByDate", category.sortByDate);
        writer.booleanField("sortByDateR", category.sortByDateReverse);
        writer.booleanField("bgX", category.persistentRefreshX);
        writer.booleanField("smartRefresh", category.smartRefreshFlag);
        writer.booleanField("smartRefreshX", category.smartRefreshXFlag);
        writer.booleanField("smartRefreshByPos", category.refreshOnlyInArea);
        writer.booleanField("smartRefreshXByPos", category.refreshXOnlyInArea);
        writer.booleanField("smartRefreshByCat", category.smartRefreshByCatFlag);
        writer.booleanField("smartRefreshXByCat", category.smartRefreshXByCat);

        writer.booleanField("listVisible", category.listVisibleFlag);
        writer.booleanField("onlyWifi", category.onlyWifiFlag);
        writer.booleanField("movable", category.movableFlag);
        writer.booleanField("deletable", category.deletableFlag);
        writer.booleanField("creatable", category.creatableFlag);

        // Bounding box values go through writeNonZeroNumber, so they are stored as scaled longs
        // and a box edge lying exactly on 0 leaves no key at all.
        writeNonZeroNumber(writer, "miL", category.minLat);
        writeNonZeroNumber(writer, "maL", category.maxLat);
        writeNonZeroNumber(writer, "miN", category.minLng);
        writeNonZeroNumber(writer, "maN", category.maxLng);

        writer.stringField("logo", category.logo);
        writer.stringField("url", category.url);
        writer.stringField("phone", category.phone);
        writer.stringField("email", category.email);
        writer.stringField("a", category.description);
        writer.longField("mod", category.lastUpdate);

        writer.stringField("x", category.capacity);
        writer.mapField("metas", category.metas);
        writer.stringField("x2", category.extra2);
        writer.stringField("x3", category.extra3);

        // Each nested list is written only when it is non-null and non-empty, so a null list and
        // an empty list both leave no key in the output.
        if (category.categories != null && category.categories.size() > 0) {
            writer.name("categories");
            writeCategories(writer, category.categories);
        }

        if (category.favorites != null && category.favorites.size() > 0) {
            writer.name("favs");
            // The two true flags and shortId are passed straight to JsonWriter.writeItems, and the
            // same three arguments are used for the favs, items, news and rsss lists.
            writer.writeItems(category.favorites, true, true, shortId);
        }
        if (category.items != null && category.items.size() > 0) {
            writer.name("items");
            writer.writeItems(category.items, true, true, shortId);
        }
        if (category.news != null && category.news.size() > 0) {
            writer.name("news");
            writer.writeItems(category.news, true, true, shortId);
        }
        if (category.rssItems != null && category.rssItems.size() > 0) {
            writer.name("rsss");
            writer.writeItems(category.rssItems, true, true, shortId);
        }

        writer.endObject();
    }

    /**
     * Writes every attribute of each item, with urlSplit true and a maxFieldLength of 0 passed
     * through to the sliced fields.
     */
    public static String itemsToString(List<Item> items) throws IOException {
        return itemsToString(items, true, 0);
    }

    /**
     * Builds the JSON text in memory on a CharBufferWriter over a StringWriter, created without
     * passing the shared charBuffer. The returned string is taken only after the flush and close.
     */
    public static String itemsToString(List<Item> items, boolean urlSplit, int maxFieldLength, Item.AttributeKey... nonNullKeys)
            throws IOException {
        StringWriter sw = new StringWriter();
        // The JsonWriter's second argument is the inverse of urlSplit.
        JsonWriter writer = new JsonWriter(new CharBufferWriter(sw), !urlSplit);
        writeItems(writer, items, maxFieldLength, nonNullKeys);
        writer.flush();
        writer.close();
        return sw.toString();
    }

    private static void writeItems(JsonWriter writer, List<Item> items, int maxFieldLength, Item.AttributeKey... nonNullKeys)
            throws IOException {
        // Calls writeItem once per list entry, so an empty list yields an empty JSON array.
        writer.beginArray();
        for (int i = 0; i < items.size(); i++) {
            writeItem(writer, items.get(i), maxFieldLength, nonNullKeys);
        }
        writer.endArray();
    }

    /**
     * Writes one item object holding only the chosen attributes, in the order the keys are given.
     * A key repeated in nonNullKeys writes its field twice, and any key without a case in the
     * switch writes nothing.
     */
    private static void writeItem(JsonWriter writer, Item item, int maxFieldLength, Item.AttributeKey... nonNullKeys)
            throws IOException {

        writer.beginObject();

        // No keys given means all attributes are written
        if (nonNullKeys == null || nonNullKeys.length == 0) nonNullKeys = Item.AttributeKey.values();

        for (Item.AttributeKey attr : nonNullKeys) {
            switch (attr) {
                case i:
                    writer.stringField("i", item.itemId);
                    break;
                case p:
                    writer.stringField("p", item.provider);
                    break;
                case t:
                    writer.charsField("t", item.title);
                    break;
                case a:
                    writer.charsField("a", item.address);
                    break;
                case n:
                    writer.doubleField("n", item.longitude);
                    break;
                case l:
                    writer.doubleField("l", item.latitude);
                    break;
                case tz:
                    writer.intField("tz", item.timeZone);
                    break;
                case cre:
                    writer.longField("cre", item.created);
                    break;
                case start:
                    writer.longField("start", item.start);
                    break;
                case end:
                    writer.longField("end", item.end);
                    break;
                case des:
                    // Description, author and image are the only fields passed through
                    // stringFieldSlice with maxFieldLength. All other text fields use stringField
                    // or charsField with no length.
                    writer.stringFieldSlice("des", item.description, maxFieldLength);
                    break;
                case aut:
                    writer.stringFieldSlice("aut", item.author, maxFieldLength);
                    break;
                case img:
                    writer.stringFieldSlice("img", item.image, maxFieldLength);
                    break;
                case metas:
                    writer.mapField("metas", item.metas);
                    break;
                case lnk:
                    writer.stringField("lnk", item.link);
                    break;
                case d:
                    writer.stringField("d", item.detail);
                    break;
                case mod:
                    writer.longField("mod", item.modified);
                    break;
                case neww:
                    writer.longField("neww", item.newer);
                    break;
                case o:
                    writer.charsField("o", item.optionBits);
                    break;
                case oth:
                    writer.stringField("oth", item.other);
                    break;
                case pl:
                    writer.stringField("pl", item.platform);
                    break;
                case pub:
                    writer.booleanField("pub", item.pub);
                    break;
                case s:
                    writer.stringField("s", item.shortName);
                    break;
                case st:
                    writer.charsField("st", item.style);
                    break;
                case x:
                    writer.charsField("x", item.extra);
                    break;
                case x2:
                    writer.charsField("x2", item.bounds);
                    break;
                case data:
                    writer.stringField("data", item.data);
                    break;
                case ack:
                    // Key names do not always match field names: "ack" carries enabled, "note"
                    // carries key and "x2" carries bounds.
                    writer.booleanField("ack", item.enabled);
                    break;
                case note:
                    writer.stringField("note", item.key);
                    break;
                case sv:
                    writer.stringField("sv", item.source);
                    break;
                case al:
                    writer.doubleField("al", item.altitude);
                    break;
                case qlt:
                    writer.intField("qlt", item.quality);
                    break;
                case state:
                    writer.longField("state", item.state);
            }
        }

        writer.endObject();
    }

    /**
     * Writes one category to the caller's Writer through a JsonWriter backed by the shared
     * charBuffer. It flushes before closing and returns the same Writer object it was given.
     */
    public static Writer writeCategoryTo(final Writer writer, final Category category, final boolean shortId)
            throws IOException {
        JsonWriter jWriter = new JsonWriter(new CharBufferWriter(writer, charBuffer));
        writeCategory(jWriter, category, shortId);
        jWriter.flush();
        jWriter.close();
        return writer;
    }

    public static Writer writeItemsTo(final Writer writer, final List<Item> items, final boolean urlSplit,
            final boolean shortId) throws
            IOException {
        JsonWriter jWriter = new JsonWriter(new CharBufferWriter(writer, charBuffer));
        // Unlike the category path, the second flag comes from the caller's urlSplit and the third
        // is false.
        jWriter.writeItems(items, urlSplit, false, shortId);
        jWriter.flush();
        jWriter.close();
        return writer;
    }

    /**
     * Defaults shortId to false.
     */
    public static void saveCategory(final File file, final Category category) throws IOException {
        saveCategory(file, category, false);
    }

    public static void saveCategory(final File file, final Category category, final boolean shortId)
            throws IOException {
        // try-with-resources closes the file stream once the category is written, even if writing
        // throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            saveCategory(outputStream, category, shortId);
        }
    }

    /**
     * Defaults to urlSplit true and shortId false.
     */
    public static void saveItems(final File file, final List<Item> items) throws IOException {
        saveItems(file, items, true, false);
    }

    public static void saveItems(final File file, final List<Item> items, final boolean urlSplit, final boolean shortId)
            throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            saveItems(outputStream, items, urlSplit, shortId);
        }
    }

    /**
     * Text is encoded as UTF-8 regardless of the platform default charset.
     */
    public static void saveCategory(final OutputStream outputStream, final Category category, final boolean shortId)
            throws
            IOException {
        writeCategoryTo(new OutputStreamWriter(outputStream, "UTF-8"), category, shortId);
    }

    public static void saveItems(final OutputStream outputStream, final List<Item> items, final boolean urlSplit,
            final boolean shortId) throws
            IOException {
        writeItemsTo(new OutputStreamWriter(outputStream, "UTF-8"), items, urlSplit, shortId);
    }
}
