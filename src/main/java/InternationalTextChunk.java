/*
 * Reads and writes a text chunk made of a keyword, a compression flag, a method byte, a language
 * tag, a translated keyword and a UTF-8 value that may be zlib-compressed. readData parses these
 * fields in stream order and inflates the rest of the data when the flag is set. writeData emits
 * the same layout, deflating at level 9. hashCode covers the tag, translated keyword and flag, and
 * equals also defers to the parent's equality.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * International (UTF8) text chunk
 */
public final class InternationalTextChunk extends MetadataChunk {
    private String languageTag;
    private String translatedKeyword;
    private boolean compressed;


    /**
     * Reads the chunk from the stream
     *
     * @param header chunk header
     * @param in     stream to read the chunk from
     */
    InternationalTextChunk(ChunkHeader header, DataInputStream in)
            throws PngFormatException, ChunkParseException, IOException {
        super(header, in);
    }

    final void readData(DataInputStream in)
            throws ChunkParseException, IOException {
        // Caption is the same as in the tEXt chunk
        super.keyword = StringUtil.readString(in);
        // Compression flag
        compressed = in.read() != 0;
        // Compression method
        if (compressed) {
            // When compressed, only method 0 is accepted; any other value aborts parsing.
            if (in.read() != 0) throw new ChunkParseException("zTXt chunk uses unknown compression method");
        } else {
            // Uncompressed chunks still carry a method byte, which is skipped unread.
            in.skip(1);
        }
        // Language tag
        languageTag = StringUtil.readString(in);
        // Translated keyword
        StreamCharReader reader = new StreamCharReader(in);
        StringBuffer sb = new StringBuffer();
        int ch;
        // The loop ends on a value of zero or below, so the terminator is consumed but not stored.
        while ((ch = reader.read()) > 0) {
            sb.append((char) ch);
        }
        translatedKeyword = sb.toString();

        // The value is read straight from the chunk stream unless decompression below replaces it.
        DataInputStream readStream = in;
        
        if (compressed) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Inflates all the remaining compressed data into memory; a decode failure is
                // reported as a ChunkParseException.
                ZlibStream.inflate(in, baos);
            } catch (DecodeException ex) {
                throw new ChunkParseException("Zlib stream can't be unpacked, reason: " + ex);
            }
            readStream = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
        }


        // available() is taken as the full length of the remaining value, which is then read in
        // one call.
        byte[] array = new byte[readStream.available()];
        readStream.readFully(array);
        value = new String(array, "UTF8");
    }

    final void writeData(DataOutputStream out) throws IOException {

        // Caption is the same as in the tEXt chunk
        StringUtil.writeString(super.keyword, out);

        // Flag byte, then a method byte of zero, mirroring the layout readData expects.
        out.write(compressed ? 0x01 : 0x00);

        // Compression method
        out.write(0x00);

        // Language tag
        StringUtil.writeString(languageTag, out);

        // Translated keyword
        Utf8Writer writer = new Utf8Writer(out);
        writer.write(translatedKeyword.toCharArray());
        // A zero terminates the translated keyword, matching the read loop in readData.
        writer.write(0);


        // The value is encoded to UTF-8 in memory first, so it can be deflated or copied as one
        // block.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Utf8Writer imwriter = new Utf8Writer(baos);
        imwriter.write(value.toCharArray());

        if (compressed) {
            ZlibStream.deflate(9, new ByteArrayInputStream(baos.toByteArray()), out);
        } else {
            // Variant, when the message is not compressed
            out.write(baos.toByteArray());
        }

    }

    public final int hashCode() {
        int hash = 5;
        hash = 73 * hash + (this.languageTag != null ? this.languageTag.hashCode() : 0);
        hash = 73 * hash + (this.translatedKeyword != null ? this.translatedKeyword.hashCode() : 0);
        hash = 73 * hash + (this.compressed ? 1 : 0);
        return hash;
    }

    public final boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InternationalTextChunk other = (InternationalTextChunk) obj;
        // Parent fields are compared first, then the fields of this class.
        if (!super.equals(other)) {
            return false;
        }
        if ((this.languageTag == null) ? (other.languageTag != null) : !this.languageTag.equals(other.languageTag)) {
            return false;
        }
        if ((this.translatedKeyword == null) ? (other.translatedKeyword != null) : !this.translatedKeyword.equals(other.translatedKeyword)) {
            return false;
        }
        if (this.compressed != other.compressed) {
            return false;
        }
        
        return true;
    }
}
