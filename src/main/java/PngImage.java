/*
 * Keeps a PNG image as chunks: typed chunks in a Hashtable keyed by type code, metadata chunks in
 * a ChunkList and unknown chunks in a Vector, all routed by addChunk. The pixel constructor either
 * quantizes ARGB pixels into a palette, moving non-opaque entries to the front and adding a tRNS
 * chunk, or hands them to writePixels, which filters one byte per channel with optional Adam7
 * passes into an IDAT chunk. decodePixels walks the same passes in reverse, undoing the filters
 * and turning samples into ARGB. merge copies another image's ancillary chunks into this one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PNG image data for encoding or decoding.
 */
public final class PngImage implements ImageFormats {

	/**
	 * Maps a sample of the header's bit depth to 0..255: depth 8 gives 1, depth 4 gives 17, depth
	 * 16 gives 255 / 65535.
	 */
	private final float scale;
	/**
	 * The eight signature bytes that open every PNG stream.
	 */
	static final int[] PNG_SIGNATURE = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
	private Hashtable chunks;
	private ChunkList textChunks;
	private Vector unknownChunks;
	private String name;
	/**
	 * Adam7 tables indexed by pass 0..6: pass 0 takes every 8th column of every 8th row, pass 6
	 * takes every column of each odd row.
	 */
	private static final int[] passXStep = new int[] { 8, 8, 4, 4, 2, 2, 1 };
	private static final int[] passXStart = new int[] { 0, 4, 0, 2, 0, 1, 0 };
	private static final int[] passYStep = new int[] { 8, 8, 8, 4, 4, 2, 2 };
	private static final int[] passYStart = new int[] { 0, 0, 4, 0, 2, 0, 1 };

	PngImage(HeaderChunk header, String name) {
		this.chunks = new Hashtable();
		this.textChunks = new ChunkList();
		this.unknownChunks = new Vector();
		this.name = name;
		addChunk(header);
		scale = 255f / ((1 << header.getBitDepth()) - 1);
	}
	
	public PngImage(int[] colors, int width, int height, int colorType, int filterType, boolean interlaced, String name) {
		// Palette images are always written without interlacing, whatever the caller asks.
		this(new HeaderChunk(width, height, colorType, colorType == 3 ? false : interlaced), name);
		// color type 3: palette
		if (colorType == 3) {
			final boolean[] transparent = new boolean[colors.length];
			for (int p = 0; p < colors.length; p ++) {
				// Pixels with alpha below 128 are treated as fully transparent and later forced to
				// index 0.
				transparent[p] = (colors[p] >>> 24) < 128;
			}
			final int[][] matrix = PixelGrid.toRows(colors, width, height);
			final int[] quantized = ColorQuantizer.quantize(matrix, 255, true);
			// The flattened matrix is used from here on as one palette index per pixel, in row
			// order.
			final int[] indexes = PixelGrid.flatten(matrix);
			for (int p = 0; p < indexes.length; p ++) {
				if (transparent[p]) {
					indexes[p] = 0;
				}
			}
			final int[] paletteAlphas = new int[quantized.length];
			final int[] palette = new int[quantized.length];
			int transparentCount = 0;
			System.arraycopy(quantized, 0, palette, 0, quantized.length);
			// Find transparent colors and move them to the front of the palette:
			for (int k = 0; k < palette.length; k++) {
				final int alpha = palette[k] >>> 24;
				if (alpha != 255) {
					paletteAlphas[transparentCount] = alpha;
					final int color = palette[transparentCount];
					palette[transparentCount] = palette[k];
					palette[k] = color;
					transparentCount++;
				}
			}
			// If some transparent colors were found
			if (transparentCount != 0) {
				// Maps every old index whose entry moved to its index in the reordered palette,
				// found with FileTypeDetector.indexOf; in the example above old index 0 (A) goes
				// to 3.
				final Hashtable replacement = new Hashtable();
				for (int k = 0; k < quantized.length; k++) {
					final int opaque = quantized[k];
					if (palette[k] != opaque) {
						replacement.put(new Integer(k), new Integer(FileTypeDetector.indexOf(opaque, palette)));
					}
				}
				// Rewrites every pixel index that points at a moved entry, so pixels keep their
				// colour after the reorder.
				for (int k = 0; k < indexes.length; k++) {
					Integer index = new Integer(indexes[k]);
					if (replacement.containsKey(index)) {
						indexes[k] = ((Integer) replacement.get(index)).intValue();
					}
				}
				// Only the first transparentCount entries get alphas, which is why non-opaque
				// entries were moved to the front.
				addChunk(new TransparencyChunk(paletteAlphas, 0, transparentCount));
				// The reordered palette replaces quantized so the PLTE chunk matches the remapped
				// indexes.
				System.arraycopy(palette, 0, quantized, 0, palette.length);
			}
			// Each row is a filter byte 0 (no filtering) followed by one index byte per pixel; a 3
			// by 2 image takes 8 bytes.
			final byte[] scanlines = new byte[(width + 1) * height];
			int m = 0, k = 0;
			for (int y = 0; y < height; y++) {
				scanlines[m++] = 0;
				for (int x = 0; x < width; x++) {
					scanlines[m++] = (byte) indexes[k++];
				}
			}
			addChunk(new PaletteChunk(quantized));
			addChunk(new ImageDataChunk(scanlines));
		} else {
			writePixels(colors, filterType);
		}
	}

