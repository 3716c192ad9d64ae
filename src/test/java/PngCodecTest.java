/*
 * Checks the PNG codec against ImageIO in both directions and ZlibStream against java.util.zip.
 * PngImage objects go through PngWriter (the write helper) into ImageIO, and ImageIO's writer
 * makes files that PngReader must decode to the same ARGB. IHDR fields are read at fixed offsets:
 * 8 signature bytes, then length and type (8), width and height (8), so bit depth sits at 24,
 * color type at 25 and interlace at 28. The other tests cover metadata merging, corrupt and slowly
 * delivered streams, and a hand-built dynamic-Huffman block; every Random is seeded, so each run
 * sees the same data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * PNG and zlib codec: files we write are read by ImageIO with the right pixels, files ImageIO writes are read
 * by PngReader, metadata survives merge, corrupt streams are refused, our zlib matches java.util.zip.
 */
public class PngCodecTest {

    /**
     * Name of the native metadata format of ImageIO's PNG plugin, used both to merge nodes in and
     * to read the tree back.
     */
    private static final String FORMAT = "javax_imageio_png_1.0";

    /** Every color type, filter and interlace, odd sizes (partial Adam7 passes), checked against ImageIO */
    @Test
    public void writtenImagesDecodeInImageIO() throws Exception {
        // A fixed seed keeps the pixels the same on every run, so a failing position can be
        // reproduced.
        Random random = new Random(7);
        int width = 13, height = 11;
        int[] colors = new int[width * height];
        int[] few = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0x10ffffff, 0xff808080 };
        for (int type = 0; type <= 6; type++) {
            // PNG defines no color types 1 or 5, so only 0, 2, 3, 4 and 6 are exercised.
            if (type == 1 || type == 5) continue;
            for (int i = 0; i < colors.length; i++) {
                // The palette case draws from five colors only, so a palette always fits; the
                // fourth has alpha 0x10.
                colors[i] = type == 3 ? few[random.nextInt(few.length)] : random.nextInt();
            }
            for (int filter = 0; filter <= 4; filter++) {
                for (int interlace = 0; interlace < 2; interlace++) {
                    String what = "type " + type + " filter " + filter + " interlace " + interlace;
                    // The filter value 4 takes the constructor without a filter argument; 0 to 3
                    // pass the filter explicitly along with a null last argument.
                    PngImage png = filter == 4
                        ? new PngImage(colors, width, height, type, interlace == 1)
                        : new PngImage(colors, width, height, type, filter, interlace == 1, null);
                    byte[] file = write(png);
                    assertEquals(what, type, file[25]);
                    // For palette images the test expects the interlace byte to be 0 even when
                    // interlacing was asked for.
                    assertEquals(what, type == 3 ? 0 : interlace, file[28]);
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
                    Raster raster = image.getRaster();
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int c = colors[y * width + x];
                            // Expected grey is the rounded mean of red, green and blue; for
                            // 0xff102030 that is (16 + 32 + 48) / 3 = 32.
                            int grey = Math.round(((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) / 3f);
                            String at = what + " at " + x + "," + y;
                            switch (type) {
                            case 0:
                                assertEquals(at, grey, raster.getSample(x, y, 0));
                                break;
                            case 4:
                                assertEquals(at, grey, raster.getSample(x, y, 0));
                                // Gray-with-alpha keeps the alpha byte as band 1 unchanged.
                                assertEquals(at, c >>> 24, raster.getSample(x, y, 1));
                                break;
                            case 2:
                                // Truecolor without alpha drops the alpha byte, so ImageIO reports
                                // every pixel as opaque.
                                assertEquals(at, c | 0xff000000, image.getRGB(x, y));
                                break;
                            case 3:
                                // Palette alpha below 128 is expected to read back as 0; e.g.
                                // 0x10ffffff (alpha 16) becomes 0, the opaque colors stay as they
                                // are.
                                assertEquals(at, c >>> 24 < 128 ? 0 : c, image.getRGB(x, y));
                                break;
                            default:
                                // Truecolor with alpha (type 6) must round-trip the full ARGB
                                // value.
                                assertEquals(at, c, image.getRGB(x, y));
                            }
                        }
                    }
                }
            }
        }
    }

    /** PNGs of each color type and low bit depths written by ImageIO (some interlaced) are read by PngReader */
    @Test
    public void readsImageIOFiles() throws Exception {
        Random random = new Random(3);
        int width = 13, height = 10;
        byte[] ramp = { 0, (byte) 0x55, (byte) 0xaa, (byte) 0xff };
        byte[] reds = new byte[16], greens = new byte[16], blues = new byte[16];
        random.nextBytes(reds);
        random.nextBytes(greens);
        random.nextBytes(blues);
        BufferedImage[] images = {
            new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY),
            new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(2, 4, ramp, ramp, ramp)),
            new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(4, 16, reds, greens, blues)),
            new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY),
            new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY),
            new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR),
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB),
            component(ColorSpace.CS_GRAY, true, DataBuffer.TYPE_BYTE, width, height),
            component(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_USHORT, width, height),
        };
        // color type and bit depth ImageIO writes for each
        int[][] kinds = { { 0, 1 }, { 0, 2 }, { 3, 4 }, { 0, 8 }, { 0, 16 }, { 2, 8 }, { 6, 8 }, { 4, 8 }, { 6, 16 } };
        for (int k = 0; k < images.length; k++) {
            BufferedImage image = images[k];
            WritableRaster raster = image.getRaster();
            // Bit depth is taken from band 0; every image here has equal sizes in all bands.
            int bits = image.getColorModel().getComponentSize(0);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    for (int band = 0; band < raster.getNumBands(); band++) {
                        // 16-bit samples are multiples of 257, which scale to 8 bits exactly
                        int sample = random.nextInt(1 << Math.min(bits, 8));
                        // With bits 16, a random byte s becomes s * 257, e.g. 0xab becomes 0xabab.
                        raster.setSample(x, y, band, bits == 16 ? sample * 257 : sample);
                    }
                }
            }
            // Even-indexed images are interlaced, so each color type appears both with and without
            // Adam7 across the list.
            boolean interlaced = k % 2 == 0;
            byte[] file = imageIOWrite(image, interlaced, null);
            String what = "image " + k;
            assertEquals(what, kinds[k][0], file[25]);
            // Offset 24 holds the bit depth and offset 25 the color type, matched against the
            // kinds table.
            assertEquals(what, kinds[k][1], file[24]);
            assertEquals(what, interlaced ? 1 : 0, file[28]);
            PngImage png = read(file);
            ImageInfo info = png.info();
            assertEquals(width, info.width);
            assertEquals(height, info.height);
            int[] pixels = png.decodePixels();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The expected value comes from the raw samples, not from getRGB, because
                    // ImageIO's gray conversion would not match a plain scale.
                    assertEquals(what + " at " + x + "," + y, expectedArgb(image, x, y), pixels[y * width + x]);
                }
            }
        }
    }

    /** tRNS color key of a 16-bit gray image above 32767 (unsigned) makes those pixels transparent */
    @Test
    public void greyTransparencyKeyIsUnsigned() throws Exception {
        BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_USHORT_GRAY);
        // Pixels 0 and 2 use 0xc0c0 (49344), which is negative if read as a signed short, so a
        // signed comparison would miss the key.
        image.getRaster().setSamples(0, 0, 3, 1, 0, new int[] { 0xc0c0, 0x4040, 0xc0c0 });
        IIOMetadataNode trns = new IIOMetadataNode("tRNS");
        IIOMetadataNode grey = new IIOMetadataNode("tRNS_Grayscale");
        grey.setAttribute("gray", String.valueOf(0xc0c0));
        trns.appendChild(grey);
        int[] pixels = read(imageIOWrite(image, false, new IIOMetadataNode[] { trns })).decodePixels();
        // The middle pixel 0x4040 scales to 0x40 at 8 bits and stays opaque; the keyed pixels
        // become fully transparent 0.
        assertArrayEquals(new int[] { 0, 0xff404040, 0 }, pixels);
    }

    /** Save as PNG from a PNG: text, time and safe-to-copy chunks survive merge, unsafe ones don't, pixels stay */
    @Test
    public void mergeKeepsMetadataOfTheOriginal() throws Exception {
        byte[] reds = { (byte) 200, 0, 0, 10 }, greens = { 0, (byte) 200, 0, 20 }, blues = { 0, 0, (byte) 200, 30 };
        // Palette entries 1 and 2 are fully transparent and entries 0 and 3 opaque, so the written
        // file carries a tRNS chunk.
        byte[] alphas = { (byte) 255, 0, 0, (byte) 255 };
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_INDEXED,
            new IndexColorModel(8, 4, reds, greens, blues, alphas));
        for (int i = 0; i < 35; i++) {
            // Indices cycle through i * 5 % 4: 0, 1, 2, 3, 0, ..., covering all four entries.
            image.getRaster().setSample(i % 7, i / 7, 0, i * 5 % 4);
        }
        IIOMetadataNode text = new IIOMetadataNode("tEXt");
        text.appendChild(node("tEXtEntry", new String[] { "keyword", "Software", "value", "ImageMorpher 0.9" }));
        text.appendChild(node("tEXtEntry", new String[] { "keyword", "Title", "value", "Red square" }));
        IIOMetadataNode ztxt = new IIOMetadataNode("zTXt");
        ztxt.appendChild(node("zTXtEntry",
            new String[] { "keyword", "Comment", "compressionMethod", "deflate", "text", "zipped words words words" }));
        IIOMetadataNode itxt = new IIOMetadataNode("iTXt");
        itxt.appendChild(node("iTXtEntry", new String[] { "keyword", "Author", "compressionFlag", "TRUE",
            "compressionMethod", "0", "languageTag", "el", "translatedKeyword", "Συγγραφέας", "text", "Όνομα" }));
        IIOMetadataNode time = node("tIME", new String[] { "year", "2009", "month", "7", "day", "14",
            "hour", "21", "minute", "5", "second", "30" });
        IIOMetadataNode phys = node("pHYs", new String[] { "pixelsPerUnitXAxis", "2835",
            "pixelsPerUnitYAxis", "2835", "unitSpecifier", "meter" });
        IIOMetadataNode gama = node("gAMA", new String[] { "value", "45455" });
        // Six native chunks are merged into ImageIO's default metadata; of these, only gAMA is
        // expected to be gone after the round trip.
        byte[] file = imageIOWrite(image, false, new IIOMetadataNode[] { text, ztxt, itxt, time, phys, gama });

        PngImage original = read(file);
        int[] pixels = original.decodePixels();
        // A fresh image with the decoded pixels and the original's color type (filter 2, not
        // interlaced); merge then copies metadata across from the original.
        PngImage png = new PngImage(pixels, 7, 5, original.getColorType(), 2, false, null);
        png.merge(original);
        ChunkList list = png.getTextChunks();
        MetadataChunk[] software = list.find("Software");
        assertEquals(1, software.length);
        assertEquals("ImageMorpher 0.9", software[0].value);
        // Removing the old Software entry and adding a new one puts it after Title, which is the
        // order asserted below.
        list.remove(software[0]);
        list.add(new TextChunk("Software", "ImageMorpher 1.0"));
        byte[] saved = write(png);

        IIOImage result = readWithMetadata(saved);
        BufferedImage back = (BufferedImage) result.getRenderedImage();
        for (int i = 0; i < pixels.length; i++) {
            // Pixels with alpha under 128 are expected back as 0, as in the palette case of the
            // first test.
            int expected = pixels[i] >>> 24 < 128 ? 0 : pixels[i];
            assertEquals("pixel " + i, expected, back.getRGB(i % 7, i / 7));
        }
        Node root = result.getMetadata().getAsTree(FORMAT);
        // Each expected string is "a=b " per element in tree order, built by the entries helper.
        assertEquals("Title=Red square Software=ImageMorpher 1.0 ", entries(root, "tEXtEntry", "keyword", "value"));
        assertEquals("Comment=zipped words words words ", entries(root, "zTXtEntry", "keyword", "text"));
        assertEquals("Author=Όνομα ", entries(root, "iTXtEntry", "keyword", "text"));
        assertEquals("Συγγραφέας=el ", entries(root, "iTXtEntry", "translatedKeyword", "languageTag"));
        assertEquals("2009=7 ", entries(root, "tIME", "year", "month"));
        assertEquals("2835=meter ", entries(root, "pHYs", "pixelsPerUnitXAxis", "unitSpecifier"));
        // gAMA has an uppercase fourth letter (unsafe to copy), so no gAMA element may remain
        // after the merge.
        assertEquals("", entries(root, "gAMA", "value", "value"));
    }

    /** A chunk whose CRC doesn't match and a stream that isn't PNG are refused */
    @Test
    public void refusesCorruptStreams() throws Exception {
        byte[] file = write(new PngImage(new int[] { 0xff123456, 0xff654321 }, 2, 1, 2, false));
        // A copy is corrupted so the intact file can be read at the end.
        byte[] corrupt = file.clone();
        corrupt[33 + 8] ^= 1; // first byte of the IDAT data, after IHDR (33 bytes with the signature)
        try {
            read(corrupt);
            fail("bad CRC accepted");
        } catch (ChecksumException expected) {
        }
        try {
            // Dropping the first byte shifts the 8-byte signature, so the reader must refuse
            // before reading any chunk.
            read(Arrays.copyOfRange(file, 1, file.length));
            fail("missing signature accepted");
        } catch (PngSignatureException expected) {
        }
        // The unmodified file still decodes, showing that both failures came from the edits alone.
        assertNotNull(read(file).decodePixels());
    }

    /** Streams from java.util.zip's Deflater (stored, fixed and dynamic blocks) inflate; ours inflate in Inflater */
    @Test(timeout = 60000)
    public void zlibMatchesJavaUtilZip() throws Exception {
        Random random = new Random(11);
        // a noisy 1-megapixel-sized picture (window slides, many blocks), a short text, noise and nothing
        byte[] big = new byte[3000000];
        for (int i = 0; i < big.length; i++) {
            // Half of each 3000-byte period is a slowly changing pattern and half is low-range
            // noise that drifts with i >> 12, giving both long matches and literals.
            big[i] = (byte) (i % 3000 < 1500 ? (i / 3000 + i % 7) : random.nextInt(8) + (i >> 12));
        }
        // random bytes whose last code leaves the decoder one byte into the zlib trailer
        byte[] noise = new byte[2000];
        new Random(64).nextBytes(noise);
        // Inputs are the large buffer, a short repetitive text, incompressible noise and an empty
        // array, the last checking header and trailer only.
        byte[][] inputs = { big, "hello hello hello, zlib".getBytes("UTF-8"), noise, new byte[0] };
        for (int k = 0; k < inputs.length; k++) {
            byte[] data = inputs[k];
            ByteArrayOutputStream zipped = null;
            // Step 9 runs only levels 0 (stored blocks) and 9 (compressed blocks); zipped keeps
            // the level-9 output for the size check below.
            for (int level = 0; level <= 9; level += 9) {
                Deflater deflater = new Deflater(level);
                deflater.setInput(data);
                deflater.finish();
                zipped = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (!deflater.finished()) {
                    zipped.write(buffer, 0, deflater.deflate(buffer));
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // inflate returns the Adler-32 it computed, compared with java.util.zip's own
                // Adler32 of the input.
                long checksum = ZlibStream.inflate(new ByteArrayInputStream(zipped.toByteArray()), out);
                assertArrayEquals("input " + k + " level " + level, data, out.toByteArray());
                Adler32 adler = new Adler32();
                adler.update(data);
                assertEquals(adler.getValue(), checksum);
            }
            long start = System.currentTimeMillis();
            ByteArrayOutputStream ours = new ByteArrayOutputStream();
            ZlibStream.deflate(9, new ByteArrayInputStream(data), ours);
            long took = System.currentTimeMillis() - start;
            // A 15-second bound on our level-9 deflate catches matching that slows badly on the 3
            // MB input.
            assertTrue("deflate took " + took + " ms", took < 15000);
            Inflater inflater = new Inflater();
            inflater.setInput(ours.toByteArray());
            // One spare byte makes surplus output visible as a longer length rather than being cut
            // off.
            byte[] out = new byte[data.length + 1];
            int length = 0;
            // Inflater returns 0 once it has finished or needs input, which ends the loop.
            for (int n; (n = inflater.inflate(out, length, out.length - length)) > 0;) {
                length += n;
            }
            assertTrue("input " + k + ": Inflater finished with the Adler-32 checked", inflater.finished());
            // Nothing may follow the Adler-32 trailer in our output.
            assertEquals(0, inflater.getRemaining());
            assertArrayEquals("input " + k, data, Arrays.copyOf(out, length));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            ZlibStream.inflate(new ByteArrayInputStream(ours.toByteArray()), back);
            assertArrayEquals("input " + k + " inflated by us", data, back.toByteArray());
            if (k == 0) {
                // Our level-9 output must be under 1.25 times Deflater's level-9 size, e.g. under
                // 125 KB if Deflater gives 100 KB.
                assertTrue("matches found: " + ours.size(), ours.size() < zipped.size() * 5 / 4);
            }
        }
    }

    /** A PNG, and zlib's stored blocks, read through a stream that hands out a few bytes at a time */
    @Test
    public void readsStreamsThatHandOutFewBytes() throws Exception {
        int[] pixels = { 0xff123456, 0xff654321 };
        byte[] file = write(new PngImage(pixels, 2, 1, 2, false));
        // TestFiles.trickle supplies the stream named in this test's comment, so reads must loop
        // until they have all the bytes they need.
        assertArrayEquals(pixels, PngReader.read(new DataInputStream(TestFiles.trickle(file)), "file:///c:/test.png")
            .decodePixels());
        byte[] data = new byte[2000];
        new Random(5).nextBytes(data);
        // Level 0 makes Deflater write stored blocks, whose lengths are read directly from the
        // stream.
        Deflater deflater = new Deflater(0);
        deflater.setInput(data);
        deflater.finish();
        byte[] zipped = new byte[3000];
        // The 3000-byte buffer holds 2000 stored bytes plus headers; copyOf trims it to the count
        // deflate returned.
        zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZlibStream.inflate(TestFiles.trickle(zipped), out);
        assertArrayEquals(data, out.toByteArray());
    }

    /** Code lengths repeated (16) after a run of zeros (18) repeat the zero */
    @Test
    public void codeLengthRepeatAfterZerosRepeatsZero() throws Exception {
        StringBuffer bits = new StringBuffer();
        bits(bits, 1, 1); // last block
        bits(bits, 2, 2); // dynamic codes
        bits(bits, 0, 5); // 257 literal/length codes
        bits(bits, 1, 5); // 2 distance codes
        // HCLEN is stored minus 4, so 14 gives 18 code length codes.
        bits(bits, 14, 4); // 18 code length codes, for 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2 14 1
        // Lengths follow the order in the comment above: 16, 18, 0 and 1 get length 2 and all
        // others 0, so canonically 0 = 00, 1 = 01, 16 = 10, 18 = 11.
        int[] lengths = { 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
        for (int i = 0; i < lengths.length; i++) {
            bits(bits, lengths[i], 3);
        }
        // with the codes 0 = 00, 1 = 01, 16 = 10, 18 = 11: 65 zeros, 'A' 1, 187 zeros, 16: three more zeros,
        // end of block 1, both distances 1
        bits.append("11");
        // Code 18 repeats zero 11 + n times with a 7-bit n, so 54 gives 65 zeros for literals 0 to
        // 64.
        bits(bits, 65 - 11, 7);
        bits.append("01").append("11");
        // 127 is the largest 7-bit count, 138 zeros; with the 49 below and the three from code 16,
        // literals 66 to 255 are zero (65 + 1 + 138 + 49 + 3 = 256).
        bits(bits, 138 - 11, 7);
        bits.append("11");
        bits(bits, 49 - 11, 7);
        bits.append("10");
        // Code 16 repeats the previous length 3 + n times; n = 0 gives three, and the previous
        // length is the zero from code 18.
        bits(bits, 0, 2);
        // Length 1 for end of block (256) and for both distance codes, giving 257 literal/length
        // plus 2 distance lengths as declared.
        bits.append("01").append("01").append("01");
        // With 'A' and 256 both of length 1, canonical order gives 'A' = 0 and end of block = 1,
        // so 0, 0, 0, 1 decodes to "AAA" then the end.
        bits.append("0001"); // "AAA" and the end of block
        // Two header bytes, the bits rounded up to whole bytes, and four bytes of Adler-32.
        byte[] zlib = new byte[2 + (bits.length() + 7) / 8 + 4];
        zlib[0] = 0x78;
        // 0x78 declares deflate with a 32K window; 0x7801 = 30721 = 31 * 991, so the header check
        // passes with no dictionary.
        zlib[1] = 0x01;
        for (int i = 0; i < bits.length(); i++) {
            // Deflate packs bits from the lowest bit of each byte upward, matching the order
            // bits() appends them.
            zlib[2 + i / 8] |= (bits.charAt(i) - '0') << (i % 8);
        }
        Adler32 adler = new Adler32();
        adler.update("AAA".getBytes("UTF-8"));
        for (int k = 0; k < 4; k++) {
            // The trailer stores Adler-32 big-endian, so the lowest byte goes last.
            zlib[zlib.length - 1 - k] = (byte) (adler.getValue() >> (8 * k));
        }
        Inflater inflater = new Inflater();
        inflater.setInput(zlib);
        // java.util.zip must accept the hand-built stream first, so a failure below points at
        // ZlibStream rather than at the test data.
        assertEquals("the test stream itself", 3, inflater.inflate(new byte[8]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZlibStream.inflate(new ByteArrayInputStream(zlib), out);
        assertEquals("AAA", out.toString("UTF-8"));
    }

    // ---- helpers ----

    /** Appends a value of that many bits, lowest bit first */
    private static void bits(StringBuffer bits, int value, int count) {
        for (int i = 0; i < count; i++) {
            // Bit i of value is appended at step i; e.g. value 6 with count 3 appends "011".
            bits.append(value >> i & 1);
        }
    }

    /**
     * Serializes through PngWriter into memory and returns the complete file bytes.
     */
    private static byte[] write(PngImage png) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PngWriter.writePng(png, new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * The URL string is only passed through as PngReader's second argument; the bytes come from
     * memory.
     */
    private static PngImage read(byte[] file) throws Exception {
        return PngReader.read(new DataInputStream(new ByteArrayInputStream(file)), "file:///c:/test.png");
    }

    private static IIOImage readWithMetadata(byte[] file) throws Exception {
        // readAll returns both the pixels and the metadata tree that the merge test inspects.
        javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(file)));
        return reader.readAll(0, null);
    }

    /** Writes with ImageIO, optionally interlaced and with native metadata nodes merged in */
    private static byte[] imageIOWrite(BufferedImage image, boolean interlaced, IIOMetadataNode[] nodes)
        throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // ImageIO's PNG writer interlaces with Adam7 in MODE_DEFAULT and writes sequential rows
        // when progressive mode is disabled.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        if (nodes != null) {
            IIOMetadataNode root = new IIOMetadataNode(FORMAT);
            for (int i = 0; i < nodes.length; i++) {
                root.appendChild(nodes[i]);
            }
            // mergeTree adds the given chunk nodes to the writer's default metadata for this image
            // type.
            metadata.mergeTree(FORMAT, root);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(image, null, metadata), param);
        // Closing flushes the cache stream into out before its bytes are taken.
        stream.close();
        return out.toByteArray();
    }

    private static BufferedImage component(int space, boolean alpha, int dataType, int width, int height) {
        // Builds non-premultiplied gray or RGB images with optional alpha, byte or ushort samples,
        // which the BufferedImage type constants don't offer.
        ColorModel model = new ComponentColorModel(ColorSpace.getInstance(space), alpha, false,
            alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
        return new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, null);
    }

    /** ARGB of a pixel from its raw samples (no color space conversion, which ImageIO applies to gray) */
    private static int expectedArgb(BufferedImage image, int x, int y) {
        if (image.getColorModel() instanceof IndexColorModel) {
            // Palette images have no per-band samples to scale, so getRGB looks up the palette
            // directly.
            return image.getRGB(x, y);
        }
        Raster raster = image.getRaster();
        int bands = raster.getNumBands();
        int max = (1 << image.getColorModel().getComponentSize(0)) - 1;
        int[] v = new int[bands];
        for (int b = 0; b < bands; b++) {
            // Each sample is scaled to 0..255 by sample * 255 / max; a 2-bit sample 2 gives 2 *
            // 255 / 3 = 170, and 257 * s at 16 bits gives exactly s.
            v[b] = (int) (raster.getSample(x, y, b) * 255L / max);
        }
        if (bands <= 2) {
            // One or two bands mean gray, optionally with alpha, so band 0 fills red, green and
            // blue.
            return (bands == 2 ? v[1] : 255) << 24 | v[0] << 16 | v[0] << 8 | v[0];
        }
        // Three or four bands are red, green and blue, with alpha in band 3 when present.
        return (bands == 4 ? v[3] : 255) << 24 | v[0] << 16 | v[1] << 8 | v[2];
    }

    private static IIOMetadataNode node(String name, String[] attributes) {
        IIOMetadataNode node = new IIOMetadataNode(name);
        // Attributes come as name-value pairs, so the array length is expected to be even.
        for (int i = 0; i < attributes.length; i += 2) {
            node.setAttribute(attributes[i], attributes[i + 1]);
        }
        return node;
    }

    /** "a=b " for each element of that name in the tree, from two of its attributes */
    private static String entries(Node node, String name, String first, String second) {
        StringBuffer found = new StringBuffer();
        if (node.getNodeName().equals(name)) {
            IIOMetadataNode element = (IIOMetadataNode) node;
            found.append(element.getAttribute(first)).append('=').append(element.getAttribute(second)).append(' ');
        }
        // Children are visited depth first after the node itself, so the result follows document
        // order.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            found.append(entries(child, name, first, second));
        }
        return found.toString();
    }
}
