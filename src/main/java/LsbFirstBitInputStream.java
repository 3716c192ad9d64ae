/*
 * Reads bits least significant first: peekBits appends whole bytes above the bits already held and
 * returns the lowest bits without consuming them, and skipBits then drops them by shifting right.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class LsbFirstBitInputStream extends BitInputStream {
    public LsbFirstBitInputStream(InputStream source) {
        super(source);
    }

    public final void skipBits(int skipCount) {
        this.bitCount -= skipCount;
        this.bitBuffer >>= skipCount;
    }

    public final int peekBits(int bits) throws IOException {
        int b;

        while (this.bitCount < bits) {
            if ((b = this.source.read()) == -1) {
                throw new EOFException();
            }

            // E.g. with 3 bits held the new byte lands at bits 3 to 10; end of stream throws
            // EOFException.
            this.bitBuffer |= (b << this.bitCount);

            this.position++;
            this.bitCount += 8;
        }

        return this.bitBuffer & ((1 << bits) - 1);
    }
}
