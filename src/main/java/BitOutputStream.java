/*
 * Packs values of any bit width into bytes, least significant bit first. writeBits ORs each value
 * above the pending bits, and flushByte writes the low eight bits to the wrapped stream, counts
 * them in bytesWritten and shifts them out; IO errors are rethrown unchecked.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows writing of data by bits
 */
public final class BitOutputStream extends BitOutputBase {
    public BitOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Advances the position without OR'ing data, so those bits keep whatever bitBuffer holds
     * there.
     */
    public final void padBits(int nBits) {
        this.bitCount += nBits;
    }

    public final void writeBits(int data, int nBits) {
        this.bitBuffer |= (data << this.bitCount);
        this.bitCount += nBits;
        // Stops once eight or fewer bits remain, so a whole byte can stay pending.
        while (this.bitCount > 8) {
            flushByte();
        }
    }

    protected final void flushByte() {
        try {
            out.write(bitBuffer & 0x000000FF);
            bytesWritten++;
            bitBuffer >>>= 8;
            bitCount -= 8;
        } catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Throws the exception without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
