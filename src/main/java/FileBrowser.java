/*
 * Lists either the file system roots or the entries of one directory, rebuilding itself in run
 * each time the directory changes. dir carries the path between run and commandAction. Choosing
 * ".." or a name ending in "/" changes dir and lists again. A file name is handed to the midlet's
 * form together with dir.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Walks the file system for "Andere": the roots, or the directory it is given when that is one.
 * A chosen file goes with its directory into the URL/Datei form.
 */
final class FileBrowser extends List
    implements CommandListener, Runnable
{

    private ImportMidlet midlet;
    // path below file:///, "" for the list of roots
    private String dir;

    FileBrowser(ImportMidlet midlet, String dir)
    {
        super("Dateien", List.IMPLICIT);
        this.midlet = midlet;
        this.dir = dir;
        addCommand(ImportMidlet.backCommand);
        setCommandListener(this);
    }

    public final void run()
    {
        deleteAll();
        Enumeration entries = null;
        try
        {
            // Any failure here, or a path that is no directory, leaves entries null, so the list
            // falls back to the roots below.
            FileConnection fc = (FileConnection)Connector.open("file:///" + dir, Connector.READ);
            if(fc.isDirectory())
            {
                append("..", null);
                entries = fc.list();
            }
            fc.close();
        }
        catch(Exception e) { }
        if(entries == null)
        {
            // Reset so that the title and later paths start from the roots again.
            dir = "";
            entries = FileSystemRegistry.listRoots();
        }
        while(entries.hasMoreElements())
            append((String)entries.nextElement(), null);
        setTitle("/" + dir);
        midlet.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == ImportMidlet.backCommand)
        {
            midlet.display.setCurrent(midlet.fileForm);
            return;
        }
        String name = getString(getSelectedIndex());
        if(name.equals(".."))
        {
            // Cuts the last directory: "c/vokabeln/" searches for '/' from index 9 and finds it at
            // 1, giving "c/"; "c/" finds none, giving "", which lists the roots.
            dir = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
            run();
        }
        else if(name.endsWith("/"))
        {
            dir = dir + name;
            run();
        }
        else
        {
            // urlField takes the directory path and fileField the bare name, as the form's reader
            // joins them.
            midlet.urlField.setString(dir);
            midlet.fileField.setString(name);
            midlet.fileNameItem.setText(name);
            midlet.display.setCurrent(midlet.fileForm);
        }
    }
}
