/*
 * Unit tests for Category built from small fixtures: item() makes a point with an id and a title,
 * box() makes a category with bounds, and cities() makes a root holding two disjoint boxes. Each
 * test builds its own Category and checks the order, identity or state of items after one or two
 * calls, so no state is shared between tests.
 */
package alpha.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Merging, lookups, the boxes behind intersect and smart ids, and the change bits of a new download. */
public class CategoryTest {

    /**
     * Only the id, position and title are set; every other field keeps Item's default, so
     * description starts null and state starts 0.
     */
    static Item item(String id, double lat, double lng, String title) {
        Item it = new Item();
        it.itemId = id;
        it.latitude = lat;
        it.longitude = lng;
        it.title = title.toCharArray();
        return it;
    }

    private static Category box(String id, double minLat, double maxLat, double minLng, double maxLng) {
        Category c = new Category(id);
        c.minLat = minLat;
        c.maxLat = maxLat;
        c.minLng = minLng;
        c.maxLng = maxLng;
        return c;
    }

    /**
     * The root holds PAR (48.8–48.9, 2.2–2.5) and LYO (45.7–45.8, 4.7–4.9); its id is assigned
     * after construction because this constructor is not given one.
     */
    private static Category cities() {
        Category root = new Category(new ArrayList<>(Arrays.asList(box("PAR", 48.8, 48.9, 2.2, 2.5),
                box("LYO", 45.7, 45.8, 4.7, 4.9))), new ArrayList<Item>());
        root.id = "ALL";
        return root;
    }

    @Test
    public void addMergesByIdCopyingTheGivenAttributes() {
        Category c = new Category(new ArrayList<>(Arrays.asList(item("PAR001", 48.85, 2.35, "Hotel de Ville"))));
        // The test keeps this instance to check later that add updates it in place rather than
        // swapping it out.
        Item current = c.getItem("PAR001");
        current.description = "kept";

        Item update = item("PAR001", 48.86, 2.36, "Hotel");
        update.setOptions((short) 2);
        update.extra = "4/6".toCharArray();
        update.data = "a|b";
        // PAR001 is merged into current by Item.ATTRIBUTES, which copies position, options, extra
        // and data; PAR002 is new and is appended second.
        c.add(Arrays.asList(update, item("PAR002", 48.84, 2.33, "Luxembourg")), Item.ATTRIBUTES);

        assertEquals(2, c.getItems().size());
        assertSame(current, c.getItem("PAR001"));
        assertEquals(48.86, current.latitude, 0);
        assertEquals(2, current.getOptions());
        assertArrayEquals("4/6".toCharArray(), current.extra);
        assertEquals("a|b", current.data);
        // a title that starts with the new one is kept; des is copied, null included
        assertArrayEquals("Hotel de Ville".toCharArray(), current.title);
        assertEquals(null, current.description);
        assertEquals("PAR002", c.getItems().get(1).itemId);

        // A plain add of the same id puts the new object at index 0 instead of merging into the
        // old one.
        Item replacement = item("PAR001", 1, 1, "New");
        c.add(replacement);
        assertSame(replacement, c.getItems().get(0));
    }

    @Test
    public void addSortedPutsEachItemAfterTheLastNearerOne() {
        // The items lie due north of (48.0, 2.0), 0.01 degree apart, which is about 1112 m each;
        // their titles record their distances.
        Category c = new Category(new ArrayList<>(Arrays.asList(item("D1", 48.01, 2.0, "1112 m"),
                item("D2", 48.02, 2.0, "2224 m"), item("D3", 48.03, 2.0, "3336 m"))));
        // D25 (2780 m) fits between D2 (2224 m) and D3 (3336 m), and D4 (4448 m) is beyond all of
        // them, so it goes last.
        c.addSorted(48.0, 2.0, Arrays.asList(item("D25", 48.025, 2.0, "2780 m")), 100);
        c.addSorted(48.0, 2.0, Arrays.asList(item("D4", 48.04, 2.0, "4448 m")), 100);
        List<String> ids = new ArrayList<>();
        for (Item it : c.getItems()) {
            ids.add(it.itemId);
        }
        assertEquals(Arrays.asList("D1", "D2", "D25", "D3", "D4"), ids);
    }

    @Test
    public void addSortedOrdersSeveralItemsOfOneCall() {
        Category c = new Category(new ArrayList<>(Arrays.asList(item("D1", 48.01, 2.0, "1112 m"),
                item("D2", 48.02, 2.0, "2224 m"), item("D3", 48.03, 2.0, "3336 m"))));
        // The new items arrive out of order (1668, 2780 and 556 m), yet the result is ordered by
        // distance overall.
        c.addSorted(48.0, 2.0, Arrays.asList(item("D15", 48.015, 2.0, "1668 m"), item("D25", 48.025, 2.0, "2780 m"),
                item("D05", 48.005, 2.0, "556 m")), 100);
        List<String> ids = new ArrayList<>();
        for (Item it : c.getItems()) {
            ids.add(it.itemId);
        }
        assertEquals(Arrays.asList("D05", "D1", "D15", "D2", "D25", "D3"), ids);
    }

