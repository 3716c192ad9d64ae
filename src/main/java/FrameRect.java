/**
 * Position, size and display settings of one GIF frame,
 * used to place a frame again after it has been changed.
 */
public final class FrameRect
{
	/** Position of the frame on the logical screen */
	public int x, y;

	/** Size of the frame */
	public int width, height;

	/* Descriptor and Graphic Control settings */
	boolean sorted;
	boolean hasGraphicControl;
	int delay;
	int disposal;
	boolean userInput;

	/**
	 * Takes the place and settings of a frame.
	 */
	public FrameRect(GifFrame frame)
	{
		x = frame.left;
		y = frame.top;
		width = frame.frameWidth;
		height = frame.frameHeight;
		sorted = frame.sorted;
		hasGraphicControl = frame.hasGraphicControl;
		delay = frame.delay;
		disposal = frame.disposal;
		userInput = frame.userInput;
	}

	/**
	 * Copies another rectangle.
	 */
	public FrameRect(FrameRect rect)
	{
		x = rect.x;
		y = rect.y;
		width = rect.width;
		height = rect.height;
		sorted = rect.sorted;
		hasGraphicControl = rect.hasGraphicControl;
		delay = rect.delay;
		disposal = rect.disposal;
		userInput = rect.userInput;
	}
}
