import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class represents a GIF file.
 * The first 6 bytes specify a signature followed by
 * a Logical Screen Descriptor, and optional Global Color Table and optional extensions
 * related to the whole image.
 * After that follow the actual frames of the movie.
 *
 */
public final class GifFile
{
	/** Ordered list of all frames */
	private Vector frames = new Vector();

	/** 
	 * Logical screen size.
	 */
	private int width, height;

	/** Number of bits per channel in the original image */
	private int colorResolution = 8;

	/* Color info */
	private boolean sorted;
	private int backgroundColor, pixelAspect;
	private int[] colorTable;

	/**
	 * -1 means no loop extension is written.
	 */
	private int loopCount = -1;

	/** Signature of the file */
	private String version = SIGNATURES[0];

	private String comment;

	/**
	 * Index 0 is the signature used for files built from scratch.
	 */
	private static final String[] SIGNATURES = {"GIF89a", "GIF87a"};
	private GifFile()
	{
	}
	/**
	 * Used as a container for looped animations when creating a GIF file
	 * from scratch.
	 */
	public GifFile(int width, int height, int loopCount)
	{
		this.width = width;
		this.height = height;
		this.loopCount = loopCount;
	}
	private GifFile(GifFrame image, int width, int height)
	{
		// A frame must fit inside the logical screen.
		if (image.frameWidth > width || image.frameHeight > height)
		{
			throw new IllegalArgumentException("Image size can't be more than global file size");
		}
		this.width = width;
		this.height = height;
		this.addFrame(image);
	}

	public GifFile(GifFrame image)
	{
		this(image, image.frameWidth, image.frameHeight);
	}

	/**
	 * Returns an instance of this class with all it's data loaded from a given stream.
	 *
	 * @param in the stream containing the data to read from
	 * @return an instance of this class holding the global properties and all frames
	 * @throws ImageDecodeException when the stream doesn't start with a GIF signature
	 */
	public static GifFile read(InputStream in)
	throws ImageDecodeException, IOException
	{
		byte[] data = new byte[6];
		GifFile object = new GifFile();
		// readFully throws EOFException when fewer than six signature bytes are available.
		new DataInputStream(in).readFully(data);

		object.version = new String(data);
		if (FileTypeDetector.isSupported(object.version, SIGNATURES))
		{
			object.width = readShort(in);
			object.height = readShort(in);

			int flag = in.read();
			boolean hasGTC = (flag & 128) != 0;
			// Packed byte: bit 7 is the table flag, bits 6-4 the resolution minus 1, bit 3 the
			// sort flag, and bits 2-0 the size exponent minus 1. Low bits 3 give 1 << 4 = 16
			// entries.
			object.colorResolution = ((flag & 112) >>> 4) + 1;
			object.sorted = (flag & 8) != 0;
			final int maxLength = 1 << ((flag & 7) + 1);
			int background = in.read();
			object.pixelAspect = in.read(); // Raw byte, written back as it is

			if (hasGTC)
			{
				object.colorTable = new int[maxLength];

				// Read the Global Color Table
				for (int k = 0; k < maxLength; k ++)
				{
					flag = 0;
					for (int i = 0; i < 3; i ++)
					{
						// Each entry is packed as 0xRRGGBB, with the first byte highest.
						flag = flag << 8 | in.read();
					}
					object.colorTable[k] = flag;
				}
				// The background is kept as a color rather than an index, so write() can look it
				// up again. Without a global table it stays 0.
				object.backgroundColor = object.colorTable[background];
			}

			// Iterate over remaining blocks of data
			GifFrame frameObj = null;
			validation:
			while (true)
			{
				flag = in.read();
				switch (flag)
				{
					case 44: // Image Descriptor
					{
						// Make a frame to store this information
						if (frameObj == null)
						{
							frameObj = new GifFrame();
						}
						frameObj.left 		= readShort(in);
						frameObj.top 		= readShort(in);
						frameObj.frameWidth  	= readShort(in);
						frameObj.frameHeight  = readShort(in);

						flag = in.read();
						boolean hasLCT = (flag & 128) != 0;
						frameObj.interlaced = (flag & 64) != 0;
						frameObj.sorted 	= (flag & 32) != 0;

						final int tableLength = 1 << ((flag & 7) + 1);

						if (hasLCT)
						{
							frameObj.palette = new int[tableLength];
							for (int k = 0; k < tableLength; k ++)
							{
								flag = 0;
								for (int i = 0; i < 3; i ++)
								{
									flag = flag << 8 | in.read();
								}
								frameObj.palette[k] = flag;
							}
						}
						else
						{
							// The frame shares the global table array rather than holding its own.
							frameObj.palette = object.colorTable;
							frameObj.usesGlobalTable = true;
						}

						// Read each sub-block into a buffer (LZW code size byte included)
						// and store references in the frame
						ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
						// The LZW minimum code size byte is stored first, so lzwData can be
						// written back unchanged.
						bufferOut.write(in.read());

						// Stops at the zero terminator, or at -1 when the stream ends early.
						while ( (flag = in.read()) > 0) // Block Terminator, or the end of a cut file
						{
							byte[] buffer = new byte[flag];
							new DataInputStream(in).readFully(buffer);
							bufferOut.write(flag);
							bufferOut.write(buffer);
						}
						// Write the terminator for a buffered copy as well
						bufferOut.write(0);

						frameObj.lzwData = bufferOut.toByteArray();

						object.frames.addElement(frameObj);

						// Remove the reference to it, because a new object will be used
						frameObj = null;

						System.gc(); // Delete unreferenced frame structures
					}  break;
					case 33: // Extension Introducer
					switch (in.read())
					{
						case 249: // Graphic Control Extension
						{
							frameObj = new GifFrame();

							frameObj.hasGraphicControl = true;
							// The fixed block size byte is skipped rather than checked.
							in.skip(1); // Bytes in this component
							flag = in.read();
							// Disposal method sits in bits 4-2.
							frameObj.disposal 		= (flag & 28) >> 2;
							frameObj.userInput 	= (flag & 2) != 0;
							frameObj.hasTransparency	= (flag & 1) != 0;
							frameObj.delay 		= readShort(in);

							frameObj.transparentIndex = in.read();
							in.skip(1); // Block terminator
							break;
						}
						case 255: // Application Extension
						// Skips the block size byte of the application extension.
						in.skip(1);

						// Application Identifier
						byte[] id 	= new byte[8];

						// Authentication code
						byte[] code 	= new byte[3];

						new DataInputStream(in).readFully(id);
						new DataInputStream(in).readFully(code);

						if (new String(id).equalsIgnoreCase("NETSCAPE") &&
							new String(code).equalsIgnoreCase("2.0") &&
							(in.read() == 3) & (in.read() == 1) // Block size is 3 and loop sub-block Id present
						)
						{
							// Read number of Loops
							object.loopCount = readShort(in);
						}

						// Consumes whatever remains of this extension, including the terminator
						// after the loop count.
						skipSubBlocks(in);
						break;
						default:
						// Skip ext. id and size
						in.skip(in.read()); skipSubBlocks(in);
					}
					break;
					// EOF
					case -1:
					// A truncated stream ends here too, returning the frames read so far.
					case 59: // Trailer
					
					break validation;
				}
			}
		}
		else
		{
			// Unrecognized file type
			throw new ImageDecodeException("Stream contains unidentified data");
		}
		return object;
	}

