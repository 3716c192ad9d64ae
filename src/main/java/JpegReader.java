import java.io.IOException;
import java.io.InputStream;

/**
 * Baseline JPEG decoder front end: reads the markers, decodes the Huffman coded
 * blocks and hands each MCU to one BlockEncoder per component, which writes the
 * component as a temporary file of 8x8 pixel blocks (YCbCr, subsampled as in the file).
 */
public final class JpegReader {

    /**
     * Files of the last decoded image
     */
    private static IndexedStrings lastImage;

    /**
     * Source stream, MSB first with 0xFF00 unstuffing
     */
    private MarkerBitStream in;

    /**
     * Source path, for messages
     */
    private String path;

    /**
     * Tables by their id 0..3; quantization tables in zigzag order
     */
    private int[][] quantTables = new int[4][];
    private HuffmanCodes[] dcTables = new HuffmanCodes[4];
    private HuffmanCodes[] acTables = new HuffmanCodes[4];

    /**
     * Frame header: image size, and per component its id, sampling factors and tables
     */
    int width;
    int height;
    private int componentCount;
    private int[] componentIds;
    private int[] hSampling;
    private int[] vSampling;
    private int[] quantIndex;
    private int[] dcIndex;
    private int[] acIndex;
    private int hMax, vMax;

    /**
     * MCUs between restart markers, 0 for none
     */
    private int restartInterval;

    /**
     * Frame component index of each scan component, in scan order
     */
    private int[] scanOrder;

    /**
     * DC predictions of the components
     */
    private int[] predictions;

    JpegReader(InputStream input, String path) {
        this.in = new MarkerBitStream(new ReadAheadInputStream(input, 8192));
        this.path = path;
    }

    /**
     * Decodes a baseline JPEG image into three temporary files in the given folder
     * (Y, Cb and Cr, flat chroma for a grayscale image); <code>lastImage()</code> then
     * returns their names.
     *
     * @param input          the JPEG stream
     * @param srcPath        path of the image
     * @param tempFolderUrl  folder URL for the temporary files
     * @throws IOException if an I/O error occurs
     * @throws LoadException if the stream is no JPEG image this decoder can read
     */
    public static void decode(InputStream input, String srcPath, String tempFolderUrl) throws IOException, LoadException {
        JpegReader reader = new JpegReader(input, srcPath);
        reader.readHeaders();

        String[] paths = new String[3];
        BlockEncoder[] outputs = new BlockEncoder[3];
        try {
            for (int c = 0; c < outputs.length; c++) {
                paths[c] = new StringBuffer().append(tempFolderUrl).append("JPEG").append("cmp").append(c + 1)
                        .append(".").append("yccc").toString();
                // a grayscale image gives chroma files laid out as its luma
                int frameIndex = c < reader.componentCount ? c : 0;
                outputs[c] = new BlockEncoder(c + 1, reader.width, reader.height,
                        reader.hSampling[frameIndex], reader.vSampling[frameIndex], reader.hMax, reader.vMax,
                        reader.restartInterval, FileUtils.createFile(paths[c]));
            }
            reader.readImage(outputs);
        } finally {
            for (int c = 0; c < outputs.length; c++) {
                if (outputs[c] != null) {
                    outputs[c].close();
                }
            }
        }
        lastImage = new IndexedStrings(1, paths);
    }

    /**
     * @return the files of the last decoded image, tiled YCbCr
     */
    public static IndexedStrings lastImage() {
        return lastImage;
    }

    /**
     * Reads the markers from SOI up to and including the scan header.
     *
     * @throws IOException if an I/O error occurs
     * @throws LoadException if the stream is no baseline JPEG image
     */
    void readHeaders() throws IOException, LoadException {
        if (readByte() != 0xFF || readByte() != 0xD8) {
            throw new LoadException("Not a JPEG file: " + path);
        }
        while (true) {
            int marker = nextMarker();
            switch (marker) {
                case 0xDB:
                    readQuantTables();
                    break;
                case 0xC4:
                    readHuffmanTables();
                    break;
                case 0xC0:
                case 0xC1:
                    readFrame();
                    break;
                case 0xC2: case 0xC3: case 0xC5: case 0xC6: case 0xC7:
                case 0xC9: case 0xCA: case 0xCB: case 0xCD: case 0xCE: case 0xCF:
                    throw new LoadException("Unsupported JPEG (progressive, lossless or arithmetic coded): " + path);
                case 0xDD:
                    readShort();
                    restartInterval = readShort();
                    break;
                case 0xDA:
                    readScanHeader();
                    return;
                case 0xD9:
                    throw new LoadException("No image data: " + path);
                case 0x01: case 0xD0: case 0xD1: case 0xD2: case 0xD3:
                case 0xD4: case 0xD5: case 0xD6: case 0xD7: case 0xD8:
                    // markers without a segment
                    break;
                default:
                    // APPn, COM and the others: skip the segment
                    for (int n = readShort() - 2; n > 0; n--) {
                        readByte();
                    }
                    break;
            }
        }
    }

