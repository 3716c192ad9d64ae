/*
 * Round-trips GIF files through GifFile's writer and reader, with the JDK's ImageIO reader as an
 * independent check; one test also uses ImageIO's writer to make an interlaced input. Test pixels
 * come from exactColours and randomPixels, so opaque colors survive quantization and can be
 * compared exactly. The write helper serializes a GifFile to bytes, and rgb, imageIoReader, child
 * and intAttribute pull pixels and metadata back out. Several tests patch the written bytes at
 * offsets from the GIF format: a 13-byte header and screen descriptor, then the global color
 * table. Each test seeds its own Random, so its data is the same on every run.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.w3c.dom.Node;

/** GIF reading and writing: LZW, interlacing, animation, extensions; ImageIO is the independent decoder */
public class GifCodecTest {

    /** Opaque colors that the octree keeps exactly: n distinct cells of 16 levels per channel */
    private static int[] exactColours(Random rnd, int n) {
        // One cell per combination of three 4-bit levels, 16 × 16 × 16 = 4096, so n must not
        // exceed 4096.
        int[] cells = new int[4096];
        for (int i = 0; i < cells.length; i++) cells[i] = i;
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            // A partial Fisher–Yates shuffle: it picks an unused cell from positions i..4095 and
            // moves the cell at i into its place, so the first n picks are all distinct.
            int j = i + rnd.nextInt(cells.length - i);
            int cell = cells[j];
            cells[j] = cells[i];
            // Each level maps to the middle of its 16-wide band: cell 0x3A5 gives red 3*16+8 = 56,
            // green 10*16+8 = 168 and blue 5*16+8 = 88, fully opaque.
            colours[i] = 0xff000000 | ((cell >> 8) * 16 + 8) << 16 | ((cell >> 4 & 15) * 16 + 8) << 8 | (cell & 15) * 16 + 8;
        }
        return colours;
    }

    private static int[] randomPixels(Random rnd, int count, int[] colours) {
        int[] pixels = new int[count];
        // Colors are picked uniformly with repetition, so a small image need not use every color
        // in the list.
        for (int i = 0; i < count; i++) pixels[i] = colours[rnd.nextInt(colours.length)];
        return pixels;
    }

    private static byte[] write(GifFile gif) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gif.write(out);
        return out.toByteArray();
    }

    private static int[] rgb(BufferedImage image) {
        // Returns ARGB pixels in row order, one int per pixel, the same layout as the arrays the
        // tests build.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static ImageReader imageIoReader(byte[] data) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        // Takes the first reader ImageIO offers for the stream; the tests give it only GIF data.
        ImageReader reader = ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        return reader;
    }

    private static IIOMetadataNode child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return (IIOMetadataNode) n;
        }
        // fail throws, so the null return below is never reached.
        fail("no " + name + " in the metadata");
        return null;
    }

    private static int intAttribute(IIOMetadataNode node, String name) {
        // A missing or non-numeric attribute makes parseInt throw, which fails the test.
        return Integer.parseInt(node.getAttribute(name));
    }

    /**
     * Random images, our files decoded by ImageIO and by our reader. Every prefix of one random
     * row (3 colors: code size 2; 40 colors: 6) ends the data at each table size in turn, so at
     * each step of the code width; large images of several color counts fill the 12-bit table
     * and send clear codes.
     */
    @Test
    public void lzwRoundTripsAcrossCodeWidths() throws Exception {
        Random rnd = new Random(7);
        int[][] images = new int[304][];
        // Images 0 to 149 are single rows 1 to 150 pixels wide with 3 colors, and 150 to 299 are
        // the same widths with 40 colors; the last four are large or long images with 255, 2, 9
        // and 100 colors.
        for (int i = 0; i < 300; i++) images[i] = new int[] { 1 + i % 150, 1, i < 150 ? 3 : 40 };
        images[300] = new int[] { 300, 200, 255 };
        images[301] = new int[] { 400, 300, 2 };
        images[302] = new int[] { 257, 131, 9 };
        images[303] = new int[] { 1, 5000, 100 };
        int[] row = null;
        for (int i = 0; i < images.length; i++) {
            int w = images[i][0], h = images[i][1];
            // A new shared row is drawn at images 0, 150 and 300; the row drawn at 300 is never
            // used, but it still advances rnd, so removing it would change every later image.
            if (i % 150 == 0) row = randomPixels(rnd, 150, exactColours(rnd, images[i][2]));
            int[] pixels = i < 300 ? new int[w] : randomPixels(rnd, w * h, exactColours(rnd, images[i][2]));
            // Short images are prefixes of the shared row: image 7 is the row's first 8 pixels.
            if (i < 300) System.arraycopy(row, 0, pixels, 0, w);
            // The clone keeps pixels as the reference even if the frame changes the array it is
            // given.
            GifFile gif = new GifFile(new GifFrame((int[]) pixels.clone(), w, h, false));
            gif.setComment("lzw");
            byte[] data = write(gif);
            String what = w + "x" + h + " with " + images[i][2] + " colours";
            // The expected pixels hold only colors from exactColours, so ImageIO must return them
            // exactly.
            assertArrayEquals(what + " (ImageIO)", pixels, rgb(ImageIO.read(new ByteArrayInputStream(data))));
            GifFile back = GifFile.read(new ByteArrayInputStream(data));
            assertArrayEquals(what + " (our reader)", pixels, back.getFrame(0).getPixels());
        }
    }

    /**
     * A still GIF written interlaced by ImageIO: the summary, and the two ways Save writes it:
     * copied as read (pixel aspect byte kept), and decoded then re-encoded the way a resized
     * frame is (rows in plain order, so no interlace flag).
     */
    @Test
    public void interlacedGifReadAndSavedAgain() throws Exception {
        Random rnd = new Random(3);
        // 48 random bytes are 16 RGB palette entries, which matches the 4-bit, 16-entry
        // IndexColorModel built from them.
        byte[] palette = new byte[48];
        rnd.nextBytes(palette);
        IndexColorModel model = new IndexColorModel(4, 16, palette, 0, false);
        BufferedImage source = new BufferedImage(37, 29, BufferedImage.TYPE_BYTE_INDEXED, model);
        for (int y = 0; y < 29; y++) {
            for (int x = 0; x < 37; x++) source.getRaster().setSample(x, y, 0, rnd.nextInt(16));
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // For ImageIO's GIF writer, progressive mode means interlaced rows; the assertion below
        // checks that the flag was set.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(source, null, null), param);
        ios.close();
        byte[] data = bytes.toByteArray();
        data[12] = 49; // pixel aspect (49 + 15) / 64 = 1:1
        // Byte 10's low three bits N give a global table of 2^(N+1) entries of 3 bytes each, so
        // with N = 3 the search starts at 13 + 48 = 61.
        int descriptor = 13 + 3 * (2 << (data[10] & 7));
        while ((data[descriptor] & 255) != 44) descriptor++;
        // The image descriptor's packed byte lies 9 bytes after the separator, past the two-byte
        // left, top, width and height; bit 64 is the interlace flag.
        assertTrue("ImageIO wrote an interlaced image", (data[descriptor + 9] & 64) != 0);
        // ImageIO's decoding of the patched file is the reference for all three checks below.
        int[] expected = rgb(ImageIO.read(new ByteArrayInputStream(data)));

        GifSummary info = GifFile.readInfo(new ByteArrayInputStream(data), "file:///c:/a.gif");
        assertEquals(37, info.width);
        assertEquals(29, info.height);
        assertEquals(1, info.imageCount);

        GifFile gif = GifFile.read(new ByteArrayInputStream(data));
        gif.setComment("as read");
        // Written straight from the frames as read, the file must keep the input's altered pixel
        // aspect byte.
        byte[] same = write(gif);
        assertEquals("pixel aspect byte", 49, same[12]);
        assertArrayEquals("copied as read", expected, rgb(ImageIO.read(new ByteArrayInputStream(same))));

        GifFrame frame = gif.getFrame(0);
        FrameRect rect = new FrameRect(frame); // before getPixels, as ImageMorpher.saveFromGif does
        // getPixels must return the rows in display order, with the interlaced passes put back
        // together.
        int[] pixels = frame.getPixels();
        assertArrayEquals("deinterlaced pixels", expected, pixels);
        // The third argument is the loop count; in the animated test the same position carries 7,
        // which comes back in the NETSCAPE extension.
        GifFile redrawn = new GifFile(37, 29, -1);
        redrawn.addFrame(new GifFrame(pixels, rect));
        redrawn.setComment("re-encoded");
        assertArrayEquals("re-encoded rows", expected, rgb(ImageIO.read(new ByteArrayInputStream(write(redrawn)))));
    }

    /**
     * A true-color image with transparent pixels (a PNG saved as GIF): the octree reduces
     * its 3072 colors to one palette; transparent pixels stay transparent, the others close.
     */
    @Test
    public void trueColourImageQuantized() throws Exception {
        int w = 64, h = 48;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Every fifth diagonal gets alpha 0x40, below the 128 threshold the check uses; x
                // = 3, y = 2 is one such pixel.
                int alpha = (x + y) % 5 == 0 ? 0x40 : 0xff;
                // Channels stay in range, with red x*4 up to 252, green y*5 up to 235 and blue
                // (x+y)*2 up to 220, so no value spills into its neighbor.
                pixels[y * w + x] = alpha << 24 | x * 4 << 16 | y * 5 << 8 | (x + y) * 2;
            }
        }
        GifFile gif = new GifFile(new GifFrame((int[]) pixels.clone(), w, h, true));
        gif.setComment("quantized");
        int[] actual = rgb(ImageIO.read(new ByteArrayInputStream(write(gif))));
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps an alpha of 0xff from turning the value negative.
            if (pixels[i] >>> 24 < 128) {
                assertEquals("transparent pixel " + i, 0, actual[i] >>> 24);
                continue;
            }
            assertEquals("opaque pixel " + i, 0xff, actual[i] >>> 24);
            // Shifts 0, 8 and 16 compare blue, green and red in turn; each may differ by at most
            // 24 levels after quantization.
            for (int shift = 0; shift < 24; shift += 8) {
                int error = Math.abs((pixels[i] >> shift & 255) - (actual[i] >> shift & 255));
                assertTrue("pixel " + i + " off by " + error, error <= 24);
            }
        }
    }

    /**
     * An animated GIF with offsets, delays, disposal methods, transparency and a loop count,
     * written by us, read back by us and halved frame by frame the way Save does, then read by
     * ImageIO frame by frame: every frame's place, timing, transparency and pixels are kept.
     */
    @Test
    public void animatedGifHalvedKeepsItsFrames() throws Exception {
        Random rnd = new Random(11);
        // Each rect is left, top, width and height; all are even, so halving is exact, and the
        // third frame becomes 10x5 at 10,10.
        int[][] rects = { { 0, 0, 40, 30 }, { 8, 6, 16, 12 }, { 20, 20, 20, 10 } };
        int[] delays = { 10, 25, 50 };
        int[] disposals = { 1, 2, 3 };
        // Indexed by disposal method number, so disposals 1 to 3 map to ImageIO's names for those
        // methods.
        String[] disposalNames = { "none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious" };
        int[][] sources = new int[3][];
        // A 40x30 screen with a loop count of 7, which is checked later in the NETSCAPE extension.
        GifFile animation = new GifFile(40, 30, 7);
        for (int i = 0; i < 3; i++) {
            int w = rects[i][2], h = rects[i][3];
            sources[i] = randomPixels(rnd, w * h, exactColours(rnd, 30));
            if (i > 0) {
                // From the second frame on, pixels lose their alpha at steps of 1 to 3, which
                // makes them transparent; only these frames are built with the last GifFrame
                // argument true.
                for (int p = 0; p < sources[i].length; p += 1 + rnd.nextInt(3)) sources[i][p] &= 0x00ffffff;
            }
            GifFrame frame = new GifFrame((int[]) sources[i].clone(), w, h, i > 0);
            frame.left = rects[i][0];
            frame.top = rects[i][1];
            frame.hasGraphicControl = true;
            frame.delay = delays[i];
            frame.disposal = disposals[i];
            animation.addFrame(frame);
        }
        animation.setComment("source");
        byte[] data = write(animation);

        GifSummary info = GifFile.readInfo(new ByteArrayInputStream(data), "file:///c:/anim.gif");
        assertEquals(40, info.width);
        assertEquals(30, info.height);
        assertEquals(3, info.imageCount);

        // Halve it as ImageMorpher.saveFromGif does (nearest pixel instead of ImageResizer)
        GifFile gif = GifFile.read(new ByteArrayInputStream(data));
        assertEquals(3, gif.getFrameCount());
        // The halved file takes the loop count read back from the source.
        GifFile half = new GifFile(20, 15, gif.getLoopCount());
        for (int i = 0; i < 3; i++) {
            GifFrame frame = gif.getFrame(i);
            FrameRect rect = new FrameRect(new FrameRect(frame));
            // Halving the rect gives the frame's place on the halved screen: the second frame goes
            // from 16x12 at 8,6 to 8x6 at 4,3.
            rect.x /= 2;
            rect.y /= 2;
            rect.width /= 2;
            rect.height /= 2;
            // frameWidth and frameHeight are the frame's own size, which is what halve walks, not
            // the screen's.
            half.addFrame(new GifFrame(halve(frame.getPixels(), frame.frameWidth, frame.frameHeight), rect));
        }
        half.setComment("Created with ImageMorpher");

        // ImageIO reads the halved file, so these checks do not depend on our reader.
        ImageReader reader = imageIoReader(write(half));
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = child(tree, "ImageDescriptor");
            assertEquals(rects[i][0] / 2, intAttribute(descriptor, "imageLeftPosition"));
            assertEquals(rects[i][1] / 2, intAttribute(descriptor, "imageTopPosition"));
            assertEquals(rects[i][2] / 2, intAttribute(descriptor, "imageWidth"));
            assertEquals(rects[i][3] / 2, intAttribute(descriptor, "imageHeight"));
            IIOMetadataNode control = child(tree, "GraphicControlExtension");
            assertEquals(delays[i], intAttribute(control, "delayTime"));
            assertEquals(disposalNames[disposals[i]], control.getAttribute("disposalMethod"));
            // Only the frames with cleared alpha must carry the transparent color flag.
            assertEquals(i > 0 ? "TRUE" : "FALSE", control.getAttribute("transparentColorFlag"));
            if (i == 0) {
                // The test expects the loop and comment extensions in the first frame's metadata.
                IIOMetadataNode loop = child(child(tree, "ApplicationExtensions"), "ApplicationExtension");
                assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
                byte[] loopData = (byte[]) loop.getUserObject();
                // The NETSCAPE data is a sub-block id byte followed by the loop count as a
                // little-endian 16-bit value, so bytes 7 and 0 give 7.
                assertEquals(7, loopData[1] & 255 | (loopData[2] & 255) << 8);
                assertEquals("Created with ImageMorpher",
                        child(child(tree, "CommentExtensions"), "CommentExtension").getAttribute("value"));
            }
            int[] expected = halve(sources[i], rects[i][2], rects[i][3]);
            int[] actual = rgb(reader.read(i));
            for (int p = 0; p < expected.length; p++) {
                // A transparent pixel's color is not kept, so only its alpha of 0 is checked;
                // opaque pixels must match exactly, since their colors come from exactColours.
                if (expected[p] >>> 24 == 0) assertEquals("frame " + i + " pixel " + p, 0, actual[p] >>> 24);
                else assertEquals("frame " + i + " pixel " + p, expected[p], actual[p]);
            }
        }
    }

    /** Every second pixel of every second row */
    private static int[] halve(int[] pixels, int w, int h) {
        // Odd sizes drop their last column or row: a 5x3 frame gives 2x1, from pixels (0,0) and
        // (2,0).
        int[] half = new int[(w / 2) * (h / 2)];
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) half[y * (w / 2) + x] = pixels[2 * y * w + 2 * x];
        }
        return half;
    }

    /** A GIF is written without a comment extension when no comment was set; read through a slow stream */
    @Test
    public void writtenWithoutACommentReadSlowly() throws Exception {
        // The color list and the pixel choices use separate seeds.
        int[] pixels = randomPixels(new Random(8), 6 * 4, exactColours(new Random(9), 3));
        // No comment is set here, unlike in the other tests.
        byte[] data = write(new GifFile(new GifFrame((int[]) pixels.clone(), 6, 4, false)));
        assertArrayEquals(pixels, rgb(ImageIO.read(new ByteArrayInputStream(data))));
        // The same bytes, fed through TestFiles.trickle, must give the same count and pixels when
        // reads deliver only a few bytes at a time.
        assertEquals(1, GifFile.readInfo(TestFiles.trickle(data), "file:///c:/a.gif").imageCount);
        assertArrayEquals(pixels, GifFile.read(TestFiles.trickle(data)).getFrame(0).getPixels());
    }

    /** The summary of a file cut short ends at its end; a frame with no image data is refused */
    @Test(timeout = 10000)
    public void cutAndDamagedFiles() throws Exception {
        int[] pixels = randomPixels(new Random(10), 40 * 30, exactColours(new Random(11), 16));
        GifFile gif = new GifFile(new GifFrame(pixels, 40, 30, false));
        gif.setComment("cut");
        byte[] data = write(gif);
        // The first half loses the trailer and the end of the image data; readInfo must still
        // count the one image and return.
        byte[] cut = Arrays.copyOf(data, data.length / 2);
        assertEquals(1, GifFile.readInfo(new ByteArrayInputStream(cut), "file:///c:/cut.gif").imageCount);
        byte[] empty = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 0, 59 };
        try {
            // Either read or getPixels may throw; the test needs only that ImageDecodeException
            // comes before fail.
            GifFile.read(new ByteArrayInputStream(empty)).getFrame(0).getPixels();
            fail("pixels of a frame without data");
        } catch (ImageDecodeException expected) {
        }
    }

    /** A PNG handed to the GIF reader is refused, by the summary and by the full reader */
    @Test
    public void refusesWhatIsNotGif() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A valid 4x4 PNG that is not a GIF.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        try {
            GifFile.readInfo(new ByteArrayInputStream(png.toByteArray()), "file:///c:/a.gif");
            fail("summary of a PNG");
        } catch (ImageDecodeException expected) {
        }
        try {
            GifFile.read(new ByteArrayInputStream(png.toByteArray()));
            fail("read a PNG");
        } catch (ImageDecodeException expected) {
        }
    }

    /**
     * Extensions are skipped by their sub-block sizes: a comment whose second sub-block holds
     * a 0 followed by the trailer byte must not end the file early.
     */
    @Test
    public void skipsSubBlocksBySize() throws Exception {
        int[] pixels = randomPixels(new Random(5), 12 * 9, exactColours(new Random(6), 5));
        GifFile gif = new GifFile(new GifFrame((int[]) pixels.clone(), 12, 9, false));
        gif.setComment("x");
        byte[] plain = write(gif);
        int at = 13 + 3 * (2 << (plain[10] & 7)); // first block after the global color table
        // 33 and 254 are the extension introducer and the comment label; size byte 2 makes the
        // following 0 and 59 data, and the last 0 is the real block terminator.
        byte[] inserted = { 33, (byte) 254, 1, 'A', 2, 0, 59, 0 };
        byte[] data = new byte[plain.length + inserted.length];
        // Splices the block in right after the global color table, before whatever the writer put
        // next.
        System.arraycopy(plain, 0, data, 0, at);
        System.arraycopy(inserted, 0, data, at, inserted.length);
        System.arraycopy(plain, at, data, at + inserted.length, plain.length - at);
        // ImageIO must still decode the spliced file to the original pixels.
        assertArrayEquals("the test file itself", pixels, rgb(ImageIO.read(new ByteArrayInputStream(data))));

        assertEquals(1, GifFile.readInfo(new ByteArrayInputStream(data), "file:///c:/c.gif").imageCount);
        GifFile back = GifFile.read(new ByteArrayInputStream(data));
        assertEquals(1, back.getFrameCount());
        assertArrayEquals(pixels, back.getFrame(0).getPixels());
    }
}
