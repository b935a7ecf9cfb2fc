/*
 * Writes a three-line places file for each test, starts a MapApiServer on it with port 0, and
 * points PlaceLookup at the server through the alpha.map.url system property. The tests then check
 * the Items built from geocode and nearbyPlaces replies and the request path the server recorded.
 * The @After method stops the server and clears the property, so later tests don't reach a stopped
 * server.
 */
package solar.places;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alpha.core.model.Item;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import mapapi.MapApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The lookup: PlaceLookup against the geocoder/nearby stand-in, with a places file made for the run. */
public class PlaceLookupTest {

    private MapApiServer server;

    @Before
    public void start() throws Exception {
        File places = File.createTempFile("places", ".txt");
        places.deleteOnExit();
        // Each line holds these fields separated by |: kind, name, address, latitude, longitude,
        // then a box as maxLat, minLng, minLat, maxLng, and finally a type and keywords. The box
        // fields of the last line are empty.
        Files.write(places.toPath(), String.join("\n",
                "place|Gare de Lyon|place louis-armand, paris|48.8443|2.3744|48.8470|2.3700|48.8415|2.3790|train_station|station",
                "place|Cafe de Flore|boulevard saint-germain, paris|48.8541|2.3326|48.8546|2.3320|48.8536|2.3332|cafe|cafe,coffee",
                "place|Le Point Rond|route du col, savoie|45.0|6.0|||||point_of_interest|col")
                .getBytes("UTF-8"));
        server = MapApiServer.start(0, places);
        System.setProperty("alpha.map.url", server.getUrl());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("alpha.map.url");
    }

    @Test
    public void geocodeTurnsAQueryIntoMySearchItemsWithPositionAndBounds() throws IOException {
        List<Item> found = PlaceLookup.geocode("gare de lyon", null);
        assertEquals(1, found.size());
        Item gare = found.get(0);
        // The id is "MYS" followed by the latitude 48.8443 and the longitude 2.3744 written
        // without their dots.
        assertEquals("MYS488443" + "23744", gare.itemId);
        assertEquals(48.8443, gare.latitude, 1e-9);
        assertEquals(2.3744, gare.longitude, 1e-9);
        // The address is read from the lowercase file text and comes back with each word
        // capitalised.
        assertEquals("Place Louis-Armand, Paris", new String(gare.address));
        // bounds as maxLat, minLng | minLat, maxLng
        assertArrayEquals(new double[] {48.847, 2.37, 48.8415, 2.379}, gare.getBound(), 1e-9);
        // The query goes to the geocode path with spaces encoded as "+".
        assertTrue(server.getRequests().get(0).startsWith("/6.2/geocode.json?searchtext=gare+de+lyon"));
    }

    @Test
    public void wholeDegreeCoordinatesAndPlacesWithoutABoxAreRead() throws IOException {
        Item col = PlaceLookup.geocode("point rond", null).get(0);
        assertEquals(45.0, col.latitude, 0);
        assertEquals(6.0, col.longitude, 0);
        // Empty box fields give no bound at all, rather than zeros.
        assertEquals(null, col.getBound());
    }

    @Test
    public void nearbyPlacesFindsTheKeywordAroundAPointAndFailsWhenNothingIsNear() throws IOException {
        // "coffee" matches the cafe's keyword list. The cafe lies about 100 m from the search
        // point (0.0009 degrees north, 0.0004 degrees west), inside the 500 m radius.
        List<Item> cafes = PlaceLookup.nearbyPlaces("coffee", 48.8550, 2.3330, 500, "cafe");
        assertEquals(1, cafes.size());
        assertEquals("Cafe De Flore", new String(cafes.get(0).title));
        assertTrue(cafes.get(0).itemId.startsWith("MYS"));
        assertEquals(48.8541, cafes.get(0).latitude, 1e-9);
        try {
            // Around the col there is no cafe, so the lookup must throw an IOException carrying
            // the status ZERO_RESULTS instead of returning an empty list.
            PlaceLookup.nearbyPlaces("coffee", 45.0, 6.0, 500, "cafe");
            fail("nothing near: the lookup reports the status");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("ZERO_RESULTS"));
        }
    }
}
