import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs the suite's MIDlets in-process in MicroEmulator without a window, as
 * org.microemu.app.Headless does (memory record stores, shared by all MIDlets as on a phone), and
 * drives their real screens through their command listeners.
 */
final class Phone {

    private static Common emulator;

    /**
     * A window-less emulator context: NoUiDisplayComponent draws nothing, while the J2SE input,
     * display and fonts still give screens their sizes and key handling.
     */
    private static final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources resolve against the class of whichever MIDlet is current when they are
            // asked for.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Platform requests are refused, so a MIDlet can never hand a URL to the host.
            return false;
        }
    };

    private Phone() {
    }

    /**
     * A phone as new: ends the running MIDlet, empties all record stores and the suite's statics;
     * the first call starts the emulator. FileConnection's root is fsRoot when that is not null.
     */
    static synchronized void reset(String fsRoot) throws Exception {
        // On the first call there is no emulator and no MIDlet yet to end.
        if (emulator != null && MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // The emulator is built once and kept for all later tests. "--rms memory" keeps record
        // stores in memory, so deleteStores clears them between tests.
        if (emulator == null) {
            emulator = new Common(context);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        if (fsRoot != null) {
            Map fs = new HashMap();
            fs.put("fsRoot", fsRoot);
            emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
            // what MicroEmulator's class loader answers a MIDlet for System.getProperty
            System.setProperty(FileSystem.detectionProperty, "1.0");
        }
        // The stores are emptied after the old MIDlet has been ended, so it cannot write into the
        // fresh ones.
        emulator.getRecordStoreManager().deleteStores();
        // "--usesystemclassloader" keeps the suite's classes loaded across starts, so these
        // statics survive unless reset here.
        VokabelStore.activeCategoryId = 0;
        VokabelStore.activeCategory = null;
        KonfigMidlet.categoryCreated = false;
        KonfigMidlet.newCount = 0;
    }

    /** Starts the MIDlet as the phone does (constructor, then startApp) and returns it. */
    static MIDlet start(String className) throws Exception {
        List params = new ArrayList();
        params.add("--usesystemclassloader");
        params.add(className);
        emulator.initParams(params, null, J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // If the class fails to start, another MIDlet may still be current, so the name is
        // checked.
        if (!midlet.getClass().getName().equals(className)) {
            throw new IllegalStateException(className + " did not start");
        }
        return midlet;
    }

    /** Waits until the MIDlet shows a screen of the given class, and returns it. */
    static Displayable waitFor(MIDlet midlet, Class type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // 300 tries of 20 ms give about 6 seconds before the wait fails.
        for (int i = 0; i < 300; i++) {
            Displayable current = display.getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getName() + " shown, but " + display.getCurrent());
    }

    /** Waits until the MIDlet shows exactly this screen. */
    static void waitFor(MIDlet midlet, Displayable screen) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 300 && display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        if (display.getCurrent() != screen) {
            throw new AssertionError(screen + " not shown, but " + display.getCurrent());
        }
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses the command with this label on the shown screen, as its user would. */
    static void press(MIDlet midlet, String label) throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // getCommands and getCommandListener are not public on Displayable, hence the reflective
        // call.
        Vector commands = (Vector) call(current, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command with a matching label wins, so labels on one screen must differ.
            if (c.getLabel().equals(label)) {
                fire(current, c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current);
    }

    /** Presses a key once the screen has settled, as the user types; fails when the phone hangs. */
    static void key(MIDlet midlet, int keyCode) throws InterruptedException {
        settle(midlet);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        settle(midlet);
    }

    /** Returns once the phone has handled its pending events and those that they queued. */
    private static void settle(MIDlet midlet) throws InterruptedException {
        final Display display = Display.getDisplay(midlet);
        final boolean[] handled = new boolean[1];
        // Two nested rounds: the outer runnable runs after the events queued now, and the inner
        // one after those that those events queued in turn.
        display.callSerially(new Runnable() {
            public void run() {
                display.callSerially(new Runnable() {
                    public void run() {
                        handled[0] = true;
                    }
                });
            }
        });
        // As in waitFor, about 6 seconds before the phone counts as hung.
        for (int i = 0; i < 300 && !handled[0]; i++) {
            Thread.sleep(20);
        }
        if (!handled[0]) {
            throw new AssertionError("the phone reacts to nothing more");
        }
    }

    /** Hands a command to the screen's listener, as the phone does on a key press. */
    static void fire(Displayable screen, Command c) throws Exception {
        ((CommandListener) call(screen, "getCommandListener")).commandAction(c, screen);
    }

    private static Object call(Displayable screen, String name) throws Exception {
        // Only a no-argument method declared on Displayable itself is found.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }
}
