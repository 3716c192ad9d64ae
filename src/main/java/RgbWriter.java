import java.io.OutputStream;

/**
 * Writes image data in RGB color space
 *
 */
public final class RgbWriter extends ImageDataOutput {
    public RgbWriter(int id, int width, int height, OutputStream out) {
        // The second argument is fixed at 0. Only id and size vary between writers.
        super(id, 0, width, height, out);
    }
}
