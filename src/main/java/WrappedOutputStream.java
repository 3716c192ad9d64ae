import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a class wrapping a simple class, OutputStream
 */
public class WrappedOutputStream extends OutputStream {
    
    /**
     * The wrapped instance
     */
    public OutputStream out;

    /**
     * Constructor accepting an OutputStream
     * 
     * @param out to be wrapped
     */
    public WrappedOutputStream(OutputStream out) {
        // Methods drop throws IOException, but failures of the wrapped stream are rethrown
        // unchanged through sneakyThrow.
        this.out = out;
    }

    /**
     * Writes a single byte to the wrapped stream
     * 
     * @param b byte to write
     */
    public void write(int b) {
        try {
            out.write(b);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the whole array, byte by byte
     * 
     * @param b bytes to write
     */
    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * Writes len bytes of the array, starting at offset, byte by byte
     * 
     * @param b bytes to write
     * @param offset offset of the first byte to write
     * @param len number of elements to write
     */
    public void write(byte b[], int offset, int len) {
        // The OR is negative if any term is: a negative offset or len, an end past the array, or
        // an offset+len that overflowed.
        if ((offset | len | (b.length - (len + offset)) | (offset + len)) < 0)
            throw new IndexOutOfBoundsException();
        // Each byte is a separate write(int) call on the wrapped stream.
        for (int i = 0; i < len; i++)
            write(b[offset + i]);

    }

    public void flush() {
        try {
            out.flush();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void close() {
        try {
            try {
                // keeps the IOException handler below valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                flush();
            } catch (IOException ignored) {
            }
            // An IOException from flush is ignored so the wrapped stream is still closed. Any
            // other throwable skips the close.
            out.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
