/**
 * Summary of a GIF stream: its size, background index and number of frames.
 */
public final class GifSummary extends ImageInfo implements ImageFormats
{
	private int backgroundIndex;
	public int imageCount;

	public GifSummary(int width, int height, int backgroundIndex, int frameCount, String fileName)
	{
		super(width, height, GIF, fileName);
		// The frame count is exposed through the public imageCount field.
		this.imageCount = frameCount;
		this.backgroundIndex = backgroundIndex;
	}
	private GifSummary(IntPair size, int backgroundIndex, int frameCount, String fileName)
	{
		// The pair's first value is used as the width and its second value as the height.
		this(size.first, size.second, backgroundIndex, frameCount, fileName);
	}

	public final ImageInfo withWidth(int width, boolean keepSymmetry)
	{
		// A resized copy keeps the background index, frame count and path; only the size comes
		// from the inherited sizeForWidth.
		return new GifSummary(sizeForWidth(width, keepSymmetry), backgroundIndex, imageCount, path);
	}

	public final ImageInfo withHeight(int height, boolean keepSymmetry)
	{
		return new GifSummary(sizeForHeight(height, keepSymmetry), backgroundIndex, imageCount, path);
	}
}
