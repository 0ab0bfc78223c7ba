import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns the values VokabelStore keeps in its meta record into record bytes.
 */
public final class RecordCodec
{
	public static final byte[] encodeInt(int value)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		// Writes four bytes, high byte first: 258 gives 0, 0, 1, 2.
		output.writeInt(value);
		output.flush();
		return baos.toByteArray();
	}
}
