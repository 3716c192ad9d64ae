/*
 * Reads and writes zTXt chunk data: the keyword, a compression method byte that must be 0, then
 * the zlib-compressed text, kept in the inherited keyword and value fields. readData and writeData
 * mirror each other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Compressed text chunk (zTXt): keyword, compression method 0 and zlib compressed text
 */
public final class CompressedTextChunk extends MetadataChunk {

    /**
     * read from file
     */
    CompressedTextChunk(ChunkHeader chunkheader, DataInputStream datainputstream) throws PngFormatException,
            ChunkParseException, IOException {
        super(chunkheader, datainputstream);
    }

    final void readData(DataInputStream in) throws ChunkParseException, IOException {
        keyword = StringUtil.readString(in);
        // Any method byte other than 0 is refused before inflating anything.
        if (in.read() != 0) throw new ChunkParseException("zTXt chunk uses unknown compression method");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Inflates the rest of the chunk data; a DecodeException is rethrown as
            // ChunkParseException.
            ZlibStream.inflate(in, baos);
        } catch (DecodeException ex) {
            throw new ChunkParseException("Zlib stream can't be unpacked, reason: " + ex);
        }
        value = new String(baos.toByteArray());
    }

    final void writeData(DataOutputStream out) throws IOException {
        StringUtil.writeString(keyword, out);
        // Compression method
        out.write(0);
        // Compresses at level 9, with the text turned into bytes in the platform default encoding,
        // the same one readData uses to decode.
        ZlibStream.deflate(9, new ByteArrayInputStream(value.getBytes()), out);
    }
}
