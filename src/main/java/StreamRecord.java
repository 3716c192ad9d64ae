import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents a simple record in an PNG low level representation.
 */
public final class StreamRecord extends RawChunk {
	
	/**
	 * Create a new instance of a stream record defined by the given
	 * <code>header</code> and the rest of the data from the stream.
	 * 
	 * @param header the header found in the stream
	 * @param in the data of the given recrod
	 */
	StreamRecord(ChunkHeader header,
				 DataInputStream in)
			throws PngFormatException, ChunkParseException, IOException {
		// Reading of the record body is left entirely to RawChunk; this type only names the record
		// kind.
		super(header, in);
	}
}
