/*
 * Writes categories and item lists with CategoryWriter and reads them back with CategoryReader,
 * checking that each field set on the way out returns equal. Three text forms are covered: the
 * file form, the quoted-key form from itemsToString, and a compact form whose id packs coordinates
 * and options. The stations fixture carries nested metas, a description with double quotes, a
 * negative longitude and missing address or extra. Further tests cover negative and 19-digit
 * longs, and empty arrays that must end cleanly so the fields written after them are still read.
 */
package alpha.core.model.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Categories and item lists written by CategoryWriter and read back by CategoryReader. */
public class CategoryReaderWriterTest {

    /**
     * Each test gets a fresh temporary folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the Item directly and sets title and address together; a null address or extra stays
     * null.
     */
    static Item station(String id, double lat, double lng, int options, String title, String address, String extra) {
        Item it = new Item();
        it.itemId = id;
        it.latitude = lat;
        it.longitude = lng;
        it.setOptions((short) options);
        it.setTitleAndAddress(title.toCharArray(), address == null ? null : address.toCharArray());
        it.extra = extra == null ? null : extra.toCharArray();
        return it;
    }

    /**
     * Returns a new mutable list with new items on each call, so a test can change one list and
     * still compare against a second, untouched call.
     */
    private static List<Item> stations() {
        // PAR001 sets the fields the file form must carry: created and modified times, enabled,
        // metas of several value types, and a description with double quotes.
        Item a = station("PAR001", 48.8566, 2.3522, 3, "Hotel de Ville", "Place de l'Hotel de Ville", "5/3");
        a.created = 1733900000L;
        a.modified = 1733900000123L;
        a.enabled = true;
        Map<String, Object> metas = new HashMap<>();
        metas.put("kind", "dock");
        // The slots value is a Long, so the metas comparison passes only if the reader gives whole
        // numbers back as Long.
        metas.put("slots", 20L);
        metas.put("inner", new HashMap<>(Collections.singletonMap("zone", "A")));
        // An empty nested map must come back as an empty map, not be dropped, or the metas maps
        // would differ.
        metas.put("empty", new HashMap<String, Object>());
        a.metas = metas;
        a.description = "Says \"hi\"";
        // PAR002 has a negative longitude, no address and an extra ending in a slash.
        Item b = station("PAR002", 48.8462, -2.3371, 0, "Luxembourg", null, "0/12/");
        b.link = "http://127.0.0.1/s/2";
        b.state = 604800000L;
        b.timeZone = 60;
        b.pub = true;
        return new ArrayList<>(Arrays.asList(a, b));
    }

    private static void assertSameItem(Item e, Item a) {
        assertEquals(e.itemId, a.itemId);
        assertEquals(e.latitude, a.latitude, 0);
        assertEquals(e.longitude, a.longitude, 0);
        assertEquals(e.getOptions(), a.getOptions());
        assertArrayEquals(e.title, a.title);
        assertArrayEquals(e.extra, a.extra);
        assertEquals(e.created, a.created);
        assertEquals(e.modified, a.modified);
        assertEquals(e.state, a.state);
        assertEquals(e.timeZone, a.timeZone);
        assertEquals(e.enabled, a.enabled);
        assertEquals(e.pub, a.pub);
        assertEquals(e.link, a.link);
        // Map equality compares the nested maps too, so every level of metas must round-trip.
        assertEquals(e.metas, a.metas);
        // Descriptions come back with each double quote turned into a single quote, so the
        // expected text is rewritten the same way before comparing; a null description must read
        // back as null.
        assertEquals(e.description == null ? null : e.description.replace('"', '\''), a.description);
    }

    /**
     * Items are compared position by position, so the reader must keep the written order.
     */
    private static void assertSameItems(List<Item> e, List<Item> a) {
        assertEquals(e.size(), a.size());
        for (int i = 0; i < e.size(); i++) {
            assertSameItem(e.get(i), a.get(i));
        }
    }

