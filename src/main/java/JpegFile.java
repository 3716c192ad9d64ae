import java.io.IOException;
import java.io.InputStream;

/**
 * Opens JPEG files: reads the headers to get the size and to refuse what the decoder can't read.
 */
public final class JpegFile {

    /**
     * Reads the headers of a JPEG image up to its scan.
     *
     * @param in            the JPEG stream
     * @param url           the file URL
     * @param tempFolderUrl folder for temporary files (the headers need none)
     * @return size and format of the image
     * @throws IOException if an I/O error occurs
     * @throws LoadException if it is no JPEG image the decoder can read
     */
    public static ImageInfo load(InputStream in, String url, String tempFolderUrl) throws IOException, LoadException {
        JpegReader reader = new JpegReader(in, url);
        reader.readHeaders();
        return new ImageInfo(reader.width, reader.height, ImageFormats.JPEG, url);
    }

    private JpegFile() {}
}
