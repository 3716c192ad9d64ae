/*
 * Maps file extensions to FormatItem entries and answers lookups by file name, lowercasing the
 * extension found by StringUtil.getExtension. It also gathers every extension into extensions and
 * sets hasAlpha if any entry has an icon.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class FormatTable extends Hashtable {
    boolean hasAlpha;
    String[] extensions;

    public FormatTable(FormatItem[] types) {
        this.hasAlpha = false;
        // A null types array leaves the table empty and extensions null.
        if (types == null) return;

        Vector allExts = new Vector();
        FormatItem entry;
        String[] exts;
        for (int i = 0; i < types.length; i++) {
            entry = types[i];
            exts = entry.extensions;

            this.hasAlpha |= (entry.icon != null);

            for (int j = 0; j < exts.length; j++) {
                // A duplicate extension maps to the later entry but appears twice in extensions.
                this.put(exts[j], entry);
                allExts.addElement(exts[j]);
            }
        }

        this.extensions = new String[allExts.size()];
        allExts.copyInto(this.extensions);
    }

    /**
     * The key is treated as a file name, e.g. "a.PNG" looks up "png".
     */
    public final Object get(Object key) {
        if (key instanceof String) {
            return getFormat((String)key);
        }
        return null;
    }

    public final FormatItem getFormat(String fileName) {
        String extension = StringUtil.getExtension(fileName);
        return extension == null ? null : (FormatItem) super.get(extension.toLowerCase());
    }
}