	public PngImage(int[] data, int width, int height, int colorType, boolean interlaced) {
		// filter type 4: Paeth
		this(data, width, height, colorType, 4, interlaced, null);
	}
	
	public final ImageInfo info() {
		return new ImageInfo(getHeader().getWidth(), getHeader().getHeight(), ImageFormats.PNG, name);
	}

	/**
	 * Only ancillary chunks are taken; a typed chunk replaces this image's chunk of the same type,
	 * except tRNS, which is kept when this image already has one.
	 */
	public final void merge(PngImage other) {
		// Insert all ancillary chunks from source to this (a new palette keeps its own transparency)
		for (Enumeration e = other.chunks.elements(); e.hasMoreElements();) {
			Chunk chunk = (Chunk) e.nextElement();
			if (chunk.ancillary && !(chunk instanceof TransparencyChunk && hasChunk("tRNS"))) {
				addChunk(chunk);
			}
		}
		ChunkList source = other.textChunks;
		int size = source.names.size();
		// Names and entries are parallel vectors, so both are appended at the same k to keep them
		// paired.
		for (int k = 0; k < size; k++) {
			textChunks.names.addElement(source.names.elementAt(k));
			textChunks.entries.addElement(source.entries.elementAt(k));
		}
		for (Enumeration e = other.unknownChunks.elements(); e.hasMoreElements();) {
			Chunk chunk = (Chunk) e.nextElement();
			if (chunk.ancillary) {
				addChunk(chunk);
			}
		}
	}

