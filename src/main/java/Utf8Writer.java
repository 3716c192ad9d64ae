import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes UTF-8 characters to OutputStream
 * (no support for UTF16 surrogates is provided)
 */
public final class Utf8Writer extends Writer {
    private OutputStream out;

    public Utf8Writer(OutputStream out) {
        this.out = out;
    }

    public final void write(char[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public final void write(char[] buf, int off, int len) throws IOException {
        while (len > 0) {
            write(buf[off++]);
            len--;
        }
    }

    public final void write(int symbol) throws IOException {
        // Each char is encoded on its own as 1 to 3 bytes. For example, 0xE9 becomes C3 A9, and
        // each half of a surrogate pair becomes 3 bytes.
        if (symbol <= 0x7F) {
            // Single byte code
            out.write(symbol);
        } else if (symbol <= 0x07FF) {
            // Two byte code
            // First bits
            out.write(0xC0 | (symbol >>> 6));
            // Last six bits
            out.write(0x80 | (symbol & 0x3F));
        } else {
            // Three byte code
            out.write(0xE0 | (symbol >>> 12));
            out.write(0x80 | ((symbol >>> 6) & 0x3F));
            // Last six bits
            out.write(0x80 | (symbol & 0x3F));
        }
    }

    public final void flush() {
        // Never flush a stream
    }

    public final void close() {
        // Never close a stream
    }
}
