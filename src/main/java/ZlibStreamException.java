/**
 * When zlib deflate/inflate operation fails
 *
 */
public final class ZlibStreamException extends DecodeException {
    /**
     * The no-argument form carries no message. The other form passes its text to DecodeException.
     */
    public ZlibStreamException() {

    }

    public ZlibStreamException(String message) {
        super(message);
    }
}
