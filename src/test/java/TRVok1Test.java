/*
 * Drives the trainer MIDlet TRVok1 through its category list, box list, box form, category editor,
 * delete confirmation and SMS form. Each test resets the phone, then fills record stores directly,
 * either with categories through addCategory or with raw key records. It then starts the trainer
 * and waits for its category list. The static helpers open, openBox and asked are also used by the
 * editor's tests to read what the trainer asks. Commands are pressed by label through Phone.press,
 * or fired as the MIDlet's static Command objects through Phone.fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The trainer. */
public class TRVok1Test {

    @Before
    public void newPhone() throws Exception {
        // No file-system root is needed for these tests; stores and statics start empty.
        Phone.reset(null);
    }

    /** Stores a category as an import does; question and answer alternate in entries. */
    static void addCategory(String name, String... entries) throws Exception {
        // Entries come in pairs, hence the step of two. For example, ("Tiere", "dog", "Hund")
        // builds one title holding vok dog and ant Hund. An odd count fails at entries[i + 1].
        StringBuffer xml = new StringBuffer("<catalog>");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<title><vok>").append(entries[i]).append("</vok><ant>")
                .append(entries[i + 1]).append("</ant></title>");
        }
        // The store used for the import is closed again before the trainer starts.
        VokabelStore store = new VokabelStore();
        store.importCategory(name, xml.append("</catalog>").toString());
        store.close();
    }

    private static TRVok1 startTrainer() throws Exception {
        // The category list is the trainer's first screen, so waiting for it confirms the start.
        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        Phone.waitFor(trainer, RubrikList.class);
        return trainer;
    }

    /** The category names in the list, in any order. */
    private static java.util.List<String> names(TRVok1 trainer) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        // The order follows the list as shown, which the tests do not rely on.
        for (int i = 0; i < trainer.rubrikList.size(); i++) {
            names.add(trainer.rubrikList.getString(i));
        }
        return names;
    }

    /** Opens the named category and returns the box list. */
    static List open(TRVok1 trainer, String name) throws Exception {
        // An unknown name gives index -1, which List.setSelectedIndex refuses with an exception.
        trainer.rubrikList.setSelectedIndex(names(trainer).indexOf(name), true);
        // OK is handed straight to the list's listener, as the phone does.
        Phone.fire(trainer.rubrikList, TRVok1.okCommand);
        Phone.waitFor(trainer, trainer.mainList);
        return trainer.mainList;
    }

    static BoxForm openBox(TRVok1 trainer, int box) throws Exception {
        // Boxes are numbered from 1 and list indices from 0. SELECT_COMMAND is what an implicit
        // list sends when an item is chosen.
        trainer.mainList.setSelectedIndex(box - 1, true);
        Phone.fire(trainer.mainList, List.SELECT_COMMAND);
        return (BoxForm) Phone.waitFor(trainer, BoxForm.class);
    }

    static String asked(BoxForm form) {
        // Item 0 of the box form holds the question and item 1 the answer once Antwort is pressed.
        return ((StringItem) form.get(0)).getText();
    }

    /** The list "Rubriken" names the stored categories. */
    @Test
    public void startListsTheCategories() throws Exception {
        addCategory("Tiere", "dog", "Hund");
        addCategory("Farben", "red", "rot");
        TRVok1 trainer = startTrainer();
        assertEquals("Rubriken", trainer.rubrikList.getTitle());
        // Two imports give two categories.
        assertEquals(2, trainer.rubrikList.size());
        assertTrue(names(trainer).containsAll(java.util.Arrays.asList("Tiere", "Farben")));
    }

    /** With no category, OK asks for an import. */
    @Test
    public void okOnAnEmptyListAsksForAnImport() throws Exception {
        TRVok1 trainer = startTrainer();
        // With no categories there is nothing to select, and OK answers with an alert.
        Phone.fire(trainer.rubrikList, TRVok1.okCommand);
        Alert alert = (Alert) Phone.waitFor(trainer, Alert.class);
        assertEquals("keine Vokabeln vorhanden:\n Bitte Importieren!", alert.getString());
    }

    /** Past the 30-day trial a category opens the trial screen, whose command exits. */
    @Test
    public void expiredTrialShowsTheTrialScreenAndExits() throws Exception {
        addCategory("Tiere", "dog", "Hund");
        // The key store gets two records, a code and then the install time in minutes since the
        // epoch.
        RecordStore key = RecordStore.openRecordStore("TRVok_key", true);
        // 30 days are 30 * 24 * 60 = 43200 minutes, and one more minute puts the install time just
        // past the trial.
        int installMinute = (int) (System.currentTimeMillis() / 60000L) - 30 * 24 * 60 - 1;
        byte[] code = RecordCodec.encodeInt(4711);
        byte[] minute = RecordCodec.encodeInt(installMinute);
        key.addRecord(code, 0, code.length);
        key.addRecord(minute, 0, minute.length);
        key.closeRecordStore();

        TRVok1 trainer = startTrainer();
        trainer.rubrikList.setSelectedIndex(0, true);
        Phone.fire(trainer.rubrikList, TRVok1.okCommand);
        Phone.waitFor(trainer, trainer.trialForm);
        Phone.press(trainer, "Back");
        // The trial screen's Back ends the trainer, so it is no longer the current MIDlet.
        assertNotSame(trainer, MIDletBridge.getCurrentMIDlet());
    }

    /** A category opens as the list of its five boxes with their counts. */
    @Test
    public void openingACategoryListsItsBoxes() throws Exception {
        addCategory("Tiere", "dog", "Hund", "cat", "Katze");
        addCategory("Farben", "red", "rot");
        List boxes = open(startTrainer(), "Farben");
        assertEquals("Farben: Waehle eine Box aus!", boxes.getTitle());
        // Each category has five boxes, and Farben's single entry starts in Box1.
        assertEquals(5, boxes.size());
        assertEquals("Box1: [1]", boxes.getString(0));
        assertEquals("Box5: [0]", boxes.getString(4));
    }

    /** Right moves an entry up one box, wrong keeps it in Box1; the counts follow. */
    @Test
    public void trainingMovesEntriesBetweenBoxes() throws Exception {
        addCategory("Tiere", "dog", "Hund", "cat", "Katze");
        TRVok1 trainer = startTrainer();
        open(trainer, "Tiere");
        BoxForm form = openBox(trainer, 1);
        // Either entry may be asked first, so the test accepts both and checks that the answer
        // matches the question.
        assertTrue(asked(form).equals("dog") || asked(form).equals("cat"));
        Phone.press(trainer, "Antwort");
        String answer = ((StringItem) form.get(1)).getText();
        assertEquals(asked(form).equals("dog") ? "Hund" : "Katze", answer);
        // Richtig moves this entry to Box2. Falsch then keeps the other in Box1, and with both
        // asked the form reports Box1 as done, leaving one entry in each box.
        Phone.press(trainer, "Richtig");
        Phone.press(trainer, "Antwort");
        Phone.press(trainer, "Falsch");
        assertEquals("Box1 ist fertig!", asked(form));
        Phone.press(trainer, "Back");
        Phone.waitFor(trainer, trainer.mainList);
        assertEquals("Box1: [1]", trainer.mainList.getString(0));
        assertEquals("Box2: [1]", trainer.mainList.getString(1));
    }

    /** An entry right in Box5 stays there; the moves are stored with the category. */
    @Test
    public void boxFiveIsTheLastAndMovesAreKept() throws Exception {
        addCategory("Tiere", "dog", "Hund");
        TRVok1 trainer = startTrainer();
        open(trainer, "Tiere");
        // Each pass opens the box the single entry is in and answers right, moving it up one box.
        // The fifth pass leaves it in Box5.
        for (int box = 1; box <= 5; box++) {
            openBox(trainer, box);
            Phone.press(trainer, "Antwort");
            Phone.press(trainer, "Richtig");
            Phone.press(trainer, "Back");
            Phone.waitFor(trainer, trainer.mainList);
        }
        assertEquals("Box5: [1]", trainer.mainList.getString(4));
        // Restarting without a reset keeps the stores, so the count read afterwards comes from
        // what was stored.
        trainer.exitApp();
        trainer = startTrainer();
        assertEquals("Box5: [1]", open(trainer, "Tiere").getString(4));
    }

    /** "F->A:A->F" asks the answer side first. */
    @Test
    public void directionCommandAsksTheAnswerFirst() throws Exception {
        addCategory("Tiere", "dog", "Hund");
        TRVok1 trainer = startTrainer();
        open(trainer, "Tiere");
        // The direction is switched on the box list, before a box is opened.
        Phone.press(trainer, "F->A:A->F");
        BoxForm form = openBox(trainer, 1);
        assertEquals("Hund", asked(form));
        Phone.press(trainer, "Antwort");
        assertEquals("dog", ((StringItem) form.get(1)).getText());
    }

    /** Opens the editor of "Tiere" after one of its entries was answered right. */
    private static Form editAfterOneRight(TRVok1 trainer) throws Exception {
        // One right answer puts an entry in Box2, so a reset to Box1 can be seen. Edit acts on the
        // category still selected in the list.
        open(trainer, "Tiere");
        openBox(trainer, 1);
        Phone.press(trainer, "Antwort");
        Phone.press(trainer, "Richtig");
        Phone.press(trainer, "Back");
        Phone.waitFor(trainer, trainer.mainList);
        Phone.press(trainer, "Rubriken");
        Phone.waitFor(trainer, RubrikList.class);
        Phone.press(trainer, "Edit");
        return (Form) Phone.waitFor(trainer, RubrikEditor.class);
    }

    /** Editing renames the category and, with the choice set, puts all back in Box1. */
    @Test
    public void editRenamesAndResetsTheBoxes() throws Exception {
        addCategory("Tiere", "dog", "Hund", "cat", "Katze");
        TRVok1 trainer = startTrainer();
        Form editor = editAfterOneRight(trainer);
        // Item 0 shows the current name, item 1 takes the new name, and choice 0 of item 2 asks
        // for the reset.
        assertEquals("Tiere", ((StringItem) editor.get(0)).getText());
        ((TextField) editor.get(1)).setString("Haustiere");
        ((ChoiceGroup) editor.get(2)).setSelectedIndex(0, true);
        Phone.press(trainer, "OK");
        Phone.waitFor(trainer, RubrikList.class);
        assertEquals("Haustiere", trainer.rubrikList.getString(0));
        // Both entries are back in Box1.
        assertEquals("Box1: [2]", open(trainer, "Haustiere").getString(0));
        // the entries' own box too, as the editor's "Bearbeiten" looks for box 1
        assertEquals(1, trainer.store.getVok(1).getBox());
    }

    /** An empty new name and no choice leave name and boxes as they are. */
    @Test
    public void editWithoutChangesKeepsNameAndBoxes() throws Exception {
        addCategory("Tiere", "dog", "Hund");
        TRVok1 trainer = startTrainer();
        editAfterOneRight(trainer);
        // OK with an empty name field and no choice selected changes nothing.
        Phone.press(trainer, "OK");
        Phone.waitFor(trainer, RubrikList.class);
        assertEquals("Tiere", trainer.rubrikList.getString(0));
        // The entry answered right stays in Box2.
        assertEquals("Box2: [1]", open(trainer, "Tiere").getString(1));
    }

    /** Delete, confirmed in the alert, removes the category and its entries. */
    @Test
    public void deleteRemovesTheCategoryAfterConfirmation() throws Exception {
        addCategory("Tiere", "dog", "Hund", "cat", "Katze");
        addCategory("Farben", "red", "rot");
        TRVok1 trainer = startTrainer();
        trainer.rubrikList.setSelectedIndex(names(trainer).indexOf("Tiere"), true);
        Phone.press(trainer, "delete");
        Phone.waitFor(trainer, Alert.class);
        // Pressing delete only shows the alert, and the list keeps both categories until the
        // deletion is confirmed.
        assertEquals(2, trainer.rubrikList.size());
        Phone.fire(Phone.current(trainer), TRVok1.confirmDeleteCommand);
        RubrikList list = (RubrikList) Phone.waitFor(trainer, RubrikList.class);
        assertEquals(1, list.size());
        assertEquals("Farben", list.getString(0));
        // One record is left, matching Farben's single entry.
        assertEquals(1, trainer.store.getRecordCount());
    }

    /** An SMS reaches the stand-in and its result alert stays until dismissed. */
    @Test
    public void smsIsSentAndItsResultStays() throws Exception {
        TRVok1 trainer = startTrainer();
        Phone.press(trainer, "SMS");
        Form form = (Form) Phone.waitFor(trainer, SmsForm.class);
        ((TextField) form.get(0)).setString("0170123");
        ((TextField) form.get(1)).setString("Hallo");
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Output is captured to see what the send wrote. finally restores System.out even when the
        // press fails.
        System.setOut(new PrintStream(sent, true));
        try {
            Phone.press(trainer, "OK");
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString().contains("SMS to 0170123: Hallo"));
        Alert alert = (Alert) Phone.waitFor(trainer, Alert.class);
        assertEquals("SMS an 0170123 gesendet", alert.getString());
        // After this wait the alert is still shown, so it does not close on its own within that
        // time.
        Thread.sleep(300);
        assertSame(alert, Phone.current(trainer));
        Phone.fire(alert, Alert.DISMISS_COMMAND);
        // Dismissing the alert returns to the category list.
        Phone.waitFor(trainer, trainer.rubrikList);
    }

    /** An SMS without a number shows the error in the result alert. */
    @Test
    public void smsWithoutNumberShowsTheError() throws Exception {
        TRVok1 trainer = startTrainer();
        Phone.press(trainer, "SMS");
        Phone.waitFor(trainer, SmsForm.class);
        // OK with the number field left empty.
        Phone.press(trainer, "OK");
        Alert alert = (Alert) Phone.waitFor(trainer, Alert.class);
        // The alert's text is given as the failure message so that a wrong prefix shows what was
        // reported.
        assertTrue(alert.getString(), alert.getString().startsWith("Fehler: "));
    }
}
