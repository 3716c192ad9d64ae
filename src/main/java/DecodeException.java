/**
 * Checked exception for decoding failures, with an optional message.
 */
public class DecodeException extends Exception {
    public DecodeException() {}

    public DecodeException(String message) {
        super(message);
    }
}
