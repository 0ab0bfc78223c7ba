/**
 * The id of one record of the vocabulary store, as VokabelStore lists them.
 */
public final class RecordRef
{
	/**
	 * BoxForm reads this directly to fetch the vocabulary with getVok.
	 */
	public int recordId;
}
