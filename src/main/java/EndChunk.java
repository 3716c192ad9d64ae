import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The IEND chunk, which closes the PNG stream. It has no data.
 */
public final class EndChunk extends Chunk {

	EndChunk(ChunkHeader header, DataInputStream in)
	throws PngFormatException, ChunkParseException, IOException
	{
		super(header, in);
	}

	public EndChunk()
	{ super("IEND"); }

	final void readData(DataInputStream in) {
	}

	final void writeData(DataOutputStream out) {
	}
}
