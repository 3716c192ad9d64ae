import java.util.Hashtable;
import java.util.Vector;

public final class FormatTable extends Hashtable {
    boolean hasAlpha;
    String[] extensions;

    public FormatTable(ResourceEntry[] types) {
        this.hasAlpha = false;
        if (types == null) return;

        Vector allExts = new Vector();
        ResourceEntry entry;
        String[] exts;
        for (int i = 0; i < types.length; i++) {
            entry = types[i];
            exts = entry.extensions;

            this.hasAlpha |= (entry.alpha != null);

            for (int j = 0; j < exts.length; j++) {
                this.put(exts[j], entry);
                allExts.addElement(exts[j]);
            }
        }

        this.extensions = new String[allExts.size()];
        allExts.copyInto(this.extensions);
    }

    public final Object get(Object key) {
        if (key instanceof String) {
            return getFormat((String)key);
        }
        return null;
    }

    public final ResourceEntry getFormat(String fileName) {
        return (ResourceEntry) super.get(StringUtil.getExtension(fileName).toLowerCase());
    }
}
