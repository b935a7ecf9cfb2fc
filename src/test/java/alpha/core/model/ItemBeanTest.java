/*
 * Checks that an ItemBean survives a Jackson JSON round trip with its vote counters and image
 * list. It checks that an Item built from the bean keeps its id, position, title and options. It
 * checks that rating and deletion votes are matched to authors by whole name. It also covers copy
 * and reading a JSON array of beans, an empty one included.
 */
package alpha.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** ItemBean to and from JSON (Jackson), and the Item made from it. */
public class ItemBeanTest {

    @Test
    public void aBeanComesBackFromItsJson() {
        ItemBean bean = new ItemBean(48.8566, 2.3522);
        bean.setId("PAR001");
        bean.setTit("Hotel de Ville");
        bean.setAdr("Place");
        bean.setDes("Big");
        bean.setAut("ann");
        bean.setCre(1733900000123L);
        bean.setOpts(5L);
        bean.incRat(4, "bob");
        bean.incDel("eve");
        bean.setImgs(new String[] {"a.png", "b.png"});

        // Comparing the re-serialized text with the first serialization covers every field at
        // once, so a field dropped by either toJson or fromJson fails here.
        ItemBean read = ItemBean.fromJson(bean.toJson());
        assertEquals(bean.toJson(), read.toJson());
        assertEquals("ann", read.getAut());
        // The single incDel call made before serializing leaves the deletion count at 1.
        assertEquals(Long.valueOf(1), read.getDel());
        assertArrayEquals(new String[] {"a.png", "b.png"}, read.getImgs());

        Item item = new Item(read);
        assertEquals("PAR001", item.itemId);
        assertEquals(48.8566, item.latitude, 0);
        assertArrayEquals("Hotel de Ville".toCharArray(), item.title);
        assertEquals(5, item.getOptions());
    }

    @Test
    public void anAuthorWhoseNameIsInsideAnotherOnesVotesAsANewAuthor() {
        ItemBean bean = new ItemBean();
        bean.incRat(5, "joann");
        bean.incRat(1, "ann");
        bean.incRat(3, "ann");
        // "joann" contains "ann", yet ann's first vote is added as a new voter. Ann's second vote
        // replaces her 1 with 3 instead of adding a third entry, so there are 2 votes and the
        // total is 5 + 3 = 8.
        assertEquals("joann:5 ann:3 ", bean.getRatAut());
        assertEquals(Long.valueOf(2), bean.getNbRat());
        assertEquals(Long.valueOf(8), bean.getRat());
        bean.incDel("joann");
        // incDel still returns true for ann after joann voted, and the count reaches 2.
        assertTrue(bean.incDel("ann"));
        assertEquals(Long.valueOf(2), bean.getDel());
    }

    @Test
    public void copyTakesTheAddress() {
        ItemBean bean = new ItemBean(48.8566, 2.3522);
        bean.setAdr("Place");
        ItemBean target = new ItemBean();
        target.setAdr("stale");
        target.copy(bean);
        assertEquals("Place", target.getAdr());
    }

    /**
     * The timeout turns a read that never finishes, such as one that never reaches the end of
     * "[]", into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void aListOfBeansIsReadAndAnEmptyListEnds() {
        assertTrue(ItemBean.fromJsons("[]").isEmpty());
        List<ItemBean> beans = ItemBean.fromJsons("[" + new ItemBean(1, 2).toJson() + "," + new ItemBean(3, 4).toJson() + "]");
        assertEquals(2, beans.size());
        // Index 1 is the second bean, the one built with latitude 3.
        assertEquals(3, beans.get(1).getLat(), 0);
    }
}
