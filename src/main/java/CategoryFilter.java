import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Lets through the vocabulary records of one category.
 */
public final class CategoryFilter
	implements RecordFilter
{
	private final int rubrik;

	public CategoryFilter(int rubrik)
	{
		this.rubrik = rubrik;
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
			return false;
		}
		return v.getCategoryId() == rubrik;
	}
}
