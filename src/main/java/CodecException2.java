/**
 * This class is intended to signal a codec exception, like a wrong
 * or corrupt compressed stream.
 */
public class CodecException2 extends Exception {
	
	/**
	 * Create a <code>CodecException</code> without a message.
	 */
	public CodecException2() {
		super();
	}

	/**
	 * Create a <code>CodecException</code> with a message.
	 * 
	 * @param message a description of the exception to use as its message
	 */
	public CodecException2(String message) {
		super(message);
	}
}