    @Test
    public void aCategoryWithSubCategoriesStationsAndFavouritesComesBackFromItsFile() throws IOException {
        Category paris = new Category("PAR");
        paris.name = "Paris".toCharArray();
        paris.region = "Ile-de-France".toCharArray();
        paris.descriptionChars = "FR".toCharArray();
        paris.minLat = 48.8155;
        paris.maxLat = 48.9021;
        paris.minLng = 2.2241;
        paris.maxLng = 2.4699;
        paris.capacity = "1400/900";
        Category lyon = new Category("LYO");
        lyon.minLat = 45.7073;
        lyon.maxLat = 45.8083;
        lyon.minLng = 4.7718;
        lyon.maxLng = 4.8981;

        Category root = new Category(Arrays.asList(paris, lyon), stations());
        root.id = "ALL";
        root.title = "Bikes";
        root.setOptions((short) 5);
        root.hubs = new String[] {"h1", "h2"};
        root.rssUrl = "http://127.0.0.1/rss";
        root.rssRefreshPeriod = 3600000L;
        root.storePeriod = 604800000L;
        root.refreshXPeriod = 60000L;
        root.timeZone = -5;
        root.persistentRefresh = true;
        root.layersFlag = true;
        root.sortByDateReverse = true;
        root.smartRefreshByCatFlag = true;
        root.lastUpdate = 1733900000123L;
        root.metas = new HashMap<>(Collections.singletonMap("v", (Object) "2"));
        root.favorites = new ArrayList<>(Collections.singletonList(station("PAR009", 48.87, 2.3, 1, "Fav", null, null)));
        root.news = new ArrayList<>(Collections.singletonList(station("NEWS01", 48.8, 2.2, 0, "Opened", null, null)));

        File file = tmp.newFile();
        CategoryWriter.saveCategory(file, root);
        Category read = CategoryReader.readCategory(file);

        assertEquals("ALL", read.id);
        assertEquals("Bikes", read.title);
        assertEquals(5, read.getOptions());
        assertArrayEquals(root.hubs, read.hubs);
        assertEquals(root.rssUrl, read.rssUrl);
        assertEquals(3600000L, read.rssRefreshPeriod);
        // refreshPeriod was never set on the root, so it reads back as 0.
        assertEquals(0L, read.refreshPeriod);
        assertEquals(604800000L, read.storePeriod);
        assertEquals(60000L, read.refreshXPeriod);
        assertEquals(-5, read.timeZone);
        assertTrue(read.persistentRefresh && read.layersFlag && read.sortByDateReverse && read.smartRefreshByCatFlag);
        // Flags left unset come back false.
        assertFalse(read.sortByDate || read.persistentRefreshX);
        assertEquals(1733900000123L, read.lastUpdate);
        assertEquals(root.metas, read.metas);

        assertEquals(2, read.categories.size());
        Category p = read.getCategory("PAR");
        assertArrayEquals("Paris".toCharArray(), p.name);
        assertArrayEquals("Ile-de-France".toCharArray(), p.region);
        assertArrayEquals("FR".toCharArray(), p.descriptionChars);
        assertEquals("1400/900", p.capacity);
        assertArrayEquals(new double[] {48.8155, 48.9021, 2.2241, 2.4699},
                new double[] {p.minLat, p.maxLat, p.minLng, p.maxLng}, 0);
        assertEquals(45.7073, read.getCategory("LYO").minLat, 0);

        assertSameItems(root.items, read.items);
        // assertSame shows that getItem returns the same instance held in read.items, not a copy.
        assertSame(read.items.get(1), read.getItem("PAR002"));
        assertSameItems(root.favorites, read.favorites);
        assertSame(read.favorites.get(0), read.getFavorite("PAR009"));
        assertSameItems(root.news, read.news);
    }

    @Test
    public void anItemListComesBackFromTheCompactFileForm() throws IOException {
        File file = tmp.newFile();
        CategoryWriter.saveItems(file, stations());
        // Two stations() calls give equal but distinct lists, so the check is on values read from
        // the file, not on the written objects.
        assertSameItems(stations(), CategoryReader.readItems(file));
    }

