/*
 * Drives the editor MIDlet KonfigMidlet through its real screens with Phone, and in several tests
 * then starts TRVok1 in the same emulator to check that what the editor stored reaches the
 * trainer, since the in-memory record stores are shared. Every test starts from startEditor, which
 * gives a fresh phone and waits for the edit list. The menu and enter helpers pick a menu entry
 * and fill the new-entry form. enter ends with a key press that returns only after the phone has
 * handled its queued events, so the assertions that follow see what Speichern did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import app.activation.LicenseKey;
import app.activation.VocabController;

/** The editor. */
public class KonfigMidletTest {

    private KonfigMidlet editor;

    @Before
    public void startEditor() throws Exception {
        // Clears all record stores and the static counters and flags, so messages such as "Neu:
        // [2]" count from zero in each test.
        Phone.reset(null);
        editor = (KonfigMidlet) Phone.start("KonfigMidlet");
        // The editor's screens are used only once the edit list is shown.
        Phone.waitFor(editor, editor.editList);
    }

    /**
     * In these tests index 0 opens the new-entry form, 1 the delete-all alert and 2 the memory
     * info.
     */
    private void menu(int item) throws Exception {
        editor.editList.setSelectedIndex(item, true);
        Phone.press(editor, "OK");
    }

    private void enter(String question, String answer) throws Exception {
        // Waiting here lets enter follow menu(0) directly, and follow an earlier enter, as the
        // form stays shown.
        Phone.waitFor(editor, editor.newVocabForm);
        editor.questionField.setString(question);
        editor.answerField.setString(answer);
        Phone.press(editor, "Speichern");
        // the user moves on to the next field of the form, which stays shown
        Phone.key(editor, -2);
    }

    /** Entries typed in go into a new category on Exit, which the trainer then lists. */
    @Test
    public void newEntriesBecomeACategoryOfTheTrainer() throws Exception {
        menu(0);
        Phone.waitFor(editor, editor.newVocabForm);
        editor.rubrikField.setString("Tiere");
        enter("Hund", "dog");
        enter("Katze", "cat");
        // infoItem is static, so it is read through the class; two saves give the count 2.
        assertEquals("Neu: [2] weitere?", KonfigMidlet.infoItem.getText());
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        // Exit ends the editor, and the trainer started next reads the same stores.
        Phone.press(editor, "Exit");

        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        RubrikList list = (RubrikList) Phone.waitFor(trainer, RubrikList.class);
        // Both entries were typed under one category name, so the trainer lists one category whose
        // two entries are in Box1 and none in Box2.
        assertEquals(1, list.size());
        assertEquals("Tiere", list.getString(0));
        Phone.fire(list, TRVok1.okCommand);
        Phone.waitFor(trainer, trainer.mainList);
        assertEquals("Tiere: Waehle eine Box aus!", trainer.mainList.getTitle());
        assertEquals("Box1: [2]", trainer.mainList.getString(0));
        assertEquals("Box2: [0]", trainer.mainList.getString(1));
    }

    /** An empty question or answer is refused and nothing is stored. */
    @Test
    public void emptyQuestionOrAnswerIsRefused() throws Exception {
        menu(0);
        enter("", "dog");
        // Each refused save leaves its message in infoItem, and the record count below shows that
        // neither call stored anything.
        assertEquals("Frage angeben!", KonfigMidlet.infoItem.getText());
        enter("Hund", "");
        assertEquals("Antwort angeben!", KonfigMidlet.infoItem.getText());
        assertEquals(0, editor.store.getRecordCount());
    }

