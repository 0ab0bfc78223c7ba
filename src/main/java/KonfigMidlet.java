/*
 * Lets the user add, edit and delete vocabulary entries in a VokabelStore. The constructor builds
 * every screen and registers this MIDlet as their listener, and commandAction then routes each
 * command by its label and the screen that fired it. New entries are grouped into one category:
 * the first save reserves a category id, and storeRubrik, which exitApp runs, writes a Category
 * record covering the last newCount entries. startApp fetches the display and opens a fresh store
 * through resetStore, so saving, editing and deleting must come after it. The static fields hold
 * the category that is being built between calls.
 */
import app.activation.LicenseKey;
import app.activation.VocabController;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class KonfigMidlet extends MIDlet implements CommandListener {

    /**
     * Stays null until startApp calls resetStore; updateInfo checks for null, while the save, edit
     * and delete paths expect an open store.
     */
    VokabelStore store =null;
    /**
     * Entry object that is reused: saveVocab creates it once per category and refills it for each
     * save, while handleEdit mode 0 replaces it with the loaded entry that mode 1 writes back.
     */
    static Vocab vocab;
    static boolean registered = false;
    private VocabController controller;
    private Command activateCommand = new Command("Activate", Command.SCREEN, 2);
    /**
     * Uses the same key name as TRVok1, so both MIDlets query the same activation state.
     */
    private LicenseKey licenseKey = new LicenseKey("TRVok_key");
    
    List vocabList;

    Display display;
    Form infoForm;
    Form newVocabForm;
    List editList;
    Form updateForm;
    
    /**
     * The positions match the cases in the OK branch of commandAction: 0 opens the new-entry form,
     * 1 the delete alert and 2 the info form.
     */
    private static final String[] menuItems = {
        "neue Vokabeln", "alles löschen", "Speicher Info"};

    // commands
    static final Command backCommand = new Command("Back", Command.BACK, 1);

    static final Command okCommand = new Command("OK", Command.OK, 1);

    static final Command exitCommand = new Command("Exit", Command.EXIT, 2);

    /**
     * commandAction matches this command by identity rather than by label.
     */
    static final Command deleteCommand = new Command("Löschen", Command.SCREEN, 1);
    
    //   info items
    StringItem memoryItem;
    StringItem freeItem;
    StringItem countItem;
    static StringItem infoItem;
    
    // current rubrik settings
    static boolean categoryCreated=false;
    /**
     * Category id taken from store.getNextCategoryId when a category starts.
     */
    static int rubrikId;
    /**
     * Number of entries saved into the current category, and the count stored in its Category
     * record.
     */
    static int newCount=0;
    /**
     * Position of rubrikField in newVocabForm as returned by append, which saveVocab needs in
     * order to remove the field.
     */
    static int rubrikIndex =0;
    
    //   new vokabel items
    TextField questionField;
    TextField answerField;
    TextField rubrikField;
    //   update vokabel items
    TextField updateQuestionField;
    TextField updateAnswerField;
    
    /**
     * Builds all screens once; the display is fetched here only for an unactivated licence,
     * because the activation controller needs it before startApp runs.
     */
    public KonfigMidlet() {
        System.out.println("Ablauf 5");
        editList = new List("Bearbeiten", List.EXCLUSIVE, menuItems, null);
        editList.addCommand(okCommand);
        editList.addCommand(exitCommand);
        editList.addCommand(new Command("Zurück", Command.SCREEN, 1));
        // Selecting a menu item fires okCommand, so it reaches the same OK branch as the softkey.
        editList.setSelectCommand(okCommand);
        editList.setCommandListener(this);

        infoForm = new Form("Information");
        countItem = new StringItem("Anzahl          : ", null);
        memoryItem = new StringItem("Speicher [bytes]: ", null);
        freeItem = new StringItem("frei [bytes]    : ", null);
        infoForm.append(countItem);
        infoForm.append(memoryItem);
        infoForm.append(freeItem);
        infoForm.addCommand(new Command("Übersicht", Command.SCREEN, 1));
        registered = licenseKey.isActivated();
        if (!registered){
        	display = Display.getDisplay(this);
        	controller = new VocabController(display, editList, licenseKey);
        	infoForm.addCommand(activateCommand);
        	editList.addCommand(activateCommand);                
        }
        
        infoForm.setCommandListener(this);
        
        questionField = new TextField("Frage", null, 200, TextField.ANY);
        answerField = new TextField("Antwort", null, 200, TextField.ANY);
        // Prefilled category name of at most 20 characters, which becomes the title of
        // newVocabForm on the first save.
        rubrikField = new TextField("Rubrik", "Eigene ...", 20, TextField.ANY);
        infoItem = new StringItem("Info", "");
        
        newVocabForm = new Form("Neue Vokabel");
        rubrikIndex=newVocabForm.append(rubrikField);
        System.out.println("add n_text_rubrik:"+rubrikIndex);
        newVocabForm.append(questionField);
        newVocabForm.append(answerField);
        newVocabForm.append(infoItem);    
        // commandAction matches this command by its label, so its BACK type only affects where the
        // device places it.
        newVocabForm.addCommand(new Command("Speichern", Command.BACK, 1));
        newVocabForm.addCommand(new Command("Zurück", Command.SCREEN, 1));
        newVocabForm.setCommandListener(this);

        updateQuestionField = new TextField("Frage", null, 200, TextField.ANY);
        updateAnswerField = new TextField("Antwort", null, 200, TextField.ANY);
        updateForm = new Form("Update Vokabel");
        updateForm.append(updateQuestionField);
        updateForm.append(updateAnswerField);
        updateForm.addCommand(new Command("OK", Command.SCREEN, 1));
        updateForm.addCommand(new Command("Zurück", Command.SCREEN, 1));
        updateForm.setCommandListener(this);
        vocabList = new List("Vokabeln", List.EXCLUSIVE);
        vocabList.addCommand(new Command("Delete All", Command.BACK, 1));
        vocabList.addCommand(new Command("Neu", Command.SCREEN, 1));
        vocabList.addCommand(new Command("Bearbeiten", Command.SCREEN, 1));
        vocabList.setCommandListener(this);

        System.out.println("KonfigMidlet");
        System.out.println("Ablauf 6");
    }

    /**
     * Delegates to exitApp, which also calls notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        exitApp();
    }

    /**
     * storeRubrik runs before close so that the pending category is written while the store is
     * still open; any exception is printed and notifyDestroyed still runs.
     */
    public final void exitApp() {
        try {
        	storeRubrik();
            store.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * The alert carries deleteCommand and backCommand with this MIDlet as listener, so the user's
     * answer goes to the identity branches of commandAction.
     */
    private void showDeleteAlert(){
    	Alert deleteAlert = new Alert("Loeschen?");
    	deleteAlert.setType(AlertType.WARNING);
    	deleteAlert.setString("Sollen wirklich \na l l e\n Vokabeln gelöscht werden?");
    	deleteAlert.addCommand(deleteCommand);
    	deleteAlert.addCommand(backCommand);
    	deleteAlert.setCommandListener(this);
    	display.setCurrent(deleteAlert);
    }
    
    /**
     * The first matching branch wins; "OK" and "Zurück" appear on several screens, so the source
     * screen tells them apart, while "Exit" matches from any screen.
     */
    public final void commandAction(Command cmd, Displayable s) {

        if ((cmd.getLabel().equals("Übersicht")) && (s == infoForm)) {
            display.setCurrent(editList);
        }else if (cmd.getLabel().equals("Exit")) {
            exitApp();
        }
        else if (cmd.getLabel().equals("Zurück")&& (s==editList)) {
            display.setCurrent(vocabList);
        }
        else if (cmd.getLabel().equals("OK")&& (s==editList)) {
            int sel = editList.getSelectedIndex();
            // The info items are refreshed before the switch, so the info form (case 2) shows
            // current values.
            updateInfo();
            switch (sel) {
                case 0:
                    display.setCurrent(newVocabForm);
                    break;
                case 1:
                    showDeleteAlert();
                    break;
                case 2:
                    display.setCurrent(infoForm);
                    break;
            }
        }
        else if (cmd.getLabel().equals("Speichern") && (s == newVocabForm)) {
            // On failure validateInput has already put a hint into infoItem and the form stays
            // shown.
            if(validateInput()==false){ // wrong input
                return;
            }
            saveVocab();
            // Only the question and answer are cleared, so the next entry goes into the same
            // category.
            questionField.setString("");
            answerField.setString("");
        }
        else if (cmd.getLabel().equals("Zurück") && (s == newVocabForm)) {
            display.setCurrent(editList);
        }
        else if (cmd.getLabel().equals("OK")&& (s==updateForm)) {
            // Writes the edited fields back into the entry that the earlier handleEdit(0) loaded.
            handleEdit(1);
            display.setCurrent(editList);
        }
        else if (cmd.getLabel().equals("Zurück") && (s == updateForm)) {
            display.setCurrent(editList);
        }
        else if (cmd.getLabel().equals("Neu") && (s == vocabList)) {
            display.setCurrent(newVocabForm);
        }
        else if (cmd.getLabel().equals("Bearbeiten") && (s == vocabList)) {
        	// Loads an entry into the update fields before the form is shown.
        	handleEdit(0);
        	display.setCurrent(updateForm);
        }
        else if (cmd == backCommand) {
            display.setCurrent(editList);
        }
        else if (cmd == deleteCommand) {
            deleteAllVocab();
            display.setCurrent(editList);
        }
        else if (cmd.getLabel().equals("Delete")) {
        	// no code
        }
        else if (cmd == activateCommand) {
        	controller.show();
        }
    }


    /**
     * size() counts characters, so both fields must be non-empty; the question is checked first,
     * so with both empty the hint asks for the question.
     */
    final boolean validateInput() {
        
        System.out.println("question: "+questionField.size());
        System.out.println("answer: "+answerField.size());
        
        if (questionField.size()==0){
            infoItem.setText("Frage angeben!");
            return false;
        }
        if (answerField.size()==0){
            infoItem.setText("Antwort angeben!");
            return false;
        }
        return true;
    }
    
    /**
     * The first call of a category creates the Vocab, reserves the category id, moves the rubrik
     * text into the form title and removes the field. Each call then stores the entry in box 1;
     * for example, after three saves newCount is 3 and the info reads "Neu: [3] weitere?".
     */
    final void saveVocab() {
        

        if (categoryCreated==false){
            vocab = new Vocab();
            rubrikId= store.getNextCategoryId();
            categoryCreated=true;
            // first vocab
            newVocabForm.setTitle(rubrikField.getString());
            newVocabForm.delete(rubrikIndex);
            rubrikIndex=0;
        }

        vocab.setBox(1);
        vocab.setCategoryId(rubrikId);
        vocab.setQuestion(questionField.getString());
        vocab.setAnswer(answerField.getString());
        store.addVok(vocab);
        newCount++;
        infoItem.setText("Neu: ["+newCount+"] weitere?");
     }
    
    /**
     * Writes nothing unless a category was started and holds at least one entry.
     */
    final void storeRubrik(){
        
        System.out.println("store_new_rubrik: ");

    	if (categoryCreated && newCount!=0){
            System.out.println("rubrik: "+rubrikId+" mit "+newCount+" Vokabeln");
            // The first entry id is derived as getNextVokId() - newCount, which expects the
            // category's entries to have taken the last consecutive ids: with next id 13 and 3 new
            // entries, the range starts at 10.
            Category rubrik = new Category(newVocabForm.getTitle(),rubrikId,store.getNextVokId()-newCount,newCount);
            
            store.saveCategory(rubrik);
            store.setActiveCategory(rubrikId);
            
            // Clearing both values makes the next saveVocab start a new category.
            categoryCreated=false;
            newCount=0;
    	}
    }
    
    /**
     * manages edit_menue for EDIT and UPDATE
     * @param mode sets mode:  EDIT / UPDATE
     */

    final void handleEdit(int mode){
        int recordId;
        switch (mode) {
        
        case 0: // "edit"
            // Mode 0 takes a record id from store.randomRecordId and keeps it in vocab, so mode 1
            // updates that same record.
            recordId=store.randomRecordId(1,1);
            vocab=store.getVok(recordId);
            vocab.setRecordId(recordId);
            updateQuestionField.setString(vocab.getQuestion());
            updateAnswerField.setString(vocab.getAnswer());
            break;
            
        case 1: // "update"
            vocab.setQuestion(updateQuestionField.getString());
            vocab.setAnswer(updateAnswerField.getString());
            // An updated entry goes back to box 1.
            vocab.setBox(1);
            try {
                // An IOException is only printed; the caller still returns to the menu.
                store.updateRecord(vocab.getRecordId(), vocab.toBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
            
        default: 
            break;
        }
    }

    /**
     * Shows "unbekannt" for all three values while no store is open.
     */
    final void updateInfo() {
        if (store != null) {
            memoryItem.setText(String.valueOf(store.getStoreSize()));
            freeItem.setText(String.valueOf(store.availableSize()));
            countItem.setText(String.valueOf(store.getRecordCount()));
        }
        else {
            memoryItem.setText("unbekannt");
            freeItem.setText("unbekannt");
            countItem.setText("unbekannt");
        }
    }

    final void showMainMenu() {
        display.setCurrent(editList);
    }

    /**
     * Both exceptions are printed, and the store reference is kept.
     */
    public final void closeStore() {

    	
        try {
            store.close();
        }
        catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the store and deletes stores 1 and 2 in turn; i records which deletion was reached.
     */
    public final void deleteAllVocab() {
        // delete both record stores
    	int i=1;
        try {
        	store.close();
        	System.out.println("CL1");
        	store.deleteStore(i);
        	System.out.println("CL2");
        	i = i+1;
        	store.deleteStore(i);
        	System.out.println("CL3");
        }
        catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
        	// On any other failure the store is closed and the method returns without reopening
        	// it.
        	System.out.println("i="+ i);
        	System.out.println("Loeschen nicht moeglich - erst schliessen!!");
        	closeStore();
        	e.printStackTrace();
        	return;
        }
           
         // Opens a new store after both deletions.
         store = new VokabelStore();
         // entries saved before are gone with the stores: the category starts anew in the new ones
         rubrikId = store.getNextCategoryId();
         newCount = 0;
    }

    protected final void resetStore() {
        // startApp runs again on a resume: the store opened before is closed first
        if (store != null)
            closeStore();
        store = new VokabelStore();
        showMainMenu();
    }
    
    /**
     * Only the display reference is dropped; startApp fetches it again.
     */
    protected final void pauseApp() {
        display = null;
    }

    /**
     * Runs on the first start and on each resume, and reopens the store each time.
     */
    protected final void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        resetStore();
    }
}
