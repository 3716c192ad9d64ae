/*
 * Reads and writes chunks laid out as a four-byte length, a four-byte type, the data and a CRC
 * over the type and data. Reading checks the CRC before the type name picks a chunk class that
 * parses an in-memory copy of the data. Writing serializes the chunk first so that the length and
 * the CRC can be framed around it. Both directions reset and reuse the single static Crc32.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class PngChunkIo {
	
	/** 
		* Used for verifying checksums 
		*/
	private static Crc32 crc = new Crc32();
	
	/** No objects of this type are needed */
	private PngChunkIo() {}
	public static Chunk readChunk(DataInputStream in)
	throws ChecksumException, IOException
	{
		return parseChunk(in);
	}
	/** 
	* Reads either a <code>Chunk</code> or some of it's subclasses 
	* along with it's required stuff. 
	*/
	private static Chunk parseChunk( DataInputStream in)
	throws ChecksumException, IOException
	{
		ChunkHeader header = new ChunkHeader();
		// The length is read outside the try block, so a stream that ends here raises EOFException
		// rather than ChunkParseException.
		int length = in.readInt();
		try
		{
			byte[] bytes = new byte[4];
			in.readFully(bytes);
			
			header.type = new String(bytes);
			// Bit 32 of a type byte is set for lowercase letters: a lowercase first letter marks
			// an ancillary chunk and a lowercase fourth letter marks a safe-to-copy chunk, as in
			// "tEXt".
			header.ancillary 	= (bytes[0] & 32) != 0;
			header.safeToCopy = (bytes[3] & 32) != 0;
			crc.reset();
			crc.update(bytes);
			
			bytes = new byte[length];
			in.readFully(bytes);
			crc.update(bytes);
			
			// Compare calculated checksum with the recorded one
			if (crc.getValue() != in.readInt())
			{
				throw new ChecksumException("Checksum mismatch at chunk " + header.type);
			}
			// Chunk constructors parse from this buffered copy, so they can never read into the
			// next chunk.
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
			Chunk chunk; 
			String type = header.type;
			if (type.equals("IHDR"))
			{ chunk = new HeaderChunk(header, dataIn); }
			else if (type.equals("PLTE"))
			{ chunk = new PaletteChunk(header, dataIn); }
			else if (type.equals("IDAT"))
			{ chunk = new ImageDataChunk(header, dataIn); }
			else if (type.equals("IEND"))
			{ chunk = new EndChunk(header, dataIn); }
			else if (type.equals("tRNS"))
			{ chunk = new TransparencyChunk(header, dataIn); }
			else if (type.equals("tEXt"))
			{ chunk = new TextChunk(header, dataIn); }
			else if (type.equals("iTXt"))
			{ chunk = new InternationalTextChunk(header, dataIn); }
			else if (type.equals("zTXt"))
			{ chunk = new CompressedTextChunk(header, dataIn); }
			else if (type.equals("bKGD"))
			{ chunk = new StreamRecord(header, dataIn); }
			else if (type.equals("tIME"))
			{ chunk = new TimeChunk(header, dataIn); }
			else if (!header.ancillary)
			{
				// Unrecognized critical chunk
				throw new ChunkParseException("Unknown critical chunk: " + type);
			}
			else if (header.safeToCopy)
			{
				// Unrecognized ancillary chunk
				chunk = new UnknownChunk(header, dataIn);
			}
			else
			{
				// Skipping the chunk
				chunk = null;
			}
			// This is null for an unknown ancillary chunk that is not safe to copy, so callers
			// must handle null.
			return chunk;
		}
		catch(EOFException eof)
		{
			// A stream cut short in the type, data or CRC is reported as a parse error.
			throw new ChunkParseException("Unexpected end of stream");
		}
	}
	
	/** Writes a <code>Chunk</code> to the stream */
	public static void writeChunk(Chunk chunk, DataOutputStream out)
	throws IOException
	{
		
		crc.reset();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The data is buffered first because its length has to be written before it.
		chunk.writeData(new DataOutputStream(bytes));
		byte[] data = bytes.toByteArray();
		bytes.close();
		
		byte[] chunkTypeBytes = chunk.type.getBytes();
		// The type must encode to exactly four bytes, or the framing and the CRC would no longer
		// match what a reader expects.
		if (chunkTypeBytes.length != 4)
		{
			throw new IllegalStateException("Default platform encoding is not ISO-8859-1, report the author");
		}
		crc.update(chunkTypeBytes);
		crc.update(data);
		
		out.writeInt(data.length);
		out.write(chunkTypeBytes);
		out.write(data);
		// The CRC value is cast down to its low 32 bits.
		out.writeInt((int)crc.getValue());
		
	}
	
}
