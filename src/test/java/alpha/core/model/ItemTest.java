/*
 * Tests Item.filter on four stations against a query item that carries a distance limit in other,
 * option bits and category codes in extra. It also tests getDistance for a single point and inside
 * a bounding box. The station helper builds each item through CategoryTest.item, then sets its
 * options and extra, leaving extra null when none is given.
 */
package alpha.core.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Item.filter and the distance it rests on. */
public class ItemTest {

    private static Item station(String id, double lat, double lng, int options, String extra) {
        Item it = CategoryTest.item(id, lat, lng, id);
        it.setOptions((short) options);
        it.extra = extra == null ? null : extra.toCharArray();
        return it;
    }

    private static List<String> ids(List<Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item it : items) {
            ids.add(it.itemId);
        }
        return ids;
    }

    @Test
    public void filterKeepsTheItemsWithinTheQueryDistanceOptionsAndCategories() {
        Item here = station("PAR001", 40.0392, 2.3168, 1, "B");
        Item near = station("PAR002", 40.0480, 2.3168, 3, null);
        Item noOptions = station("PAR003", 40.0300, 2.3168, 0, "B");
        Item far = station("LYO001", 45.75, 4.85, 1, null);
        List<Item> all = Arrays.asList(here, near, noOptions, far);

        Item query = new Item();
        query.latitude = 40.0392;
        query.longitude = 2.3168;
        query.other = "2"; // km
        query.setOptions((short) 1);
        // PAR002 is about 978 m away, well inside the 2 km limit, so its options 3 against the
        // query's 1 must be what drops it. Options 0 still passes, and LYO001 falls to distance.
        assertEquals(Arrays.asList("PAR001", "PAR003"), ids(Item.filter(query, all)));

        query.setOptions((short) 3);
        query.other = null;
        // With no distance limit and options 3, every station passes, in list order.
        assertEquals(Arrays.asList("PAR001", "PAR002", "PAR003", "LYO001"), ids(Item.filter(query, all)));

        query.extra = "0B,9".toCharArray(); // 4th id char + extra
        // PAR001 and PAR003 both give "0B" from their fourth id character plus extra. PAR002 and
        // LYO001 have no extra, so they match no code.
        assertEquals(Arrays.asList("PAR001", "PAR003"), ids(Item.filter(query, all)));
    }

    @Test
    public void theDistanceOfAPointToItselfIsZeroAndInsideBoundsTooEvenFarFromTheCentre() {
        Item it = station("PAR001", 40.0392, 2.3168, 0, null);
        assertEquals(0, it.getDistance(40.0392, 2.3168), 0);
        // A latitude step of 0.0088 degrees gives about 978 m, allowed within 2 m.
        assertEquals(978, it.getDistance(40.048, 2.3168), 2);
        it.setBound(40.0, 2.4, 40.1, 2.2); // minLat, maxLng | maxLat, minLng
        // The point lies inside the box set by setBound, so its distance is 0 even though it is
        // about 5.5 km from the item's own position.
        assertEquals(0, it.getDistance(40.09, 2.39), 0);
    }
}
