import java.io.IOException;
import java.io.InputStream;

/**
 * Reads UTF-8 characters from an InputStream one at a time, taking no more bytes
 * than the character needs (no support for UTF16 surrogates is provided)
 */
public final class StreamCharReader {
    private InputStream in;

    public StreamCharReader(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next character, or -1 at the end of the stream
     */
    public final int read() throws IOException {
        int first = in.read();
        if (first < 0x80) {
            // Single byte code, or the end
            return first;
        }
        int extra;
        int symbol;
        if (first >= 0xE0) {
            // Three byte code
            extra = 2;
            symbol = first & 0x0F;
        } else {
            // Two byte code
            extra = 1;
            symbol = first & 0x1F;
        }
        while (extra-- > 0) {
            int next = in.read();
            if (next == -1) {
                return -1;
            }
            symbol = (symbol << 6) | (next & 0x3F);
        }
        return symbol;
    }
}
