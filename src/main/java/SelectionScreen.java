import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

/**
 * The stored addresses ("Vorhandene"): record 1 the server, record 2 the file address. Choosing one
 * loads it into baseUrlField (ImportMidlet.itemStateChanged); OK stores the edited address back.
 */
final class SelectionScreen extends Form
{

    private ImportMidlet midlet;

    SelectionScreen(ImportMidlet midlet)
    {
        super("Vorhandene");
        this.midlet = midlet;
        // Record 2 is read first and its address kept, because reading record 1 afterwards leaves
        // the server address in baseUrlField, which this form shows.
        midlet.readRecordFields(2);
        String fileAddress = midlet.baseUrlField.getString();
        midlet.readRecordFields(1);
        midlet.choiceGroup = new ChoiceGroup("Verfuegbare", Choice.EXCLUSIVE);
        midlet.choiceGroup.append(midlet.baseUrlField.getString(), null);
        midlet.choiceGroup.append(fileAddress, null);
        append(midlet.choiceGroup);
        // baseUrlField is shared: the screen before gives it up first
        if(midlet.selectionScreen != null)
            midlet.selectionScreen.deleteAll();
        append(midlet.baseUrlField);
        addCommand(ImportMidlet.selectOkCommand);
        addCommand(ImportMidlet.backCommand);
        setItemStateListener(midlet);
        setCommandListener(midlet);
    }

    final void applySelection()
    {
        // Choice index 0 writes record 1, and index 1 writes record 2.
        midlet.writeRecordFields(1 + midlet.choiceGroup.getSelectedIndex(), 1);
    }
}
