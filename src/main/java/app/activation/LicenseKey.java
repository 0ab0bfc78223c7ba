/*
 * Keeps an activation state in a record store as two int records: record 1 holds a key code and
 * record 2 a minute stamp. On first use both are created, the code from a Random seeded by the
 * clock; on later uses they are read back. activate replaces the code with a fixed marker when the
 * entered key equals computeCode of the stored code, and isActivated tests for that marker.
 */
package app.activation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LicenseKey {

    private RecordStore recordStore;
    /**
     * The generated code lies in 0 to 999999 and the failure value is -1, so neither can equal
     * this marker.
     */
    private int activatedValue = -7;
    private int keyCode;
    /**
     * RMS record ids start at 1, so the two records added to an empty store get ids 1 and 2.
     */
    private int keyRecordIndex = 1;
    private int expiryMinute = 9001;
    private int expiryRecordIndex = 2;

    public LicenseKey(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, true);
            byte keyBytes[];
            byte timeBytes[];
            // A store holding neither 0 nor 2 records leaves keyCode at 0 and the stamp at its
            // initial value.
            if(recordStore.getNumRecords() == 0)
            {
                long currentTimeMillis = Calendar.getInstance().getTime().getTime();
                Random rand = new Random(currentTimeMillis % 1000000L);
                keyCode = Math.abs(rand.nextInt() % 1000000);
                keyBytes = toBytes(keyCode);
                recordStore.addRecord(keyBytes, 0, keyBytes.length);
                // Whole minutes since the epoch; for example, 120000 ms gives 2.
                expiryMinute = (int)(currentTimeMillis / 60000L);
                timeBytes = toBytes(expiryMinute);
                recordStore.addRecord(timeBytes, 0, timeBytes.length);
            } else
            if(recordStore.getNumRecords() == 2)
            {
                recordStore.enumerateRecords(null, null, false);
                keyCode = fromBytes(recordStore.getRecord(keyRecordIndex)); 
                expiryMinute = fromBytes(recordStore.getRecord(expiryRecordIndex));
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            // -1 marks a store that could not be opened, read or written.
            keyCode = -1;
        }
    }

    /**
     * Encodes val as four big-endian bytes, so 258 becomes 00 00 01 02; fromBytes reverses this
     * and returns -1 if fewer than four bytes are given.
     */
    private byte[] toBytes(int val) {
        byte result[];
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(val);
            result = bytearrayoutputstream.toByteArray();
        }
        catch(IOException exception)
        {
            System.out.println("excpt1");
            return null;
        }
        return result;    }

    private int fromBytes(byte bytes[])
    {
        int retVal;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            retVal = datainputstream.readInt();
        }
        catch(IOException exception)
        {
            System.out.println("excpt2");
            return -1;
        }
        return retVal;
    }

    private int computeCode(int i)
    {
        // Plain int arithmetic where / truncates; for codes up to 999999 every product stays well
        // inside the int range.
        return (i * 17 + 90001) / 7 + (i * 11 + 9001) % 19 + i * 5 + 911;
    }

    public final void activate(int i)
    {
        if(computeCode(keyCode) != i) return;
        keyCode = activatedValue;

        byte keyBytes[] = toBytes(keyCode);
        try
        {
            // If this write fails, keyCode is already the marker in memory, so isActivated reports
            // true until the store is read again.
            recordStore.setRecord(keyRecordIndex, keyBytes, 0, keyBytes.length);
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
            System.out.println("Keycode Store abyte0");
        }
    }

    public final boolean isActivated() {
        minutesLeft();
        if(keyCode == activatedValue)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final int minutesLeft()
    {
        long currentTimeMillis = Calendar.getInstance().getTime().getTime();
        int minuteNow = (int)(currentTimeMillis / 60000L);
        // Absolute distance between now and the stored stamp, so it is the same whether the stamp
        // is past or future; a stamp of 100 at minute 160 gives 60.
        return Math.abs(expiryMinute - minuteNow);
    }

    public final int getKeyCode()
    {
        return keyCode;
    }
}
