import javax.microedition.lcdui.Image;

/**
 * An image format offered in the file browser: its name, the extensions of
 * its files (without the dot) and the icon shown beside them.
 */
public final class FormatItem {
    final String name;
    final String[] extensions;
    final Image icon;

    public FormatItem(String name, String[] extensions, Image icon) {
        this.name = name;
        this.extensions = extensions;
        this.icon = icon;
    }
}
