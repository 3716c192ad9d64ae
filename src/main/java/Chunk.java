import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A chunk of a PNG stream: its type code and its data.
 */
public abstract class Chunk {

	/** Chunk type code */
	public String type;

	/** Ancillary bit of the type code: the chunk is not needed to show the image */
	public boolean ancillary;

	/**
	 * Reads the chunk data that follows the header.
	 */
	Chunk(ChunkHeader header, DataInputStream in)
	throws PngFormatException, ChunkParseException, IOException
	{
		type = header.type;
		ancillary = header.ancillary;
		readData(in);
	}

	/** Creates a chunk of the given type for writing */
	Chunk(String type)
	{
		this.type = type;
		// Bit 5 (value 32) is set in lower-case ASCII letters, so a lower-case first letter marks
		// an ancillary chunk, as in "tEXt" against "IHDR".
		ancillary = (type.charAt(0) & 32) != 0;
	}

	/** Reads the chunk data */
	abstract void readData(DataInputStream in) throws IOException;

	/** Writes the chunk data */
	abstract void writeData(DataOutputStream out) throws IOException;

	public String toString()
	{
		return type;
	}
}
