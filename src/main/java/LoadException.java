/**
 * a simple class to signalize a failed image load.
 */
public final class LoadException extends ImageException {
	
	/**
	 * Create a default <code>LoadException</code>, without
	 * exception message.
	 */
	public LoadException() {
		// Signals a failed image load with no detail; use the message form when a reason is known.
		super();
	}


	/**
	 * Create a <code>LoadException</code> with a specific message.
	 * 
	 * @param message the exception message
	 */
	public LoadException(String message) {
		super(message);
	}
}
