/*
 * Wraps an input stream and keeps in position a count of the bytes read or skipped through it, so
 * callers can tell their offset. mark and reset save and restore that count alongside the source's
 * own mark. Array reads and close rethrow IOException unchecked instead of declaring it.
 */
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    public volatile InputStream source;
    public int position;
    private int markedPosition = 0;

    public CountingInputStream(InputStream source) {
        this.source = source;
    }

    public int read() throws IOException {
        int b = this.source.read();
        if (b != -1) this.position++;
        return b;
    }

    /**
     * Delegates to the three-argument read, so it too rethrows IOException unchecked.
     */
    public int read(byte[] b) {
        return this.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) {
        try {
            int n = this.source.read(b, off, len);
            if (n > 0) this.position += n;
            return n;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public long skip(long n) throws IOException {
        long skipped = this.source.skip(n);
        this.position = (int) (this.position + skipped);
        return skipped;
    }

    public int available() throws IOException {
        return this.source.available();
    }

    public void close() {
        try {
            this.source.close();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void mark(int readlimit) {
        System.out.println("Mark called");
        // The count is saved here so reset can roll position back to where the source resumes.
        this.markedPosition = this.position;
        this.source.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        this.position = this.markedPosition;
        this.source.reset();
    }

    public boolean markSupported() {
        return this.source.markSupported();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
