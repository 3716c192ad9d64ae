/*
 * Bit reader that refills from a byte stream while handling 0xFF byte stuffing. A 0xFF followed by
 * 0 yields just 0xFF, while a 0xFF followed by any other byte feeds both bytes in and prints a
 * warning. position counts the raw bytes consumed.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class MarkerBitStream extends MsbFirstBitInputStream {

    public MarkerBitStream(InputStream input) {
        super(input);
    }

    protected final void fillBuffer()
            throws IOException {
        int b1 = source.read();
        position++;
        int b2 = 0;
        if (b1 == 255) {
            b2 = source.read();
            position++;
        }
        if (b1 == -1 || b2 == -1) throw new EOFException();
        bitBuffer <<= 8;
        bitBuffer |= b1;
        bitCount += 8;
        if (b2 != 0) {
            bitBuffer <<= 8;
            bitBuffer |= b2;
            bitCount += 8;
            System.out.println((new StringBuffer()).append("Warning: marker found at offset ").append(position).toString());
        }
    }

    public final void skipBytes(int n)
            throws IOException {
        // Adds the count that skip reports, which may be less than n.
        position += (int) source.skip(n);
    }

    public final int readShort()
            throws IOException {
        // Combines two reads, high byte first, into a 16-bit value.
        return (read() & 255) << 8 | read() & 255;
    }
}
