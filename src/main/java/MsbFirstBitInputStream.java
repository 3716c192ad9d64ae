import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an input stream, where bits can be read in other granularities
 * than bytes, in contrast to all normal input streams, that have byte
 * granularity.
 */
public class MsbFirstBitInputStream extends BitInputStream {

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * Create a new BitInputStream, reading from the given InputStream.
	 *
	 * @param  inStream  The InputStream, from which bytes are read.
	 */
	public MsbFirstBitInputStream(InputStream inStream) {
		super(inStream);
	}


	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Removes numBits bits from input stream that were previously returned by
	 * peekBits(numBits).
	 *
	 * @param  numBits   The number of bits to skip.
	 */
	public final void skipBits(int numBits) {
		bitCount -= numBits;
		// peekBits returns the top bits, so the consumed bits are masked off and only the bitCount
		// remaining low bits are kept.
		bitBuffer &= (1 << bitCount) - 1;
	}

	/**
	 * Peeks <code>numBits</code> bits from this stream.
	 *
	 * @param  numBits  The number of bits to peek (&lt;=24).
	 * @returns The next numBits bits.
	 * @exception EOFException if less than numBits could be read.
	 */
	public final int peekBits(int numBits) throws java.io.IOException {
		// The buffer is an int and holds up to numBits + 7 bits here, which is why numBits is kept
		// at 24 or less.
		while (bitCount < numBits) {
			fillBuffer();
		}
		// numBits will be really small (<24), so the signness isn't problem
		return bitBuffer >>> (bitCount - numBits);
	}

	/** Refills the bit buffer from the input stream with one byte.
	 * @exception IOException if an i/o error occured.
	 */
	protected void fillBuffer() throws java.io.IOException {
		int v = source.read();
		if (v == -1) throw new EOFException();
		// The new byte goes below the held bits, so the oldest bits stay at the top.
		bitBuffer = (bitBuffer << 8) | v;
		position++;
		bitCount += 8;
	}


	public boolean markSupported() {
		return false;
	}
}