    /** Decodes the image data chunk into ARGB pixels.
     * @return the pixels, or <code>null</code> if the image has no data chunk
     * @exception PngFormatException if a PNG decoding error is encountered 
     */
    public final int[] decodePixels() throws PngFormatException, ChunkParseException {
        // Without an IDAT chunk there is nothing to decode and null is returned.
        if (!hasChunk("IDAT")) {
            return null;
        }
        ImageDataChunk idat = (ImageDataChunk) getChunk("IDAT");
        ByteArrayInputStream dec = new ByteArrayInputStream(idat.unpackData());
        if (!dec.markSupported()) {
            throw new IllegalStateException(
                "Mark operation on ByteArrayInputStream is unsupported, please report to the vendor");
        }
        HeaderChunk header = getHeader();
        int imageWidth = header.getWidth();
        int imageHeight = header.getHeight();
        int pixelType = header.getColorType();
        int interlaceMethod = header.getInterlace();
        int prevLine[] = null;
        int bitDepth = getHeader().getBitDepth();
        // Samples deeper than 8 bits take two bytes each, combined high byte first into value.
        int bytesPerSample = bitDepth > 8 ? 2 : 1;
        int nchannels = channelCount(pixelType);
        int bytesPerPixel = bytesPerSample * nchannels;
        int buf[] = new int[imageWidth * imageHeight];
        // For depths under 8 several samples share a byte; depth 2 gives 4 per byte, mask 3 and
        // topShift 6, so the first pixel sits in the top two bits.
        int elemsPerByte = 8 / bitDepth;
        int mask = (1 << bitDepth) - 1;
        int topShift = (elemsPerByte - 1) * bitDepth;
        int[] alignedPalette = null;
        if (pixelType == 3) {
            alignedPalette = getPalette();
        }
        final boolean hasTransparency;
        final long transparency;
        // Only gray and RGB images read a single transparent sample value from tRNS; palette
        // images get alpha through getPalette instead.
        if (pixelType == 0 || pixelType == 2) {
            hasTransparency = hasChunk("tRNS");
            transparency = hasTransparency ? ((TransparencyChunk) getChunk("tRNS")).readSampleValue(this) : 0;
        } else {
            hasTransparency = false;
            transparency = 0;
        }
        // Non-interlaced images run the pass loop once, as pass -1, with steps of 1 from the
        // origin.
        int firstPass, lastPass;
        switch (interlaceMethod) {
        case 0: // no interlace
            firstPass = -1;
            lastPass = 0;
            break;
        case 1: // Adam7
            firstPass = 0;
            lastPass = 7;
            break;
        default:
            throw new PngFormatException("Unknown interlace method");
        }
        // Alter decoding in interlaced mode
        int passY = 0;
        int passYStep = 1;
        int passX = 0;
        int passXStep = 1;
        // Get decoded data
        for (int pass = firstPass; pass < lastPass; pass ++) {
            if (pass >= 0) {
                // Set parameters:
                passY = PngImage.passYStart[pass];
                passYStep = PngImage.passYStep[pass];
                passX = PngImage.passXStart[pass];
                passXStep = PngImage.passXStep[pass];
            }
            // Don't handle passes of zero width:
            if (imageWidth <= passX) {
                continue;
            }
            // A zeroed previous row at the start of each pass makes Up, Average and Paeth see
            // zeros above the first row of that pass.
            prevLine = new int[imageWidth * nchannels * bytesPerSample];
            for (int y = passY; y < imageHeight; y += passYStep) {
                // Each row begins with its filter type byte.
                int filter = dec.read();
                int pos = 0;
                int newLine[] = new int[prevLine.length];
                // x is advanced inside the pixel-type switch rather than here, once per pixel or
                // once per packed sample.
                for (int x = passX; x < imageWidth;) {
                    long channelValue = 0;
                    for (int ch = 0; ch < nchannels; ch ++) {
                        int bufOffset = y * imageWidth + x;
                        int value = 0;
                        for (int i = 0; i < bytesPerSample; i ++) {
                            int b = dec.read();
                            int a = 0;
                            int c = 0;
                            // Undoes the row filter: a is the same byte of the previous pixel, c
                            // the one above it, and both stay 0 for the first pixel of a pass row.
                            switch (filter) {
                            case 1: // Sub
                                if (x > passX) {
                                    b += newLine[pos - bytesPerPixel];
                                }
                                break;
                            case 2: // Up
                                b += prevLine[pos];
                                break;
                            case 3: // Average
                                if (x > passX) {
                                    a = newLine[pos - bytesPerPixel];
                                }
                                c = prevLine[pos];
                                b += (a + c) / 2;
                                break;
                            case 4: // Paeth
                                if (x > passX) {
                                    a = newLine[pos - bytesPerPixel];
                                    c = prevLine[pos - bytesPerPixel];
                                }
                                b += paeth(a, prevLine[pos], c);
                                break;
                            default:
                                break;
                            }
                            // Data accumulated, filtered, now pick up a sample:
                            b &= 0xff;
                            newLine[pos ++] = b;
                            value = (value << 8) | b;
                        }
                        switch (pixelType) {
                        case 0: { // gray
                            int eps = 1;
                            int shift = 0;
                            if (bitDepth < 8) {
                                // Number of packed samples to take from this byte, capped by the
                                // pixels left in the pass row; width 5 at depth 1 gives min(5, 8)
                                // = 5, so padding bits are skipped.
                                eps = Math.min((imageWidth - x + passXStep - 1) / passXStep, elemsPerByte);
                                shift = topShift;
                            }
                            while (eps > 0) {
                                int sample = (value >>> shift) & mask;
                                // A gray sample equal to the tRNS value becomes fully transparent
                                // black; others get full alpha.
                                buf[bufOffset] = hasTransparency && sample == transparency ? 0 : 0xff000000 | expandGray(sample);
                                bufOffset += passXStep;
                                x += passXStep;
                                shift -= bitDepth;
                                eps --;
                            }
                            break;
                        }
                        case 2: // RGB
                            // Packs the channels at the image's bit depth for comparison with the
                            // tRNS value; 8-bit RGB (1, 2, 3) gives 0x010203.
                            channelValue = (channelValue << bitDepth) | value;
                            switch (ch) {
                            // buf starts at zero, so OR-ing each scaled channel into its byte
                            // assembles the pixel.
                            case 0: buf[bufOffset] |= scaleSample(value) << 16; break;
                            case 1: buf[bufOffset] |= scaleSample(value) << 8; break;
                            case 2: buf[bufOffset] |= scaleSample(value); break;
                            }
                            if (ch == 2) {
                                buf[bufOffset] = hasTransparency && channelValue == transparency ? 0 : 0xff000000 | buf[bufOffset];
                                x += passXStep;
                            }
                            break;
                        case 3: { // palette
                            int eps = bitDepth < 8 ? Math.min((imageWidth - x + passXStep - 1) / passXStep, elemsPerByte) : 1;
                            int shift = topShift;
                            while (eps > 0) {
                                // alignedPalette already carries tRNS alpha in its top byte, so
                                // the entry is stored unchanged.
                                buf[bufOffset] = alignedPalette[(value >>> shift) & mask];
                                bufOffset += passXStep;
                                x += passXStep;
                                shift -= bitDepth;
                                eps --;
                            }
                            break;
                        }
                        case 4: // gray with alpha
                            switch (ch) {
                            // The gray channel sets the whole pixel and the alpha channel is OR-ed
                            // into the top byte after it.
                            case 0: buf[bufOffset] = expandGray(value); break;
                            case 1:
                                buf[bufOffset] |= scaleSample(value) << 24;
                                x += passXStep;
                                break;
                            }
                            break;
                        case 6: // RGB with alpha
                            switch (ch) {
                            case 0: buf[bufOffset] |= scaleSample(value) << 16; break;
                            case 1: buf[bufOffset] |= scaleSample(value) << 8; break;
                            case 2: buf[bufOffset] |= scaleSample(value); break;
                            case 3: buf[bufOffset] |= scaleSample(value) << 24; break;
                            }
                            if (ch == 3) {
                                x += passXStep;
                            }
                            break;
                        default:
                            break;
                        }
                    } // channels
                } // pixels
                // The reconstructed row becomes the prediction base for the next row of the same
                // pass.
                prevLine = newLine;
            } // rows
        } // passes
        return buf;
    }

