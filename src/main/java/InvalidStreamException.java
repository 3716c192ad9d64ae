/**
 * DecodeException subtype, with an optional message.
 */
public final class InvalidStreamException extends DecodeException {
    public InvalidStreamException() {
        super();
    }

    public InvalidStreamException(String message) {
        super(message);
    }
}
