/*
 * Base for image sample inputs that carry kind, depth, width and height. One constructor reads
 * these as a header from a read-ahead buffered stream: two single bytes, then two big-endian ints;
 * the other takes them as arguments over an unbuffered data stream. dataInput is the same object
 * as source, typed for structured reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageDataInput extends CountingInputStream {
    public int kind;
    public int width;
    public int height;

    protected int depth;
    protected DataInputStream dataInput;

    private ImageDataInput(InputStream input, int bufferSize) {
        super(new DataInputStream(new ReadAheadInputStream(input, bufferSize)));
        this.dataInput = (DataInputStream) this.source;

        try {
            // On an empty stream kind and depth get -1 and readInt then throws EOFException,
            // rethrown unchecked.
            this.kind = this.dataInput.read();
            this.depth = this.dataInput.read();
            this.width = this.dataInput.readInt();
            this.height = this.dataInput.readInt();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    protected ImageDataInput(InputStream input) {
        this(input, 256 * 1024);
    }

    protected ImageDataInput(InputStream wrapped, int kind, int w, int h) {
        super(new DataInputStream(wrapped));
        this.dataInput = (DataInputStream) this.source;
        this.kind = kind;
        this.depth = 0;
        this.width = w;
        this.height = h;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
