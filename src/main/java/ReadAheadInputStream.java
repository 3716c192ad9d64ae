/*
 * Reads its source through a refillable buffer whose slot 0 is kept free, so push can put one byte
 * back before the buffered ones. read() serves single bytes from the buffer and refills it when
 * empty, while the array read drains what is buffered and takes the rest straight from source;
 * skip likewise consumes buffered bytes before skipping in the source.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that reads ahead into an internal buffer.
 */
public final class ReadAheadInputStream extends CountingInputStream {
	public ReadAheadInputStream(InputStream inputstream, int bufferSize) {
        super(inputstream);
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        // One extra slot so refills start at index 1; bufferSize 4 gives a 5-byte array filled at
        // 1..4.
        buffer = new byte[bufferSize + 1];
        bufferPos = 1;
    }

    public final int read()  {
        if(bufferPos>=bufferEnd) {
            // Each refill restarts at slot 1, dropping bytes already read.
            bufferPos = bufferEnd = 1;
            int n = super.read(buffer, bufferPos, buffer.length - bufferPos);
            if (n > 0) {
                bufferEnd += n;
            }
            // A read of zero or -1 leaves the buffer empty, so -1 reports end of stream.
            if (bufferPos >= bufferEnd) {
                return -1;
            }
        }
        return buffer[bufferPos++] & 0xff;
    }

    /**
     * Buffered bytes are copied first, and any remainder is read from source without passing
     * through the buffer.
     */
    public final int read(byte[] b, int off, int len) {
        int result = 0;
        int avail = bufferEnd - bufferPos;
        try {
            if (avail > 0) {
                result = Math.min(avail, len);
                System.arraycopy(buffer, bufferPos, b, off, result);
                bufferPos += result;
                off += result;
                len -= result;
            }
            if (len > 0) {
                avail = source.read(b, off, len);
                if (result <= 0 || avail != -1) {
                    result += avail;
                }
            }
            return result;
        } catch (IOException ex) {
            throw ReadAheadInputStream.<RuntimeException>sneakyThrow(ex);
        }
    }

    public final long skip(long l) throws IOException {
        if (l <= 0L)  {
            return 0L;
        }
        long result = 0L;
        int avail = bufferEnd - bufferPos;
        if (avail > 0) {
            result = Math.min(avail, l);
            bufferPos = (int) (bufferPos + result);
            l -= result;
        }
        if (l > 0L) {
            result += super.skip(l);
        }
        return result;
    }
    
    /** Puts one byte back in front of the buffered ones (slot 0 is kept for it) */
    public final void push(int b) {
        // The byte goes just before bufferPos, so the next read() returns it.
        buffer[--bufferPos] = (byte) b;
    }

    public final void close() {
        super.close();
        buffer = null;
        System.gc();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

	/** where chunk data is decoded */
	public byte buffer[];
	private int bufferEnd;
	public int bufferPos;

}