    @Test
    public void anItemListComesBackFromTheQuotedForm() throws IOException {
        List<Item> items = stations();
        items.get(1).altitude = 35.5;
        items.get(1).quality = 7;
        String text = CategoryWriter.itemsToString(items);
        // In the quoted form each key is in double quotes, and the first item's id key comes
        // first.
        assertTrue(text, text.startsWith("[{\"i\":\"PAR001\""));
        List<Item> read = CategoryReader.readItems(text, true);
        assertSameItems(items, read);
        // Altitude and quality are set only on the second item and checked only in this form.
        assertEquals(35.5, read.get(1).altitude, 0);
        assertEquals(7, read.get(1).quality);
    }

    @Test
    public void anEmptyItemListIsWrittenAsAnEmptyArray() throws IOException {
        File file = tmp.newFile();
        CategoryWriter.saveItems(file, new ArrayList<Item>());
        // An empty list writes exactly the two characters [], and both the file reader and the
        // string reader give an empty list back.
        assertEquals("[]", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(CategoryReader.readItems(file).isEmpty());
        assertTrue(CategoryReader.readItems("[]", true).isEmpty());
    }

    @Test
    public void negativeLongsComeBackInTheCompactAndQuotedForms() throws IOException {
        List<Item> items = stations();
        // Negative values check that the minus sign survives the compact and quoted forms: -5 and
        // -86400000.
        items.get(0).created = -5L;
        items.get(0).modified = -86400000L;
        File file = tmp.newFile();
        CategoryWriter.saveItems(file, items);
        assertSameItems(items, CategoryReader.readItems(file));
        assertSameItems(items, CategoryReader.readItems(CategoryWriter.itemsToString(items), true));
    }

    @Test
    public void anEmptyHubArrayComesBackAndTheFieldsAfterItAreRead() throws IOException {
        Category cat = new Category("PAR");
        // The empty hubs array is followed by hubs2 and rssUrl, so reading those two proves the
        // parser carries on after the empty array.
        cat.hubs = new String[0];
        cat.hubs2 = new String[] {"h9"};
        cat.rssUrl = "http://127.0.0.1/rss";
        StringWriter text = new StringWriter();
        CategoryWriter.writeCategoryTo(text, cat, false);
        assertTrue(text.toString(), text.toString().contains("hubs:[]"));
        Category read = CategoryReader.parseCategory(text.toString());
        assertEquals(0, read.hubs.length);
        assertArrayEquals(cat.hubs2, read.hubs2);
        assertEquals(cat.rssUrl, read.rssUrl);
    }

    @Test
    public void anEmptyCategoryListEndsAndTheFieldsAfterItAreRead() throws IOException {
        // Keys here are unquoted, and r is the title, as the last assertion shows; categories:[]
        // sits between two fields.
        Category read = CategoryReader.parseCategory("{i:\"ALL\",categories:[],r:\"Bikes\"}");
        assertTrue(read.categories.isEmpty());
        assertEquals("Bikes", read.title);
    }

    @Test
    public void aNineteenDigitLongComesBack() throws IOException {
        // 9000000000000000001 has 19 digits, just below Long.MAX_VALUE. A double cannot hold it
        // exactly, so reading the number through a double would change its last digit.
        assertEquals(9000000000000000001L, CategoryReader.parseItems("[{i:\"PAR001\",cre:9000000000000000001}]").get(0).created);
    }

    @Test
    public void compactIdsCarryCoordinatesAndOptions() throws IOException {
        // The id carries latitude and longitude times 10000 and the options after bars: 488566
        // gives 48.8566, -23522 gives -2.3522, and 3 gives options 3. t splits at the bar into
        // title "A" and address "B".
        List<Item> read = CategoryReader.parseItems("[{i:\"PAR001|488566|-23522|3\",t:\"A|B\",cre:1700000123}]");
        Item it = read.get(0);
        assertEquals(48.8566, it.latitude, 0);
        assertEquals(-2.3522, it.longitude, 0);
        assertEquals(3, it.getOptions());
        assertArrayEquals("A".toCharArray(), it.getTitle());
        assertArrayEquals("B".toCharArray(), it.getAddress());
        assertEquals(1700000123L, it.created);
    }
}
