import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * A canvas for showing a message with a blinking cursor on the right side.
 */
public final class MessageCanvas extends TitledScreen
{

	public String title;
	private String text;
	StringBuffer suffix;

	private LoadingDotsThread cursorTask;
	/**
	 * Title and text baselines are two and four base-font line heights down.
	 */
	private final int titleY = 2 * baseFont.getHeight(), textY = 4 * baseFont.getHeight();

	private final Font textFont 	= headerFont;

	private int textWidth;
  
	/**
	 * @param title text to display as a title
	 */
	public MessageCanvas(String title, Display display)
	{
		super(title, display);
	}
	
	/**
	 * Sets a text to show and restarts the blinking cursor effect.
	 *
	 * @param text string to be displayed initially
	 */
	public final void setText(String text)
	{
		this.text = text;

		// A null text hides the text and suffix but leaves any cursor thread as it is.
		if (text != null)
		{
			// Cached so that the suffix can be drawn directly after the text.
			textWidth = textFont.stringWidth(text);
			repaint();

			// Start blinking cursor
			if (cursorTask != null)
			{
				// Signals the previous cursor thread through its running flag before replacing it.
				cursorTask.running = false;
			}
			cursorTask = new LoadingDotsThread(this);
		}
	}

	// Actual drawing
	protected final void paint(Graphics g)
	{
		super.paint(g);

		g.setColor(XmlParser.textColor);
		
		g.setFont(headerFont);
		
		if (title != null)
		{
			g.drawString(title, 5, titleY, 0);
		}
		
		g.setFont(textFont);

		if (text != null)
		{
			g.drawString(text, 5, textY, 0);
			if (suffix != null)
			{
				// The suffix starts where the measured text ends, at x 5 + textWidth.
				g.drawString(suffix.toString(), 5 + textWidth, textY, 0);
			}
		}
	}
}
