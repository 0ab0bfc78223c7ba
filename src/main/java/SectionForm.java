/*
 * Shows the midlet's names vector as an exclusive choice list and empties that vector once copied.
 * The one-argument constructor titles the screen "Rubrik(en)" and adds the import command. The
 * two-argument one uses the given title and adds OK, so the midlet's commandAction knows which
 * step follows. The midlet reads the chosen index back as an index into groupIds.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class SectionForm extends Form
{

    /**
     * One initial element, so set(0) can replace it; it stays when names is empty.
     */
    private String choices[] = {
        "None"
    };
    public ChoiceGroup choiceGroup;
    private TextField errorField;
    boolean hasError;

    SectionForm(ImportMidlet midlet)
    {
        super("Rubrik(en)");
        choiceGroup = new ChoiceGroup("Bitte ausw\u00e4hlen!", Choice.EXCLUSIVE, choices, null);
        errorField = new TextField("Error", null, 1024, TextField.ANY);
        hasError = false;
        addCommand(ImportMidlet.getImportCommand());
        addCommand(ImportMidlet.backCommand);
        // Name i lands at choice index i, matching groupIds i; with no names, the status text is
        // shown as an error instead.
        if(midlet.names.size() > 0)
            choiceGroup.set(0, (String)midlet.names.elementAt(0), null);
        else
        {
            errorField.setString(midlet.statusItem.getText());
            hasError = true;
        }
        for(int i = 1; i < midlet.names.size(); i++)
            choiceGroup.append((String)midlet.names.elementAt(i), null);

        append(choiceGroup);
        midlet.names.removeAllElements();
        if(hasError)
            append(errorField);
        setItemStateListener(midlet);
        setCommandListener(midlet);
    }

    SectionForm(ImportMidlet midlet, String label)
    {
        super(label);
        choiceGroup = new ChoiceGroup("Bitte ausw\u00e4hlen!", Choice.EXCLUSIVE, choices, null);
        errorField = new TextField("Error", null, 1024, TextField.ANY);
        hasError = false;
        addCommand(ImportMidlet.getOkCommand());
        addCommand(ImportMidlet.backCommand);
        if(midlet.names.size() > 0)
            choiceGroup.set(0, (String)midlet.names.elementAt(0), null);
        else
        {
            errorField.setString(midlet.statusItem.getText());
            hasError = true;
        }
        for(int i = 1; i < midlet.names.size(); i++)
            choiceGroup.append((String)midlet.names.elementAt(i), null);

        append(choiceGroup);
        midlet.names.removeAllElements();
        if(hasError)
            append(errorField);
        setItemStateListener(midlet);
        setCommandListener(midlet);
    }
}
