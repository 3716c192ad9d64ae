/**
 * Signals image data of the wrong format.
 */
public final class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
