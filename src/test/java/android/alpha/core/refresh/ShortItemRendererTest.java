/*
 * Checks how ShortItemRenderer turns an item's counts text in extra into the short line for each
 * ContentType, and how DistanceFormatter writes distances. Counts are written as "bikes/docks",
 * optionally with a leading + or - and a third number, as in "+5/3/2". The formatter resolves
 * string keys against the app's resources by name and returns fixed text for distance, coordinates
 * and time, so each output can be compared exactly.
 */
package android.alpha.core.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alpha.core.model.Item;
import android.alpha.core.util.DistanceFormatter;
import android.content.res.Resources;
import share.ContentSource.ContentType;
import share.ContentSource.ResourceFormatter;
import share.ShortItemRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The station counts line (ShortItemRenderer) and DistanceFormatter. */
@RunWith(RobolectricTestRunner.class)
public class ShortItemRendererTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private final ResourceFormatter fmt = new ResourceFormatter() {
        @Override
        public String getString(String key, Object... args) {
            // Finds the string resource whose name is the key in the app's package and formats it
            // with the arguments.
            return res.getString(res.getIdentifier(key, "string", "calvorix.android.alpha"), args);
        }

        @Override
        public String formatDistance(Item item) {
            return "";
        }

        @Override
        public String formatCoordinates(double lat, double lng) {
            return "";
        }

        @Override
        public String formatTime(long time) {
            // A time renders as "T" plus the raw number; a new Item's time gives "T0", which the
            // list and fav tests look for.
            return "T" + time;
        }
    };

    private String render(String counts, ContentType type) {
        Item item = new Item();
        item.itemId = "PAR0001";
        item.extra = counts.toCharArray();
        // The category is passed as null, so only the item drives the output.
        return new ShortItemRenderer().renderShort(null, item, type, fmt).toString();
    }

    @Test
    public void shareTextSpellsBikesAndDocks() {
        // Words follow the count: 1 takes "bike" or "dock", other numbers the plural.
        assertEquals("5 bikes 1 dock", render("5/1", ContentType.share));
        assertEquals("1 bike 3 docks", render("1/3", ContentType.share));
    }

    @Test
    public void trendSignsBecomeArrowsAndNewBikesAreAdded() {
        // A leading + becomes an up-right arrow and a no-break space; "+5/3/2" shows 5 and the
        // third number 2 as "5/2 bikes", then "3 docks"; - becomes a down-right arrow.
        assertEquals("\u2197\u00A05/2 bikes 3 docks", render("+5/3/2", ContentType.share));
        assertTrue(render("-5/3", ContentType.share).startsWith("\u2198\u00A05"));
    }

    @Test
    public void barPadsSingleDigitsInHtml() {
        String line = render("5/12", ContentType.notification);
        // In the bar form the counts sit in HTML tags; 5 is written 05 and 12 follows a space.
        assertTrue(line, line.startsWith("<b>") && line.contains(">05<") && line.contains(" 12<"));
    }

    @Test
    public void listStartsWithTheTime() {
        assertTrue(render("5/3", ContentType.list).startsWith("T0 "));
    }

    @Test
    public void notificationSkipsAStationWithoutLiveCounts() {
        Item item = new Item();
        // An empty third field, as in "5/3/", makes appendShortText return false, so the bar
        // leaves this station out.
        item.extra = "5/3/".toCharArray();
        assertFalse(new ShortItemRenderer().appendShortText(null, item, ContentType.notification,
                new StringBuilder(), fmt));
    }

    @Test
    public void aFavouriteRendersWithoutItsCategory() {
        assertTrue(render("5/3", ContentType.fav).startsWith("T0 <b>"));
    }

    @Test
    public void countsOfOnlySlashesRenderNothing() {
        // Counts made only of slashes give an empty string rather than an error.
        assertEquals("", render("//", ContentType.share));
    }

    @Test
    public void aNewsItemsDescriptionIsShownOnce() throws Exception {
        Item item = new Item();
        item.description = "Works on line 2";
        String html = new ShortItemRenderer().renderItem(ContentType.news, null, item, fmt, false).toString();
        // Equal first and last positions of "Works" mean the description is not written twice.
        assertEquals(html.indexOf("Works"), html.lastIndexOf("Works"));
    }

    @Test
    public void distancesInMetresOrFeet() {
        // Below 1000 m the distance stays in metres; 1234 m gives two decimals in km, 12345 m
        // none; 100 m in feet is 328; 0 gives "You are there"; the long form with separator " "
        // adds "from your location".
        assertEquals("850m", DistanceFormatter.formatDistance(res, 850, false));
        assertEquals("1.23km", DistanceFormatter.formatDistance(res, 1234, false));
        assertEquals("12km", DistanceFormatter.formatDistance(res, 12345, false));
        assertEquals("328ft", DistanceFormatter.formatDistance(res, 100, true));
        assertEquals("You are there", DistanceFormatter.formatDistance(res, 0, false));
        assertEquals("850 m from your location", DistanceFormatter.formatDistance(res, 850, false, false, " "));
    }
}
