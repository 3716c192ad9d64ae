/*
 * A tEXt chunk that pairs a keyword with a text value. The writing constructor checks both strings
 * before storing them. readData and writeData convert between the two strings and the chunk bytes,
 * with the text in ISO-8859-1.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextChunk extends MetadataChunk {

    /**
     * read from file
     */
    TextChunk(ChunkHeader chunkheader, DataInputStream datainputstream) throws PngFormatException,
            ChunkParseException, IOException {
        super(chunkheader, datainputstream);
    }

    /**
     * main constructor used to write text chunk
     */
    public TextChunk(String keyword, String text) {
        super("tEXt");
        // A keyword must be 1 to 79 characters long.
        if (keyword.length() > 79) throw new IllegalArgumentException("Too long keyword");
        if (keyword.equals("")) throw new IllegalArgumentException("Keyword is empty");
        validateChars(keyword);
        validateChars(text);

        this.keyword = keyword;
        value = text;
    }

    /**
     * Checkes if there are only valid characters in keyword or text
     */
    private static void validateChars(String s) {
        int i = s.length();
        for (int j = 0; j < i; j++) {
            char c = s.charAt(j);

            // Allowed are newline, printable ASCII 32..126 and Latin-1 161..255. Tab (9), 127 and
            // 160 are rejected.
            if (c != '\n' && (c < ' ' || c > '~') && (c < 161 || c > 255))
                throw new IllegalArgumentException("String contains unallowed characters");
        }
    }

    final void readData(DataInputStream datainputstream) throws ChunkParseException, IOException {
        keyword = StringUtil.readString(datainputstream);
        // The text is every byte that remains after the keyword. ISO-8859-1 maps each byte to
        // exactly one char.
        byte[] bytes = new byte[datainputstream.available()];
        datainputstream.readFully(bytes);
        value = new String(bytes, "ISO-8859-1");
    }

    final void writeData(DataOutputStream dataoutputstream) throws IOException {
        StringUtil.writeString(keyword, dataoutputstream);
        dataoutputstream.write(value.getBytes("ISO-8859-1"));
    }
}
