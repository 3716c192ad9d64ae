/*
 * Base for image sample outputs. The full constructor writes a header of kind and depth as single
 * bytes followed by width and height as big-endian ints to a buffered data stream, the same order
 * ImageDataInput reads them. The three-argument constructor writes no header and leaves dataOutput
 * null; when set, dataOutput and out are the same object.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageDataOutput extends WrappedOutputStream {
    protected int width;
    protected int height;

    protected DataOutputStream dataOutput;

    private ImageDataOutput(int kind, int depth, int w, int h, OutputStream out, int bufferSize) {
        super(new DataOutputStream(new BufferedOutput(out, bufferSize)));
        this.dataOutput = (DataOutputStream) this.out;
        this.width = w;
        this.height = h;

        try {
            // write(int) keeps only the low 8 bits, so kind and depth above 255 are truncated.
            this.out.write(kind);
            this.out.write(depth);
            this.dataOutput.writeInt(w);
            this.dataOutput.writeInt(h);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    protected ImageDataOutput(int kind, int depth, int w, int h, OutputStream out) {
        this(kind, depth, w, h, out, 256 * 1024);
    }

    protected ImageDataOutput(OutputStream out, int w, int h) {
        super(out);
        this.width = w;
        this.height = h;
    }

    public final int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
