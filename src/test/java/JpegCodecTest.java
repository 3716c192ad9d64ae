/*
 * Checks the JPEG path against the JDK's ImageIO. imageIoJpeg makes reference files with chosen
 * luma sampling, restart intervals or progressive scans, and imageIoPixels decodes any JPEG for
 * comparison. Decoding runs through JpegReader into per-component temp files under TEMP, which
 * ColorSpaceConverter turns into pixels or ImageResizer resizes; encoding runs back through
 * ColorSpaceConverter.encodeImage and JpegEncoder. Because JPEG is lossy, results are compared
 * with meanError against limits set per test. files() creates the temp folder before any test
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The JPEG codec and the temp-file pipeline, checked against the JDK's ImageIO */
public class JpegCodecTest {

    /** Its own temp folder: FormatJobsTest checks that a save leaves no file in the MIDlet's (c:/other/) */
    private static final String TEMP = "file:///c:/codec/";
    private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

    @BeforeClass
    public static void files() throws IOException {
        // Creates the folder that TEMP names under TestFiles.root(), where the codec's temp files
        // are written.
        new File(TestFiles.root(), "c:/codec").mkdirs();
    }

    /** A picture with color gradients and waves, and sharp edges in brightness only */
    private static int[] picture(int w, int h) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red follows x, green follows y, and blue is a sine–cosine wave from 28 to 228.
                int r = 255 * x / w;
                int g = 255 * y / h;
                int b = (int) (128 + 100 * Math.sin(x / 9.0) * Math.cos(y / 8.0));
                // Adding ±20 to all three channels at once changes brightness only, in blocks 3
                // pixels wide and 5 tall.
                int edge = (x / 3 + y / 5) % 2 == 0 ? 20 : -20;
                // Scaling by 3/4 and adding 30 keeps every channel between 10 and 240 (red at most
                // 254*3/4 + 30 + 20 = 240), so no channel overflows into the next.
                pixels[y * w + x] = 0xFF000000 | (r * 3 / 4 + 30 + edge) << 16 | (g * 3 / 4 + 30 + edge) << 8
                        | (b * 3 / 4 + 30 + edge);
            }
        }
        return pixels;
    }

    private static BufferedImage image(int[] pixels, int w, int h, int type) {
        BufferedImage image = new BufferedImage(w, h, type);
        if (type == BufferedImage.TYPE_BYTE_GRAY) {
            for (int i = 0; i < pixels.length; i++) {
                // For greyscale, the green channel becomes the grey sample.
                image.getRaster().setSample(i % w, i / w, 0, pixels[i] >> 8 & 0xFF);
            }
        } else {
            image.setRGB(0, 0, w, h, pixels, 0, w);
        }
        return image;
    }

    /**
     * JPEG bytes from ImageIO with the luma's sampling factors (chroma 1x1), a restart
     * interval (0 for none), or progressive.
     */
    private static byte[] imageIoJpeg(BufferedImage image, int h, int v, int restart, boolean progressive)
            throws IOException {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        if (progressive) {
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        }
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        Element tree = (Element) metadata.getAsTree(FORMAT);
        NodeList specs = tree.getElementsByTagName("componentSpec");
        // Only a three-component color image has a luma spec to change; a greyscale image keeps
        // its single component's defaults.
        if (specs.getLength() == 3) {
            ((Element) specs.item(0)).setAttribute("HsamplingFactor", "" + h);
            ((Element) specs.item(0)).setAttribute("VsamplingFactor", "" + v);
        }
        if (restart > 0) {
            // The dri node sets the restart interval in MCUs and is placed before the other
            // markers in the sequence.
            Element dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", "" + restart);
            Element sequence = (Element) tree.getElementsByTagName("markerSequence").item(0);
            sequence.insertBefore(dri, sequence.getFirstChild());
        }
        // The edited tree takes effect only once it is set back on the metadata.
        metadata.setFromTree(FORMAT, tree);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(image, null, metadata), param);
        out.close();
        writer.dispose();
        return bytes.toByteArray();
    }

    private static int[] imageIoPixels(byte[] jpeg, int w, int h) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            // getRGB would convert from linear gray
            int[] pixels = image.getRaster().getPixels(0, 0, w, h, (int[]) null);
            for (int i = 0; i < pixels.length; i++) {
                // Multiplying by 0x10101 copies the grey level into all three channels, so 0x80
                // becomes 0x808080.
                pixels[i] = 0xFF000000 | pixels[i] * 0x10101;
            }
            return pixels;
        }
        return image.getRGB(0, 0, w, h, null, 0, w);
    }

    /** Mean absolute difference per color sample */
    private static double meanError(int[] a, int[] b) {
        assertEquals(a.length, b.length);
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                sum += Math.abs((a[i] >> shift & 0xFF) - (b[i] >> shift & 0xFF));
            }
        }
        // Divides by three samples per pixel; alpha is not compared.
        return sum / (3.0 * a.length);
    }

    /** Decodes through the temp files as saveFromJpeg does */
    private static IndexedStrings decode(byte[] jpeg) throws Exception {
        // lastImage returns what decode left behind, so the two calls must stay in this order.
        JpegReader.decode(new ByteArrayInputStream(jpeg), "file:///c:/pics/a.jpg", TEMP);
        return JpegReader.lastImage();
    }

    @Test
    public void decodesSamplingFactorsGreyscaleAndRestartsLikeImageIO() throws Exception {
        int w = 61, h = 43;
        int[] source = picture(w, h);
        BufferedImage rgb = image(source, w, h, BufferedImage.TYPE_INT_RGB);
        byte[] grey = imageIoJpeg(image(source, w, h, BufferedImage.TYPE_BYTE_GRAY), 1, 1, 0, false);
        // a lone component is never interleaved, whatever sampling factors it states
        byte[] grey22 = (byte[]) grey.clone();
        for (int i = 0; i < grey22.length; i++) {
            // Finds the baseline SOF0 marker FF C0, which is followed by length (2), precision
            // (1), height (2), width (2), component count (1) and the first component's id; i + 11
            // is therefore its sampling byte, set to 2x2.
            if ((grey22[i] & 0xFF) == 0xFF && grey22[i + 1] == (byte) 0xC0) {
                grey22[i + 11] = 0x22;
                break;
            }
        }
        // The cases are 4:4:4, 4:2:2, 4:2:0, greyscale, greyscale stating 2x2, 4:2:0 with a
        // restart every 3 MCUs, and 4:4:4 with a restart every 7.
        byte[][] jpegs = {
            imageIoJpeg(rgb, 1, 1, 0, false),
            imageIoJpeg(rgb, 2, 1, 0, false),
            imageIoJpeg(rgb, 2, 2, 0, false),
            grey,
            grey22,
            imageIoJpeg(rgb, 2, 2, 3, false),
            imageIoJpeg(rgb, 1, 1, 7, false),
        };
        for (int i = 0; i < jpegs.length; i++) {
            ImageInfo info = JpegFile.load(new ByteArrayInputStream(jpegs[i]), "file:///c:/pics/a.jpg", TEMP);
            assertEquals(w, info.width);
            assertEquals(h, info.height);
            assertEquals(ImageFormats.JPEG, info.format);

            IndexedStrings files = decode(jpegs[i]);
            // Three component files come back even for greyscale input.
            assertEquals(3, files.values.length);
            int[] pixels = ColorSpaceConverter.decodeImage(files);
            // Case 4 is compared with ImageIO's decoding of the unaltered grey file, so the stated
            // 2x2 sampling must not change the result.
            double error = meanError(imageIoPixels(i == 4 ? grey : jpegs[i], w, h), pixels);
            assertTrue("case " + i + ": " + error, error < 2.5);
        }
    }

    @Test
    public void encodesWithBothTableSetsReadableByImageIO() throws Exception {
        int w = 53, h = 37;
        int[] source = picture(w, h);
        // a transparent corner comes out in the background color
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Alpha 0 with a red color: the corner must not come out red.
                source[y * w + x] = 0x00FF0000;
            }
        }
        int[] expected = (int[]) source.clone();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The opaque form of the background 0x808080 that is passed to encodeImage below.
                expected[y * w + x] = 0xFF808080;
            }
        }
        int[][][] tables = { CompressionTables.k850Tables, CompressionTables.w35Tables, CompressionTables.k850Tables };
        int[] qualities = { 50, 50, 1 };
        // Quality 50 leaves the tables unscaled, while quality 1 multiplies them by 50 and clips
        // at 255, so the third case is allowed a mean error of 20.
        double[] errors = { 3, 3, 20 };
        for (int i = 0; i < tables.length; i++) {
            IndexedStrings files = ColorSpaceConverter.encodeImage(source, w, h, true, TEMP, 2, 0x808080);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JpegEncoder.writeJpeg(files, tables[i], qualities[i], out);
            double error = meanError(expected, imageIoPixels(out.toByteArray(), w, h));
            assertTrue("case " + i + ": " + error, error < errors[i]);

            // DQT holds the tables (natural order in CompressionTables and JPEGQTable), scaled by 50 / quality
            ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
            NodeList dqt = ((Element) reader.getImageMetadata(0).getAsTree(FORMAT)).getElementsByTagName("dqtable");
            // One table for luma and one for chroma.
            assertEquals(2, dqt.getLength());
            for (int t = 0; t < 2; t++) {
                int[] table = ((JPEGQTable) ((IIOMetadataNode) dqt.item(t)).getUserObject()).getTable();
                for (int k = 0; k < 64; k++) {
                    // An entry of 16 stays 16 at quality 50; at quality 1 it scales to 800 and is
                    // written as 255.
                    assertEquals(Math.min(255, Math.round(tables[i][t][k] * 50f / qualities[i])), table[k]);
                }
            }
        }
    }

    @Test
    public void reencodesDecodedJpegFiles() throws Exception {
        int w = 45, h = 35;
        byte[] jpeg = imageIoJpeg(image(picture(w, h), w, h, BufferedImage.TYPE_INT_RGB), 2, 2, 0, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encodes the decoded temp files at quality 80 with the k850 tables.
        JpegEncoder.writeJpeg(decode(jpeg), CompressionTables.k850Tables, 80, out);
        // ImageIO decodes both sides, so the limit measures only the loss added by decoding and
        // re-encoding.
        double error = meanError(imageIoPixels(jpeg, w, h), imageIoPixels(out.toByteArray(), w, h));
        assertTrue("" + error, error < 2);
    }

    @Test
    public void resizesFilesAndPixelsToOddSizes() throws Exception {
        // a flat picture stays flat, up to the last row and column
        int[] flat = new int[7 * 5];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = 0xFF3070B0;
        }
        // Grows 7x5 to 13x11, and every pixel, the edges included, must keep the flat color.
        int[] grown = ImageResizer.resizeRgb(flat, 7, 5, 1, 13, 11, true);
        for (int i = 0; i < grown.length; i++) {
            assertEquals("pixel " + i, 0xFF3070B0, grown[i]);
        }

        // a 4:2:0 JPEG resized through its temp files, as saveFromJpeg does, against its pixels resized
        int w = 61, h = 43;
        byte[] jpeg = imageIoJpeg(image(picture(w, h), w, h, BufferedImage.TYPE_INT_RGB), 2, 2, 0, false);
        // The reference is the JPEG's own decoded pixels, resized in RGB with the same resizeRgb
        // arguments.
        int[] original = ColorSpaceConverter.decodeImage(decode(jpeg));
        // One smaller and one larger size, both with odd heights of 29 and 51, which the last-row
        // check depends on.
        int[][] sizes = { { 37, 29 }, { 75, 51 } };
        for (int i = 0; i < sizes.length; i++) {
            int nw = sizes[i][0], nh = sizes[i][1];
            IndexedStrings resized = ImageResizer.resizeFiles(1, nw, nh, decode(jpeg), TEMP, false);
            int[] pixels = ColorSpaceConverter.decodeImage(ColorSpaceConverter.convertToRgb(resized, false));
            int[] expected = ImageResizer.resizeRgb(original, w, h, 1, nw, nh, true);
            assertEquals(nw * nh, pixels.length);
            double error = meanError(expected, pixels);
            assertTrue(nw + "x" + nh + ": " + error, error < 3.5);
            // the subsampled chroma of the odd last row is not mixed with rows outside the picture
            int last = nw * (nh - 1);
            error = meanError(Arrays.copyOfRange(expected, last, last + nw), Arrays.copyOfRange(pixels, last, last + nw));
            assertTrue(nw + "x" + nh + " last row: " + error, error < 4);
        }
    }

    /** A temp file read through a stream that hands out a few bytes at a time gives the same rows, then its end */
    @Test
    public void tempFileReadInSmallPieces() throws Exception {
        int w = 45, h = 35;
        IndexedStrings files = decode(imageIoJpeg(image(picture(w, h), w, h, BufferedImage.TYPE_INT_RGB), 2, 2, 0, false));
        for (int c = 0; c < files.values.length; c++) {
            byte[] file = TestFiles.get(files.values[c].substring("file:///".length()));
            TiledPixelInputStream whole = new TiledPixelInputStream(new ByteArrayInputStream(file));
            TiledPixelInputStream pieces = new TiledPixelInputStream(TestFiles.trickle(file));
            byte[] rows = new byte[w * h];
            // One read of w*h bytes gives the component's rows, and the trickled copy is then read
            // byte by byte against them.
            whole.read(rows);
            for (int i = 0; i < rows.length; i++) {
                assertEquals("component " + c + " byte " + i, rows[i] & 0xFF, pieces.read());
            }
            // Both streams must report the end after the last row.
            assertEquals(-1, pieces.read());
            assertEquals(-1, whole.read(rows));
        }
    }

    /** A JPEG cut inside its scan ends at the end of the file; one without its end marker still decodes */
    @Test
    public void cutJpegEndsAtTheEndOfTheFile() throws Exception {
        int w = 45, h = 35;
        byte[] jpeg = imageIoJpeg(image(picture(w, h), w, h, BufferedImage.TYPE_INT_RGB), 2, 2, 0, false);
        // Dropping the last two bytes removes the end-of-image marker, and decoding must still
        // succeed.
        decode(Arrays.copyOf(jpeg, jpeg.length - 2));
        try {
            // Three quarters of the file cuts inside the scan data, so decode must throw
            // EOFException.
            decode(Arrays.copyOf(jpeg, jpeg.length * 3 / 4));
            fail("decoded a cut JPEG");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void refusesOtherFilesAndProgressiveJpeg() throws Exception {
        int w = 16, h = 16;
        BufferedImage rgb = image(picture(w, h), w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(rgb, "png", png);
        // A PNG and a progressive JPEG, both of which load must reject with ImageCodecException.
        byte[][] refused = { png.toByteArray(), imageIoJpeg(rgb, 2, 2, 0, true) };
        for (int i = 0; i < refused.length; i++) {
            try {
                JpegFile.load(new ByteArrayInputStream(refused[i]), "file:///c:/pics/a.jpg", TEMP);
                fail("loaded case " + i);
            } catch (ImageCodecException expected) {
            }
        }
    }
}
