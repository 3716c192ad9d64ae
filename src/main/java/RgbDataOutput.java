import java.io.IOException;

/**
 * Writing stream over one byte of packed RGB pixels; the channel selects the byte, counting from the most
 * significant one
 */
public final class RgbDataOutput extends ImageDataOutput {
    public RgbDataOutput(int channel, int[] pixels, int width, int height) {
        // The shift picks one byte of each int: channel 0 shifts by 24 (top byte), channel 1 by
        // 16, and channel 3 by 0.
        super(new IntArrayBitWriter(pixels,
                8 * (3 - channel)), width, height);
        // pixels must hold exactly width*height values.
        if (width * height != pixels.length)
            throw new IllegalArgumentException("Source width and/or height doesn't suit RGB data");
    }

    public final void close() {
        try {
            // keeps the IOException handler below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // An IOException from closing is printed and not propagated.
            super.close();
        } catch (IOException e) {
            System.err.println("Error while closing RGBDataOutputWrapper");
            e.printStackTrace();
        }
    }
}
