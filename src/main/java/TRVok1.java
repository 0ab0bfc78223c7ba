/*
 * The main trainer MIDlet: on start it opens a VokabelStore, starts a BluetoothServer once and
 * shows the category list. Choosing a category builds a list of boxes 1 to 5 with their entry
 * counts, and choosing a box opens a BoxForm. currentScreen records the screen that is shown, and
 * commandAction checks it first so that any command on the trial screen exits. When the licence is
 * not activated and minutesLeft exceeds 30 days, a trial form replaces the first box list. As the
 * RequestHandler, it publishes category names to the Bluetooth server once that server is ready,
 * and it answers name requests from peers.
 */
import app.activation.LicenseKey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TRVok1 extends MIDlet implements CommandListener, RequestHandler {

    /**
     * Same key name as KonfigMidlet, so both MIDlets see the same activation state.
     */
    private LicenseKey licenseKey = new LicenseKey("TRVok_key");
    
    Image image;
    ImageItem imageItem;
    /**
     * Set by initApp and consumed by the next showMainScreen, so the trial form is shown only
     * once.
     */
    boolean registerMode= false;
    Form trialForm;
    StringItem trialText;

    /**
     * Flipped by toggleDirection whenever directionCommand fires.
     */
    protected boolean directionFlag = true;// configure query /answer
    // commands:
    static final Command okCommand = new Command("OK", Command.OK, 1);

    static final Command backCommand = new Command("Back", Command.BACK, 0);

    static final Command exitCommand = new Command("Exit", Command.STOP, 2);

    static final Command rubrikenCommand =
        new Command("Rubriken", Command.SCREEN, 1);
    
    static final Command smsCommand =
        new Command("SMS", Command.SCREEN, 1);

    /**
     * Both delete commands share a label but are matched by identity: this one asks for
     * confirmation, and confirmDeleteCommand, placed on the alert, performs the deletion.
     */
    static final Command deleteCommand =
        new Command("delete", Command.SCREEN, 1);

    static final Command confirmDeleteCommand =
        new Command("delete", Command.SCREEN, 1);
    
    static final Command editCommand =
        new Command("Edit", Command.SCREEN, 1);

    static final Command resetCommand =
        new Command("Reset", Command.SCREEN, 1);

    static final Command directionCommand =
        new Command("F->A:A->F", Command.SCREEN, 1);

    /**
     * Set by the show methods; "Register" makes commandAction exit on any command.
     */
    String currentScreen;
    List mainList;
    RubrikList rubrikList;
    RubrikEditor rubrikEdit;
    /**
     * Category id taken from rubrikList; a negative value means the list has no category to
     * select.
     */
    static int selectedRubrik = 0;
    SmsForm smsForm;
    BoxForm boxForm;

    /**
     * Box number from 1 to 5, derived from the box list index and passed to BoxForm.
     */
    protected volatile int selectedBox;
    protected VokabelStore store;
    protected Display display;
    BluetoothServer btServer;
    /**
     * Set through setReady; Bluetooth record names are updated only while it is true.
     */
    boolean btReady = false;

    public TRVok1() {
        // the instance is not kept
        new VocabTest("alle");
    }

    protected final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
        exitApp();
    }

    /**
     * An exception while closing the store is printed, then the server is stopped and the MIDlet
     * ends.
     */
    public final void exitApp() {
        try {
            store.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        btServer.stop();
        notifyDestroyed();
    }

   

    /**
     * Builds a new RubrikList on every call instead of reusing the previous one.
     */
    final void showRubrikList() {
        rubrikList = new RubrikList(this);
        this.currentScreen = "RubrikenForm";
        display.setCurrent(rubrikList);
    }

    final void showRubrikEdit() {
        rubrikEdit = new RubrikEditor(this);
        this.currentScreen = "RubrikEdit";
        display.setCurrent(rubrikEdit);
    }
    
    final void showSmsForm() {
        smsForm = new SmsForm(this);
        this.currentScreen = "SMSForm";
        display.setCurrent(smsForm);
    }

    final void toggleDirection() {
        directionFlag = !directionFlag;
    }

    /**
     * With a FOREVER timeout the user must dismiss the alert, and the screen shown before it then
     * returns.
     */
    public final void showError(String title, String error) {
        Alert al = new Alert(title, error, null, AlertType.ERROR);
        al.setTimeout(Alert.FOREVER);
            display.setCurrent(al);
    }

    /**
     * The order of the branches matters: the trial screen exits first, any "Back" label returns to
     * the category list, and the final else treats the source as the box list.
     */
    public final void commandAction(Command c, Displayable s) {

        String l = c.getLabel();

        if(currentScreen.equals("Register")){
        	 exitApp();
        }
        else if (l.equals("Exit")) {
        	exitApp();
        }
        else if (l.equals("Back")) {
            showRubrikList();
        }
        else if (c == okCommand && s == rubrikList) {

            // A negative id means there is nothing to open, so an error is shown instead of the
            // boxes.
            selectedRubrik = rubrikList.getSelectedRubrikId();
            if (selectedRubrik >= 0)
                showBoxList();
            else
                showError("Rubrik", "keine Vokabeln vorhanden:\n Bitte Importieren!");
        }
        else if (c == okCommand && s == rubrikEdit) {
            // Item 2 of the editor is a ChoiceGroup, and whether its first element is selected
            // becomes the first argument of clearAll.
            ChoiceGroup cg = (ChoiceGroup) rubrikEdit.get(2);
            boolean status = cg.isSelected(0);
            if (status == true){
            	System.out.println("true");
            }
            else {
                System.out.println("false");
            }
            
            // clear all -> true/false, new name
            String name = store.getActiveCategoryName();
            store.clearAll(status, rubrikEdit.getNewName());
            if (btReady && !name.equals(store.getActiveCategoryName())) {
                btServer.updateRecordName(name, false);
                btServer.updateRecordName(store.getActiveCategoryName(), true);
            }
              
            // reset
        		  rubrikEdit.reset();

            showRubrikList();
        }
        else if (c == okCommand && s == smsForm) {
        	// sendSms returns the text that the alert then shows.
        	String result = smsForm.sendSms();
        	 
            Alert al = new Alert("send SMS", result, null, AlertType.INFO);
            al.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed, then the category list shows again.
            display.setCurrent(al, rubrikList);
        }
        else if (l.equals("Back") && s == rubrikList) {
            showMainScreen();
        }
        else if (c == editCommand) {
            // Makes the selected list entry the active category before the editor opens.
            store.setActiveCategoryByName(
                rubrikList.getString(rubrikList.getSelectedIndex()));
            showRubrikEdit();
        }
        else if (c == resetCommand) {
            showRubrikList();
        }
        else if (c == rubrikenCommand) {
            showRubrikList();
        }
        else if (c == smsCommand) {
            showSmsForm();
        }
        else if (c == directionCommand) {
            toggleDirection();
        }
        else if (c == confirmDeleteCommand) {
            // The name is read before deletion so that it can be withdrawn from the Bluetooth
            // record afterwards; selectedRubrik was set when the deletion was requested.
            String name = store.getActiveCategoryName();
            store.deleteCategory(selectedRubrik);
            if (btReady)
                btServer.updateRecordName(name, false);
            showRubrikList();
        }
        else if (c == deleteCommand) {
            // The deletion is only asked for here; after the alert the display returns to s.
            selectedRubrik = rubrikList.getSelectedRubrikId();
            if (selectedRubrik >= 0) {
                Alert al = new Alert("Loeschen?");
                al.setTimeout(Alert.FOREVER);
                al.setType(AlertType.WARNING);
                al.setString(
                    "Soll die Rubrik wirklich gelöscht werden? \nAlle Vokabeln in dieser Rubrik werden auch gelöscht!");
                al.addCommand(confirmDeleteCommand);
                al.addCommand(backCommand);
                al.setCommandListener(this);
                display.setCurrent(al, s);
            }
            else
                showError("Rubrik", "keine Vokabeln vorhanden:\n Bitte Importieren!");
        }
        else {
            // Index 0 to 4 maps to boxes 1 to 5; for example, the third item gives selectedBox 3,
            // and every listed case opens the same BoxForm.
            List curList = (List) display.getCurrent();
            selectedBox = 1 + (curList.getSelectedIndex());
            switch (curList.getSelectedIndex()) {
                case 0 :
                    showBoxForm();
                    break;
                case 1 :
                    showBoxForm();
                    break;
                case 2 :
                    showBoxForm();
                    break;
                case 3 :
                	showBoxForm();
                	break;
                case 4 :
                	showBoxForm();
                	break;
            }
            
        }
    }

    /**
     * In registerMode the trial form is shown once and the flag cleared, so the following call
     * shows the box list.
     */
    final void showMainScreen() {

    	if(registerMode){
            display.setCurrent(trialForm);
            this.currentScreen = "Register";
            registerMode=false;
    	}
    	else{
            display.setCurrent(mainList);
            this.currentScreen = "Main";
    	}
    	
    }

    public final void showBoxForm() {
        boxForm = new BoxForm(this, selectedBox);
        display.setCurrent(boxForm);
        this.currentScreen = "alle";
    }

    /**
     * Deleting from the end avoids shifting the indexes still to be removed; five lines follow,
     * such as "Box2: [7]" when countInCategory(2) returns 7.
     */
    protected final void fillBoxList() {
        int cnt = mainList.size();
        for (int i = cnt; i > 0; i--) {
            mainList.delete(i - 1);
        }

      
            for (int i = 1; i < 6; i++) {
                cnt = store.countInCategory(i);
                mainList.append("Box" + i + ": [" + cnt + "]", null);
            }

    }
    
    protected final void initApp() {
    	if (!licenseKey.isActivated()){
      	int time = licenseKey.minutesLeft();

          // 30 * 24 * 60 is 43200 minutes, the 30-day span named in the trial text.
          if (time > (30 * 24 * 60)){
          	registerMode=true;
      		try {
      			image = Image.createImage("/sw01.png");
    		} catch (Exception e) {
    			image = null;
    		}
      		imageItem = new ImageItem(null, image,
      				ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
    		| ImageItem.LAYOUT_NEWLINE_AFTER, "www.vocab-trainer.example"); 
              
          	trialForm = new Form("TRVok");
  		trialForm.append(imageItem);
  		trialText = new StringItem(null, "nicht registrierte Version, die 30-taegige Testphase ist abgelaufen. Freischaltkey erhältlich auf www.vocab-trainer.example");
  		trialForm.append(trialText);
  		trialForm.addCommand(new Command("Back", Command.STOP, 1));
  		trialForm.setCommandListener(this);	
          }
      
      }
      
        System.out.println("Ablauf 1");
        store = new VokabelStore();
        // Synchronized on this, like setReady, so that repeated startApp calls create the server
        // only once.
        synchronized (this) {
            if (btServer == null)
                btServer = new BluetoothServer(this);
        }
        
        System.out.println("Ablauf 2");
        showRubrikList();
    }
    
    /**
     * An IMPLICIT list fires its select command when an item is chosen, and that command reaches
     * the final else of commandAction.
     */
    public final void showBoxList() {
        mainList =
            new List(
                store.getActiveCategoryName() + ": Waehle eine Box aus!",
                List.IMPLICIT);
        fillBoxList();
        mainList.addCommand(backCommand);
        mainList.addCommand(rubrikenCommand);
        mainList.addCommand(directionCommand);
        mainList.setCommandListener(this);
        this.showMainScreen();
    }
    
    /**
     * Closes the store and drops the screen references; startApp then reopens the store through
     * initApp and shows the category list.
     */
    protected final void pauseApp() {
        display = null;
        mainList = null;
        try {
            store.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by BluetoothServer once its service is up: publishes the category names.
     */
    public final synchronized void setReady(boolean ready) {
        btReady = ready;
        if (ready) {
            // Each stored category name is published through updateRecordName(name, true).
            String names[] = store.loadCategoryNames();
            for (int i = 0; i < names.length; i++)
                btServer.updateRecordName(names[i], true);
        }
    }

    /**
     * Called by BluetoothServer with the name a peer sent: the name when it is a stored category,
     * else null, so that nothing is sent.
     */
    public final String processRequest(String name) {
        // Linear search over the stored names; a match returns the requested name itself.
        String names[] = store.loadCategoryNames();
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return name;
        return null;
    }

    /**
     * Runs on the first start and on each resume, and rebuilds the store and screens each time.
     */
    protected final void startApp()
        throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        initApp();
    }

}
