import java.io.OutputStream;

/**
 * Output byte stream that ORs each written byte into successive elements
 * of an integer array at a fixed bit shift.
 */
final class IntArrayBitWriter extends OutputStream {
	
	/** Output buffer */
	private int[] buffer;
	
	/** Current position in buffer array */
	private int position = 0;
	/** Shift for the current byte */
	private int shift;

	
	/**
	 * Construct a writer into the given buffer using the given bit shift.
	 * 
	 * @param buffer buffer to write to
	 * @param shift bit shift applied to each written byte
	 */
	public IntArrayBitWriter(int[] buffer, int shift) {
		this.buffer = buffer;
		this.shift = shift;
	}


	/**
	 * Writes a one byte to the buffer
	 */
	public final void write(int b) {
		// Each byte goes into its own element at the fixed shift, e.g. shift 16 and 0xAB ORs in
		// 0xAB0000. Writing past the buffer's end throws.
		buffer[position++] |= (b & 0xFF) << shift;
	}


	/**
	 * Helps for GC at low memory. 
	 */
	public final void close() {
		// Any write after close fails with a NullPointerException.
		buffer = null;
	}
}
