/**
 * This class is intended to signal a codec exception, like a wrong
 * or corrupt compressed stream.
 */
public class ImageCodecException extends Exception {
	
	/**
	 * Create an <code>ImageCodecException</code> without a message.
	 */
	public ImageCodecException() {
		super();
	}

	/**
	 * Create an <code>ImageCodecException</code> with a message.
	 * 
	 * @param message a description of the exception to use as its message
	 */
	public ImageCodecException(String message) {
		super(message);
	}
}
