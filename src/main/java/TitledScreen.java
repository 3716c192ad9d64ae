import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen canvas with a title bar on top, painted in the colors of the
 * xml style file (XmlParser's keys).
 */
public abstract class TitledScreen extends ParseAwareCanvas {

	/** Text shown in the title bar */
	protected String title;

	/** Title bar background */
	protected Image titleImage;

	/** The screen size */
	protected int screenWidth;
	protected int screenHeight;

	/** The display this screen is shown on */
	protected final Display display;

	/** Font for plain text */
	protected final Font baseFont = Font.getDefaultFont();

	/** Font for the title and headers */
	protected final Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);


	/**
	 * @param title text of the title bar
	 * @param display the display
	 */
	protected TitledScreen(String title, Display display) {
		this.title = title;
		this.display = display;
		// The size is read after switching to full screen mode, so it covers the whole screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Run here so titleImage exists before the first paint. It needs screenWidth, so it must
		// come after.
		onParsed();
	}


	/** Builds the title bar again in the parsed colors */
	void onParsed() {
		titleImage = GradientImageFactory.createGradientImage(XmlParser.titleBarColor,
				screenWidth, headerFont.getHeight() + 4);
	}


	/** Paints the background and the title bar */
	protected void paint(Graphics g) {
		g.setColor(XmlParser.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(XmlParser.titleTextColor);
		g.setFont(headerFont);
		if (title != null) {
			// Centered on the screen, 2 pixels below the top of the title bar.
			g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
