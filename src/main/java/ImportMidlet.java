/*
 * Imports vocabulary entries into a VokabelStore, either over HTTP or from a device file, through
 * a menu List whose four entries commandAction dispatches. The server path runs in steps, each on
 * its own thread. A login request returns a catalog of modul elements, the chosen course returns
 * gebiet elements, and the chosen area streams title elements that parseTitles stores one by one
 * before a Category sized to the import is saved. The names and groupIds vectors carry each step's
 * list to SectionForm, and the index chosen there selects the id for the next request. Settings
 * live in record store "rs", which startApp must open before any record method runs: record 1
 * holds base URL, user and password, record 2 a URL or path prefix, and record 3 a file name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ImportMidlet extends MIDlet implements CommandListener, ItemStateListener {

	/**
	 * Null when the device has no FileConnection API; the constructor then leaves the "Andere"
	 * browse command off fileForm, and setRequestHeaders reads the property again on every
	 * request.
	 */
	static String fileConnectionVersion;
	/**
	 * Status of the last HTTP response. Both connection methods set it to -1 just before asking
	 * for the status, so an error text ending in -1 means no status was received.
	 */
	static int responseCode = -1;
	/**
	 * Host, port, protocol and the two header values of the last connection; only the login error
	 * text shows them.
	 */
	static String host;
	static int port;
	static String protocol;
	static String contentType;
	static String transferEncoding;
	/**
	 * Static so the worker threads can show it; pauseApp sets it to null and startApp rebuilds it
	 * when it finds null.
	 */
	static Form resultForm;

    /**
     * Most recent list screen; commandAction reads its choice index, and a mode 0 import takes the
     * category name from its selected string.
     */
    SectionForm sectionForm;
    /**
     * Static so fetchText and parseTitles can move the progress gauge from any worker thread.
     */
    static DownloadForm downloadForm;
	/**
	 * Set true before an import; the cancel command clears it, and the title loop then stops
	 * before the next title.
	 */
	boolean loading;
    /**
     * Index into groupIds of the entry chosen on the last SectionForm; startApp starts an
     * automatic import only when it is not 0.
     */
    protected int selectedIndex = 0;       
    /**
     * Holds the login URL built on the event thread; the login threads read it back from here as
     * their request URL.
     */
    StringItem urlItem = new StringItem("URL_INFO", "http://127.0.0.1/midlet/webservice/moodle_gebiet.php");
    String url;
    /**
     * Parallel lists filled by parseModules or parseAreas: names.elementAt(i) appears at position
     * i of a SectionForm, and groupIds.elementAt(i) is the id sent when that position is chosen.
     * SectionForm empties names after copying it.
     */
    Vector names;
    Vector groupIds;
    Vector cachedNames;
    Vector cachedIds;
    Vector cachedSections;
    Vector cachedSubjects;
    /**
     * Created once per import; parseTitles sets question and answer on this one object and passes
     * it to storage.addVok for every entry.
     */
    Vocab vocab;
    /**
     * Shared result text: threads write errors and counts into it, the result form shows it, and
     * SectionForm copies its text into an error field when no names were parsed.
     */
    StringItem statusItem = new StringItem("", "");
    /**
     * Several commands share the label OK, so commandAction tells them apart by the displayable or
     * by object identity.
     */
    private static final Command importCommand = new Command("Import", Command.OK, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Abbruch", Command.BACK, 1);
    static final Command selectOkCommand = new Command("OK", Command.OK, 1);
    private static final Command moodleCommand = new Command("Moodle", Command.SCREEN, 1);
    static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    static final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Static final without an initializer, so it is assigned in the static block at the end of the
     * class.
     */
    private static final Command registerCommand;
    Display display;
    /**
     * Closed by pauseApp and replaced by a new VokabelStore in startApp after a pause.
     */
    VokabelStore storage = new VokabelStore();
    /**
     * Number of entries stored by the current import; it drives the gauge and sets the size of the
     * saved category.
     */
    private int entryCount = 0;
    /**
     * Opened by startApp, and every record method depends on it; pauseApp leaves it open so a
     * resume reuses it.
     */
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    List menuList;
    SelectionScreen selectionScreen;
    Form credentialsForm;
    Form registerForm;
    TextField baseUrlField;
    TextField userField;
    TextField passwordField;
    Form fileForm;
    StringItem fileNameItem;
    TextField urlField;
    TextField fileField;
    ChoiceGroup choiceGroup;
    /**
     * Lower-case hex MD5 of the password, set by hashPassword just before a login URL is built.
     */
    String passwordHash;
    /**
     * Category id of the running import, taken from storage.getNextCategoryId when it starts and
     * written into each stored entry.
     */
    private int subjectId;

    // Progress screen shown while data is downloaded
    final class DownloadForm extends Form
    {
        /**
         * Starts with maximum 1 and value 1; fetchText resizes it to the content length, or 1000
         * when the length is unknown, and parseTitles resizes it to the announced entry count.
         */
        Gauge gauge = new Gauge("Verbindungsaufbau", false, 1, 1);

        DownloadForm(String title)
        {
            super(title);
            append(gauge);
            // Its cancel command goes to the midlet's commandAction, which clears loading and
            // switches to registerForm.
            addCommand(ImportMidlet.getCancelCommand());
            setCommandListener(ImportMidlet.this);
        }

        public final void setStatusLabel(String label)
        {
            gauge.setLabel(label);
        }

        /**
         * Values outside 0 to the current maximum are ignored, not clamped: with a maximum of
         * 1000, a byte count of 1500 leaves the gauge at its last value.
         */
        public final void setProgress(int value)
        {
            if(value >= 0 && value <= gauge.getMaxValue())
                gauge.setValue(value);
        }

        public final void setMaximum(int maximum)
        {
            gauge.setMaxValue(maximum);
        }
    }

    /**
     * Restores the default prompt on the shared status item; used at startup, after a resume, and
     * when going back on the result form.
     */
    protected final void refreshInfo()
    {
        statusItem.setLabel("Vokabel Information");
        statusItem.setText("Hier k\u00f6nnen neue Daten geladen werden!");
    }

    /**
     * Builds every screen once. No record is read here, because the record store is only opened in
     * startApp.
     */
    public ImportMidlet()
    {
        subjectId = 0;
        
System.out.println("Ablauf 3");
        fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
        // Entry order is the index commandAction switches on: 0 logs in to the server, 1 edits
        // credentials, 2 reads from a URL or file, and 3 opens the selection screen.
        menuList = new List("Import", List.EXCLUSIVE);
        menuList.append("Vokabel-Server", null);
        menuList.append("Zugangsdaten", null);
        menuList.append("URL/Datei", null);
        menuList.append("Vorhandene", null);
        menuList.addCommand(selectOkCommand);
        menuList.addCommand(exitCommand);
        // Selecting an entry fires selectOkCommand, whose OK label reaches the menu branch of
        // commandAction.
        menuList.setSelectCommand(selectOkCommand);
        menuList.setCommandListener(this);
        registerForm = new Form("Register");
        registerForm.addCommand(exitCommand);
        registerForm.addCommand(registerCommand);
        registerForm.setCommandListener(this);
        credentialsForm = new Form("Zugangsdaten");
        // This field is never appended to a form; it only carries the base URL between the records
        // and the code that builds URLs.
        baseUrlField = new TextField("Name", null, 200, TextField.URL);
        userField = new TextField("Name", null, 200, TextField.ANY);
        credentialsForm.append(userField);
        // The PASSWORD constraint masks input; the initial text is replaced as soon as
        // readRecordFields(1) runs.
        passwordField = new TextField("Pass", "pass", 200, TextField.PASSWORD);
        credentialsForm.append(passwordField);
        credentialsForm.addCommand(new Command("OK", Command.OK, 1));
        credentialsForm.addCommand(backCommand);
        credentialsForm.addCommand(moodleCommand);
        credentialsForm.addCommand(exitCommand);
        credentialsForm.setCommandListener(this);
        credentialsForm.setItemStateListener(this);
        fileForm = new Form("Lese von Datei");
        // TextField throws IllegalArgumentException when the initial text breaks its constraints;
        // urlField then stays null.
        try
        {
            urlField = new TextField("URL", "http://", 200, TextField.URL);
        }
        catch(IllegalArgumentException iae) { }
        fileForm.append(urlField);
        fileField = new TextField("Datei", "*.xml", 200, TextField.ANY);
        fileForm.append(fileField);
        fileNameItem = new StringItem("Dateiname", "keine Auswahl");
        fileForm.append(fileNameItem);
        fileForm.addCommand(new Command("Lese", Command.SCREEN, 2));
        // Browsing needs the FileConnection API, so this command exists only when its version
        // property is set.
        if(fileConnectionVersion != null)
            fileForm.addCommand(new Command("Andere", Command.SCREEN, 2));
        fileForm.addCommand(backCommand);
        fileForm.setCommandListener(this);
        fileForm.setItemStateListener(this);
        downloadForm = new DownloadForm("Download");
        resultForm = new Form("Neue Vokabeln");
        names = new Vector();
        groupIds = new Vector();
        cachedNames = new Vector();
        cachedIds = new Vector();
        cachedSections = new Vector();
        cachedSubjects = new Vector();
        refreshInfo();
        resultForm.append(statusItem);
        resultForm.addCommand(exitCommand);
        resultForm.setCommandListener(this);
        resultForm.setItemStateListener(this);
        
System.out.println("ImportMidlet");
System.out.println("Ablauf 4");
    }

    /**
     * Order matters: the display is fetched, the result form is restored if a pause dropped it,
     * and the record store is opened and seeded; only then are records read into the form fields.
     */
    public final void startApp()
    {
        display = Display.getDisplay(this);
        if(resultForm == null)
        {
            // back from pauseApp, which let go of the result form and closed the storage
            storage = new VokabelStore();
            statusItem = new StringItem("", "");
            resultForm = new Form("Neue Vokabeln");
            refreshInfo();
            resultForm.append(statusItem);
            resultForm.addCommand(exitCommand);
            resultForm.setCommandListener(this);
            resultForm.setItemStateListener(this);
        }
        display.setCurrent(menuList);
        int rsNumRecords = -1;
        try
        {
            // The null checks let a resume after pauseApp reuse the still-open store and its
            // enumeration; the true argument creates the store on first run.
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore("rs", true);
            if(recordEnum == null)
            {
                recordEnum = recordStore.enumerateRecords(null, null, false);
            }
        }
        catch(RecordStoreFullException rsfe) { }
        catch(RecordStoreNotFoundException rsnfe) { }
        catch(RecordStoreException rse) { }
        try
        {
            // A new store gets three raw records only so that ids 1, 2 and 3 exist. Every later
            // write uses setRecord, which only overwrites existing ids, and RMS numbers a fresh
            // store's records from 1.
            rsNumRecords = recordStore.getNumRecords();
            if(rsNumRecords == 0)
            {
                String data = "vor1"; /* hard-coded */
                byte b[] = data.getBytes();
                recordStore.addRecord(b, 0, b.length);
                data = "vor2"; /* hard-coded */
                b = data.getBytes();
                recordStore.addRecord(b, 0, b.length);
                data = "Hallo.xml";
                b = data.getBytes();
                recordStore.addRecord(b, 0, b.length);
            }
        }
        catch(RecordStoreNotOpenException rsnoe) { }
        catch(RecordStoreException rse)
        {
            rse.printStackTrace();
        }
        // Stays -1 when the count could not be read, which skips the defaults; only a store found
        // empty gets them.
        if(rsNumRecords == 0)
        {
            // Overwrite the three new records with UTF-encoded defaults in the layouts
            // readRecordFields expects.
            writeRecordFields(1, 0);
            writeRecordFields(2, 0);
            writeRecordFields(3, 0);
        }
        // Loads base URL, user name and password from record 1 into the form fields.
        readRecordFields(1);
        // A nonzero selectedIndex starts a server import (mode 0) of that groupIds entry at once.
        if(selectedIndex != 0)
        {
            loading = true;
            (new Thread() {

                // ok decides whether a category is saved. status is 0 when text holds the whole
                // document, and 1 when stream is parsed directly.
                boolean ok;
                String text;
                int mode;
                int count;
                InputStream stream;
                int status;
                private final ImportMidlet midlet;

                public final void run()
                {
                    try
                    {
                        // The category id and the next entry id are taken before anything is
                        // stored, so both refer to this import.
                        ImportMidlet.setSubjectId(midlet, midlet.storage.getNextCategoryId());
                        count = midlet.storage.getNextVokId();


                        // mode 0 loads from the server, mode 1 from the stored URL or file
                        switch(mode)
                        {
                        case 0:
                            // The id sent is the groupIds entry at the index chosen on the last
                            // SectionForm.
                            String cid = (String)midlet.groupIds.elementAt(midlet.selectedIndex);
                            midlet.url = (new StringBuffer("http://www.vokabel-server.example:80/midlet1/webservice/"))
                                .append("moodle_zeige_vokabel.php?ID_name=").append(cid).toString();
                            // openStream returns null when the URL cannot be opened; a null stream
                            // is handled below.
                            stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                            status = 1;
                            break;

                        case 1:
                            // Record text 0 is record 2 followed by record 3. For example, "dir/"
                            // and "list.xml" give "dir/list.xml"; if record 2 cannot be read, the
                            // result is "leer/leer0".
                            midlet.url = ImportMidlet.readRecordTextFor(midlet, 0);
                            try
                            {
                                if(midlet.url.startsWith("http"))
                                {
                                    stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                                    status = 1;
                                } else
                                {
                                    text = ImportMidlet.readFile(midlet.url);
                                    status = 0;
                                }
                            }
                            catch(NullPointerException e) { }
                            break;
                        }
                        KXmlParser parser = new KXmlParser();
                        // Status 0 parses the file text through a reader; status 1 parses the HTTP
                        // stream as ISO-8859-1.
                        if(status == 0)
                        {
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                            byte b[] = text.getBytes("ISO-8859-1");
                            ByteArrayInputStream bais = new ByteArrayInputStream(b);
                            InputStreamReader reader = new InputStreamReader(bais);
                            parser.setInput(reader);
                        } else
                        if(stream != null)
                            parser.setInput(stream, "ISO-8859-1");
                        else
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                        // nextTag skips the XML declaration and whitespace; the root must be
                        // catalog, or require throws.
                        int eventType = parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "catalog");
                        ImportMidlet.setEntryCount(midlet, 0);
                        midlet.vocab = new Vocab();
                        // Each child of catalog is one title for parseTitles. The loop ends at the
                        // closing catalog tag, or early when cancel cleared loading. In that case
                        // the parser still sits on a start tag, so the require below throws and
                        // the catch saves no category, while entries already stored stay.
                        do
                        {
                            eventType = parser.nextTag();
                            if(eventType == XmlPullParser.END_TAG)
                                break; 
                            if(midlet.loading)
                            {
                                ImportMidlet.parseTitlesFor(midlet, parser);
                            } else
                            {
                                break; 
                            }
                        } while(true);
                        // Anything after the closing catalog tag other than the end of the
                        // document fails here.
                        parser.require(XmlPullParser.END_TAG, null, "catalog");
                        parser.next();
                        parser.require(XmlPullParser.END_DOCUMENT, null, null);
                    }
                    catch(Exception e)
                    {
                        // Any failure, parse or I/O, ends here. The status shows the exception,
                        // the text read and the response code, and ok false skips the category.
                        e.printStackTrace();
                        midlet.statusItem.setLabel("Error vok:");
                        midlet.statusItem.setText((new StringBuffer()).append(e.toString()).append(":").append(text).append(":").append(ImportMidlet.responseCode).toString());
                        ok = false;
                    }
                    // Cleared in both outcomes, so a new selection needs a new login or area
                    // request.
                    midlet.names.removeAllElements();
                    midlet.groupIds.removeAllElements();
                    if(ok)
                    {
                        // The category name is the chosen section title in mode 0, and the source
                        // URL or path in mode 1.
                        switch(mode)
                        {
                        case 0:
                            midlet.statusItem.setLabel(midlet.sectionForm.choiceGroup.getString(midlet.sectionForm.choiceGroup.getSelectedIndex()));
                            break;

                        case 1:
                            midlet.statusItem.setLabel(midlet.url);
                            break;
                        }
                        midlet.statusItem.setText((new StringBuffer("\nNeue Eintr\u00e4ge: ")).append(ImportMidlet.getEntryCount(midlet)).toString());
                        // First entry id of this import: the next id after storing minus the
                        // entries stored, for example 40 - 12 = 28.
                        count = midlet.storage.getNextVokId() - ImportMidlet.getEntryCount(midlet);
                        Category cat;
                        // The category spans entryCount entries starting at that first id; it is
                        // saved and made active, and the category names are reloaded.
                        cat = new Category(midlet.statusItem.getLabel(), ImportMidlet.getSubjectId(midlet), count, ImportMidlet.getEntryCount(midlet));
                        cat.prepare();
                        midlet.storage.saveCategory(cat);
                        midlet.storage.setActiveCategory(ImportMidlet.getSubjectId(midlet));
                        midlet.storage.loadCategoryNames();
                    }
                    // Both outcomes end on the result form.
                    midlet.display.setCurrent(ImportMidlet.resultForm);
                }

            
            {
                // Instance initializer of the anonymous thread, run on the creating thread; the
                // last mode assignment wins, here 0.
                midlet = ImportMidlet.this;
                ok = true;
                mode = 0;
                count = 1;
                status = 0;
                mode = 0;
            }
            }).start();
        }
    }

    /**
     * Releases the result form, clears all lists and closes the vocabulary store; the record store
     * stays open for startApp to reuse.
     */
    public final void pauseApp()
    {
        resultForm = null;
        names.removeAllElements();
        groupIds.removeAllElements();
        cachedNames.removeAllElements();
        cachedIds.removeAllElements();
        cachedSections.removeAllElements();
        cachedSubjects.removeAllElements();
        try
        {
            storage.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike pauseApp, this also destroys the enumeration, closes the record store and sets it to
     * null.
     */
    public final void destroyApp(boolean unconditional)
    {
        resultForm = null;
        names.removeAllElements();
        groupIds.removeAllElements();
        cachedNames.removeAllElements();
        cachedIds.removeAllElements();
        cachedSections.removeAllElements();
        cachedSubjects.removeAllElements();
        try
        {
            recordEnum.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreException e) { }
        try
        {
            storage.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Only an item labelled "Verfuegbare" reacts. Its selected index i loads record i + 1, so
     * index 0 reads the three credential strings and index 1 only the base URL.
     */
    public final void itemStateChanged(Item item)
    {
        if(item.getLabel().equals("Verfuegbare"))
        {
            int index = choiceGroup.getSelectedIndex();
            readRecordFields(1 + index);
        baseUrlField.setString(baseUrlField.getString());
            userField.setString(userField.getString());
            passwordField.setString(passwordField.getString());
        }
    }

    /**
     * Shows fileForm with the joined text of records 2 and 3 as the chosen file name.
     */
    public final void showFileForm()
    {
        display = Display.getDisplay(this);
        fileNameItem.setText(readRecordText(0));
        display.setCurrent(fileForm);
    }

    /**
     * Record 2 is always read first. Id 2 returns its string, id 3 returns record 3's string, and
     * any other id returns both joined. A failed read returns what was gathered, with defaults
     * "leer/" and "leer" plus the id; for example, readRecordText(3) with record 2 unreadable
     * gives "leer/leer3".
     */
    private String readRecordText(int recordId)
    {
        String text = "leer/";
        String file = (new StringBuffer("leer")).append(Integer.toString(recordId)).toString();
        try
        {
            byte[] b = recordStore.getRecord(2);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream input = new DataInputStream(bais);
            text = input.readUTF();
            if(recordId == 2)
                return text;
            bais.close();
            input.close();
            b = recordStore.getRecord(3);
            bais = new ByteArrayInputStream(b);
            input = new DataInputStream(bais);
            file = input.readUTF();
            if(recordId == 3)
                return file;
            bais.close();
            input.close();
        }
        catch(InvalidRecordIDException e) { }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreException e) { }
        catch(EOFException e) { }
        catch(IOException e) { }
        return (new StringBuffer()).append(text).append(file).toString();
    }

    /**
     * Stores one UTF string in an existing record id; setRecord replaces the whole record. An
     * unknown id is printed, and other failures pass silently.
     */
    public final void writeRecord(int recordId, String data)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            output.writeUTF(data);
            output.flush();
            byte b[] = baos.toByteArray();
            recordStore.setRecord(recordId, b, 0, b.length);
        }
        catch(InvalidRecordIDException e)
        {
            e.printStackTrace();
        }
        catch(IOException e) { }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreFullException e) { }
        catch(RecordStoreException e) { }
    }

    // mode 0 writes the defaults, mode 1 the values of the form fields
    public final void writeRecordFields(int recordId, int mode)
    {
        // Record 1 holds three UTF strings (base URL, user, password), and records 2 and 3 hold
        // one each. Any other id or mode writes nothing to the buffer, so setRecord stores an
        // empty record if that id exists.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            if(recordId == 1)
                switch(mode)
                {
                case 0:
                    output.writeUTF("http://www.vokabel-server.example:80/midlet1/webservice/"); /* hard-coded */
                    output.writeUTF("Moodle"); /* hard-coded */
                    output.writeUTF("<PASSWORD>");
                        output.flush();
                    break;

                case 1:
                    output.writeUTF(baseUrlField.getString());
                    output.writeUTF(userField.getString());
                    output.writeUTF(passwordField.getString());
                    output.flush();
                    break;
                }
            if(recordId == 2)
                switch(mode)
                {
                case 0:
                    output.writeUTF("http://www.vokabel-files.example/vokabeln/"); /* hard-coded */
                    output.flush();
                    break;

                case 1:
                    output.writeUTF(baseUrlField.getString());
                    output.flush();
                    break;
                }
            if(recordId == 3)
                switch(mode)
                {
                case 0:
                    output.writeUTF("Hallo.xml"); /* hard-coded */
                    output.flush();
                    break;

                case 1:
                    output.writeUTF(fileField.getString());
                    output.flush();
                    break;
                }
            byte b[] = baos.toByteArray();
            recordStore.setRecord(recordId, b, 0, b.length);
        }
        catch(InvalidRecordIDException e)
        {
            e.printStackTrace();
        }
        catch(IOException e) { }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreFullException e) { }
        catch(RecordStoreException e) { }
    }

    /**
     * Ids 0 and 1 read three strings into base URL, user and password; id 2 reads only the base
     * URL; other ids do nothing. RMS ids start at 1, so id 0 fails with InvalidRecordIDException
     * and changes nothing.
     */
    public final void readRecordFields(int recordId)
    {
        try
        {
        switch(recordId)
        {
        case 0:
        case 1:
            byte[] b = recordStore.getRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream input = new DataInputStream(bais);
            baseUrlField.setString(input.readUTF());
            userField.setString(input.readUTF());
            passwordField.setString(input.readUTF());
            bais.close();
            input.close();
            break;

        case 2:
            b = recordStore.getRecord(recordId);
            bais = new ByteArrayInputStream(b);
            input = new DataInputStream(bais);
            baseUrlField.setString(input.readUTF());
            bais.close();
            input.close();
            break;
        }
        }
        catch(InvalidRecordIDException e) { }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreException e) { }
        catch(EOFException e)
        {
        // A record shorter than its layout, such as record 1 holding a single string, ends in EOF.
        // Records 1 and 2 are then reset to their defaults, and an alert asks the user to try
        // again.
        if(recordId == 1 || recordId == 2)
        {
            writeRecordFields(recordId, 0);
            Alert alert = new Alert("Datenbank Fehler");
            alert.setString("Wert zur\u00fcckgestzt!\n Bitte noch einmal versuchen!");
            display.setCurrent(alert);
        }
        }
        catch(IOException e) { }
    }

    /**
     * A new SelectionScreen is built each time; its OK comes back to commandAction, which applies
     * the selection and returns to the menu.
     */
    final void showSelection()
    {
        selectionScreen = new SelectionScreen(this);
        display.setCurrent(selectionScreen);
    }