    /**
     * DQT: one or more tables of 8 or 16 bit values in zigzag order
     */
    private void readQuantTables() throws IOException, LoadException {
        int length = readShort() - 2;
        while (length > 0) {
            int pqtq = readByte();
            int precision = pqtq >> 4;
            if ((pqtq & 15) > 3 || precision > 1) {
                throw new LoadException("Bad quantization table: " + path);
            }
            int[] table = new int[64];
            for (int i = 0; i < table.length; i++) {
                table[i] = precision == 0 ? readByte() : readShort();
            }
            quantTables[pqtq & 15] = table;
            length -= 1 + 64 * (precision + 1);
        }
    }

    /**
     * DHT: one or more tables, counts of codes of each length then the symbols
     */
    private void readHuffmanTables() throws IOException, LoadException {
        int length = readShort() - 2;
        while (length > 0) {
            int tcth = readByte();
            if ((tcth & 15) > 3 || (tcth >> 4) > 1) {
                throw new LoadException("Bad Huffman table: " + path);
            }
            int[] counts = new int[16];
            int total = 0;
            for (int i = 0; i < counts.length; i++) {
                counts[i] = readByte();
                total += counts[i];
            }
            int[] spec = new int[16 + total];
            System.arraycopy(counts, 0, spec, 0, counts.length);
            for (int i = 16; i < spec.length; i++) {
                spec[i] = readByte();
            }
            if ((tcth >> 4) == 0) {
                dcTables[tcth & 15] = new HuffmanCodes(spec);
            } else {
                acTables[tcth & 15] = new HuffmanCodes(spec);
            }
            length -= 17 + total;
        }
    }

    /**
     * SOF0/SOF1: 8 bit samples, one or three components
     */
    private void readFrame() throws IOException, LoadException {
        readShort();
        if (readByte() != 8) {
            throw new LoadException("Unsupported sample precision: " + path);
        }
        height = readShort();
        width = readShort();
        componentCount = readByte();
        if (width == 0 || height == 0 || (componentCount != 1 && componentCount != 3)) {
            throw new LoadException("Unsupported JPEG frame: " + path);
        }
        componentIds = new int[componentCount];
        hSampling = new int[componentCount];
        vSampling = new int[componentCount];
        quantIndex = new int[componentCount];
        dcIndex = new int[componentCount];
        acIndex = new int[componentCount];
        hMax = vMax = 1;
        for (int c = 0; c < componentCount; c++) {
            componentIds[c] = readByte();
            int hv = readByte();
            hSampling[c] = hv >> 4;
            vSampling[c] = hv & 15;
            quantIndex[c] = readByte();
            if (hSampling[c] < 1 || hSampling[c] > 4 || vSampling[c] < 1 || vSampling[c] > 4 || quantIndex[c] > 3) {
                throw new LoadException("Bad JPEG frame: " + path);
            }
            hMax = Math.max(hMax, hSampling[c]);
            vMax = Math.max(vMax, vSampling[c]);
        }
        if (componentCount == 1) {
            // a single component is never interleaved: one block is one MCU
            hSampling[0] = vSampling[0] = hMax = vMax = 1;
        }
        for (int c = 0; c < componentCount; c++) {
            if (hMax % hSampling[c] != 0 || vMax % vSampling[c] != 0) {
                throw new LoadException("Unsupported sampling factors: " + path);
            }
        }
    }

    /**
     * SOS: all the components of the frame in one scan
     */
    private void readScanHeader() throws IOException, LoadException {
        readShort();
        int count = readByte();
        if (componentIds == null || count != componentCount) {
            throw new LoadException("Unsupported JPEG scan: " + path);
        }
        scanOrder = new int[count];
        for (int i = 0; i < count; i++) {
            int id = readByte();
            int c = 0;
            while (c < componentCount && componentIds[c] != id) {
                c++;
            }
            int tables = readByte();
            if (c == componentCount || quantTables[quantIndex[c]] == null
                    || (tables >> 4) > 3 || dcTables[tables >> 4] == null
                    || (tables & 15) > 3 || acTables[tables & 15] == null) {
                throw new LoadException("Bad JPEG scan: " + path);
            }
            dcIndex[c] = tables >> 4;
            acIndex[c] = tables & 15;
            scanOrder[i] = c;
        }
        // spectral selection and successive approximation, fixed in a baseline scan
        readByte();
        readByte();
        readByte();
    }

