import java.io.IOException;

/**
 * Base of the PNG codec errors
 *
 */
public class PngException extends IOException {
    public PngException() {
    }

    public PngException(String text) {
        super(text);
    }
}
