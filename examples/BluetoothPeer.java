/*
 * Example: plays the second Bluetooth device that asks the trainer for a category. It finds the
 * trainer's service by its UUID, sends the name as BluetoothServer reads it (one length byte, then
 * the name) and prints the reply, the category's XML. Runs on BlueCove's emulated stack beside the
 * trainer; see the README.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothPeer {

    public static void main(String[] args) throws Exception {
        String reply = ask(args[0]);
        System.out.println(reply != null ? reply : "keine Antwort: " + args[0] + " ist keine Rubrik");
    }

    /**
     * Returns the trainer's reply to the category name, or null when it sent nothing.
     */
    public static String ask(String name) throws Exception {
        // A long (128-bit) UUID. It has to be the one the trainer registers, or selectService
        // finds nothing and returns null.
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
            new UUID("0101000000000000000000040E86A5E1", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            throw new Exception("no trainer found");
        }
        StreamConnection conn = (StreamConnection) Connector.open(url);
        try {
            byte[] bytes = name.getBytes();
            OutputStream out = conn.openOutputStream();
            // Only the low eight bits of the length are written, so a name must fit in 255 bytes.
            out.write(bytes.length);
            out.write(bytes);
            // Flush before reading, so that the name has left before this side blocks on the
            // reply.
            out.flush();
            DataInputStream in = conn.openDataInputStream();
            return in.readUTF();
        } catch (EOFException e) {
            return null;
        } finally {
            conn.close();
        }
    }
}