//case 0 == Moodle 

    public final void commandAction(Command command, Displayable displayable)
    {
        // Branches are tried in order, and the first match handles the command. Some test the
        // label and others the object, so the label tests for OK also check the displayable.
        String cLabel = command.getLabel();
        if(cLabel.equals("OK") && displayable == menuList)
        {
            switch(menuList.getSelectedIndex())
            {
            case 0:
                // Refresh the fields from record 1, hash the password, and build base +
                // login07a.php?user=<encoded>&pass=<hex MD5>; fetchText with 0 sends that query as
                // a POST body.
                readRecordFields(1);
                hashPassword(passwordField.getString());
        		urlItem.setText((new StringBuffer()).append(baseUrlField.getString()).append("login07a.php").append("?user=").append(urlEncode(userField.getString())).append("&pass=").append(passwordHash).toString());
            	display.setCurrent(downloadForm);
            	(new Thread() {

                    // Login thread: fetches the module list, parses it into names and groupIds,
                    // and on success opens a SectionForm with OK.
                    boolean ok;
                    String text;
                    private final ImportMidlet midlet;

                    public final void run()
                    {
                        try
                        {
                            midlet.url = midlet.urlItem.getText();
                            midlet.names.removeAllElements();
                            midlet.groupIds.removeAllElements();
                            // Reset the gauge for the connection phase; fetchText rescales it once
                            // the length is known.
                            ImportMidlet.downloadForm.setMaximum(1);
                            ImportMidlet.downloadForm.setProgress(1);
                            ImportMidlet.downloadForm.setStatusLabel("Verbindungsaufbau");
                            // Mode 0 means POST: the query part travels in the request body.
                            text = midlet.fetchText(midlet.url, 0);
                            ImportMidlet.downloadForm.setStatusLabel("Module gelesen");
                            // Prefilled with a failure message plus the raw reply. SectionForm
                            // shows it when no module name arrived, and an error element in the
                            // reply replaces it.
                            midlet.statusItem.setText((new StringBuffer("Lesen nicht erfolgreich, bitte noch einmal versuchen!")).append(text).toString());
                            byte b[] = text.getBytes("ISO-8859-1");
                            ByteArrayInputStream bais = new ByteArrayInputStream(b);
                            InputStreamReader reader = new InputStreamReader(bais);
                            KXmlParser parser = new KXmlParser();
                            parser.setInput(reader);
                            // The reply must be a catalog whose children are modul elements, each
                            // read by parseModules.
                            int eventType = parser.nextTag();
                            parser.require(XmlPullParser.START_TAG, null, "catalog");
                            ImportMidlet.setEntryCount(midlet, 0);
                            do
                            {
                                eventType = parser.nextTag();
                                if(eventType == XmlPullParser.END_TAG)
                                    break; 
                                ImportMidlet.parseModulesFor(midlet, parser);
                            } while(true);
                            parser.require(XmlPullParser.END_TAG, null, "catalog");
                            parser.next();
                            parser.require(XmlPullParser.END_DOCUMENT, null, null);
                        }
                        catch(IOException ioe)
                        {
                            // A connection failure puts every diagnostic field into the status and
                            // shows an alert that returns to the result form; return skips the
                            // SectionForm step.
                            midlet.statusItem.setLabel("Error run:");
                            midlet.statusItem.setText((new StringBuffer()).append(ioe.toString()).append(":::").append(text).append(":").append(ImportMidlet.responseCode).append(":").append(ImportMidlet.host).append(":").append(ImportMidlet.port).append(":").append(ImportMidlet.protocol).append(":").append(ImportMidlet.contentType).append(":").append(ImportMidlet.transferEncoding).toString());
                            ok = false;
                                Alert ioeError = new Alert("Problem", (new StringBuffer("Die Verbindung")).append(midlet.url).append(" kann nicht aufgebaut werden").toString(), null, AlertType.ERROR);
                                ioeError.setTimeout(Alert.FOREVER);
                                midlet.display.setCurrent(ioeError, ImportMidlet.resultForm);
                                return;
                        }
                        catch(org.xmlpull.v1.XmlPullParserException xmle)
                        {
                            // A malformed reply leads to the result form without an alert.
                            ok = false;
                        }
                        if(ok) 
                        {
                            // The two-argument constructor adds okCommand, so the next step
                            // requests the areas of the chosen course.
                            midlet.sectionForm = new SectionForm(midlet, "Kurse");
                            midlet.display.setCurrent(midlet.sectionForm);
                        } else
                        {
                            midlet.display.setCurrent(ImportMidlet.resultForm);
                        }
                    }

            
            {
                midlet = ImportMidlet.this;
                ok = true;
            }
                }).start();
                break;

            case 1:
                display.setCurrent(credentialsForm);
                break;

            case 2:
                // Fill the file form from records 2 and 3 and their joined text.
                fileNameItem.setText(readRecordText(0));
                urlField.setString(readRecordText(2));
                fileField.setString(readRecordText(3));
                display.setCurrent(fileForm);
                break;

            case 3:
                showSelection();
                break;
            }
            return;
        }
        // Commit the choice on the SelectionScreen and return to the menu.
        if(command == selectOkCommand && displayable == selectionScreen)
        {
            selectionScreen.applySelection();
            display.setCurrent(menuList);
            return;
        }
        if(cLabel.equals("Andere"))
        {
            // Load record 2 into baseUrlField as the starting folder. run() is called directly, so
            // the browser runs on the thread that delivered the command, not on a new thread.
            readRecordFields(2);
            (new FileBrowser(this, baseUrlField.getString())).run();
            return;
        }
        if(cLabel.equals("Lese"))
        {
            // Saving both fields into records 2 and 3 first lets the thread read them back as one
            // path through readRecordTextFor with id 0.
            entryCount = 0;
            loading = true;
            writeRecord(2, urlField.getString());
            writeRecord(3, fileField.getString());
        	display.setCurrent(downloadForm);
        	(new Thread() {

                // Same import thread as in startApp, but its initializer ends with mode 1, so the
                // source is the stored URL or file instead of a server id.
                boolean ok;
                String text;
                int mode;
                int count;
                InputStream stream;
                int status;
                private final ImportMidlet midlet;

                public final void run()
                {
                    try
                    {
                        ImportMidlet.setSubjectId(midlet, midlet.storage.getNextCategoryId());
                        count = midlet.storage.getNextVokId();


                        switch(mode)
                        {
                        case 0:
                            String cid = (String)midlet.groupIds.elementAt(midlet.selectedIndex);
                            midlet.url = (new StringBuffer("http://www.vokabel-server.example:80/midlet1/webservice/"))
                                .append("moodle_zeige_vokabel.php?ID_name=").append(cid).toString();
                            stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                            status = 1;
                            break;

                        case 1:
                            midlet.url = ImportMidlet.readRecordTextFor(midlet, 0);
                            try
                            {
                                if(midlet.url.startsWith("http"))
                                {
                                    stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                                    status = 1;
                                } else
                                {
                                    text = ImportMidlet.readFile(midlet.url);
                                    status = 0;
                                }
                            }
                            catch(NullPointerException e) { }
                            break;
                        }
                        KXmlParser parser = new KXmlParser();
                        if(status == 0)
                        {
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                            byte b[] = text.getBytes("ISO-8859-1");
                            ByteArrayInputStream bais = new ByteArrayInputStream(b);
                            InputStreamReader reader = new InputStreamReader(bais);
                            parser.setInput(reader);
                        } else
                        if(stream != null)
                            parser.setInput(stream, "ISO-8859-1");
                        else
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                        int eventType = parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "catalog");
                        ImportMidlet.setEntryCount(midlet, 0);
                        midlet.vocab = new Vocab();
                        do
                        {
                            eventType = parser.nextTag();
                            if(eventType == XmlPullParser.END_TAG)
                                break; 
                            if(midlet.loading)
                            {
                                ImportMidlet.parseTitlesFor(midlet, parser);
                            } else
                            {
                                break; 
                            }
                        } while(true);
                        parser.require(XmlPullParser.END_TAG, null, "catalog");
                        parser.next();
                        parser.require(XmlPullParser.END_DOCUMENT, null, null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        midlet.statusItem.setLabel("Error vok:");
                        midlet.statusItem.setText((new StringBuffer()).append(e.toString()).append(":").append(text).append(":").append(ImportMidlet.responseCode).toString());
                        ok = false;
                    }
                    midlet.names.removeAllElements();
                    midlet.groupIds.removeAllElements();
                    if(ok)
                    {
                        switch(mode)
                        {
                        case 0:
                            midlet.statusItem.setLabel(midlet.sectionForm.choiceGroup.getString(midlet.sectionForm.choiceGroup.getSelectedIndex()));
                            break;

                        case 1:
                            midlet.statusItem.setLabel(midlet.url);
                            break;
                        }
                        midlet.statusItem.setText((new StringBuffer("\nNeue Eintr\u00e4ge: ")).append(ImportMidlet.getEntryCount(midlet)).toString());
                        count = midlet.storage.getNextVokId() - ImportMidlet.getEntryCount(midlet);
                        Category cat;
                        cat = new Category(midlet.statusItem.getLabel(), ImportMidlet.getSubjectId(midlet), count, ImportMidlet.getEntryCount(midlet));
                        cat.prepare();
                        midlet.storage.saveCategory(cat);
                        midlet.storage.setActiveCategory(ImportMidlet.getSubjectId(midlet));
                        midlet.storage.loadCategoryNames();
                    }
                    midlet.display.setCurrent(ImportMidlet.resultForm);
                }

            
            {
                midlet = ImportMidlet.this;
                ok = true;
                mode = 0;
                count = 1;
                status = 0;
                // This last assignment sets mode 1, the URL-or-file source.
                mode = 1;
            }
            }).start();
            return;
        }
        if(cLabel.equals("OK") && displayable == credentialsForm)
        {
            // Mode 1 stores the base URL, user and password fields into record 1.
            writeRecordFields(1, 1);
            display.setCurrent(menuList);
            return;
        }
        if(cLabel.equals("Moodle") && displayable == credentialsForm)
        {
            // Resets records 1 and 2 to their built-in defaults, discarding the entered
            // credentials.
            writeRecordFields(1, 0);
            writeRecordFields(2, 0);
            display.setCurrent(menuList);
            return;
        }
        if(command == okCommand)
        {
            // Take the chosen course index before the thread starts, while groupIds is still the
            // list that SectionForm showed.
            if(sectionForm != null && sectionForm.choiceGroup != null)
                selectedIndex = sectionForm.choiceGroup.getSelectedIndex();
            entryCount = 0;
        	downloadForm.setMaximum(1);
        	downloadForm.setProgress(1);
        	display.setCurrent(downloadForm);
        	(new Thread() {

                // Area thread: requests the areas of the chosen course and opens a SectionForm
                // with Import.
                boolean ok;
                String text;
                private final ImportMidlet midlet;

                public final void run()
                {
                    try
                    {
                        // The id must be read here, before the lists are cleared on the next
                        // lines.
                        String cid = (String)midlet.groupIds.elementAt(midlet.selectedIndex);
                        midlet.url = (new StringBuffer("http://www.vokabel-server.example:80/midlet1/webservice/"))
                            .append("moodle_zeige_gebiete.php?courseid=").append(cid).toString();
                        midlet.names.removeAllElements();
                        midlet.groupIds.removeAllElements();
            	        {
                            // Sent as POST, with courseid in the body.
                            text = midlet.fetchText(midlet.url, 0);
                            midlet.statusItem.setText("Lesen...");
                            byte b[] = text.getBytes("ISO-8859-1");
                            ByteArrayInputStream bais = new ByteArrayInputStream(b);
                            InputStreamReader reader = new InputStreamReader(bais);
                            KXmlParser parser = new KXmlParser();
                            parser.setInput(reader);
                            // Each child of catalog must be a gebiet element, read by parseAreas.
                            int eventType = parser.nextTag();
                            parser.require(XmlPullParser.START_TAG, null, "catalog");
                            ImportMidlet.setEntryCount(midlet, 0);
                            do
                            {
                                eventType = parser.nextTag();
                                if(eventType == XmlPullParser.END_TAG)
                                    break; 
                                ImportMidlet.parseAreasFor(midlet, parser);
                            } while(true);
                            parser.require(XmlPullParser.END_TAG, null, "catalog");
                            parser.next();
                            parser.require(XmlPullParser.END_DOCUMENT, null, null);
                        }
                    }
                    catch(IOException ioe)
                    {
                        // Any I/O failure shows an alert over the result form; return skips the
                        // SectionForm.
                        midlet.statusItem.setLabel("Error geb:");
                        midlet.statusItem.setText((new StringBuffer()).append(ioe.toString()).append(":").append(text).append(":").append(ImportMidlet.responseCode).toString());
                        ok = false;
                        Alert ioeError = new Alert("Problem", (new StringBuffer("Die Verbindung")).append(midlet.url).append(" kann nicht aufgebaut werden").toString(), null, AlertType.ERROR);
                        ioeError.setTimeout(Alert.FOREVER);
                        midlet.display.setCurrent(ioeError, ImportMidlet.resultForm);
                        return;
                    }
                    catch(org.xmlpull.v1.XmlPullParserException xmle)
                    {
                        ok = false;
                    }
                    if(ok) 
                    {
                        // The one-argument constructor adds importCommand, so the next choice
                        // starts the import.
                        midlet.sectionForm = new SectionForm(midlet);
                        midlet.display.setCurrent(midlet.sectionForm);
                    } else
                    {
                        midlet.display.setCurrent(ImportMidlet.resultForm);
                    }
                }

                
                {
                    midlet = ImportMidlet.this;
                    ok = true;
                }
            }).start();
            return;
        }
        if(command == importCommand)
        {
            // The chosen area index selects the groupIds id sent with the vocabulary request.
            if(sectionForm != null && sectionForm.choiceGroup != null)
                selectedIndex = sectionForm.choiceGroup.getSelectedIndex();
            entryCount = 0;
            loading = true;
        	downloadForm.setMaximum(1);
        	downloadForm.setProgress(1);
        	display.setCurrent(downloadForm);
        	(new Thread() {

                // Import thread for a server area; its initializer leaves mode 0.
                boolean ok;
                String text;
                int mode;
                int count;
                InputStream stream;
                int status;
                private final ImportMidlet midlet;

                public final void run()
                {
                    try
                    {
                        ImportMidlet.setSubjectId(midlet, midlet.storage.getNextCategoryId());
                        count = midlet.storage.getNextVokId();


                        switch(mode)
                        {
                        case 0:
                            String cid = (String)midlet.groupIds.elementAt(midlet.selectedIndex);
                            midlet.url = (new StringBuffer("http://www.vokabel-server.example:80/midlet1/webservice/"))
                                .append("moodle_zeige_vokabel.php?ID_name=").append(cid).toString();
                            stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                            status = 1;
                            break;

                        case 1:
                            midlet.url = ImportMidlet.readRecordTextFor(midlet, 0);
                            try
                            {
                                if(midlet.url.startsWith("http"))
                                {
                                    stream = ImportMidlet.openStream(midlet, midlet.url, mode);
                                    status = 1;
                                } else
                                {
                                    text = ImportMidlet.readFile(midlet.url);
                                    status = 0;
                                }
                            }
                            catch(NullPointerException e) { }
                            break;
                        }
                        KXmlParser parser = new KXmlParser();
                        if(status == 0)
                        {
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                            byte b[] = text.getBytes("ISO-8859-1");
                            ByteArrayInputStream bais = new ByteArrayInputStream(b);
                            InputStreamReader reader = new InputStreamReader(bais);
                            parser.setInput(reader);
                        } else
                        if(stream != null)
                            parser.setInput(stream, "ISO-8859-1");
                        else
                            midlet.statusItem.setText("Lesen fehlgeschlagen, bitte noch einmal versuchen!");
                        int eventType = parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "catalog");
                        ImportMidlet.setEntryCount(midlet, 0);
                        midlet.vocab = new Vocab();
                        do
                        {
                            eventType = parser.nextTag();
                            if(eventType == XmlPullParser.END_TAG)
                                break; 
                            if(midlet.loading)
                            {
                                ImportMidlet.parseTitlesFor(midlet, parser);
                            } else
                            {
                                break; 
                            }
                        } while(true);
                        parser.require(XmlPullParser.END_TAG, null, "catalog");
                        parser.next();
                        parser.require(XmlPullParser.END_DOCUMENT, null, null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        midlet.statusItem.setLabel("Error vok:");
                        midlet.statusItem.setText((new StringBuffer()).append(e.toString()).append(":").append(text).append(":").append(ImportMidlet.responseCode).toString());
                        ok = false;
                    }
                    midlet.names.removeAllElements();
                    midlet.groupIds.removeAllElements();
                    if(ok)
                    {
                        switch(mode)
                        {
                        case 0:
                            midlet.statusItem.setLabel(midlet.sectionForm.choiceGroup.getString(midlet.sectionForm.choiceGroup.getSelectedIndex()));
                            break;

                        case 1:
                            midlet.statusItem.setLabel(midlet.url);
                            break;
                        }
                        midlet.statusItem.setText((new StringBuffer("\nNeue Eintr\u00e4ge: ")).append(ImportMidlet.getEntryCount(midlet)).toString());
                        count = midlet.storage.getNextVokId() - ImportMidlet.getEntryCount(midlet);
                        Category cat;
                        cat = new Category(midlet.statusItem.getLabel(), ImportMidlet.getSubjectId(midlet), count, ImportMidlet.getEntryCount(midlet));
                        cat.prepare();
                        midlet.storage.saveCategory(cat);
                        midlet.storage.setActiveCategory(ImportMidlet.getSubjectId(midlet));
                        midlet.storage.loadCategoryNames();
                    }
                    midlet.display.setCurrent(ImportMidlet.resultForm);
                }

            
            {
                midlet = ImportMidlet.this;
                ok = true;
                mode = 0;
                count = 1;
                status = 0;
                mode = 0;
            }
            }).start();
            return;
        }
        if(cLabel.equals("Exit"))
        {
            // destroyApp closes the record store and the vocabulary store before the midlet ends.
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        if(command == backCommand)
        {
            // Back on the result form only resets its text; from any other screen it returns to
            // the menu.
            if(displayable == resultForm)
            {
                refreshInfo();
                display.setCurrent(resultForm);
            } else
            {
                display.setCurrent(menuList);
            }
            return;
        }
        if(command == cancelCommand)
        {
            // Stops an import at its next title. The screen shown afterwards is registerForm,
            // whose register command repeats the login.
            loading = false; 
            display.setCurrent(registerForm);
            return;
        }
        if(command == registerCommand && displayable == registerForm)
        {
            // Same login request as menu entry 0, started from registerForm.
            readRecordFields(1);
            hashPassword(passwordField.getString());
		    urlItem.setText((new StringBuffer()).append(baseUrlField.getString()).append("login07a.php").append("?user=").append(urlEncode(userField.getString())).append("&pass=").append(passwordHash).toString());
            display.setCurrent(downloadForm);
            (new Thread() {

                boolean ok;
                String text;
                private final ImportMidlet midlet;

                public final void run()
                {
                    try
                    {
                        midlet.url = midlet.urlItem.getText();
                        midlet.names.removeAllElements();
                        midlet.groupIds.removeAllElements();
                        ImportMidlet.downloadForm.setMaximum(1);
                        ImportMidlet.downloadForm.setProgress(1);
                        ImportMidlet.downloadForm.setStatusLabel("Verbindungsaufbau");
                        text = midlet.fetchText(midlet.url, 0);
                        ImportMidlet.downloadForm.setStatusLabel("Module gelesen");
                        midlet.statusItem.setText((new StringBuffer("Lesen nicht erfolgreich, bitte noch einmal versuchen!")).append(text).toString());
                        byte b[] = text.getBytes("ISO-8859-1");
                        ByteArrayInputStream bais = new ByteArrayInputStream(b);
                        InputStreamReader reader = new InputStreamReader(bais);
                        KXmlParser parser = new KXmlParser();
                        parser.setInput(reader);
                        int eventType = parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "catalog");
                        ImportMidlet.setEntryCount(midlet, 0);
                        do
                        {
                            eventType = parser.nextTag();
                            if(eventType == XmlPullParser.END_TAG)
                                break; 
                            ImportMidlet.parseModulesFor(midlet, parser);
                        } while(true);
                        parser.require(XmlPullParser.END_TAG, null, "catalog");
                        parser.next();
                        parser.require(XmlPullParser.END_DOCUMENT, null, null);
                    }
                    catch(IOException ioe)
                    {
                        midlet.statusItem.setLabel("Error run:");
                        midlet.statusItem.setText((new StringBuffer()).append(ioe.toString()).append(":::").append(text).append(":").append(ImportMidlet.responseCode).append(":").append(ImportMidlet.host).append(":").append(ImportMidlet.port).append(":").append(ImportMidlet.protocol).append(":").append(ImportMidlet.contentType).append(":").append(ImportMidlet.transferEncoding).toString());
                        ok = false;
                        Alert ioeError = new Alert("Problem", (new StringBuffer("Die Verbindung")).append(midlet.url).append(" kann nicht aufgebaut werden").toString(), null, AlertType.ERROR);
                        ioeError.setTimeout(Alert.FOREVER);
                        midlet.display.setCurrent(ioeError, ImportMidlet.resultForm);
                        return;
                    }
                    catch(org.xmlpull.v1.XmlPullParserException xmle)
                    {
                        ok = false;
                    }
                    if(ok) 
                    {
                        midlet.sectionForm = new SectionForm(midlet, "Kurse");
                        midlet.display.setCurrent(midlet.sectionForm);
                    } else
                    {
                        midlet.display.setCurrent(ImportMidlet.resultForm);
                    }
                }

                
                {
                    midlet = ImportMidlet.this;
                    ok = true;
                }
            }).start();
        }
    }

    private void parseTitles(KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        // vokabel stays 1 for an ordinary title and drops to 0 when the title carries anzahl. That
        // marks a header, which sets the gauge range and stores nothing. For example, a header
        // with anzahl 3 followed by three titles gives a gauge maximum of 3 and progress 1, 2, 3.
        byte vokabel = 1;
        parser.require(XmlPullParser.START_TAG, null, "title");
        do{
		int eventType = parser.nextTag();
		if(eventType != XmlPullParser.END_TAG){
                  	parser.require(XmlPullParser.START_TAG, null, null);
            		String tag = parser.getName();
			// Only anzahl, vok and ant are read. Any other child leaves the parser on its start
			// tag, so the require after this chain throws.
			if(tag.equals("anzahl")){
				// A count of 0 or less keeps the current maximum; a non-numeric count throws
				// NumberFormatException.
				int number = Integer.parseInt(parser.nextText());
                        	if(number > 0)
                            		downloadForm.setMaximum(number);
                        	downloadForm.setStatusLabel("Datenspeicherung");
				vokabel = 0;
			} else if(tag.equals("vok")){
                        	vocab.setQuestion(parser.nextText());
			} else if(tag.equals("ant")){
				vocab.setAnswer(parser.nextText());
			} parser.require(XmlPullParser.END_TAG, null, tag);
		} else {
			break;
		}
		
        } while(true);
        if(vokabel == 1)
        {
            // entryCount numbers this import's entries from 1 and is also the gauge position.
            entryCount++;
            // Every new entry starts in box 1, whatever its position.
            if(entryCount < 10)
                vocab.setBox(1);
            else
                vocab.setBox(1);
            vocab.setCategoryId(subjectId);
            downloadForm.setProgress(entryCount);
            // The shared vocab object goes to the store with the question and answer set from this
            // title.
            storage.addVok(vocab);
        }
        parser.require(XmlPullParser.END_TAG, null, "title");
    }

    private void parseModules(KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        // Reads one modul element. name and gid are appended in the order they appear, so names i
        // and groupIds i pair up only if every module supplies both.
        parser.require(XmlPullParser.START_TAG, null, "modul");
        do
        {
            int eventType = parser.nextTag();
            if(eventType == XmlPullParser.END_TAG)
                break; 
            parser.require(XmlPullParser.START_TAG, null, null);
            String tag = parser.getName();
            // The server's error element replaces the status text, which SectionForm then shows
            // when no names arrived.
            if(tag.equals("error"))
                statusItem.setText((new StringBuffer("Kann \n")).append(parser.nextText()).append("\n nicht anmelden!").toString());
            if(tag.equals("name"))
                names.addElement(parser.nextText());
            if(tag.equals("gid"))
                groupIds.addElement(parser.nextText());
            // Tags other than error, name and gid are not consumed, so this require throws for
            // them.
            parser.require(XmlPullParser.END_TAG, null, tag);
        } while(true);
        parser.require(XmlPullParser.END_TAG, null, "modul");
    }

    private void parseAreas(KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        // Reads one gebiet element the same way; anzahl is parsed as a number and its value
        // dropped, so a non-numeric value throws NumberFormatException.
        parser.require(XmlPullParser.START_TAG, null, "gebiet");
        do
        {
            int eventType = parser.nextTag();
            if(eventType == XmlPullParser.END_TAG)
                break; 
            parser.require(XmlPullParser.START_TAG, null, null);
            String tag = parser.getName();
            if(tag.equals("anzahl"))
            {
                Integer.parseInt(parser.nextText());
            }
            if(tag.equals("name"))
            {
                    names.addElement(parser.nextText());
            }
            if(tag.equals("gid"))
            {
                    groupIds.addElement(parser.nextText());
            }
            parser.require(XmlPullParser.END_TAG, null, tag);
        } while(true);
        parser.require(XmlPullParser.END_TAG, null, "gebiet");
    }

    /**
     * Adds User-Agent and Content-Language. It must run before the first header or status read,
     * because those send the request.
     */
    static final void setRequestHeaders(HttpConnection conn)
        throws IOException
    {
        String configuration = System.getProperty("microedition.configuration");
        String profile = System.getProperty("microedition.profiles");
        fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
        if(fileConnectionVersion != null)
            System.out.println((new StringBuffer("FileConnection.version ")).append(fileConnectionVersion).toString());
        
        // only the first of several profiles goes into the user agent
        if(profile != null)
        {
            int endIndex = profile.indexOf(' ');
            if(endIndex != -1)
                profile = profile.substring(0, endIndex);
        }
        
        String contentLanguage = System.getProperty("microedition.locale");
        if(profile != null && configuration != null)
        {
            // For example, profiles "MIDP-2.0 MIDP-2.1" and configuration "CLDC-1.1" give
            // "Profile/MIDP-2.0 Configuration/CLDC-1.1".
            String userAgent = (new StringBuffer("Profile/")).append(profile).append(" Configuration/").append(configuration).toString();
            conn.setRequestProperty("User-Agent", userAgent);
        }
        // The device locale, when set, is sent as Content-Language.
        if(contentLanguage != null)
            conn.setRequestProperty("Content-Language", contentLanguage);
    }

    /**
     * Opens url as given, with GET for 1 and POST otherwise, records diagnostics and returns the
     * response stream. Any failure to open returns null instead of throwing, and no request body
     * is written.
     */
    private InputStream openConnection(String url, int get)
        throws IOException
    {
        HttpConnection conn = null;
        try
        {
            conn = (HttpConnection)Connector.open(url);
        }
        catch(IllegalArgumentException iae)
        {
            iae.getMessage();
            return null;
        }
        catch(ConnectionNotFoundException cnfe)
        {
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
        
        // The method must be set while the connection is still in setup, before any header is
        // read.
        if(get == 1)
            conn.setRequestMethod("GET");
        else
            conn.setRequestMethod("POST");

        setRequestHeaders(conn);
        // Reading a header field sends the request, which is why the request headers were set
        // first.
        host = conn.getHost();
        port = conn.getPort();
        protocol = conn.getProtocol();
        contentType = conn.getHeaderField("content-type");
        transferEncoding = conn.getHeaderField("transfer-encoding");
        conn.getLength();
        conn.getEncoding();
        conn.getResponseCode();
        // Reset first so that a throwing getResponseCode leaves -1.
        responseCode = -1;
        responseCode = conn.getResponseCode();
        return conn.openInputStream();
    }

    /**
     * Returns the whole response body as a string and moves the gauge as bytes arrive. A failure
     * to open returns a short message instead of XML, which then fails the caller's parse.
     */
    public final String fetchText(String url, int get)
        throws IOException
    {
        HttpConnection conn = null;
        StringBuffer b = new StringBuffer();
        long len = 0L;
        // a POST carries its form fields, the login among them, in its body and not in the URL
        int query = get == 1 ? -1 : url.indexOf('?');
        try
        {
            conn = (HttpConnection)Connector.open(query < 0 ? url : url.substring(0, query));
        }
        catch(IllegalArgumentException iae)
        {
            iae.getMessage();
            return "Illegal argument";
        }
        catch(ConnectionNotFoundException cnfe)
        {
            return "Protocol not supported";
        }
        catch(Exception e)
        {
            return "allgemein";
        }
        downloadForm.setMaximum(1);
        downloadForm.setProgress(1);
        downloadForm.setStatusLabel("erfolgreich!");
        if(get == 1)
            conn.setRequestMethod("GET");
        else
            conn.setRequestMethod("POST");
        setRequestHeaders(conn);
        // The form type header must come before openOutputStream; closing the stream completes the
        // body before the response is requested.
        if(query >= 0)
        {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.openOutputStream();
            os.write(url.substring(query + 1).getBytes());
            os.close();
        }
        host = conn.getHost();
        port = conn.getPort();
        protocol = conn.getProtocol();
        contentType = conn.getHeaderField("content-type");
        transferEncoding = conn.getHeaderField("transfer-encoding");
        len = conn.getLength();
        conn.getEncoding();
        conn.getResponseCode();
        // getLength returns -1 when the server sends no length, so 1000 is used. Past 1000 bytes,
        // setProgress ignores the counts and the gauge stays where it was.
        if(len > 0L)
            downloadForm.setMaximum((int)len);
        else
            downloadForm.setMaximum(1000);
        downloadForm.setStatusLabel("Datenuebertragung");
        responseCode = -1;
        // Reset first so that a throwing getResponseCode leaves -1 for the error text.
        responseCode = conn.getResponseCode();
		InputStream in = conn.openInputStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte data[] = new byte[512];
        int progress = 0;
        int size;
        try
        {
            // Reads in 512-byte chunks until read returns -1.
            while((size = in.read(data)) > 0) 
            {
                bout.write(data, 0, size);
                progress += size;
                downloadForm.setProgress(progress);
            }
            bout.flush();
            // toString decodes the bytes with the platform default encoding.
            b.append(bout.toString());
        }
        catch(OutOfMemoryError oome) 
        {
            // On running out of memory, the caller gets a tiny catalog in the shape parseTitles
            // reads. It holds a header title with anzahl 1 and one title whose answer reports the
            // bytes read against the expected length and whose question names the URL.
            b.append((new StringBuffer("<?xml version=\"1.0\" ?>")).append("<catalog>").append("<title>").append("<anzahl>1</anzahl>").append("</title><title><ant>").append("Speicherfehler ").append(progress).append(" von ").append(len).toString());
            b.append("</ant><vok>Kann Datei");
            b.append(url);
            b.append("nicht lesen</vok></title></catalog>");
        }
        bout.close();
        in.close();
        conn.close();
        return b.toString();
    }

    public static final String readFile(String filename)
    {
        InputStream is = null;
        FileConnection fc = null;
        StringBuffer b = new StringBuffer();
        try
        {
            is = (fc = (FileConnection)Connector.open((new StringBuffer("file:///")).append(filename).toString(), Connector.READ)).openInputStream();
            int ch;
            while((ch = is.read()) != -1) 
                b.append((char)ch);
            fc.close();
            is.close();
        }
        catch(IOException ioe)
        {
            // Anything read before the failure is discarded.
            b = new StringBuffer();
            b.append((new StringBuffer("<?xml version=\"1.0\" ?>")).append("<catalog>").append("<title>").append("<anzahl>1</anzahl>").append("</title>").append("<title>").append("<ant>").append("Lesefehler").append("</ant>").append("<vok>").append("Datei auf Memorystick: \n").append(filename).append(" nicht gefunden. Bitte andere Datei ausw\u00e4hlen!").append("</vok>").append("</title>").append("</catalog>").toString());
            try
            {
                if(is != null)
                    is.close();
                if(fc != null)
                    fc.close();
            }
            catch(IOException e) { }
        }
        return b.toString();
    }

    // a form field's value: letters and digits stay, every other byte of its UTF-8 is written as %XX
    static final String urlEncode(String value)
    {
        StringBuffer b = new StringBuffer();
        try
        {
            byte bytes[] = value.getBytes("UTF-8");
            for(int i = 0; i < bytes.length; i++)
            {
                // For example, "ä" has UTF-8 bytes C3 A4 and becomes "%c3%a4". OR-ing with 0x100
                // forces three hex digits so that substring(1) keeps two, turning 0x0A into "0a";
                // the hex digits come out in lower case.
                int c = bytes[i] & 0xff;
                if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
                    b.append((char)c);
                else
                    b.append('%').append(Integer.toHexString(0x100 | c).substring(1));
            }
        }
        catch(UnsupportedEncodingException uee) { }
        return b.toString();
    }

    /**
     * MD5 of the password's bytes in the platform default encoding. The 16-byte digest becomes 32
     * lower-case hex characters in passwordHash, which the login URL sends.
     */
    public final void hashPassword(String str)
    {
    	org.bouncycastle.crypto.Digest digest = new org.bouncycastle.crypto.digests.MD5Digest();
    	byte[] resBuf = new byte[digest.getDigestSize()];
    	byte[] strBytes = str.getBytes();
    	digest.update(strBytes, 0, strBytes.length);
    	digest.doFinal(resBuf, 0);
    	passwordHash = new String(org.bouncycastle.util.encoders.Hex.encode(resBuf));
    }


    /**
     * Static accessors through which the anonymous thread classes read and write the midlet's
     * private state; setEntryCount and setSubjectId return the value they store.
     */
    static final int setEntryCount(ImportMidlet importmidlet, int count)
    {
        return importmidlet.entryCount = count;
    }

    static final void parseModulesFor(ImportMidlet importmidlet, KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        importmidlet.parseModules(parser);
    }

    static final void parseAreasFor(ImportMidlet importmidlet, KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        importmidlet.parseAreas(parser);
    }

    static final int setSubjectId(ImportMidlet importmidlet, int id)
    {
        return importmidlet.subjectId = id;
    }

    /**
     * Returns null when the connection cannot be opened.
     */
    static final InputStream openStream(ImportMidlet importmidlet, String url, int get)
        throws IOException
    {
        return importmidlet.openConnection(url, get);
    }

    static final String readRecordTextFor(ImportMidlet importmidlet, int recordId)
    {
        return importmidlet.readRecordText(recordId);
    }

    static final void parseTitlesFor(ImportMidlet importmidlet, KXmlParser parser)
        throws IOException, org.xmlpull.v1.XmlPullParserException
    {
        importmidlet.parseTitles(parser);
    }

    static final int getEntryCount(ImportMidlet importmidlet)
    {
        return importmidlet.entryCount;
    }

    static final int getSubjectId(ImportMidlet importmidlet)
    {
        return importmidlet.subjectId;
    }

    static final Command getCancelCommand()
    {
        return cancelCommand;
    }

    static final Command getImportCommand()
    {
        return importCommand;
    }

    static final Command getOkCommand()
    {
        return okCommand;
    }

    /**
     * Assigns the static final registerCommand; the other Command objects created here are not
     * stored in any field.
     */
    static 
    {
        new Command("Import", Command.SCREEN, 1);
        registerCommand = new Command("register", Command.SCREEN, 1);
        new Command("clear", Command.SCREEN, 2);
        new Command("perform", Command.SCREEN, 3);
        new Command("edit", Command.SCREEN, 3);
        new Command("Settings", Command.SCREEN, 1);
    }
}
