/*
 * Holds the zlib-compressed pixel data of an IDAT chunk. One constructor takes bytes read from a
 * PNG stream through RawChunk. The other deflates a raw byte array into the data field. unpackData
 * inflates the stored bytes back into a new array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ImageDataChunk extends RawChunk {

    /**
     * read from file
     */
    ImageDataChunk(ChunkHeader chunkheader, DataInputStream datainputstream) throws PngFormatException,
            ChunkParseException, IOException {
        super(chunkheader, datainputstream);
    }

    /**
     * Constructor writing from byte array
     */
    public ImageDataChunk(byte[] rawData) {
        super("IDAT");
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(rawData);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try {
            // Level 9 is the strongest deflate setting. An IOException here is only logged, and
            // data is still taken from whatever the output buffer holds.
            ZlibStream.deflate(9, bytearrayinputstream, bytearrayoutputstream);
        } catch (IOException e) {
            System.err.println("IO exception while packing zlib stream in IDAT chunk");
            e.printStackTrace();
        }
        data = bytearrayoutputstream.toByteArray();
    }

    /**
     * Unpacks compressed data stored in IDAT chunk and creates a temporary reference to (possibly big) byte array.
     */
    public final byte[] unpackData() throws ChunkParseException {
        // The stream reads the compressed bytes held in data, so each call inflates them again and
        // returns a separate array.
        DataInputStream datainputstream = this.openStream();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try {
            ZlibStream.inflate(datainputstream, bytearrayoutputstream);
        } catch (IOException e) {
            System.err.println("IO exception while unpacking zlib stream in IDAT chunk");
            e.printStackTrace();
            // Both failure kinds are reported as ChunkParseException, so callers handle a single
            // exception type.
            throw new ChunkParseException("Compressed data can't be unpacked, reason: " + e);
        } catch (DecodeException e) {
            throw new ChunkParseException("Compressed data can't be unpacked, reason: " + e.getMessage());
        }
        return bytearrayoutputstream.toByteArray();
    }
}
