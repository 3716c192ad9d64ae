import java.io.InputStream;

/**
 * Class allows decoding from RGB format
 *
 */
public final class RgbReader extends ImageDataInput {
    public RgbReader(InputStream in) {
        super(in);
        // Only depth 0 is accepted, and any other value fails at construction.
        if (depth != 0) {
            throw new ImageFormatException("InputStream is not of RGBComponent type");
        }
    }
}
