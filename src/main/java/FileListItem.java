import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Form item listing the names of the loaded files, one of them chosen.
 * Left and right choose another file, and the
 * form's ItemStateListener is told of the change.
 */
public final class FileListItem extends CustomItem {

	/** The file names */
	private final String[] labels;

	/** Background of the chosen name */
	private final int highlightColor;

	/** Color of the names */
	private final int textColor;

	private final Font font = Font.getDefaultFont();

	/** Index of the chosen name */
	private int selectedIndex = 0;


	public FileListItem(String[] labels, int highlightColor, int textColor) {
		super(null);
		this.labels = labels;
		this.highlightColor = highlightColor;
		this.textColor = textColor;
	}


	public final int getSelectedIndex() {
		return selectedIndex;
	}


	protected final int getMinContentWidth() {
		return font.stringWidth("W") * 4;
	}

	protected final int getMinContentHeight() {
		return font.getHeight() * labels.length;
	}

	protected final int getPrefContentWidth(int height) {
		int width = getMinContentWidth();
		for (int i = 0; i < labels.length; i++) {
			width = Math.max(width, font.stringWidth(labels[i]) + 4);
		}
		return width;
	}

	protected final int getPrefContentHeight(int width) {
		return getMinContentHeight();
	}


	protected final void paint(Graphics g, int w, int h) {
		int lineHeight = font.getHeight();
		g.setFont(font);
		g.setColor(highlightColor);
		g.fillRect(0, selectedIndex * lineHeight, w, lineHeight);
		g.setColor(textColor);
		for (int i = 0; i < labels.length; i++) {
			g.drawString(labels[i], 2, i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}


	/** Left (-3) and right (-4), the key codes IconMenuScreen reads too */
	protected final void keyPressed(int keyCode) {
		if (keyCode == -3) select(selectedIndex - 1);
		else if (keyCode == -4) select(selectedIndex + 1);
	}


	/** Chooses the name at <code>index</code> if there is one and tells the listener */
	private void select(int index) {
		if (index < 0 || index >= labels.length) return;
		selectedIndex = index;
		repaint();
		notifyStateChanged();
	}
}
