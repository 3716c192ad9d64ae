/*
 * Most-significant-first bit output that writes an extra 0x00 after each 0xFF byte drained from
 * the bit buffer. writeShort aligns pending bits, then writes two raw bytes.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class StuffedBitOutput extends MsbFirstBitOutputStream {
    public StuffedBitOutput(OutputStream out) {
        super(out);
    }

    protected final void flushByte() {
        try {
            // Takes the oldest 8 bits, e.g. bitCount 11 shifts right by 3, then masks the buffer
            // down to the 3 bits left.
            int writeByte = this.bitBuffer >>> (this.bitCount - 8);
            this.bitCount -= 8;
            this.bitBuffer &= (1 << this.bitCount) - 1;

            this.out.write(writeByte);
            this.bytesWritten++;

            if (writeByte == 0xFF) {
                this.out.write(0x00);
                this.bytesWritten++;
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public final void writeShort(int s) {
        try {
            flushBits();
            // These two bytes skip the 0xFF stuffing and are not added to bytesWritten.
            this.out.write(s >>> 8);
            this.out.write(s & 0xff);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
