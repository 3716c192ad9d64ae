/*
 * Presents one channel of an int RGB array as image input, with the channel stored as kind;
 * IntArrayStream gets shift 8 * (3 - channel), e.g. channel 1 gives 16.
 */
import java.io.IOException;

public final class RgbDataInput extends ImageDataInput {
    public RgbDataInput(int channel, int[] rgb, int w, int h) {
        super(new IntArrayStream(rgb, 8 * (3 - channel)), channel, w, h);

        // The size check follows the super call, which must come first; a mismatch throws
        // IllegalArgumentException.
        if (w * h != rgb.length) {
            throw new IllegalArgumentException("Source width and/or height doesn't suit RGB data");
        }
    }

    public final void close() {
        try {
            // super.close() passes an IOException on undeclared; this keeps the catch below legal
            if (false) {
                throw (IOException) null;
            }
            super.close();
        } catch (IOException e) {
            // Closing failures are reported on stderr instead of thrown.
            System.err.println("Error while closing RGBDataInputWrapper");
            e.printStackTrace();
        }
    }
}
