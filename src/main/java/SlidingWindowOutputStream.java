import java.io.IOException;
import java.io.OutputStream;

/** Output stream used for sliding window in decrompession */
public final class SlidingWindowOutputStream extends OutputStream {

	/** The target */
	private OutputStream out;
	
	/** Sliding window */
	private byte[] window = new byte[524288];
	
	/** Sliding window position */
	private int windowPos = 0;


	SlidingWindowOutputStream(OutputStream out) {
		this.out = out;
	}

	
	public final void write(byte[] bytes) throws IOException {
		for (int i=0; i<bytes.length; i++) {
			// Every byte goes through write(int) so it enters both the window and the checksum.
			write(bytes[i] & 0xff);
		}
	}

	
	public final void write(int b) throws IOException {
		out.write(b);
		
		// fill window
		window[windowPos] = (byte) b;
		// The CRC covers every byte written, including bytes copied by matches.
		tally.update(window, windowPos, 1);
	
		// When the window is full, its last 32768 bytes move to the front, so matches reaching
		// back up to 32768 bytes still find their data.
		if (windowPos == window.length - 1) {
			// copy remained bytes to beginning 
			System.arraycopy(window, window.length - 32768, window, 0, 32768);
			windowPos = 32768;
		} else {
			windowPos++;
		}
	}

	/** Checksum */
	Crc32 tally = new Crc32();


	public final void close() throws IOException {
		out.flush();
		window = null;
		// The window is released here; any later write fails.
		System.gc();
		super.close();
	}


	/** Repeat some data in the window */
	public final void copyMatch(int length, int distance)
			throws IOException {
		// A match cannot reach further back than the bytes currently held in the window.
		if (distance <= 0 || distance > windowPos || length < 0) {
			throw new IOException("Invalid match (length " + length
					+ ", distance " + distance + ")");
		}

		// copy bytes form stream
		byte[] output = new byte[(length > distance ? distance : length)];
		
		// construct output
		int sourceIndex = windowPos - distance;
		System.arraycopy(window, sourceIndex, output, 0, output.length);

		// When length exceeds distance, the copy overlaps its own output, so the distance bytes
		// repeat. E.g. "ab" with length 5 and distance 2 gives "ababa".
		if (length > distance) {
			
			int numRepetitions = length / distance;
			int lastLength = length % distance;
			
			// write full lists
			int i, j;
			for (i = 0; i < numRepetitions; i++) {
				write(output);
			}
			
			// write partial list
			for (j = 0; j < lastLength; j++) {
				write(output[j] & 0xff);
			}
	
		} else {
			write(output);
		}
	}
	
	public final void flush() throws IOException {
		out.flush();
	}
}
