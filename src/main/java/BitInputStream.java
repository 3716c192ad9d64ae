import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper around ordinary stream, which adds
 * partial byte read support
 */
public abstract class BitInputStream extends CountingInputStream {
    /**
     * Peeked bits, being consumed by readBits function
     */
    public int bitBuffer = 0;

    /**
     * Number of bits currently in buffer
     */
    public int bitCount = 0;

    /**
     * @param source input stream to decorate
     */
    public BitInputStream(InputStream source) {
        super(source);
    }

    /**
     * Reads several bits from the stream and shifts them away
     *
     * @param bits number of bits to extract from the stream
     * @return integer corresponding to the bits
     */
    public final int readBits(int bits) throws IOException {
        // Peeks before skipping, so the bits returned are exactly the bits consumed.
        int value = peekBits(bits);
        skipBits(bits);
        return value;
    }

    /**
     * Skip remaining bits in the stream to align it to byte boundary
     */
    final void alignToByte() {
        // Drops only the partial-byte remainder, leaving a multiple of 8 bits buffered. For
        // example, 13 buffered bits lose 5 and keep 8.
        skipBits(bitCount % 8);
    }

    public int read() throws IOException {
        // A whole buffered byte is served from the bit buffer. With fewer than 8 bits buffered,
        // those bits are discarded and the next byte comes straight from the source.
        if (bitCount >= 8) { // Fast path
            alignToByte();
            return readBits(8);
        }

        bitCount = bitBuffer = 0;

        return super.read();
    }

    /**
     * Removes specified number of bits from current bit stream
     * without advancing actual underlying bytes source
     *
     * @param bits number bits to skip
     */
    public abstract void skipBits(int bits);

    /**
     * Reads but does not consume specified number of bits
     *
     * @param bits number bits to read
     * @return integer with first bit set (if any) as pointed by first parameter
     */
    public abstract int peekBits(int bits) throws IOException;

    public void close() {
        // A whole byte still buffered was already taken from the source. It is pushed back so the
        // next reader sees it, and other sources cannot take it back, so this throws.
        if (bitCount >= 8) {
            // Put the last byte read back to the stream (the low bits when high bits come first)
            if (source instanceof ReadAheadInputStream) {
                ((ReadAheadInputStream) source).push(this instanceof MsbFirstBitInputStream ? bitBuffer & 0xff : bitBuffer >>> (bitCount - 8));
                System.out.println("Punched back: " + bitBuffer);
            } else {
                throw rethrow(new ImageIOException("Extra byte of the stream was read"));
            }
        }
    }

    /**
     * Throws the exception without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause. The return
        // type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
