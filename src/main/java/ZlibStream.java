import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// DEFLATE data enveloped by a zlib wrapper
public final class ZlibStream {
    private ZlibStream() {}

    /**
     * Returns the Adler-32 value from the trailer as read. It is not compared with the inflated
     * data here.
     */
    public static long inflate(InputStream source, OutputStream target) throws ZlibStreamException, InflateException, InvalidStreamException, IOException {
        // *** Part 1. Read the zlib header ***

        // First header byte: compression method (low 4 bits) and window size (high 4 bits)
        final int zlibHeader = source.read();

        // The low nibble must be 8 (DEFLATE). Empty input reads -1, whose low nibble is 0xF, so it
        // is rejected.
        if ((zlibHeader & 0xf) != 8) {
            throw new ZlibStreamException("Unsupported compression method");
        }

        // DEFLATE window size is 2 ^ (m + 8), where m is the
        // 4 most significant bits in zlibHeader
        final int windowSize = 1 << (8 + ((zlibHeader & 0xf0) >>> 4));
        // Header byte 0x78 has m = 7, which gives 32768, the largest size accepted.
        if (windowSize > 32768) {
            throw new ZlibStreamException("Unsupported DEFLATE window size (" + windowSize + ")");
        }

        // 0010 0000 in binary
        final int dictionaryBitMask = 1 << 5; // Bit #5, dictionary bit
        final int flags = source.read();
        final boolean hasDictionary = (flags & dictionaryBitMask) != 0;

        // For example, 0x78 0x9C gives 30876, which is 31 * 996.
        final int headerInt = ((zlibHeader << 8) | (flags & 0xff)); // 16 bits must be multiple of 31
        if (headerInt % 31 != 0) {
            throw new ZlibStreamException("Header bit check failed");
        }

        // Only the dictionary id is skipped. The data is still inflated without a dictionary.
        if (hasDictionary) {
            // 4-byte id of preset dictionary is here
            source.skip(4);
        }

        // *** Part 2. Compressed data ***
        // The decoder may take one byte past the data and puts it back in here
        final ReadAheadInputStream buffered = new ReadAheadInputStream(source, 512);
        DeflateDecoder.inflate(buffered, target, false);

        // *** Part 3. Footer/trailer: Read checksum ***

        // Read the Adler-32 checksum from the stream and convert to an
        // unsigned 32-bit value
        final DataInputStream scratchpad = new DataInputStream(buffered);
        // The trailer is big-endian. The mask keeps the value unsigned.
        final long inputChecksum = scratchpad.readInt() & 0xffffffffL;

        return inputChecksum;
    }

    public static void deflate(int level, InputStream source, OutputStream target) throws IOException {
        // Fixed zlib header 0x78 0xDA
        target.write(0x78);
        // 0x78DA is 30938, which is 31 * 998, so the header check passes.
        target.write(0xDA);
        DeflateEncoder.deflate(source, target, 2, 9, null);
        final long outputChecksum = DeflateEncoder.getLastChecksum();

        // Written big-endian. write keeps only the low 8 bits, so the shifts need no mask.
        target.write((int) (outputChecksum >>> 24));
        target.write((int) (outputChecksum >>> 16));
        target.write((int) (outputChecksum >>> 8));
        target.write((int) (outputChecksum & 0xFF));
    }
}
