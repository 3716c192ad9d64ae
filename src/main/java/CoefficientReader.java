import java.io.IOException;
import java.io.InputStream;

public final class CoefficientReader extends TiledPixelInputStream {
    int[] divisors;
    int startIndex;

    private int[] block;
    int pending = 0;

    public CoefficientReader(InputStream source) {
        super(source);
        JpegEncoder.imageWidth = super.width;
        JpegEncoder.imageHeight = super.height;

        this.block = new int[64];
        this.startIndex = (this.kind == 1 ? 0 : 1);
    }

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
                int[] tempblock = block;
                CoefficientReader tempThis = this;

                for (int j = 0; j < tempblock.length; j++) {
                    tempblock[j] = (int) Math.floor((double) tempblock[j] / tempThis.divisors[j] + 0.5);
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
