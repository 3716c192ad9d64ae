/*
 * IOException for image I/O; the no-argument form passes a null message.
 */
import java.io.IOException;

public final class ImageIOException extends IOException {
    public ImageIOException() {
        this(null);
    }

    public ImageIOException(String message) {
        super(message);
    }
}
