/*
 * Runs a Bluetooth serial-port service on its own thread. It makes the device discoverable, opens
 * a btspp notifier, puts an empty sequence under attribute 0x4321 of its service record and
 * reports the outcome through handler.setReady. Each accepted peer goes to a ConnectionQueue,
 * whose single worker serves peers one at a time: it reads a length-prefixed name, passes it to
 * the handler, turns the handler's answer into XML through a VokabelStore and writes that back as
 * a UTF string. updateRecordName edits the name sequence in the published record. stop closes the
 * notifier, joins the accept thread and closes any connections still queued.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class BluetoothServer
  implements Runnable
{

    private static final UUID serviceUuid = new UUID("0101000000000000000000040E86A5E1", false);
    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    private ServiceRecord serviceRecord;
    private RequestHandler handler;
    /**
     * Set by stop and read by both the accept loop and the queue worker; volatile so each thread
     * sees the change without a lock.
     */
    private volatile boolean stopped;
    private Thread thread;
    private ConnectionQueue connectionQueue;
    /**
     * Holds the one DataElement made for each name, so a later removal passes the same instance
     * that an earlier add inserted.
     */
    private final Hashtable nameElements = new Hashtable();

    BluetoothServer(RequestHandler requesthandler)
    {
        handler = requesthandler;
        // The thread starts at once, so setup in run goes on while the caller continues; callers
        // learn whether it worked only through handler.setReady.
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        boolean ready = false;
        try
        {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);      // General/Unrestricted
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer("btspp://")).append("localhost").append(':');
            stringbuffer.append(serviceUuid.toString());
            stringbuffer.append(";name=Vokabel Server");
            stringbuffer.append(";authorize=false");
            notifier = (StreamConnectionNotifier)Connector.open(stringbuffer.toString());
            // The record is taken from the notifier so that later changes can be published through
            // localDevice.updateRecord.
            serviceRecord = localDevice.getRecord(notifier);
            DataElement dataelement = new DataElement(DataElement.DATSEQ);   // trVokInfo
            // An empty sequence is stored first; updateRecordName later reads it back and inserts
            // or removes string elements in it.
            serviceRecord.setAttributeValue(0x4321, dataelement);
            ready = true;
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer()).append("Can't initialize bluetooth: ").append(exception).toString());     // Can't initialize bluetooth:
        }
        // The handler hears the result either way; after any setup exception ready stays false and
        // run returns without creating the queue.
        handler.setReady(ready);
        if(!ready)
            return;
        // The queue and its worker exist only after setup succeeds, which is why stop checks for
        // null.
        connectionQueue = new ConnectionQueue();
        do
        {
            // Checked before each accept, so once stop has closed the notifier the failed
            // acceptAndOpen leads back here and the loop ends.
            if(stopped)
                break;
            StreamConnection streamconnection;
            try
            {
                streamconnection = notifier.acceptAndOpen();
            }
            catch(IOException ioexception)
            {
                // A failed accept is ignored and retried; stop relies on this path to reach the
                // stopped check.
                continue;
            }
            // Only a hand-off: serving happens on the queue's worker, so this thread can block on
            // the next accept at once.
            connectionQueue.enqueue(streamconnection);
        } while(true);
    }

    /**
     * Inserts name at the front of the sequence under attribute 0x4321, or removes it, then
     * publishes the record. Returns true only when updateRecord succeeds. Returns false when a
     * name to remove is not in the list or the update throws. Needs run to have finished setup,
     * because serviceRecord and localDevice are null before that or after a failed setup.
     */
    final boolean updateRecordName(String name, boolean add)
    {
        if(add)
            System.out.println((new StringBuffer()).append("TR0changeTRVokInfo1 true  name=: ").append(name).toString());    // TR0changeTRVokInfo1 true  name=:
        else
            System.out.println((new StringBuffer()).append("TR0changeTRVokInfo2 false name=: ").append(name).toString());    // TR0changeTRVokInfo2 false name=:
        DataElement nameList = serviceRecord.getAttributeValue(0x4321);
        DataElement nameElement = (DataElement)nameElements.get(name);
        System.err.println((new StringBuffer()).append("Control: name= ").append(name).toString());
        // A name not seen before gets a new element that is cached even on a removal;
        // removeElement then finds nothing and false is returned.
        if(nameElement == null)
        {
            nameElement = new DataElement(DataElement.STRING, name);
            nameElements.put(name, nameElement);
            System.err.println("de==null: ");
        }
        if(add)
        {
            nameList.insertElementAt(nameElement, 0);
            System.out.println((new StringBuffer()).append("TR0changeTRVokInfo3 addElement: ").append(name).toString()); // TR0changeTRVokInfo3 addElement:
        } else
        {
            System.out.println((new StringBuffer()).append("TR0changeTRVokInfo3 try to removeElement: ").append(name).toString());
            if(!nameList.removeElement(nameElement))
            {
                System.err.println((new StringBuffer()).append("Error: item was not removed for: ").append(name).toString());
                return false;
            }
            System.out.println("removed!!");
        }
        // The changed sequence is written back into the record before updateRecord, so the
        // published record carries the change.
        serviceRecord.setAttributeValue(0x4321, nameList);
        try
        {
            // On ServiceRegistrationException the local sequence is already changed but not
            // published, and the method returns false.
            localDevice.updateRecord(serviceRecord);
            return true;
        }
        catch(ServiceRegistrationException serviceregistrationexception)
        {
            System.err.println((new StringBuffer()).append("Can't update record now for: ").append(name).toString());
        }
        return false;
    }

    /**
     * Order matters: stopped is set first, closing the notifier then breaks acceptAndOpen out of
     * its block, and join waits for the accept loop to end before the queue is shut, so nothing is
     * enqueued after the drain.
     */
    final void stop()
    {
        stopped = true;
        if(notifier != null)
            try
            {
                notifier.close();
            }
            catch(IOException ioexception) { }
        try
        {
            thread.join();
        }
        catch(InterruptedException interruptedexception) { }
        // Null when setup failed and no queue was ever made.
        if(connectionQueue != null)
            connectionQueue.shutdown(true);
        connectionQueue = null;
    }

    /**
     * Serves one peer fully on the queue worker: read the name, ask the handler, export, reply,
     * close. A null name from a failed read is still passed to processRequest. A null from the
     * handler or from the lookup sends nothing, and the connection is closed in every case.
     */
    private void handleConnection(StreamConnection streamconnection)
    {
        String name;
        String response;
        name = readName(streamconnection);
        System.out.println((new StringBuffer()).append("TR0processConnection1: ").append(name).toString());
        response = handler.processRequest(name);
        System.out.println((new StringBuffer()).append("TR0processConnection2: ").append(response).toString());
        // Replaces the handler's answer with what exportCategoryXml returns for it.
        response = lookupVokabel(response);
        if(response == null)
               System.out.println("TR0processConnection3: ");
        else System.out.println("TR0processConnection4: ");
        sendResponse(response, streamconnection);
        System.out.println("TR0processConnection5: ");

        try
        {
            streamconnection.close();
        }
        catch(IOException ioexception) { System.out.println("TR0processConnection6: "); }
    }

    /**
     * writeUTF sends a two-byte length followed by modified UTF-8, so the peer must read it with
     * readUTF. A string that encodes to more than 65535 bytes fails with an IOException that is
     * only logged.
     */
    private void sendResponse(String response, StreamConnection streamconnection)
    {
        DataOutputStream dataoutputstream;
        System.out.println("TR0sendTRVokData1: ");
        if(response == null)
            return;
        dataoutputstream = null;
        try
        {
            dataoutputstream = streamconnection.openDataOutputStream();
            dataoutputstream.writeUTF(response);
        }
        catch(IOException ioexception)
        {
            System.err.println((new StringBuffer()).append("Can't send trvok data: ").append(ioexception).toString());
        }
        System.out.println("TR0sendTRVokData3: ");
        // Closed only if it was opened; handleConnection closes the connection itself.
        if(dataoutputstream != null)
            try
            {
                dataoutputstream.close();
            }
            catch(IOException ioexception1) {
                System.out.println("TR0sendTRVokData4: ");
            }
    }

    /**
     * Reads one unsigned length byte, then exactly that many bytes; for example, the bytes 03 'c'
     * 'a' 't' yield "cat". Names are therefore 1 to 255 bytes long and are decoded with the
     * platform default charset. Returns null if the length byte is 0 or the stream ends early.
     */
    private String readName(StreamConnection streamconnection)
    {
        String name = null;
        InputStream inputstream = null;
        try
        {
            int length = 0;
            inputstream = streamconnection.openInputStream();
            // read() gives -1 at end of stream, so the check below rejects both an empty stream
            // and a zero length.
            length = inputstream.read();
            if(length <= 0)
                throw new IOException("Can't read name length");    // Can't read name length
            byte buffer[];
            int count = 0;
            buffer = new byte[length];
            // read may deliver fewer bytes than asked, so offset advances by each count until the
            // buffer is full.
            for(int offset = 0; offset != buffer.length; offset += count)
            {
                if((count = inputstream.read(buffer, offset, buffer.length - offset)) == -1)
                    throw new IOException("Can't read name data");  // Can't read name data
            }

            name = new String(buffer);
        }
        catch(IOException ioexception)
        {
            System.err.println(ioexception);
        }
        if(inputstream != null)
            try
            {
                inputstream.close();
            }
            catch(IOException ioexception1) { }
        return name;
    }

    /**
     * Opens a fresh VokabelStore for each request and closes it before returning, so no store
     * stays open between connections; null in gives null out.
     */
    private String lookupVokabel(String response)
    {
        if(response == null)
            return null;
        VokabelStore vokabelstore = new VokabelStore();
        System.out.println((new StringBuffer()).append("TR0getTRVokData01: ").append(response).toString());
        response = vokabelstore.exportCategoryXml(response);
        try
        {
            // A close error is printed, but the exported result is still returned.
            vokabelstore.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return response;
    }

    /**
     * Hand-off between the accept thread and one worker thread; the pending vector and wait/notify
     * all use this queue's monitor.
     */
    private class ConnectionQueue
    implements Runnable
    {

        private Thread worker;
        private Vector pending;
        private final BluetoothServer owner;

        ConnectionQueue()
        {
            this.owner = BluetoothServer.this;
            pending = new Vector();
            worker = new Thread(this);
            worker.start();
        }

        public final void run()
        {
            do
            {
                if(owner.stopped)
                    return;
                // Waits only when nothing is pending; enqueue or shutdown wakes it with notify.
                synchronized(this)
                {
                    if(pending.size() == 0)
                        try
                        {
                            wait();
                        }
                        catch(InterruptedException interruptedexception)
                        {
                            System.err.println((new StringBuffer()).append("Unexpected exception: ").append(interruptedexception).toString());
                            shutdown(false);
                            return;
                        }
                }
                StreamConnection streamconnection;
                synchronized(this)
                {
                    // stopped is checked again after waking, so a notify from shutdown ends the
                    // worker rather than taking from a drained queue.
                    if(!owner.stopped)
                    {
                        streamconnection = (StreamConnection)pending.firstElement();
                        pending.removeElementAt(0);
                    } else
                    {
                        return;
                    }
                }
                // handled outside the lock, so that enqueue takes the next peer meanwhile
                owner.handleConnection(streamconnection);
            } while(true);
        }

        /**
         * Called on the accept thread; notify wakes the worker if it is waiting.
         */
        final void enqueue(StreamConnection streamconnection)
        {
            synchronized(this)
            {
                pending.addElement(streamconnection);
                notify();
            }
        }

        final void shutdown(boolean flag)
        {
            synchronized(this)
            {
                notify();
                // Leftover connections are closed without being served, and close errors are
                // ignored; join then waits for the worker to finish its current peer.
                while(pending.size() != 0)
                {
                    StreamConnection streamconnection = (StreamConnection)pending.firstElement();
                    pending.removeElementAt(0);
                    try
                    {
                        streamconnection.close();
                    }
                    catch(IOException ioexception) { }
                }
            }
            try
            {
                worker.join();
            }
            catch(InterruptedException interruptedexception) { }
        }
    }

}
