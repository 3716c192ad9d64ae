/**
 * PNG format error
 *
 */
public final class PngFormatException extends PngException {
    public PngFormatException() {

    }

    /**
     * Passes the text to PngException as the message.
     */
    public PngFormatException(String text) {
        super(text);
    }
}
