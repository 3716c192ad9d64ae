/*
 * Reads tiles of 64 samples from the source, runs each through Dct8x8.forwardDct and
 * IntegerDct.transform, and quantizes the result into the caller's blocks. The constructor also
 * copies the image size into JpegEncoder's static fields.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CoefficientReader extends TiledPixelInputStream {
    int[] divisors;
    int tableIndex;

    private int[] block;
    int previousDc = 0;

    public CoefficientReader(InputStream source) {
        super(source);
        JpegEncoder.imageWidth = super.width;
        JpegEncoder.imageHeight = super.height;

        this.block = new int[64];
        this.tableIndex = (this.kind == 1 ? 0 : 1);
    }

    /**
     * divisors must be set before this is called; blocks needs at least tileCount arrays, and
     * divisors an entry for each of their elements.
     */
    public final void readBlocks(int[][] blocks) {
        try {
            int[] block;
            for (int i = 0; i < this.tileCount; i++) {
                block = blocks[i];
                for (int j = 0; j < this.block.length; j++) {
                    this.block[j] = super.source.read();
                }

                Dct8x8.forwardDct(this.block);
                IntegerDct.transform(this.block, block);

                // Quantize
                for (int j = 0; j < block.length; j++) {
                    // Adding 0.5 before floor rounds halves upward, e.g. 7/2 = 3.5 becomes 4 and
                    // -7/2 = -3.5 becomes -3.
                    block[j] = (int) Math.floor((double) block[j] / divisors[j] + 0.5);
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
