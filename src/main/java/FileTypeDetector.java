/**
 * Small lookups used to tell file types, signatures and table entries apart.
 */
public final class FileTypeDetector {

    /**
     * Returns the format index of a file entry among the known formats.
     *
     * @param entry the format found for the file name, may be null
     * @param formats the formats in the order of their indexes
     * @return index of the entry or -1 if it is not one of them
     */
    public static int detect(FormatItem entry, FormatItem[] formats) {
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] == entry) return i;
        }
        return -1;
    }

    /** Returns the index of the first value equal to <code>value</code>, or -1 */
    public static int indexOf(int value, int[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    /** Returns the index of the extension among the types (case ignored), or -1 */
    public static int indexOfType(String extension, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (extension.equalsIgnoreCase(types[i])) return i;
        }
        return -1;
    }

    /** Tells whether the signature is one of the supported ones */
    public static boolean isSupported(String signature, String[] signatures) {
        for (int i = 0; i < signatures.length; i++) {
            if (signatures[i].equals(signature)) return true;
        }
        return false;
    }

    /** Tells whether the value is in the array */
    public static boolean contains(byte value, byte[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    private FileTypeDetector() {}
}
