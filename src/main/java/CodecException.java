import java.io.IOException;

/**
 * An exception that indicates the occurance of an unrecoverable
 * error within the coding/decoding framework.
 */
public final class CodecException extends IOException
{
	/**
	 * Creates the exception without a detail message.
	 */
	public CodecException()
	{
		super();
	}
	public CodecException(String message)
	{
		super(message);
	}
}
