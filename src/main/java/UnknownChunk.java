import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Generic PNG chunk. This chunk is created for unimplemented chunks.
 */
public final class UnknownChunk extends Chunk {

	/** Putting order. Indicates where to put this chunk. */
	public int order = 0;
	private byte[] data;

	UnknownChunk(ChunkHeader header, DataInputStream inputstream) throws PngFormatException,
			ChunkParseException, IOException {
		super(header, inputstream);
	}

	final void readData(DataInputStream dis) throws IOException {
		// Takes every byte the stream reports available, so dis must hold only this chunk's data.
		data = new byte[dis.available()];
		dis.readFully(data);
	}

	final void writeData(DataOutputStream out) throws IOException {
		// The bytes are written back exactly as read.
		out.write(data);
	}
}
