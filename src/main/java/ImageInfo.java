/**
 * Holds an image's size, its format index, its path and its file name without extension.
 */
public class ImageInfo implements ImageFormats
{
  /**
   * Image width in pixels.
   */
  public int    width;
  
  /**
   * Image height in pixels.
   */
  public int    height;
  
  public int    format;
  
  /**
   * Image name without extension.
   */
  public String baseName;
  
  /**
   * Image path.
   */
  public String path;
  
  /**
   * Constructor.
   * 
   * @param w Image width.
   * @param h Image height.
   * @param format Image format, an index of <code>ImageFormats</code>.
   * @param p Image path.
   */
  public ImageInfo(int w, int h, int format, String p)
  {
    // These locals shadow the fields, so the fields are set only through this.
    String path, baseName;
    
    width    = w;
    height   = h;
    this.format = format;
    
    path     = baseName = p;
    // Only '/' counts as a separator. The extension is stripped from the part after it.
    int index = path.lastIndexOf('/');
    
    if (index != -1) {
      baseName = path.substring(index + 1);
    }
    
    this.baseName = StringUtil.stripExtension(baseName);
    this.path = p;
  }
  
  /**
   * Constructor.
   * 
   * @param size Image size in the <code>IntPair</code> form.
   * @param format Image format, an index of <code>ImageFormats</code>.
   * @param path Image path.
   */
  public ImageInfo(IntPair size, int format, String path)
  {
    this(size.first, size.second, format, path);
  }
  
  /**
   * Return a new image info class with adjusted width.
   * 
   * @param newWidth Target width.
   * @param keepRatio Whether aspect ration must be maintained after resizing.
   * @return New instance with adjusted dimensions.
   */
  public ImageInfo withWidth(int newWidth, boolean keepRatio)
  {
    final IntPair adjustedSize = sizeForWidth(newWidth, keepRatio);
    
    return new ImageInfo(adjustedSize, format, path);
  }
  
  /**
   * Return a new image info class with adjusted height.
   * 
   * @param newHeight Target height.
   * @param keepRatio Whether aspect ration must be maintained after resizing.
   * @return New instance with adjusted dimensions.
   */
  public ImageInfo withHeight(int newHeight, boolean keepRatio)
  {
    final IntPair adjustedSize = sizeForHeight(newHeight, keepRatio);
    
    return new ImageInfo(adjustedSize, format, path);
  }
  
  /**
   * The new height is truncated toward zero. 640x480 resized to width 320 gives 240, and 100x33
   * resized to width 50 gives 16. Without keepRatio the height is unchanged.
   */
  public final IntPair sizeForWidth(int newWidth, boolean keepRatio)
  {
    final double ratio = height / (double) width;
    
    final int adjustedWidth  = newWidth;
    final int adjustedHeight = keepRatio ? (int) (newWidth * ratio) : height;
    
    return new IntPair(adjustedWidth, adjustedHeight);
  }
  
  /**
   * Mirrors sizeForWidth. 640x480 resized to height 240 gives width 320.
   */
  public final IntPair sizeForHeight(int newHeight, boolean keepRatio)
  {
    final double ratio = width / (double) height;
    
    final int adjustedWidth  = keepRatio ? (int) (newHeight * ratio) : width;
    final int adjustedHeight = newHeight;
    
    return new IntPair(adjustedWidth, adjustedHeight);
  }
  
  /**
   * Returns image size for scaling.
   * 
   * @return Image size in a <code>IntPair</code>.
   */
  public final IntPair getSize()
  {
    // Returns a fresh pair, so changing it does not change this object.
    return new IntPair(width, height);
  }
}
