import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents tRNS chunk.
 * <p/>
 * Transparency data is stored "as is" and is decoded on request, either as an array of byte entries
 * or as a single sample value for direct colour images
 */
public final class TransparencyChunk extends RawChunk {

    /**
     * read from PNG stream
     */
    TransparencyChunk(ChunkHeader header, DataInputStream in) throws PngFormatException, ChunkParseException,
            IOException {
        super(header, in);
    }

    /**
     * Constructor for writing from integer array
     */
    public TransparencyChunk(int[] alphas, int offset, int length) {
        // Stores the low byte of each of length values starting at offset. alphas.length is only a
        // capacity hint.
        super("tRNS");
        ByteArrayOutputStream byteout = new ByteArrayOutputStream(alphas.length);
        for (int i = 0; i < length; i++)
            byteout.write(alphas[offset++]);
        data = byteout.toByteArray();
    }

    /**
     * Reads the content of transparency data chunk to integer array, one byte per entry
     */
    public final int[] toIntArray() {
        // One entry per stored byte, each 0 to 255.
        int[] entries = new int[data.length];
        try {
            DataInputStream in = openStream();
            for (int i = 0; i < entries.length; i++)
                entries[i] = in.read();
            in.close();
        } catch (IOException e) {
            System.err.println("Error while reading ByteArrayInputStream");
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Gaets the transparency entry for a non-indexed image (first -- for grayscale, three -- for colour)
     */
    public final long readSampleValue(PngImage pngimage) throws ChunkParseException {
        // Grayscale reads one 2-byte value. RGB reads three and packs them by bytes per sample.
        long l = 0;
        try {
            DataInputStream in = openStream();
            switch (pngimage.getColorType()) {
                case 0: // grayscale, 8- or 16-bit samples
                    checkLength(2);
                    l = in.readUnsignedShort();
                    break;

                case 2: // RGB, 8- or 16-bit samples
                    checkLength(6);
                    long red, green, blue;
                    red = in.readUnsignedShort();
                    green = in.readUnsignedShort();
                    blue = in.readUnsignedShort();

                    int bytesPerSample = pngimage.getBitDepth() / 8;
                    // With 8-bit depth this is red<<16 | green<<8 | blue. With 16-bit depth it is
                    // red<<32 | green<<16 | blue, which fits in a long.
                    l = (red << (bytesPerSample << 4)) | (green << (bytesPerSample << 3)) | blue;
                    break;

                case 3: // should never go here
                    throw new IllegalStateException("This method shouldn't be called for images with palette");

                default:
                    throw new IllegalArgumentException("This method is unappropirate for an image with colour type " +
                            pngimage.getColorType());
            }
            in.close();
        } catch (IOException e) {
            System.err.println("Error while reading ByteArrayInputStream");
            e.printStackTrace();
            return l;
        }
        return l;
    }

}
