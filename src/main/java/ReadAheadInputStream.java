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
        buffer = new byte[bufferSize + 1];
        position2 = 1;
    }

    public final int read()  {
        if(position2>=bufferEnd) {
            position2 = bufferEnd = 1;
            int n = super.read(buffer, position2, buffer.length - position2);
            if (n > 0) {
                bufferEnd += n;
            }
            if (position2 >= bufferEnd) {
                return -1;
            }
        }
        return buffer[position2++] & 0xff;
    }

    public final int read(byte[] fileBuf, int multiplier, int offset) {
        int result = 0;
        int avail = bufferEnd - position2;
        try {
            if (avail > 0) {
                result = Math.min(avail, offset);
                System.arraycopy(buffer, position2, fileBuf, multiplier, result);
                position2 += result;
                multiplier += result;
                offset -= result;
            }
            if (offset > 0) {
                avail = source.read(fileBuf, multiplier, offset);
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
        int avail = bufferEnd - position2;
        if (avail > 0) {
            result = Math.min(avail, l);
            position2 = (int) (position2 + result);
            l -= result;
        }
        if (l > 0L) {
            result += super.skip(l);
        }
        return result;
    }
    
    /** Puts one byte back in front of the buffered ones (slot 0 is kept for it) */
    public final void push(int b) {
        buffer[--position2] = (byte) b;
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
	public int position2;

}
