import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of the data layer. */
public class VokabelStoreTest {

    private VokabelStore store;

    /**
     * activeCategoryId is static and outlives a store; the box-count test needs this setup to
     * leave it at 0.
     */
    @Before
    public void newStore() throws Exception {
        Phone.reset(null);
        store = new VokabelStore();
    }

    /** An import skips the count title of a server answer and takes every other title. */
    @Test
    public void importSkipsTheCountTitle() {
        store.importCategory("Zahlen", "<catalog>\n<title><anzahl>2</anzahl></title>\n"
            + "<title><vok>un</vok><ant>eins</ant></title>\n<title><vok>deux</vok><ant>zwei</ant></title>\n</catalog>");
        assertEquals("Zahlen", store.getActiveCategoryName());
        // Two, not three: the title holding anzahl is skipped, not stored as an entry.
        assertEquals(2, store.countInCategory(1));
        // Export puts every tag on its own line, whatever the layout of the import.
        assertEquals("<catalog>\n<title>\n<vok>un</vok>\n<ant>eins</ant>\n</title>\n"
            + "<title>\n<vok>deux</vok>\n<ant>zwei</ant>\n</title>\n</catalog>\n", store.exportCategoryXml("Zahlen"));
    }

    /** Markup in an entry is exported as entities, so that the XML stays well-formed. */
    @Test
    public void exportWritesMarkupAsEntities() {
        store.importCategory("Zeichen", "<catalog><title><vok>salt &amp; pepper</vok><ant>&lt;b&gt;</ant></title></catalog>");
        String xml = store.exportCategoryXml("Zeichen");
        // The import decodes the entities, so the export has to encode them again.
        assertTrue(xml.contains("<vok>salt &amp; pepper</vok>\n<ant>&lt;b&gt;</ant>"));
    }

    /** With no category active, a hard clear and a rename change nothing. */
    @Test
    public void clearWithoutActiveCategoryChangesNothing() {
        store.clearAll(true, "Tiere");
        assertEquals("?", store.getActiveCategoryName());
    }

    /** Deleting a category takes only its own entries; with the last one gone none is active. */
    @Test
    public void deleteTakesOnlyTheCategorysOwnEntries() {
        store.importCategory("Tiere", "<catalog><title><vok>dog</vok><ant>Hund</ant></title></catalog>");
        store.importCategory("Farben", "<catalog><title><vok>red</vok><ant>rot</ant></title>"
            + "<title><vok>blue</vok><ant>blau</ant></title></catalog>");
        store.loadCategoryNames();
        store.setActiveCategoryByName("Tiere");
        store.deleteCategory(VokabelStore.activeCategoryId);
        // Tiere held one entry and Farben two, so two remain.
        assertEquals(2, store.getRecordCount());
        assertEquals("Farben", store.loadCategoryNames()[0]);
        store.setActiveCategoryByName("Farben");
        store.deleteCategory(VokabelStore.activeCategoryId);
        assertEquals(0, store.getRecordCount());
        assertEquals(0, store.loadCategoryNames().length);
        assertEquals("?", store.getActiveCategoryName());
    }

    /** With no active category, entries are counted and listed by their box. */
    @Test
    public void withoutActiveCategoryEntriesAreCountedByBox() {
        Vocab v = new Vocab();
        v.setCategoryId(7);
        v.setBox(1);
        // One Vocab is added three times; the counts below expect each add to keep the box it had
        // then.
        store.addVok(v);
        store.addVok(v);
        v.setBox(2);
        store.addVok(v);
        assertEquals(0, VokabelStore.activeCategoryId);
        assertEquals(2, store.countInCategory(1));
        assertEquals(1, store.countInCategory(2));
        // Category 7 counts nothing, since with no active category the argument is read as a box.
        assertEquals(0, store.countInCategory(7));
        assertTrue(store.listVoksOf(1).size() == 2);
    }
}
