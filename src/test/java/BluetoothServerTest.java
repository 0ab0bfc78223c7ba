/*
 * Runs the trainer on BlueCove's in-process emulator and acts as other devices on their own
 * emulated stacks. One test checks which category names the service record publishes, how deleting
 * and renaming change them, and the XML reply to a name. The other checks that a connected peer
 * that has not yet sent its name keeps no other peer from connecting. onPeer carries every peer
 * action, so each runs on a fresh stack whose result or exception reaches the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The trainer shares its categories with a second device over BlueCove's emulator. */
public class BluetoothServerTest {

    /**
     * Each test gets a fresh emulator server and temp properties, with Phone.reset called here and
     * again in stopAir.
     */
    @Before
    public void startAir() throws Exception {
        // a short device inquiry, so that each peer finds the trainer in about a second
        File config = File.createTempFile("bluecove", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
        // These properties are set before the emulator server starts.
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        Phone.reset(null);
    }

    @After
    public void stopAir() throws Exception {
        Phone.reset(null);
        EmulatorTestsHelper.stopInProcessServer();
        // System properties are JVM-wide, so the stack choice is cleared to keep it from reaching
        // later tests.
        System.clearProperty("bluecove.stack");
    }

    /** Runs the call on a second emulated device and returns its result. */
    private static Object onPeer(final Callable<Object> call) throws Exception {
        // One-element arrays let the anonymous Runnable hand back a value and an exception, since
        // it can only capture final locals.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    // Ends the peer's stack in every case, so peers do not pile up across calls.
                    BlueCoveImpl.shutdownThreadBluetoothStack();
                }
            }
        }).join(20000);
        if (failure[0] != null) {
            throw failure[0];
        }
        return result[0];
    }

    /**
     * Uses BluetoothPeer's framing of a length byte and the name, so it returns the XML, or null
     * when the trainer closes without replying.
     */
    private static Object ask(final String name) throws Exception {
        return onPeer(new Callable<Object>() {
            public Object call() throws Exception {
                return BluetoothPeer.ask(name);
            }
        });
    }

    /** The category names the trainer's service record publishes, as a peer reads them. */
    private static Object published() throws Exception {
        return onPeer(new Callable<Object>() {
            public Object call() throws Exception {
                UUID uuid = new UUID("0101000000000000000000040E86A5E1", false);
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(uuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                RemoteDevice trainer = new RemoteDevice(url.substring(8, 20)) {
                };
                // A set, since the published order of names is not part of the check.
                final Set<String> names = new HashSet<String>();
                final Object done = new Object();
                // The lock is held from before searchServices until wait releases it, and
                // serviceSearchCompleted must take the same lock to notify, so the notify cannot
                // come before the wait starts.
                synchronized (done) {
                    LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
                        new int[] {0x4321}, new UUID[] {uuid}, trainer, new DiscoveryListener() {
                            public void servicesDiscovered(int transID, ServiceRecord[] records) {
                                // Attribute 0x4321, requested above, holds a DataElement sequence
                                // whose elements are the names as strings.
                                DataElement seq = records[0].getAttributeValue(0x4321);
                                for (Enumeration e = (Enumeration) seq.getValue(); e.hasMoreElements();) {
                                    names.add((String) ((DataElement) e.nextElement()).getValue());
                                }
                            }

                            public void serviceSearchCompleted(int transID, int respCode) {
                                synchronized (done) {
                                    done.notifyAll();
                                }
                            }

                            public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
                            }

                            public void inquiryCompleted(int discType) {
                            }
                        });
                    // Bounded at 10 s, so a search that never completes returns whatever names
                    // were collected.
                    done.wait(10000);
                }
                return names;
            }
        });
    }

    /** Starts the trainer and waits until its service is up. */
    private static TRVok1 startTrainer() throws Exception {
        // the trainer's device serves every thread that has none of its own; peers get their own
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes the trainer's stack the default, so its own threads use it.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        TRVok1 trainer = (TRVok1) Phone.start("TRVok1");
        // Polls for btReady for at most 250 × 20 ms = 5 s, and returns the trainer even if it
        // never becomes ready.
        for (int i = 0; i < 250 && !trainer.btReady; i++) {
            Thread.sleep(20);
        }
        return trainer;
    }

    @Test
    public void peerGetsTheXmlOfAStoredCategory() throws Exception {
        TRVok1Test.addCategory("Tiere", "dog", "Hund", "cat", "Katze");
        TRVok1Test.addCategory("Farben", "red", "rot");
        TRVok1 trainer = startTrainer();
        // Both categories exist before startTrainer, so both must be in the record from the start.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Tiere", "Farben")), published());

        // a name that is no category gets nothing, and the trainer goes on
        assertNull(ask("Fische"));
        RubrikList list = (RubrikList) Phone.waitFor(trainer, RubrikList.class);
        // The list order is not assumed; Farben's index is found once and reused for the delete
        // below.
        int farben = list.getString(0).equals("Farben") ? 0 : 1;
        list.setSelectedIndex(farben, true);
        Phone.fire(list, TRVok1.okCommand);
        // Opening a category after the failed request shows that the trainer still responds.
        Phone.waitFor(trainer, trainer.mainList);

        // a deleted category is withdrawn
        Phone.press(trainer, "Rubriken");
        list = (RubrikList) Phone.waitFor(trainer, RubrikList.class);
        list.setSelectedIndex(farben, true);
        Phone.press(trainer, "delete");
        // Deleting asks for confirmation in an Alert, which is confirmed here.
        Phone.fire(Phone.waitFor(trainer, Alert.class), TRVok1.confirmDeleteCommand);
        Phone.waitFor(trainer, RubrikList.class);
        assertEquals(java.util.Collections.singleton("Tiere"), published());

        // a renamed category is withdrawn under its old name and published under the new one
        list.setSelectedIndex(0, true);
        Phone.press(trainer, "Edit");
        ((TextField) ((Form) Phone.waitFor(trainer, RubrikEditor.class)).get(1)).setString("Haustiere");
        Phone.press(trainer, "OK");
        Phone.waitFor(trainer, RubrikList.class);
        assertEquals(java.util.Collections.singleton("Haustiere"), published());

        // last, as the server's own store closes the shared in-memory stores of this emulator
        assertEquals("<catalog>\n<title>\n<vok>dog</vok>\n<ant>Hund</ant>\n</title>\n"
            + "<title>\n<vok>cat</vok>\n<ant>Katze</ant>\n</title>\n</catalog>\n", ask("Haustiere"));
    }

    /** A peer that is slow to send its name keeps no other peer from connecting meanwhile. */
    @Test
    public void slowPeerKeepsNoOtherPeerOut() throws Exception {
        TRVok1Test.addCategory("Tiere", "dog", "Hund");
        startTrainer();
        // Looks up the service URL once on a peer; the slow peer and the later peers all connect
        // to it directly.
        final String url = (String) onPeer(() -> LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
            new UUID("0101000000000000000000040E86A5E1", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        // connected tells the test that the slow peer holds a connection; send keeps that peer
        // from writing its name until the checks are done.
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch send = new CountDownLatch(1);
        final Object[] reply = new Object[1];
        Thread slow = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                StreamConnection conn = (StreamConnection) Connector.open(url);
                connected.countDown();
                send.await();
                // 5 is the length of "Tiere", the one length byte the server reads before the
                // name.
                conn.openOutputStream().write(new byte[] {5, 'T', 'i', 'e', 'r', 'e'});
                reply[0] = conn.openDataInputStream().readUTF();
                conn.close();
            } catch (Exception e) {
                reply[0] = e;
            } finally {
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
        });
        try {
            // The wait is capped at 20 s, so a slow peer that never connects does not hang the
            // test.
            connected.await(20, TimeUnit.SECONDS);
            // the first is taken while the slow one is served, the second only if the queue is free
            for (int i = 0; i < 2; i++) {
                assertEquals("verbunden", onPeer(() -> {
                    ((StreamConnection) Connector.open(url)).close();
                    return "verbunden";
                }));
            }
        } finally {
            // Released in finally, so the slow peer ends even when an assertion above fails.
            send.countDown();
            slow.join(20000);
        }
        // reply[0] may hold an exception from the slow peer, which then shows in the failure.
        assertEquals("<catalog>\n<title>\n<vok>dog</vok>\n<ant>Hund</ant>\n</title>\n</catalog>\n", reply[0]);
    }
}
