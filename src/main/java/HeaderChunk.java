/*
 * Reads, writes and checks the PNG IHDR header: width, height, bit depth, colour type,
 * compression, filter and interlace method. readData and the building constructor both call
 * validate, so a header they produce has passed the PNG rules checked there.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HeaderChunk extends Chunk {

    private int width;
    private int height;
    private int bitDepth;
    private int colorType;
    private int compression;
    private int filter;
    private int interlace;
    /**
     * Allowed bit depths by colour type: row 0 for greyscale, row 1 for palette, row 2 for colour
     * types 2, 4 and 6.
     */
    private static final byte validBitDepths[][] = {
        {
            1, 2, 4, 8, 16
        }, {
            1, 2, 4, 8
        }, {
            8, 16
        }
    };

    HeaderChunk(ChunkHeader header, DataInputStream input)
            throws PngFormatException, ChunkParseException, IOException {
        super(header, input);
    }

    /**
     * Always uses bit depth 8, so colour types 0, 2, 3, 4 and 6 pass. Any other type makes
     * validate throw, and the error is rethrown as IllegalArgumentException.
     */
    public HeaderChunk(int width, int height, int colorType, boolean interlaced) {
        super("IHDR");
        this.width = width;
        this.height = height;
        this.bitDepth = 8;
        this.colorType = colorType;
        compression = 0;
        filter = 0;
        this.interlace = interlaced ? 1 : 0;
        try {
            validate();
        }
        catch (PngFormatException e) {
            throw new IllegalArgumentException("PNG header is created with bad arguments: " + e.getMessage());
        }
    }

    final void readData(DataInputStream input)
            throws PngFormatException, IOException {
        // Width and height are big-endian 4-byte ints. read() returns -1 at the end of data, and
        // validate rejects that value in whichever field it lands.
        width = input.readInt();
        height = input.readInt();
        bitDepth = input.read();
        colorType = input.read();
        compression = input.read();
        filter = input.read();
        interlace = input.read();
        validate();
    }

    final void writeData(DataOutputStream output)
            throws IOException {
        output.writeInt(width);
        output.writeInt(height);
        output.write(bitDepth);
        output.write(colorType);
        output.write(compression);
        output.write(filter);
        output.write(interlace);
    }

    private void validate()
            throws PngFormatException {
        byte allowedDepths[];
        // Colour types 1 and 5, and any other unlisted value, fall through to the exception.
        switch (colorType) {
            case 2:
            case 4:
            case 6:
                allowedDepths = validBitDepths[2];
                break;

            case 0:
                allowedDepths = validBitDepths[0];
                break;

            case 3:
                allowedDepths = validBitDepths[1];
                break;
            case 1:
            case 5:
            default:
                throw new PngFormatException("Unknown colour type: " + colorType);
        }
        // bitDepth is cast to byte for the lookup in the row chosen above.
        if (!FileTypeDetector.contains((byte) bitDepth, allowedDepths))
            throw new PngFormatException((new StringBuffer()).append("Bit depth ").append(bitDepth).append(" is not allowed in such image type").toString());
        if (compression != 0)
            throw new PngFormatException((new StringBuffer()).append("Unknown comppression method: ").append(compression).toString());
        if (filter != 0)
            throw new PngFormatException((new StringBuffer()).append("Unknown filtering method: ").append(filter).toString());
        if (interlace != 0 && interlace != 1)
            throw new PngFormatException((new StringBuffer()).append("Unkknown interlace method: ").append(interlace).toString());
        else
            return;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getBitDepth() {
        return bitDepth;
    }

    public final int getColorType() {
        return colorType;
    }

    public final int getInterlace() {
        return interlace;
    }

}