    private void writePixels(int[] colors, int filterType) {
    	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        HeaderChunk header = getHeader();
        int imageWidth = header.getWidth();
        int imageHeight = header.getHeight();
        int pixelType = header.getColorType();
        int interlaceMethod = header.getInterlace();
        int nchannels = channelCount(pixelType);
        int firstPass = -1, lastPass = 0;
        // Every pixel of the image must be present, one int per pixel.
        if (colors.length != imageWidth * imageHeight) {
            throw new IllegalArgumentException("Invalid width or height is given");
        }
        // An interlace value other than 0 or 1 keeps the initial single-pass settings.
        switch (interlaceMethod) {
        case 0: // no interlace
            firstPass = -1;
            lastPass = 0;
            break;
        case 1: // Adam7
            firstPass = 0;
            lastPass = 7;
            break;
        default:
        }
        // Alter encoding in interlaced mode
        int passY = 0;
        int passYStep = 1;
        int passX = 0;
        int passXStep = 1;
        // Encode data
        for (int pass = firstPass; pass < lastPass; pass ++) {
            if (pass >= 0) {
                // Set parameters:
                passY = PngImage.passYStart[pass];
                passYStep = PngImage.passYStep[pass];
                passX = PngImage.passXStart[pass];
                passXStep = PngImage.passXStep[pass];
            }
            // Don't handle passes of zero length:
            if (imageWidth <= passX) {
                continue;
            }
            int prevLine[] = new int[imageWidth * nchannels];
            for (int y = passY; y < imageHeight; y += passYStep) {
                // Every row of the image is written with the same filter type.
                buffer.write(filterType);
                int pos = 0;
                int b = 0;
                int newLine[] = new int[prevLine.length];
                for (int x = passX; x < imageWidth; x += passXStep) {
                    for (int ch = 0; ch < nchannels; ch ++) {
                    	// Each channel reads the same ARGB pixel and extracts its own byte, so one
                    	// byte is written per channel.
                    	int val = colors[y * imageWidth + x];
                    	switch (pixelType) {
                        case 0: // gray
                            val = toGray(val);
                            break;
                        case 2: // RGB
                        case 6: // RGB with alpha
                        	switch(ch) {
                            case 0: val = val >>> 16; break; // RED
                            case 1: val = val >>> 8; break; // GREEN
                            case 2: val = val; break; // BLUE
                            case 3: val = val >>> 24; break; // ALPHA
                        	}
                            break;
                        case 3: // palette
                            // No special handling for palette indexes.
                            break;
                        case 4: // gray with alpha
                        	switch(ch) {
                        	case 0: val = toGray(val); break; // GRAY
                        	case 1: val = val >>> 24; break; // ALPHA
                        	}
                            break;
                        }
                        b = val & 0xff;
                        // The unfiltered byte is kept in newLine so neighbours are predicted from
                        // raw values, as decodePixels does.
                        newLine[pos] = b;
                        switch (filterType) {
                        // Sub mirrors decoding: a value of 4 after a left byte of 10 gives -6 &
                        // 0xff = 250, and decoding 250 + 10 again yields 4.
                        case 1: // Sub
                            if (x > passX) {
                                b -= newLine[pos - nchannels];
                            }
                            break;
                        case 2: // Up
                            b -= prevLine[pos];
                            break;
                        case 3: // Average
                            int a = 0;
                            int c = 0;
                            if (x > passX) {
                                a = newLine[pos - nchannels];
                            }
                            c = prevLine[pos];
                            // Math.floor matches the decoder's integer halving because a and c are
                            // both in 0..255.
                            b -= Math.floor((a + c) / 2d);
                            break;
                        case 4: // Paeth
                            a = 0;
                            c = 0;
                            if (x > passX) {
                                a = newLine[pos - nchannels];
                                c = prevLine[pos - nchannels];
                            }
                            b -= paeth(a, prevLine[pos], c);
                            break;
                        }
                        pos ++;
                        b &= 0xff;
                        buffer.write(b);
                    }
                }
                prevLine = newLine;
            }
        }
        // The filtered bytes become the IDAT chunk, followed by a TimeChunk.
        addChunk(new ImageDataChunk(buffer.toByteArray()));
        addChunk(new TimeChunk());
    }

