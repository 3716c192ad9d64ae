/*
 * Helpers for zero-terminated byte strings and file-name extensions. readString and writeString
 * use one byte per char with a 0 terminator; getExtension also keeps the segment before a
 * compressed suffix.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StringUtil {
    private static String[] compressedExtensions = {
        "gz"
    };

    public static String readString(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;

        // Stops at the 0 terminator and also at end of stream (-1), so a missing terminator raises
        // no error.
        while ((c = in.read()) > 0) {
            sb.append((char) c);
        }

        return sb.toString();
    }

    public static void writeString(String s, OutputStream out) throws IOException {
        final int len = s.length();

        for (int i = 0; i < len; i++) {
            // write(int) keeps only the low 8 bits of each char.
            out.write(s.charAt(i));
        }

        out.write(0);
    }

    public static String getExtension(String fileName) {
        return getExtension(fileName, false);
    }

    public static String getExtension(String fileName, boolean includeDot) {
        int pos = fileName.lastIndexOf('.');

        if (pos == -1) {
            return null;
        }

        // E.g. "a.txt" has pos 1, giving slen 3 without the dot or 4 with it; a trailing dot gives
        // slen 0 without the dot, so null.
        int slen = fileName.length() - pos - (includeDot ? 0 : 1);
        if (slen < 1) {
            return null;
        }

        String ext = fileName.substring(fileName.length() - slen, fileName.length());
        boolean compressed = false;

        for (int i = 0; i < compressedExtensions.length; i++) {
            if (ext.endsWith(compressedExtensions[i])) {
                compressed = true;
                break;
            }
        }

        // E.g. "pic.tar.gz": ext "gz", the earlier dot at 3 gives sublen 7 and ext "tar.gz", or
        // ".tar.gz" with includeDot.
        if (compressed && fileName.lastIndexOf('.', fileName.length() - slen - 2) != -1) {
            int sublen = fileName.length() - fileName.lastIndexOf('.', fileName.length() - slen - 2);
            ext = fileName.substring(fileName.length() - (sublen - (includeDot ? 0 : 1)), fileName.length());
        }

        return ext;
    }

    public static String stripExtension(String fileName) {
        int pos = fileName.lastIndexOf('.');
        // Unlike getExtension this ignores compressed suffixes, so "a.tar.gz" gives "a.tar".
        return pos == -1 ? fileName : fileName.substring(0, pos);
    }

    private StringUtil() {}
}
