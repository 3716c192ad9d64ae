/**
 * PNG decode errors
 *
 */
public final class PngDataException extends PngException {
    /**
     * Creates the exception without any message text.
     */
    public PngDataException() {
    }

    public PngDataException(String text) {
        super(text);
    }
}
