/*
 * Reads and writes a PNG PLTE chunk as an array of opaque ARGB colours, three bytes per entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PaletteChunk extends Chunk {

    public int[] palette;

    PaletteChunk(ChunkHeader header, DataInputStream input)
            throws PngFormatException, ChunkParseException, IOException {
        super(header, input);
    }

    public PaletteChunk(int[] palette) {
        super("PLTE");
        this.palette = palette;
    }

    final void readData(DataInputStream input) throws ChunkParseException, IOException {
        byte[] buffer = new byte[3];
        Vector items = new Vector();
        // Reads at most 256 three-byte entries and stops quietly at end of data; a read returning
        // any count other than 3 or -1 is rejected.
        for(int i = 0;i < 256;i++){

            switch(input.read(buffer)) {
                case -1:
                    break;
                case 3:
                    // Stored with alpha 0xFF, so bytes 10, 20, 30 become 0xFF0A141E.
                    int value = 0xff000000 | ((0xff & buffer[0]) << 16) | ((0xff & buffer[1]) << 8) | (0xff & buffer[2]);
                    items.addElement(new Integer(value));
                    continue;
                default:
                    throw new ChunkParseException("Invalid palette data");
            }
            break;
        }
        palette = new int[items.size()];
        for (int i = 0; i < palette.length; i++)
            palette[i] = ((Integer) items.elementAt(i)).intValue();
    }

    final void writeData(DataOutputStream output) throws IOException {
        for (int i = 0; i < palette.length; i++) {
            int value = palette[i];
            // Only RGB is written; the alpha byte is dropped.
            output.write(value >>> 16 & 255);
            output.write(value >>> 8 & 255);
            output.write(value & 255);
        }
    }

}
