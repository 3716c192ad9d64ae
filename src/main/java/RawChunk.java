/*
 * Holds a chunk body as raw bytes: readData copies everything still available in the stream,
 * writeData writes it back unchanged, and openStream returns a new reader over the same array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RawChunk extends Chunk {
	
	/** The data attached to this chunk */
	public byte[] data;
	RawChunk (ChunkHeader header, DataInputStream in)
	throws PngFormatException, ChunkParseException, IOException
	{
		super(header, in);
	
	}
	

	RawChunk(String type)
	{ super(type); }
	
	
	/** Reads all available data into this chunk. */
	final void readData(DataInputStream in)
	throws IOException
	{
		// On a buffer-backed stream, available() equals the bytes that remain, which here is the
		// whole rest of the chunk body.
		data = new byte[in.available()];
		in.readFully(data);
	}
	final void writeData (DataOutputStream out) throws IOException {
		out.write(data);
	}
	protected final DataInputStream openStream()
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	protected final void checkLength(int expectedLength)
	throws ChunkParseException
	{
		// The check is on the exact length: expecting 6 with 2 stored bytes throws.
		if (data.length != expectedLength)
		{
			throw new ChunkParseException("Invalid bKGD chunk length");
		}
	}
	
	
}
