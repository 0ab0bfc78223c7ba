/*
 * Drives ImportMidlet through its screens, as a user would, with two sources. The server is a
 * VokabelServer on a free port, reached through the http.proxy properties. The files are a
 * temporary folder given to Phone.reset as the FileConnection root. Helpers pick menu items, fill
 * the login, wait for the next SectionForm or read a file. The tests then check what the importer
 * stored, partly by starting TRVok1 or by reading importer.storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

import server.VokabelServer;

/** The importer, against the vocabulary server stand-in and a FileConnection root. */
public class ImportMidletTest {

    /**
     * A fresh folder for each test, so files and directories made here never carry over.
     */
    @Rule
    public TemporaryFolder fsRoot = new TemporaryFolder();

    private VokabelServer server;
    private ImportMidlet importer;

    @Before
    public void startImporter() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports for the proxy.
        server = new VokabelServer(0, new File("stubs/server/vokabeln.txt"), new File("stubs/server/files"));
        proxy(server.getPort());
        // c and e become the two roots the file browser lists, and c/vokabeln holds the one test
        // file.
        fsRoot.newFolder("c", "vokabeln");
        fsRoot.newFolder("e");
        Files.write(new File(fsRoot.getRoot(), "c/vokabeln/neu.xml").toPath(), ("<catalog>"
            + "<title><vok>one</vok><ant>eins</ant></title><title><vok>two</vok><ant>zwei</ant></title>"
            + "<title><vok>cheese</vok><ant>Käse</ant></title></catalog>").getBytes("ISO-8859-1"));
        Phone.reset(fsRoot.getRoot().getPath());
        importer = (ImportMidlet) Phone.start("ImportMidlet");
        // Each test starts only once the menu is on screen.
        Phone.waitFor(importer, importer.menuList);
    }

    @After
    public void stopServer() {
        server.stop();
        // The proxy settings are JVM-wide and would otherwise send later tests' http to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The emulator's http goes through java.net.URL, and so through this proxy. */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Items as used here: 0 is the server import, 1 the login, 2 the file form, 3 the stored
     * addresses.
     */
    private void menu(int item) throws Exception {
        Phone.waitFor(importer, importer.menuList);
        importer.menuList.setSelectedIndex(item, true);
        Phone.fire(importer.menuList, ImportMidlet.selectOkCommand);
    }

    private void credentials(String user, String password) throws Exception {
        menu(1);
        Phone.waitFor(importer, importer.credentialsForm);
        importer.userField.setString(user);
        importer.passwordField.setString(password);
        Phone.press(importer, "OK");
    }

    /** Waits for the next SectionForm, the one shown after the given one. */
    private SectionForm nextSection(SectionForm previous) throws Exception {
        // Polls for at most 250 × 20 ms = 5 s. It waits for a SectionForm other than previous;
        // null accepts any SectionForm. On timeout it returns whatever is current, so the cast or
        // the caller's checks fail.
        for (int i = 0; i < 250 && (Phone.current(importer) == previous
            || !(Phone.current(importer) instanceof SectionForm)); i++) {
            Thread.sleep(20);
        }
        return (SectionForm) Phone.current(importer);
    }

    private String read(String url, String file) throws Exception {
        menu(2);
        Phone.waitFor(importer, importer.fileForm);
        importer.urlField.setString(url);
        importer.fileField.setString(file);
        Phone.press(importer, "Lese");
        // Returns the status text once the result form shows; the status label holds the category
        // name.
        Phone.waitFor(importer, ImportMidlet.resultForm);
        return importer.statusItem.getText();
    }

    /** Log in, pick a course and an area, import its vocabulary as a new category. */
    @Test
    public void serverImportStoresTheChosenArea() throws Exception {
        credentials("anna", "geheim");
        menu(0);
        SectionForm courses = nextSection(null);
        assertEquals("Kurse", courses.getTitle());
        assertEquals(2, courses.choiceGroup.size());
        assertEquals("Englisch", courses.choiceGroup.getString(0));
        Phone.press(importer, "OK");
        SectionForm areas = nextSection(courses);
        assertEquals("Farben", areas.choiceGroup.getString(1));
        areas.choiceGroup.setSelectedIndex(0, true);
        Phone.press(importer, "Import");
        Phone.waitFor(importer, ImportMidlet.resultForm);
        assertEquals("Tiere", importer.statusItem.getLabel());
        // Three entries, one for each title of the server's chosen area.
        assertEquals("\nNeue Einträge: 3", importer.statusItem.getText());
        Phone.press(importer, "Exit");

        // A second midlet reads the same record stores, so the trainer must list the new category.
        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        RubrikList list = (RubrikList) Phone.waitFor(trainer, RubrikList.class);
        assertEquals("Tiere", list.getString(0));
        Phone.fire(list, TRVok1.okCommand);
        Phone.waitFor(trainer, trainer.mainList);
        // A new category starts with every entry in Box1, so all three show there.
        assertEquals("Box1: [3]", trainer.mainList.getString(0));
    }

    /** The login goes in the body of the POST, the name encoded, and not in its URL. */
    @Test
    public void loginIsSentInTheBodyNotInTheUrl() throws Exception {
        credentials("anna maria", "geheim");
        // A bare ServerSocket takes the place of the proxy, so the test can read the raw request.
        try (ServerSocket proxy = new ServerSocket(0)) {
            proxy(proxy.getLocalPort());
            menu(0);
            Socket socket = proxy.accept();
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // Through a proxy the request line carries the full URL, which shows the login is not
            // in the query.
            assertEquals("POST http://www.vokabel-server.example:80/midlet1/webservice/login07a.php HTTP/1.1",
                request.readLine());
            String line;
            int length = 0;
            // Reads headers up to the blank line and keeps Content-Length; 16 is the length of
            // "Content-Length: ".
            while (!(line = request.readLine()).isEmpty()) {
                if (line.startsWith("Content-Length: ")) {
                    length = Integer.parseInt(line.substring(16));
                }
            }
            char[] body = new char[length];
            int n = 0;
            // read may return fewer chars than asked, so it loops until the whole body is in.
            while (n < length) {
                n += request.read(body, n, length - n);
            }
            // The space in the name arrives as %20, and the pass field does not hold the password
            // as typed.
            assertEquals("user=anna%20maria&pass=e8636ea013e682faf61f56ce1cb1ab5c", new String(body));
            socket.close();
        }
    }

    /** A wrong password gets the server's error in the course form. */
    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        credentials("anna", "falsch");
        menu(0);
        SectionForm courses = nextSection(null);
        // Item 1 of the course form holds the server's error text.
        assertEquals("Kann \nanna\n nicht anmelden!", ((TextField) courses.get(1)).getString());
    }

    /** OK keeps name and password, "Moodle" puts back the defaults. */
    @Test
    public void credentialsAreStoredAndMoodleRestoresTheDefaults() throws Exception {
        credentials("anna", "geheim");
        // Reloading record 1 into the fields shows the login was written to the store, not only
        // typed.
        importer.readRecordFields(1);
        assertEquals("anna", importer.userField.getString());
        assertEquals("geheim", importer.passwordField.getString());
        menu(1);
        Phone.waitFor(importer, importer.credentialsForm);
        Phone.press(importer, "Moodle");
        importer.readRecordFields(1);
        assertEquals("Moodle", importer.userField.getString());
        assertEquals("http://www.vokabel-server.example:80/midlet1/webservice/", importer.baseUrlField.getString());
    }

    /** "Lese" reads a file through FileConnection, umlauts intact, or an http URL. */
    @Test
    public void readStoresAFileOrAnUrlAsCategory() throws Exception {
        assertEquals("\nNeue Einträge: 3", read("c/vokabeln/", "neu.xml"));
        assertEquals("c/vokabeln/neu.xml", importer.statusItem.getLabel());
        // A file import's category is named after its directory and file joined.
        importer.storage.setActiveCategoryByName("c/vokabeln/neu.xml");
        assertTrue(importer.storage.exportCategoryXml("c/vokabeln/neu.xml").contains("<ant>Käse</ant>"));
        // the result form's only command is Exit
        importer = (ImportMidlet) Phone.start("ImportMidlet");
        assertEquals("\nNeue Einträge: 3", read("http://www.vokabel-files.example/vokabeln/", "Hallo.xml"));
        // One category from each read.
        assertEquals(2, importer.storage.loadCategoryNames().length);
        String hallo = "http://www.vokabel-files.example/vokabeln/Hallo.xml";
        importer.storage.setActiveCategoryByName(hallo);
        assertEquals(3, importer.storage.countInCategory(1));
        assertTrue(importer.storage.exportCategoryXml(hallo).contains("<vok>hello</vok>\n<ant>hallo</ant>"));
    }

    /** After a pause and a resume, an import still ends on the result form. */
    @Test
    public void importAfterPauseAndResume() throws Exception {
        // Goes through the emulator's lifecycle calls, so the importer sees a real pause and
        // resume.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("\nNeue Einträge: 3", read("c/vokabeln/", "neu.xml"));
    }

    /** A file that is not there gives the one "Lesefehler" entry. */
    @Test
    public void missingFileGivesTheReadErrorEntry() throws Exception {
        // The missing file still makes a category, with one entry whose answer is "Lesefehler".
        assertEquals("\nNeue Einträge: 1", read("c/vokabeln/", "fehlt.xml"));
        importer.storage.setActiveCategoryByName("c/vokabeln/fehlt.xml");
        String xml = importer.storage.exportCategoryXml("c/vokabeln/fehlt.xml");
        assertTrue(xml.contains("<ant>Lesefehler</ant>"));
        assertTrue(xml.contains("auswählen!</vok>"));
    }

    /** "Andere" walks the roots and directories and puts the chosen file into the form. */
    @Test
    public void fileBrowserPutsTheChosenFileIntoTheForm() throws Exception {
        menu(2);
        Phone.waitFor(importer, importer.fileForm);
        Phone.press(importer, "Andere");
        List browser = (List) Phone.waitFor(importer, FileBrowser.class);
        // The two roots c/ and e/.
        assertEquals(2, browser.size());
        choose(browser, "c/");
        // ".." from "c/" cuts the path to "", so the roots are listed again.
        choose(browser, "..");
        assertEquals(2, browser.size());
        choose(browser, "c/");
        choose(browser, "vokabeln/");
        choose(browser, "neu.xml");
        Phone.waitFor(importer, importer.fileForm);
        // The directory goes into urlField and the bare name into fileField, as read() sets them.
        assertEquals("c/vokabeln/", importer.urlField.getString());
        assertEquals("neu.xml", importer.fileField.getString());
        assertEquals("neu.xml", importer.fileNameItem.getText());
    }

    /**
     * Firing SELECT_COMMAND reaches FileBrowser's command handler for the entry selected here; an
     * unlisted name fails the test.
     */
    private static void choose(List browser, String name) throws Exception {
        for (int i = 0; i < browser.size(); i++) {
            if (browser.getString(i).equals(name)) {
                browser.setSelectedIndex(i, true);
                Phone.fire(browser, List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** "Vorhandene" shows the stored addresses and keeps an edited one, again and again. */
    @Test
    public void storedAddressesAreShownAndKept() throws Exception {
        menu(3);
        Form selection = (Form) Phone.waitFor(importer, SelectionScreen.class);
        ChoiceGroup available = (ChoiceGroup) selection.get(0);
        assertEquals("Verfuegbare", available.getLabel());
        assertEquals("http://www.vokabel-server.example:80/midlet1/webservice/", importer.baseUrlField.getString());
        available.setSelectedIndex(1, true);
        // setSelectedIndex does not notify the ItemStateListener, so the change is passed to the
        // importer by hand.
        importer.itemStateChanged(available);
        assertEquals("http://www.vokabel-files.example/vokabeln/", importer.baseUrlField.getString());
        // Record 2 is overwritten because entry 1 was chosen, and the second visit shows the
        // edited address there.
        importer.baseUrlField.setString("http://www.vokabel-files.example/neu/");
        Phone.press(importer, "OK");
        Phone.waitFor(importer, importer.menuList);

        menu(3);
        selection = (Form) Phone.waitFor(importer, SelectionScreen.class);
        assertEquals("http://www.vokabel-files.example/neu/", ((ChoiceGroup) selection.get(0)).getString(1));
        Phone.press(importer, "Back");
        menu(3);
        // Each visit builds a new SelectionScreen, even after Back.
        assertTrue(Phone.waitFor(importer, SelectionScreen.class) != selection);
    }

    /** "Abbruch" during a download shows the register form, whose "register" logs in. */
    @Test
    public void cancelShowsRegisterFormWhichLogsInAgain() throws Exception {
        credentials("anna", "geheim");
        // A socket that is never accepted makes the download stall, so downloadForm stays up for
        // Abbruch.
        ServerSocket stalled = new ServerSocket(0);
        try {
            proxy(stalled.getLocalPort());
            menu(0);
            Phone.waitFor(importer, ImportMidlet.downloadForm);
            Phone.press(importer, "Abbruch");
            Phone.waitFor(importer, importer.registerForm);
            // The real server is put back before register logs in again.
            proxy(server.getPort());
            Phone.press(importer, "register");
            assertEquals("Kurse", nextSection(null).getTitle());
        } finally {
            // Closed in finally, so the port is freed even when the test fails.
            stalled.close();
        }
    }
}
