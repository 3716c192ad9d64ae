/*
 * Rebuilds a single-component image stored as blocks into a row-by-row byte stream. The
 * constructor reads the block size and the tile and group layout from five header bytes, derives
 * the band sizes and allocates a buffer one band tall. Both read methods serve bytes from that
 * buffer and call fillBuffer whenever it is used up. fillBuffer unpacks the next band across the
 * whole width. remaining limits the total output to width*height bytes.
 */
import java.io.InputStream;

/**
 * Reads a single-component stream stored as tiles of blocks and returns its bytes row by row.
 * Unblocks blocks just as they come from the stream.
 */
public class TiledPixelInputStream extends ImageDataInput {
    private int blockSize = 8;
    private int blockStrideX, blockStrideY;
    public int tileCols, tileRows, tileCount, groupCols, groupRows;
    private int groupCount, bandWidth, bandHeight, blockArea, complement, remainder, tailPad, stridePad, rowPad;
    private byte[] blockBuffer, tileBuffer, outputBuffer;
    private int readPos, remaining;

    public TiledPixelInputStream(InputStream inputStream) {
        super(inputStream);
        try {
            // depth comes from ImageDataInput and must be 1.
            if (depth != 1) throw new ImageFormatException("InputStream is not of YCCComponent type");
            blockSize = dataInput.read();
            tileCols = dataInput.read();
            tileRows = dataInput.read();
            tileCount = tileCols * tileRows;
            groupCols = dataInput.read();
            groupRows = dataInput.read();
            // Example: block size 8, 2x1 tiles and 2x2 groups give a 16x16 stride, groupCount 4,
            // bandWidth 32, bandHeight 16 and blockArea 64.
            blockStrideX = blockSize * groupCols;
            blockStrideY = blockSize * groupRows;
            groupCount = groupCols * groupRows;
            bandWidth = blockSize * tileCols * groupCols;
            bandHeight = blockSize * tileRows * groupRows;
            blockArea = blockSize * blockSize;

            // With width 100 and bandWidth 32: remainder is 4, complement 28, tailPad 68 and
            // stridePad 96.
            remainder = width % bandWidth;
            complement = bandWidth - remainder;
            tailPad = width - bandWidth;
            stridePad = width - remainder;
            // This is added after each row of a block, on top of the blockSize*groupCols the inner
            // loop advances. In the example above it is 8*(1*2*2+1)=40.
            rowPad = blockSize *
                    ((groupRows - 1) * groupCols * tileCols + (tileCols - 1));
            outputBuffer = new byte[width * bandHeight];
            tileBuffer = new byte[blockArea * groupCount * tileCount];
            blockBuffer = new byte[blockArea];

            remaining = width * height;
            // Placing readPos at the end makes the first read fill the buffer.
            readPos = outputBuffer.length;
        }

        catch (Throwable e) {
            // Checked exceptions are rethrown unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns -1 once width*height bytes have been served, and otherwise returns a byte in 0..255.
     */
    public int read() {
        if (remaining == 0) {
            return -1;
        }
        if (readPos == outputBuffer.length) {
            fillBuffer();
        }

        remaining--;
        return outputBuffer[readPos++] & 0xFF;
    }

    public int read(byte[] buffer, int offset, int length) {
        if (remaining == 0) {
            return -1;
        }
        // Never returns more than remaining, and it refills the buffer as often as needed to
        // deliver cnt bytes.
        int cnt = Math.min(length, remaining);
        int rem = cnt;
        do {
            if (readPos == outputBuffer.length) {
                fillBuffer();
            }

            int z = Math.min(rem, outputBuffer.length - readPos);
            System.arraycopy(outputBuffer, readPos, buffer, offset, z);
            offset += z;
            readPos += z;
            rem -= z;
        }
        while (rem > 0);

        remaining -= cnt;
        return cnt;

    }

    public int available() {
        // Counts only the bytes left in the current band buffer and never triggers a fill, so it
        // is 0 right after construction.
        return outputBuffer.length - readPos;
    }

    public void close() {
        try {
            dataInput.close();
            blockBuffer = null;
            tileBuffer = null;
            outputBuffer = null;
        }

        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Unblocks the next band of the image into the output buffer
     */
    private void fillBuffer() {
        try {
            readPos = 0;

            int pixelIndex = 0;
            // Makes one pass per strip bandWidth columns wide across the image. The last strip may
            // be narrower.
            for (int pixelsLeft = width; pixelsLeft > 0; pixelsLeft -= bandWidth) {
                for (int windowTop = 0; windowTop < bandHeight; windowTop += blockStrideY) {
                    for (int windowLeft = 0; windowLeft < bandWidth; windowLeft += blockStrideX) {
                        int posY = windowTop;

                        // One block of blockArea bytes is read per window step. The loops below
                        // place it at each group position, with samples spaced groupCols apart.
                        dataInput.readFully(blockBuffer, 0, blockBuffer.length);
                        for (int groupY = 0; groupY < groupRows; groupY++) {
                            int posX = windowLeft;
                            for (int groupX = 0; groupX < groupCols; groupX++) {
                                int stripeIndex = posY * bandWidth + posX;
                                int i = 0;
                                for (int u = 0; u < blockSize; u++) {
                                    for (int v = 0; v < blockSize; v++) {
                                        tileBuffer[stripeIndex] = blockBuffer[i++];
                                        stripeIndex += groupCols;
                                    }
                                    stripeIndex += rowPad;
                                }

                                posX++;
                            }

                            posY++;
                        }
                    }
                }

                int bufferPos = 0;
                int byteIndex = pixelIndex;
                // In a full strip, each band row of bandWidth bytes is copied, then tailPad skips
                // to the same column of the next image row. With width 100 and bandWidth 32, that
                // is 32 bytes copied and 68 skipped.
                if (pixelsLeft >= bandWidth) {
                    while (bufferPos < tileBuffer.length) {
                        for (int a = 0; a < bandWidth; a++) {
                            outputBuffer[byteIndex++] = tileBuffer[bufferPos++];
                        }
                        byteIndex += tailPad;
                    }
                } else {
                    // In the narrow last strip, only remainder bytes of each band row are kept.
                    // complement skips the rest of tileBuffer's row, and stridePad skips in the
                    // output, for example 4 kept, 28 skipped and 96 advanced.
                    while (bufferPos < tileBuffer.length) {
                        for (int b = 0; b < remainder; b++) {
                            outputBuffer[byteIndex++] = tileBuffer[bufferPos++];
                        }
                        bufferPos += complement;
                        byteIndex += stridePad;
                    }
                }

                // The next strip starts bandWidth columns to the right.
                pixelIndex += bandWidth;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast lets any Throwable be thrown as is. Callers write throw sneakyThrow(e) so
     * that the compiler sees the statement end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
