/*
 * Form base that remembers the screen to return to and, if there is one, adds a Back command that
 * makes that screen current again; show makes this form current.
 */
package app.activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class BaseForm extends Form
    implements CommandListener
{

    private Command backCommand;
    private Display display;
    private Displayable previous;

    public BaseForm(Display display, Displayable displayable)
    {
        super("");
        // Type 2 is Command.BACK; the listener compares by identity, so subclasses must call
        // super.commandAction for Back to keep working.
        backCommand = new Command("Back", 2, 1);
        this.display = display;
        previous = displayable;
        setCommandListener(this);
        if(previous != null)
            addCommand(backCommand);
    }

    public final void goBack()
    {
        if(previous != null)
            display.setCurrent(previous);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
            goBack();
    }

    public void show()
    {
        display.setCurrent(this);
    }
}
