/**
 * An ImageInfo built from a key, width and text, passing zero as its third argument.
 */
public final class TextEntry extends ImageInfo {

	TextEntry(int key, int width, String text) {
		super(key, width, 0, text);
	}
}
