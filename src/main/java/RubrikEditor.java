import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits the active category: a new name, and whether all its vocabulary goes back to Box1.
 */
final class RubrikEditor extends Form {

    private TextField nameField;

    RubrikEditor(TRVok1 midlet) {
        super("Rubrik bearbeiten");
        append(new StringItem("Rubrik", midlet.store.getActiveCategoryName()));
        // Takes at most 20 characters. Left empty, the old name stays.
        nameField = new TextField("neuer Name", "", 20, TextField.ANY);
        append(nameField);
        // A single entry, unchecked at first. When checked, every vocabulary goes back to Box1.
        append(new ChoiceGroup("Zuruecksetzen", Choice.MULTIPLE,
            new String[] {"alle Vokabeln in Box1"}, null));
        addCommand(TRVok1.okCommand);
        addCommand(TRVok1.backCommand);
        setCommandListener(midlet);
    }

    /**
     * The new name; "" keeps the old one.
     */
    final String getNewName() {
        return nameField.getString();
    }

    final void reset() {
        // Removes every item, and only the constructor appends them.
        deleteAll();
    }
}
