import java.io.IOException;
import java.io.OutputStream;

/** Buffered wrapper around an output stream. */
public final class BufferedOutput extends WrappedOutputStream {

	/**
	 * bufferSize must be positive; zero or less throws IllegalArgumentException before any buffer
	 * exists.
	 */
	public BufferedOutput(OutputStream wrapped, int bufferSize) {
		super(wrapped);
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		buffer = new byte[bufferSize];
	}
	
	/**
	 * Writes buffered data, if any, to the wrapped stream.
	 */
	private void flushBuffer() {
        try {
            if (count > 0) {
                out.write(buffer, 0, count);
                count = 0;
            }
        } catch (IOException ex) {
            // The IOException reaches the caller unchanged, even though write and flush declare no
            // checked exception.
            throw BufferedOutput.<RuntimeException>sneakyThrow(ex);
        }
    }

    public final void write(int b) {
        if (count >= buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
    }

	public final void write(byte b[], int off, int len) {
        try {
            // A write at least as large as the buffer bypasses it. Pending bytes are flushed first
            // so the output order is kept.
            if (len >= buffer.length) {
                flushBuffer();
                out.write(b, off, len);
                return;
            }
            // If the bytes don't fit in the free space, flush first. They then always fit, since
            // len is below buffer.length here.
            if (len > buffer.length - count) {
                flushBuffer();
            }
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        } catch (IOException ex) {
            throw BufferedOutput.<RuntimeException>sneakyThrow(ex);
        }
	}

    /**
     * Flush the stream. Flushes this buffered output stream and forces any buffered output bytes to be written.
     */
    public final void flush() {
        try {
            flushBuffer();
            // Buffered bytes must reach the wrapped stream before it is flushed.
            out.flush();
        } catch (IOException ex) {
            throw BufferedOutput.<RuntimeException>sneakyThrow(ex);
        }
    }

    public final void close() {
	    super.close();
        // With buffer null, this stream can't be written again.
        buffer = null;
        System.gc();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Non-public fields
	/** The internal byte array as a buffer. */
	private byte buffer[];
	/** The number of valid bytes in the buffer. */
	private int count;

}
