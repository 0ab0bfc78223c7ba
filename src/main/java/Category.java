import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One category record of "TRVokR": name, id, the id of its first vocabulary, the number of its
 * vocabularies (their ids follow each other) and the box of each of them, 0 being Box1.
 */
public final class Category
{
	private String name;
	private int id;
	private int firstVokId;
	private int vokCount;
	/**
	 * Holds one box byte per vocabulary, indexed by its id minus firstVokId, with values 0 to 4.
	 */
	private byte boxes[];
	// how many vocabularies each of the five boxes holds
	private int stats[];

	public Category(String name, int id, int firstVokId, int vokCount)
	{
		this.name = name;
		this.id = id;
		this.firstVokId = firstVokId;
		this.vokCount = vokCount;
		boxes = new byte[vokCount];
		resetStats();
	}

	public Category(byte b[])
		throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
		name = input.readUTF();
		id = input.readInt();
		firstVokId = input.readInt();
		vokCount = input.readInt();
		// Reads in the order toBytes writes: name, id, firstVokId, vokCount, then vokCount box
		// bytes.
		boxes = new byte[vokCount];
		input.readFully(boxes);
		input.close();
		// stats is not stored, so it is counted anew after every load.
		resetStats();
	}

	public final byte[] toBytes()
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		output.writeUTF(name);
		output.writeInt(id);
		output.writeInt(firstVokId);
		output.writeInt(vokCount);
		output.write(boxes);
		output.flush();
		return baos.toByteArray();
	}

	/**
	 * Puts every vocabulary into Box1.
	 */
	public final void prepare()
	{
		resetBoxes();
		resetStats();
	}

	public final void resetBoxes()
	{
		for(int i = 0; i < vokCount; i++)
			boxes[i] = 0;
	}

	/**
	 * Counts the vocabularies of each box anew.
	 */
	public final void resetStats()
	{
		stats = new int[5];
		for(int i = 0; i < vokCount; i++)
			stats[boxes[i]]++;
	}

	/**
	 * Moves the vocabulary at this index of the category into the given box.
	 */
	public final void updateStats(int box, int index)
	{
		// The old box is counted down before it is overwritten, which keeps the total of the
		// counts at vokCount.
		stats[boxes[index]]--;
		boxes[index] = (byte)box;
		stats[box]++;
	}

	public final int countInBox(int box)
	{
		return stats[box];
	}

	public final boolean isInBox(int box, int index)
	{
		return boxes[index] == box;
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final int getId()
	{
		return id;
	}

	public final int getFirstVokId()
	{
		return firstVokId;
	}

	public final int getVokCount()
	{
		return vokCount;
	}
}