    @Test
    public void addByTitleWritesANullNewTextAsNull() {
        Category c = new Category(new ArrayList<>(Arrays.asList(item("PAR001", 48.85, 2.35, "Luxembourg"))));
        c.getItem("PAR001").description = "old";
        // The probe item matches by title even though its id is X, and its null description
        // replaces "old".
        c.addByTitle(item("X", 48.85, 2.35, "Luxembourg"), Item.AttributeKey.des);
        assertEquals(null, c.getItem("PAR001").description);
    }

    @Test
    public void getItemsByTitleFindsAStationBySearchNormalisedTitle() {
        Category c = new Category(Arrays.asList(item("PAR001", 48.85, 2.35, "Place de l'Étoile"),
                item("PAR002", 48.84, 2.33, "Luxembourg")));
        // The query matches even though the stored title differs from it in accent, case and
        // apostrophe.
        assertEquals("PAR001", c.getItemsByTitle("place de l etoile").get(0).itemId);
        assertEquals("PAR002", c.getItemByTitle("LUXEMBOURG").itemId);
        // The same query passed as chars with false finds nothing.
        assertTrue(c.getItemsByTitle("place de l etoile".toCharArray(), false).isEmpty());
    }

    @Test
    public void intersectPicksTheSubCategoriesOfAWindowOrPoint() {
        Category root = cities();
        // The window's corners (49.0, 2.0) and (48.85, 2.3) overlap PAR's box only in part, yet
        // PAR is still selected; LYO lies far to the south.
        List<Category> inWindow = root.intersect(49.0, 2.0, 48.85, 2.3, false);
        assertEquals(1, inWindow.size());
        assertEquals("PAR", inWindow.get(0).id);
        // In point form, (45.75, 4.8) falls inside LYO, and latitude 44.0 is south of both boxes.
        assertEquals("LYO", root.intersect(45.75, 4.8, false).get(0).id);
        assertTrue(root.intersect(44.0, 4.8, false).isEmpty());
        // search mode wants the whole box inside the window
        assertTrue(root.intersect(48.95, 2.3, 48.75, 2.4, true).isEmpty());
        // The window 48.7–49.0 by 2.0–2.6 contains all of PAR's box.
        assertEquals("PAR", root.intersect(49.0, 2.0, 48.7, 2.6, true).get(0).id);
    }

    @Test
    public void smartIdsAreTheSubCategoriesAroundThePointWhenRefreshingByCategory() {
        Category root = cities();
        // While smartRefreshByCatFlag is unset, the root id is returned even for a point inside
        // PAR.
        assertArrayEquals(new String[] {"ALL"}, root.getSmartIds(48.85, 2.3));
        root.smartRefreshByCatFlag = true;
        assertArrayEquals(new String[] {"PAR"}, root.getSmartIds(48.85, 2.3));
        // The point (0, 0) is in no box, so the root id comes back.
        assertArrayEquals(new String[] {"ALL"}, root.getSmartIds(0, 0));
        // getSmartXIds appends X to the id; with true it gives LYO's id, while the two-argument
        // form gives ALLX here even with the flag set.
        assertArrayEquals(new String[] {"LYOX"}, root.getSmartXIds(45.75, 4.8, true));
        assertArrayEquals(new String[] {"ALLX"}, root.getSmartXIds(45.75, 4.8));
    }

    @Test
    public void computeNewItemsFromIdSetsTheChangeBits() {
        // In the stored items, PAR001 will move, PAR002 will get new options and extra, and PAR003
        // will stay the same.
        Item moved = item("PAR001", 48.85, 2.35, "A");
        Item fuller = item("PAR002", 48.84, 2.33, "B");
        fuller.setOptions((short) 2);
        fuller.extra = "1/2".toCharArray();
        Item same = item("PAR003", 48.83, 2.31, "C");
        Category c = new Category(new ArrayList<>(Arrays.asList(moved, fuller, same)));

        // In the download, n1 is moved and retitled, n2 has options 4 and extra 3/2, n3 is
        // unchanged, n4 has a new id, and n5 repeats PAR003's position and title under another id.
        Item n1 = item("PAR001", 48.86, 2.35, "A2");
        Item n2 = item("PAR002", 48.84, 2.33, "B");
        n2.setOptions((short) 4);
        n2.extra = "3/2".toCharArray();
        Item n3 = item("PAR003", 48.83, 2.31, "C");
        Item n4 = item("XYZ", 48.82, 2.30, "D");
        n4.setOptions((short) 2);
        Item n5 = item("RENAMED", 48.83, 2.31, "C");

        List<Item> diffs = new ArrayList<>();
        List<Item> old = c.computeNewItemsFromId(Arrays.asList(n1, n2, n3, n4, n5), diffs);

        // n1 gets 1|32 = 33, n2 gets 4|16 = 20 and the new n4 gets 4; n3 and n5 stay 0 and are
        // left out of diffs.
        assertEquals(1 | 32, n1.state);
        assertEquals(4 | 16, n2.state);
        assertEquals(0, n3.state);
        assertEquals(4, n4.state);
        assertEquals(0, n5.state);
        assertEquals(Arrays.asList(n1, n2, n4), diffs);
        // old holds the stored instances of the changed ids in list order; n4 adds nothing to it
        // because it had no stored match.
        assertEquals(Arrays.asList(moved, fuller), old);
    }
}