	/**
	 * Reads summary info from a stream.
	 *
	 * @param in the stream containing data
	 * @return the size, background index and frame count of this GIF stream
	 */
	public static GifSummary readInfo(InputStream in, String name)
	throws ImageDecodeException, IOException
	{
		byte[] data = new byte[6];
		// Read signature bytes
		new DataInputStream(in).readFully(data);
		if (FileTypeDetector.isSupported(new String(data), SIGNATURES))
		{
			int flag, width = readShort(in), height = readShort(in);
			boolean gctPresent 	= ( (flag = in.read()) & 128) != 0; // Global Color Table presence flag
			final int gctLength 	= 1 << ((flag & 7) + 1);
			int backgroundIndex 	= in.read();

			in.skip(1); // Skip pixel aspect value

			// Skip Global Color Table contents
			if (gctPresent)
			{
				in.skip(3 * gctLength);
			}

			int frameCount = 0;

			while (true)
			{
				switch (flag = in.read())
				{
					case 44:
					{
						frameCount ++;

						// Four 16-bit fields make 8 bytes.
						in.skip(8); // Left, Top, Width and Height
						flag = in.read(); // Flags

						// Skip Local Color Table if present
						if ((flag & 128) != 0)
						{
							in.skip(3 * (1 << ((flag & 7) + 1)));
						}

						in.skip(1); // LZW Minimum Code Size is read at decode level
						// Skip all attached sub-blocks (up to the end of a cut file)
						while ( (flag = in.read()) > 0 )
						{
							in.skip(flag);
						}
						break;
					}
					// Extension Introducer
					case 33:
					{
						// Extension label; every extension type is skipped the same way.
						in.skip(1); // Extension function code
						// Skip the rest of embedded sub-block which is common for all extension types
						in.skip(in.read());
						skipSubBlocks(in); // Skip all other sub-blocks of this extension
						break;
						}
					// Falls through, so a truncated stream still yields a summary.
					case -1: ;
					case 59:
					{
						return new GifSummary(width, height, backgroundIndex, frameCount, name);
					}
				}
			}
		}
		else
		{
			throw new ImageDecodeException("Stream contains unidentified data");
		}
	}

	/** 
	 * Skips a data structure of embedded sub-blocks.
	 * Skips each sub-block by its size byte.
	 */
	private static void skipSubBlocks(InputStream in)
	throws IOException
	{
		int size;
		// Stops at the zero terminator or at end of stream (-1).
		while ((size = in.read()) > 0)
		{
			in.skip(size);
		}
	}

