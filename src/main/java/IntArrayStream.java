import java.io.InputStream;

/**
 * Input byte stream that reads one byte, at a fixed bit shift, from each successive
 * element of an integer array. The read-side twin of IntArrayBitWriter.
 */
final class IntArrayStream extends InputStream {

	/** Source array */
	private int[] buffer;

	/** Current position in buffer array */
	private int position = 0;

	/** Shift of the byte to read */
	private int shift;


	/**
	 * Construct a reader over the given buffer using the given bit shift.
	 *
	 * @param buffer buffer to read from
	 * @param shift bit shift of the byte within each element
	 */
	public IntArrayStream(int[] buffer, int shift) {
		this.buffer = buffer;
		this.shift = shift;
	}


	/**
	 * Reads the byte of the next element, -1 at the end of the array
	 */
	public final int read() {
		if (position >= buffer.length) {
			return -1;
		}
		return (buffer[position++] >>> shift) & 0xFF;
	}
}
