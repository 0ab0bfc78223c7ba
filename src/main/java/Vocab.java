/*
 * A value holder for one vocabulary entry with a byte form. toBytes writes three ints and then two
 * UTF strings; fromBytes reads them back in the same order, so both methods must change together.
 * CategoryFilter decodes records through fromBytes to test the box.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One vocabulary record of "TRVokDB": its record id, category, box, question and answer, written
 * and read as bytes.
 */
public final class Vocab
{
	private int recordId;
	private int categoryId;
	private int box;
	/**
	 * Starting as "" rather than null lets toBytes run on a fresh entry, since writeUTF cannot
	 * take null.
	 */
	private String question = "";
	private String answer = "";

	public final void setRecordId(int id)
	{
		recordId = id;
	}

	public final int getRecordId()
	{
		return recordId;
	}

	public final void setCategoryId(int id)
	{
		categoryId = id;
	}

	public final void setBox(int b)
	{
		box = b;
	}

	public final int getBox()
	{
		return box;
	}

	public final void setQuestion(String s)
	{
		question = s;
	}

	public final String getQuestion()
	{
		return question;
	}

	public final void setAnswer(String s)
	{
		answer = s;
	}

	public final String getAnswer()
	{
		return answer;
	}

	public final byte[] toBytes()
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		output.writeInt(recordId);
		output.writeInt(categoryId);
		output.writeInt(box);
		// writeUTF fails with an exception when a string encodes to more than 65535 bytes.
		output.writeUTF(question);
		output.writeUTF(answer);
		output.flush();
		return baos.toByteArray();
	}

	public final void fromBytes(byte b[])
		throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
		recordId = input.readInt();
		categoryId = input.readInt();
		box = input.readInt();
		question = input.readUTF();
		answer = input.readUTF();
		input.close();
	}
}