    /**
     * "Zurück", then "Bearbeiten" loads the entry of box 1, not those around it in box 2;
     * OK stores the change, which the trainer then asks. "Neu" opens the new-entry form.
     */
    @Test
    public void editingAnEntryStoresTheChange() throws Exception {
        // A box-2 entry is added before and after the Hund entry, so Hund's record lies between
        // two records that Bearbeiten must pass over.
        Vocab other = new Vocab();
        other.setBox(2);
        other.setQuestion("Maus");
        editor.store.addVok(other);
        menu(0);
        editor.rubrikField.setString("Tiere");
        enter("Hund", "dog");
        editor.storeRubrik();
        editor.store.addVok(other);
        // The first Zurück leaves the form for the edit list, and the second goes on to the
        // vocabulary list.
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.vocabList);
        assertEquals("Vokabeln", editor.vocabList.getTitle());
        Phone.press(editor, "Bearbeiten");
        Phone.waitFor(editor, editor.updateForm);
        assertEquals("Hund", editor.updateQuestionField.getString());
        assertEquals("dog", editor.updateAnswerField.getString());
        editor.updateQuestionField.setString("Katze");
        editor.updateAnswerField.setString("cat");
        // OK writes the changed texts and returns to the edit list.
        Phone.press(editor, "OK");
        Phone.waitFor(editor, editor.editList);
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.vocabList);
        Phone.press(editor, "Neu");
        Phone.waitFor(editor, editor.newVocabForm);
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        Phone.press(editor, "Exit");

        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        Phone.waitFor(trainer, RubrikList.class);
        TRVok1Test.open(trainer, "Tiere");
        // The changed entry is still in box 1, so opening Box1 asks its new question.
        assertEquals("Katze", TRVok1Test.asked(TRVok1Test.openBox(trainer, 1)));
    }

    /**
     * "alles löschen", confirmed, empties both stores; a category begun before it holds
     * only the entries typed after it.
     */
    @Test
    public void deleteAllEmptiesBothStores() throws Exception {
        // Farben is imported before deletion so that the deletion is shown to remove imported
        // categories as well.
        editor.store.importCategory("Farben", "<catalog><title><vok>red</vok><ant>rot</ant></title></catalog>");
        menu(0);
        editor.rubrikField.setString("Tiere");
        enter("Hund", "dog");
        // One category name at this point, with Farben imported and Tiere begun but not yet left
        // through Exit.
        assertEquals(1, editor.store.loadCategoryNames().length);
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        menu(1);
        // Deletion asks first, and only pressing Löschen in the alert empties the stores.
        Phone.waitFor(editor, Alert.class);
        Phone.press(editor, "Löschen");
        Phone.waitFor(editor, editor.editList);
        assertEquals(0, editor.store.getRecordCount());
        assertEquals(0, editor.store.loadCategoryNames().length);
        menu(0);
        // rubrikField is not set again, yet the trainer lists Tiere, so the category begun before
        // the deletion takes this entry.
        enter("Maus", "mouse");
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        Phone.press(editor, "Exit");

        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        Phone.waitFor(trainer, RubrikList.class);
        List boxes = TRVok1Test.open(trainer, "Tiere");
        assertEquals("Tiere: Waehle eine Box aus!", boxes.getTitle());
        // Only the entry typed after the deletion is counted.
        assertEquals("Box1: [1]", boxes.getString(0));
    }

    /** "Speicher Info" shows count, size and free bytes. */
    @Test
    public void memoryInfoShowsCountAndSizes() throws Exception {
        menu(0);
        enter("Hund", "dog");
        Phone.press(editor, "Zurück");
        Phone.waitFor(editor, editor.editList);
        menu(2);
        Phone.waitFor(editor, editor.infoForm);
        // One entry gives a count of 1, while size and free bytes are compared with what the store
        // reports rather than with fixed numbers.
        assertEquals("1", editor.countItem.getText());
        assertEquals(String.valueOf(editor.store.getStoreSize()), editor.memoryItem.getText());
        assertEquals(String.valueOf(editor.store.availableSize()), editor.freeItem.getText());
    }

    /** The activation screen shows the code and refuses a wrong and an empty key. */
    @Test
    public void activationRefusesWrongAndEmptyKeys() throws Exception {
        Phone.press(editor, "Activate");
        // Activate on the edit list opens the activation form. Its item 0 shows the code, item 1
        // is the key field and item 2 is the message.
        Form activation = (Form) Phone.waitFor(editor, VocabController.class);
        // The expected code is computed from the same key store the form reads.
        int code = new LicenseKey("TRVok_key").getKeyCode();
        assertEquals(String.valueOf(code), ((StringItem) activation.get(0)).getText());
        ((TextField) activation.get(1)).setString("123");
        Phone.press(editor, "Activate");
        // A short wrong key is refused.
        assertEquals("Falscher Schlüssel", ((StringItem) activation.get(2)).getText());
        ((TextField) activation.get(1)).setString("");
        Phone.press(editor, "Activate");
        // An empty key gets the same message.
        assertEquals("Falscher Schlüssel", ((StringItem) activation.get(2)).getText());
        // Neither refused attempt leaves the key activated.
        assertFalse(new LicenseKey("TRVok_key").isActivated());
    }
}
