/*
 * Base for bit-level output streams: subclasses pack bits into bitBuffer through writeBits and
 * padBits and emit whole bytes through flushByte, while this class handles alignment. Byte writes
 * first call flushBits, so pending bits are padded to a byte boundary and drained before raw bytes
 * follow, and bytesWritten grows with each raw byte passed on.
 */
import java.io.IOException;
import java.io.OutputStream;

public abstract class BitOutputBase extends WrappedOutputStream {
    public int bitBuffer;
    public int bitCount;
    public int bytesWritten;

    public BitOutputBase(OutputStream out) {
        super(out);

        this.bitCount = 0;
        this.bitBuffer = 0;
        this.bytesWritten = 0;
    }

    protected abstract void padBits(int nBits);

    public abstract void writeBits(int bits, int nBits);

    protected abstract void flushByte();

    public void write(int b) {
        try {
            flushBits();
            this.out.write(b);
            this.bytesWritten++;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void write(byte[] b, int offset, final int length) {
        try {
            this.flushBits();
            this.out.write(b, offset, length);
            this.bytesWritten += length;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void close() {
        this.flushBits();
        this.flush();
    }

    /**
     * Pads up to the next multiple of 8, e.g. bitCount 13 gives bitMod 5 and 3 padding bits, then
     * calls flushByte until bitCount reaches zero; flushByte must lower bitCount or this loop
     * never ends.
     */
    public final void flushBits() {
        // If not multiple of 8 bits in buffer, add padding bits
        final int bitMod = this.bitCount % 8;
        if (bitMod > 0) {
            this.padBits(8 - bitMod);
        }

        while (this.bitCount > 0) {
            this.flushByte();
        }
    }

    public final void writeCode(CodeEntry code) {
        this.writeBits(code.code, code.length);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
