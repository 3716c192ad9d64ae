/*
 * Opens one file per format from c:/jobs/ through the browser, changes its width and saves it. The
 * tests then read the written file back with ImageIO or as raw bytes. The chunk helper builds PNG
 * chunks with valid lengths and CRCs. These chunks are spliced after IHDR to test text chunks,
 * both well-formed and cut short.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Each format's job through ImageMorpher: open, resize and save */
public class FormatJobsTest {

    @Test
    public void jpegSavedInPlaceAtHalfSizeThroughTheTempFolder() throws Exception {
        TestFiles.put("c:/jobs/photo.jpg", TestFiles.image("jpeg", 64, 48));
        ImageMorpher midlet = Phone.start();
        Form form = open(midlet, "photo.jpg");
        // Width 32 of 64x48 halves the image, so the height is 24.
        Phone.type(form, "Width: ", "32");
        Phone.save(midlet);
        BufferedImage saved = TestFiles.read("c:/jobs/photo.jpg");
        assertEquals(32, saved.getWidth());
        assertEquals(24, saved.getHeight());
        // c:/other must exist and be empty afterwards. File.list returns null for a folder that
        // does not exist, so this line would then throw.
        assertEquals(0, new File(TestFiles.root(), "c:/other").list().length);
    }

    @Test
    public void animatedGifHalvedKeepsEveryFrame() throws Exception {
        // Builds a three-frame GIF with ImageIO, each frame decoded from the same 40x30 PNG.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(gif);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < 3; i++) {
            writer.writeToSequence(new javax.imageio.IIOImage(ImageIO.read(
                    new java.io.ByteArrayInputStream(TestFiles.image("png", 40, 30))), null, null), null);
        }
        writer.endWriteSequence();
        out.close();
        TestFiles.put("c:/jobs/anim.gif", gif.toByteArray());
        ImageMorpher midlet = Phone.start();
        Form form = open(midlet, "anim.gif");
        // The Personnel: item shows the frame count, 3.
        assertEquals("3", ((StringItem) Phone.item(form, "Personnel: ")).getText());
        // 40x30 at width 20 gives 20x15 for every frame.
        Phone.type(form, "Width: ", "20");
        Phone.save(midlet);
        ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new File(TestFiles.root(), "c:/jobs/anim.gif"));
        reader.setInput(in);
        // getNumImages(true) scans the whole file, so it counts every frame that was written back.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            assertEquals(20, reader.read(i).getWidth());
            assertEquals(15, reader.read(i).getHeight());
        }
        in.close();
    }

    @Test
    public void pngSavedAsPngKeepsItsTextAndAddsTheSoftware() throws Exception {
        byte[] png = TestFiles.image("png", 30, 30);
        ByteArrayOutputStream withText = new ByteArrayOutputStream();
        // The 8 signature bytes plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4 CRC)
        // make 33, so the tEXt chunk lands right after IHDR.
        withText.write(png, 0, 33); // signature and IHDR
        chunk(withText, "tEXt", "Author\0Somebody");
        withText.write(png, 33, png.length - 33);
        TestFiles.put("c:/jobs/text.png", withText.toByteArray());
        ImageMorpher midlet = Phone.start();
        Form form = open(midlet, "text.png");
        Phone.type(form, "Width: ", "10");
        Phone.saveAs(midlet, "copy", ImageFormats.PNG);
        // ISO-8859-1 maps each byte to one char, so chunk types and text can be searched for as
        // strings.
        String copy = new String(TestFiles.get("c:/jobs/copy.png"), "ISO-8859-1");
        assertTrue(copy.indexOf("tEXtAuthor\0Somebody") != -1);
        assertTrue(copy.indexOf("tEXtSoftware\0Created with ImageMorpher 1.0") != -1);
        // 30x30 at width 10 gives a height of 10.
        assertEquals(10, TestFiles.read("c:/jobs/copy.png").getHeight());
    }

    @Test
    public void pngWhoseTextChunksEndEarlyOpens() throws Exception {
        byte[] png = TestFiles.image("png", 30, 20);
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        cut.write(png, 0, 33);
        chunk(cut, "tEXt", "Author"); // no zero after the keyword
        // Keyword Title, then the compression flag and method as zeros, language en, then Titel
        // with no zero after it and no text.
        chunk(cut, "iTXt", "Title\0\0\0en\0Titel"); // no zero after the translated keyword
        cut.write(png, 33, png.length - 33);
        TestFiles.put("c:/jobs/cut.png", cut.toByteArray());
        Form form = open(Phone.start(), "cut.png");
        // The file still opens, and the fields show the width of 30.
        assertEquals("30", ((TextField) Phone.item(form, "Width: ")).getString());
    }

    private static Form open(ImageMorpher midlet, String file) throws Exception {
        return Phone.open(midlet, new String[] { "c:/", "jobs/" }, new String[0], file);
    }

    private static void chunk(ByteArrayOutputStream out, String type, String data) throws IOException {
        // The PNG CRC covers the chunk type and data, so both go into one array. ISO-8859-1 turns
        // each \0 into a zero byte.
        byte[] body = (type + data).getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(body);
        // The length counts data only: tEXt with Author\0Somebody gives 19 - 4 = 15.
        int length = body.length - 4;
        // The length and the CRC are both written big-endian, high byte first.
        out.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
        out.write(body);
        long value = crc.getValue();
        out.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }
}