	/** 
	 * Reads a short value, represented as two bytes
	 * in little endian order.
	 */
	private static int readShort(InputStream in)
	throws IOException
	{
		int low = in.read();
		// Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660.
		return in.read() << 8 | low & 255;
	}

	/**
	 * Encodes all data in this image info container into a blocking output stream.
	 *
	 * @param out output stream to store data in
	 * @throws IOException when image can't be written to the stream
	 */
	public final void write(OutputStream out)
	throws IOException
	{
		if (frames.isEmpty())
		{ throw new IllegalStateException("GIFFile doesn't contain any images"); }
		// Writing always emits a global table. Without one, a one-entry table holding the
		// background color is stored on this object.
		if (this.colorTable == null)
		{
			// Allocate mono table containing background color
			this.colorTable = new int[1];
			this.colorTable[0] = backgroundColor;
		}
		// Signature
		out.write(this.version.getBytes());

		// Width
		writeShort(out, width);

		// Height
		writeShort(out, height);

		final int tableLength = colorTable == null ? 0 : tableSize(colorTable.length);
		final boolean gctPresent = colorTable != null;

		// packed field
		out.write(((
		(gctPresent ? 1 : 0) << 3 | // GCT presence flag
		colorResolution - 1 & 7) << 1 | // Color resolution
		(sorted ? 1 : 0)) << 3 | // Sorted flag
		BitUtil.ceilLog2(tableLength) - 1 & 7); // GCT size

		// The background color is looked up by value; a color not in the table is written as index
		// 0.
		final int bkcIndex = FileTypeDetector.indexOf(backgroundColor, colorTable);

		// Background color index; use zero if it is not in the table
		out.write(bkcIndex == - 1 ? 0 : bkcIndex);

		// Pixel aspect information
		out.write(pixelAspect);

		// Encode GCT if present
		if (colorTable != null)
		{
			for (int k = 0; k < colorTable.length; k ++)
			{
				int entry = colorTable[k];
				for (int shift = 16; shift >= 0; shift -= 8)
				{
					out.write(entry >>> shift & 255);
				}
			}
			// Fill out untouched entries
			for (int k = tableLength - colorTable.length; k > 0; k --)
			{
				for (int shift = 0; shift < 3; shift ++)
				{
					out.write(0);
				}
			}
		}

		// Application extension to save loop count if needed
		if (loopCount != -1)
		{
			// Write an extension indicator & label
			out.write(33); out.write(255);

			// Write block size
			out.write(11);
			// Write the "NETSCAPE2.0" signature
			out.write("NETSCAPE".getBytes()); out.write("2.0".getBytes());
			// The sub-block holds the id byte plus a two-byte loop count.
			out.write(3); // Sub-block size
			out.write(1); // Id
			writeShort(out, loopCount);
			// Block terminator
			out.write(0);
		}

		// Write the comment extension
		if (this.comment != null) writeComment(out, this.comment);
		for (int k = 0; k < frames.size(); k ++)
		{
			((GifFrame) frames.elementAt(k)).write(out);
		}
		// The trailer byte 0x3B ends the stream.
		out.write(59); // Trailing semicolon
	}

	static void writeShort(OutputStream out, int value)
	throws IOException
	{
		int low = value & 255;
		int high = value >>> 8 & 255;
		out.write(low);
		out.write(high);
	}

	/**
	 * Returns the smallest power of two, at least 2, that is not less than
	 * the given length.
	 */
	static int tableSize(int length)
	{
		// Starts at exponent 1, so lengths 0 to 2 give 2, 5 gives 8 and 256 gives 256.
		int exponent = 0;
		int result;
		do
		{
			exponent ++;
		} while ((result = 1 << exponent) < length);
		return result;
	}

	/**
	 * Writes a text comment into the file.
	 */
	private static void writeComment(OutputStream out, String comment)
	throws IOException
	{
		out.write(33);
		out.write(254);
		// Encoded with the platform default charset.
		byte[] textBytes = comment.getBytes();
		// sub-blocks of at most 255 bytes
		for (int offset = 0; offset < textBytes.length; offset += 255)
		{
			int size = Math.min(255, textBytes.length - offset);
			out.write(size);
			out.write(textBytes, offset, size);
		}
		out.write(0);
	}

	public final void addFrame(GifFrame frame)
	{
		frames.addElement(frame);
	}

	public final GifFrame getFrame(int index)
	{
		// An index outside 0 to getFrameCount() - 1 throws ArrayIndexOutOfBoundsException.
		return (GifFrame) frames.elementAt(index);
	}

	/**
	 * @return number of frames added to this file 
	 */
	public final int getFrameCount()
	{
		return frames.size();
	}

	public final int getLoopCount()
	{
		return loopCount;
	}

	public final void setComment(String comment)
	{
		this.comment = comment;
	}
}
