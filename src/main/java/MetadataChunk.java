import java.io.DataInputStream;
import java.io.IOException;

/**
 * A textual chunk: a keyword and its text.
 */
public abstract class MetadataChunk extends Chunk {

	/** Keyword of the text */
	public String keyword;

	/** The text */
	public String value;

	MetadataChunk(ChunkHeader header, DataInputStream in)
	throws PngFormatException, ChunkParseException, IOException
	{
		super(header, in);
	}

	MetadataChunk(String type)
	{ super(type); }
}
