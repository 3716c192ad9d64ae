/**
 * Image codec exception with an optional message.
 */
public class ImageException extends ImageCodecException {
    public ImageException() {
        super();
    }

    public ImageException(String message) {
        super(message);
    }
}
