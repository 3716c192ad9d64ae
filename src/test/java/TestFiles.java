import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.microemu.cldc.file.FileSystem;

/** The phone's file system for tests: a fresh folder whose c: and e: become the roots c:/ and e:/ */
public final class TestFiles {

    private static File root;

    /**
     * Makes the folder (once per JVM) and registers MicroEmulator's FileConnection over it. It is the phone's file
     * system under a new user.home, where the host started later by Phone looks for it too.
     */
    public static synchronized File root() throws IOException {
        // user.home is set and the FileSystem registered only on the first call; later calls reuse
        // the same folder.
        if (root == null) {
            // The temp file is deleted at once so that its unique name can serve as a new folder,
            // which mkdirs creates below.
            File home = File.createTempFile("phone", "");
            home.delete();
            System.setProperty("user.home", home.getPath());
            root = new File(home, ".microemulator/filesystem");
            new File(root, "c:/other").mkdirs();
            new File(root, "e:").mkdirs();
            Map parameters = new HashMap();
            parameters.put(FileSystem.fsRootConfigProperty, root.getPath());
            new FileSystem().registerImplementation(parameters);
        }
        return root;
    }

    /** Writes bytes to a path under the root such as "c:/pics/a.png" and returns its file:/// URL */
    public static String put(String path, byte[] data) throws IOException {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return "file:///" + path;
    }

    /** Reads the file under the root */
    public static byte[] get(String path) throws IOException {
        File file = new File(root(), path);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        // A read may return fewer bytes than asked, so this loops until the array is full.
        for (int n = 0; n < data.length; n += in.read(data, n, data.length - n)) { }
        in.close();
        return data;
    }

    /** An image of that size in an ImageIO format ("png", "jpeg", "gif", "bmp", "wbmp"), a color gradient */
    public static byte[] image(String format, int width, int height) throws IOException {
        // ImageIO's WBMP writer takes only one-bit images, and setRGB on this type maps each color
        // to black or white.
        int type = format.equals("wbmp") ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB;
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            // Red grows with x, green with y and blue stays 0x40; at width 30, x = 29 gives red
            // 29*255/30 = 246.
            for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when it has no writer for the format, which would otherwise
        // leave an empty array.
        if (!ImageIO.write(image, format, out)) throw new IOException("no writer for " + format);
        return out.toByteArray();
    }

    /** A stream over the bytes that hands out at most three bytes a read, as slow streams may */
    public static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                // Only the array read is capped; the single-byte read() is left as it is.
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    /** Reads an image under the root with ImageIO */
    public static BufferedImage read(String path) throws IOException {
        return ImageIO.read(new File(root(), path));
    }

    private TestFiles() {}
}
