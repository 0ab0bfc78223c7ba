/*
 * Activation screen: it shows the license code, takes a numeric key and, on Activate, passes the
 * key to the LicenseKey and reports success or failure in German status text; Back comes from
 * BaseForm.
 */
package app.activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class VocabController extends BaseForm {

    private Command activateCommand;
    private StringItem statusItem = new StringItem("", "");
    private TextField keyField;
    private LicenseKey store;

    public VocabController(Display display, Displayable displayable, LicenseKey licensekey) {
        super(display, displayable);
        // Type 1 is Command.SCREEN.
        activateCommand = new Command("Activate", 1, 1);
        int codeNumber = licensekey.getKeyCode();
        append(new StringItem("Activation Code", String.valueOf(codeNumber)));
        // Constraint 2 is TextField.NUMERIC, with at most 20 characters.
        append(keyField = new TextField("Activation Key", "", 20, 2));
        append(statusItem);
        addCommand(activateCommand);
        store = licensekey;
    }

    private void submitKey()
    {
        // activate runs even for -1, and the status shows isActivated afterwards, so an already
        // activated key reports success again.
        store.activate(readEnteredKey());
        if(store.isActivated())
        {
            statusItem.setText("Aktivierung erfolgreich!");
        }
        else statusItem.setText("Falscher Schlüssel");
    }

    private int readEnteredKey()
    {
        // Empty input gives -1 instead of reaching parseInt.
        if(keyField.getString() == null || keyField.getString().length() == 0)
            return -1;
        else
            return Integer.parseInt(keyField.getString());
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // BaseForm handles Back first, then Activate is checked here.
        super.commandAction(command, displayable);
        if(command == activateCommand)
            submitKey();
    }

    public final void show()
    {
        super.show();
        // Reset on every show, replacing any earlier result text.
        statusItem.setText("Bitte den Aktivierungsschlüssel eingeben. Der Schlüssel ist erhältlich auf www.activation-key.example.");
    }
}
