import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Lets through the vocabulary records of one box, as Vocab.setBox writes it.
 */
public final class CategoryFilter
	implements RecordFilter
{
	private final int box;

	public CategoryFilter(int box)
	{
		this.box = box;
	}

	public final boolean matches(byte candidate[])
	{
		Vocab v = new Vocab();
		try
		{
			v.fromBytes(candidate);
		}
		catch(IOException _ex)
		{
			// A record that does not parse as a Vocab matches no box.
			return false;
		}
		return v.getBox() == box;
	}
}