    /**
     * Decodes the MCUs of the scan and writes them out component by component.
     *
     * @param outputs Y, Cb and Cr files
     */
    private void readImage(BlockEncoder[] outputs) throws IOException, LoadException {
        int mcusX = (width + 8 * hMax - 1) / (8 * hMax);
        int mcusY = (height + 8 * vMax - 1) / (8 * vMax);
        int[][][] blocks = new int[outputs.length][][];
        for (int c = 0; c < blocks.length; c++) {
            // the flat chroma of a grayscale image takes one block per MCU
            blocks[c] = new int[c < componentCount ? hSampling[c] * vSampling[c] : 1][64];
        }
        predictions = new int[componentCount];

        for (int mcu = 0; mcu < mcusX * mcusY; mcu++) {
            if (restartInterval > 0 && mcu > 0 && mcu % restartInterval == 0) {
                readRestart();
            }
            for (int i = 0; i < scanOrder.length; i++) {
                int c = scanOrder[i];
                for (int b = 0; b < blocks[c].length; b++) {
                    readBlock(blocks[c][b], c);
                }
            }
            for (int c = 0; c < outputs.length; c++) {
                // BlockEncoder takes the luma's table from entry 0, the chroma's from entry 1 (any
                // table for the zeros of a flat chroma)
                QuantizationTables.tables[c == 0 ? 0 : 1] = quantTables[quantIndex[c < componentCount ? c : 0]];
                outputs[c].writeBlocks(blocks[c]);
            }
        }
    }

    /**
     * Decodes one block: the DC difference to the prediction, then the AC coefficients
     * as runs of zeros and sizes (ITU T.81 F.2.2).
     *
     * @param zz destination, in zigzag order
     * @param c  frame component index
     */
    private void readBlock(int[] zz, int c) throws IOException, LoadException {
        for (int i = 0; i < zz.length; i++) {
            zz[i] = 0;
        }
        int size = dcTables[dcIndex[c]].decode(in);
        if (size != 0) {
            predictions[c] += extend(in.readBits(size), size);
        }
        zz[0] = predictions[c];

        HuffmanCodes ac = acTables[acIndex[c]];
        int k = 1;
        while (k < 64) {
            int runSize = ac.decode(in);
            size = runSize & 15;
            if (size == 0) {
                if (runSize != 0xF0) {
                    break; // end of block
                }
                k += 16;
            } else {
                k += runSize >> 4;
                if (k > 63) {
                    throw new LoadException("Bad JPEG data: " + path);
                }
                zz[k++] = extend(in.readBits(size), size);
            }
        }
    }

    /**
     * Value of <code>size</code> magnitude bits: the low half of the range stands for negative values.
     */
    private static int extend(int bits, int size) {
        return bits < (1 << (size - 1)) ? bits - (1 << size) + 1 : bits;
    }

    /**
     * Ends a restart interval: drops the padding bits, reads the RSTn marker and resets
     * the DC predictions.
     */
    private void readRestart() throws IOException, LoadException {
        in.alignToByte();
        int marker = readByte();
        while (marker == 0xFF) {
            marker = readByte();
        }
        if (marker < 0xD0 || marker > 0xD7) {
            throw new LoadException("Restart marker expected: " + path);
        }
        for (int c = 0; c < predictions.length; c++) {
            predictions[c] = 0;
        }
    }

    /**
     * Skips to the next marker and returns its code.
     */
    private int nextMarker() throws IOException, LoadException {
        int b;
        do {
            while (readByte() != 0xFF) {
                // not a marker, skip
            }
            b = readByte();
            while (b == 0xFF) {
                b = readByte();
            }
        } while (b == 0);
        return b;
    }

    private int readByte() throws IOException, LoadException {
        int b = in.read();
        if (b == -1) {
            throw new LoadException("Unexpected end of file: " + path);
        }
        return b;
    }

    private int readShort() throws IOException, LoadException {
        return readByte() << 8 | readByte();
    }
}