    private int expandGray(int value) {
        value = scaleSample(value);
        // Copies the scaled sample into red, green and blue, leaving alpha 0 for the caller to
        // set.
        return (value << 16) | (value << 8) | value;
    }

    private static int toGray(int c) {
    	// Rounded mean of red, green and blue: pure red gives 255 / 3 + 0.5, truncated to 85.
    	return (int) ((((c >>> 16) & 0xff) + ((c >>> 8) & 0xff) + (c & 0xff)) / 3.0 + 0.5);
    }

    // Internal methods:
    private static int channelCount(int pixelType) {
        // Gets channel count for this image type.
        int nchannels = 0;
        // Unknown pixel types return 0 channels.
        switch (pixelType) {
        case 0: // gray
            nchannels = 1;
            break;
        case 4: // gray with alpha
            nchannels = 2;
            break;
        case 2: // RGB
            nchannels = 3;
            break;
        case 6: // RGB with alpha
            nchannels = 4;
            break;
        case 3: // palette
            nchannels = 1;
            break;
        }
        return nchannels;
    }
    
    /** Compute right prediction for the given data */
    private static int paeth(int a, int b, int c) {
        // Returns the neighbour closest to a + b - c, preferring a then b on ties; a = 10, b = 20,
        // c = 15 gives p = 15 and picks c.
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        }
        if (pb <= pc) {
            return b;
        }
        return c;
    }

    /**
     * Scales a sample of the image's bit depth to the range 0..255.
     * If bit depth is 8 bits, the value is returned unchanged.
     */
    private int scaleSample(int value) {
        if (scale == 1) {
            return value;
        }
        // Depth 4 scales 15 to 255; depth 16 scales 65535 to 255.
        return (int) (value * scale + 0.5);
    }

    private HeaderChunk getHeader() {
        return (HeaderChunk) getChunk("IHDR");
    }

    private int[] getPalette() throws PngFormatException {
        if (!chunks.containsKey("PLTE")) {
            return null;
        }
        // The PLTE array itself is read, so the alpha merge below writes into the chunk's own
        // entries.
        PaletteChunk plte = (PaletteChunk) chunks.get("PLTE");
        int[] palette = plte.palette;
        if (palette == null) {
            return null;
        }
        int[] trans = null;
        if ((getHeader().getColorType()) == 3 && hasChunk("tRNS")) {
            trans = ((TransparencyChunk) chunks.get("tRNS")).toIntArray();
            // tRNS may hold fewer entries than PLTE but not more.
            if (trans.length > palette.length) {
                throw new PngFormatException("The tRNS chunk can't be longer than palette");
            }
            for (int k = 0; k < trans.length; k++) {
                // Each of the first trans.length entries keeps its RGB and takes its alpha from
                // tRNS.
                palette[k] &= 0xffffff;
                palette[k] |= trans[k] << 24;
            }
        }
        return palette;
    }

    void addChunk(Chunk chunk) {
        // Typed chunks are keyed by type, so a second chunk of one type replaces the first, while
        // unknown chunks are all appended in order.
        if (chunk instanceof UnknownChunk) {
            unknownChunks.addElement(chunk);
        } else if (chunk instanceof MetadataChunk) {
            textChunks.add((MetadataChunk) chunk);
        } else {
            this.chunks.put(chunk.type, chunk);
        }
    }

    Chunk getChunk(String id) {
        return (Chunk) chunks.get(id);
    }

    public ChunkList getTextChunks() {
        return textChunks;
    }

	/**
	 * Unknown chunks whose order matches, in the order they were added.
	 */
	UnknownChunk[] getChunksByOrder(int order) {
		Vector temp = new Vector();
		for (Enumeration e = unknownChunks.elements(); e.hasMoreElements();) {
			UnknownChunk uc = (UnknownChunk) e.nextElement();
			if (uc.order == order) {
				temp.addElement(uc);
			}
		}
		UnknownChunk[] chunks = new UnknownChunk[temp.size()];
		temp.copyInto(chunks);
		return chunks;
	}

    public boolean hasChunk(String id) {
        // Only typed chunks are found here, never unknown or metadata chunks.
        return chunks.containsKey(id);
    }
    
    public boolean hasChunkOf(Chunk chunk) {
    	return hasChunk(chunk.type);
    }

	public int getColorType() {
		return getHeader().getColorType();
	}

	public int getBitDepth() {
		return getHeader().getBitDepth();
	}

	public boolean isInterlaced() {
		return getHeader().getInterlace() != 0;
	}

}
