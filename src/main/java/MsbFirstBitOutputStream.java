import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an output stream, where bits can be written in other granularities
 * than bytes, in contrast to all normal output streams, that have byte
 * granularity.
 */
public class MsbFirstBitOutputStream extends BitOutputBase {

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * Create a new BitOutputStream, write to the given OutputStream.
	 * @param  out  The OutputStream, where bytes are written.
	 */
	public MsbFirstBitOutputStream(OutputStream out) {
		super(out);
	}

	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Appends the given number of one bits to the bit buffer.
	 * @param padding the number of one bits to append
	 */
	protected final void padBits(int padding) {
		// (1 << padding) - 1 gives padding one bits: 3 gives 0b111. Nothing is flushed here.
		bitBuffer = (bitBuffer << padding) | ((1 << padding) - 1);
		bitCount += padding;
	}

	/**
	 * Writes numBits bits to this output stream.
	 *
	 * @param  bits  The bits to write.
	 * @param  numBits   The number of bits to write.  The lower bits of b will
	 * be written
	 * @exception IOException if an i/o error occured.
	 */
	public final void writeBits(int bits, int numBits) {
		// bits must have nothing set above numBits, since they are OR'ed in unmasked.
		bitBuffer = (bitBuffer << numBits) | bits;
		bitCount += numBits;

		// Only more than 8 bits are flushed, so a complete byte stays buffered until further bits
		// arrive.
		while (bitCount > 8)
			flushByte();
	}
	
	protected void flushByte() { 
		try {
			out.write(bitBuffer >>> (bitCount - 8));
			bytesWritten++;
			bitCount -= 8;
			bitBuffer &= (1 << bitCount) - 1;
		} catch (IOException ioex) {
			// rethrow the original exception without declaring it
			throw MsbFirstBitOutputStream.<RuntimeException>rethrow(ioex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
