/*
 * Checks that JsonTree.parseMap turns standard JSON into nested Maps and Lists. Whole numbers come
 * back as Long and fractions as Double, booleans as Boolean, and escaped quotes unescaped. A null
 * member is left out of its map, while a null list element keeps its place. Broken input raises an
 * IOException with a non-empty message.
 */
package alpha.core.model.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** JsonTree.parseMap reads standard JSON such as a geocoder reply. */
public class JsonTreeTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aGeocoderReplyBecomesNestedMapsAndLists() throws IOException {
        Map<String, Object> map = JsonTree.parseMap("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"1 Rue \\\"A\\\", Paris\","
                + "\"geometry\":{\"location\":{\"lat\":48.8566,\"lng\":2}},\"types\":[\"street\",\"route\"],"
                + "\"partial\":true,\"place\":null}],\"count\":-3,\"exp\":1.5e2}");
        assertEquals("OK", map.get("status"));
        assertEquals(-3L, map.get("count"));
        // 1.5e2 is written with an exponent, yet it equals 150 and comes back as the Long 150, not
        // a Double.
        assertEquals(150L, map.get("exp"));
        Map<String, Object> first = ((List<Map<String, Object>>) map.get("results")).get(0);
        // The escaped quotes around A come back as plain double quotes inside the string.
        assertEquals("1 Rue \"A\", Paris", first.get("formatted_address"));
        Map<String, Object> location = (Map<String, Object>) ((Map<String, Object>) first.get("geometry")).get("location");
        assertEquals(48.8566, (Double) location.get("lat"), 0);
        // lng is written 2 with no fraction, so it is a Long, unlike lat.
        assertEquals(2L, location.get("lng"));
        assertEquals(Arrays.asList("street", "route"), first.get("types"));
        assertEquals(Boolean.TRUE, first.get("partial"));
        // "place":null leaves no key at all, so containsKey is false.
        assertFalse(first.containsKey("place"));
    }

    @Test
    public void aNullInAListKeepsItsPlace() throws IOException {
        // Inside a list, null is kept as an element, so the indexes after it do not shift.
        assertEquals(Arrays.asList(1L, null, 3L), JsonTree.parseMap("{\"a\":[1,null,3]}").get("a"));
    }

    @Test
    public void brokenJsonIsAnIOException() {
        try {
            // The array is closed by a brace, so parsing must throw before returning a map.
            JsonTree.parseMap("{\"a\":[1,2}");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().length() > 0);
        }
    }
}
