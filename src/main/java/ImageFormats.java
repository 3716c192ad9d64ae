/**
 * Constants for five image formats: the JPEG, GIF, PNG, BMP and WBMP indexes select the matching
 * row in the parallel arrays of names, extensions and MIME types, e.g. PNG (2) gives "png" and
 * "image/png".
 */
public interface ImageFormats {
    // Format indexes into the arrays below
    public static final int JPEG = 0, GIF = 1, PNG = 2, BMP = 3, WBMP = 4;

    // Parallel arrays containing format information

    public static final String FORMAT_NAMES[] = {
        "JPEG",
        "GIF",
        "PNG",
        "BMP",
        "WBMP"
    };

    public static final String FORMAT_EXTENSIONS[][] = {
        { "jpg",  "jpeg", "jpe" },
        { "gif" },
        { "png" },
        { "bmp" },
        { "wbmp" }
    };

    public static final String MIME_TYPES[] = {
        "image/jpeg",
        "image/gif",
        "image/png",
        "image/bmp",
        "image/vnd.wap.wbmp"
    };
}
