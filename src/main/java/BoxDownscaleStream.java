/*
 * Takes image bytes into a buffer that holds one band of full image rows, and cuts each full band
 * into tiles. Within each tile it averages samples taken at fixed strides into 64-value blocks and
 * writes them to dataOutput, after a short header that the constructor emits. write fills
 * inputBuffer. flushBlocks runs on the next write once the buffer is full, or from flush and
 * close, and pads rows and columns the image doesn't cover. Every count and stride is fixed in the
 * constructor from the inner and outer box counts and the image width, and all later steps rely on
 * them.
 */
import java.io.OutputStream;

/**
 * Box-based algorithm for downscaling pixel data: boxes of blocks are
 * averaged and written out as 8x8 blocks.
 */
public class BoxDownscaleStream extends ImageDataOutput 
{
    /**
     * Side of each output block; the two inner loops in flushBlocks run boxSize by boxSize steps,
     * so they fill exactly blockSize (64) sums.
     */
    private int boxSize         = 8;
    private int blockPixelWidth, blockPixelHeight;
    public  int blockCount;
    private int blocksX, blocksY;
    private int gridSize;
    
    private int bandWidth, bandHeight;
    private int blockSize; 
    private int remainder;
    private int complement;
    private int fullRowSkip;
    private int partialRowSkip;
    private int blockJump;
    
    private int[]  sums;
    private byte[] blockOutput;
    private byte[] bandBuffer;
    
    /**
     * inputBuffer holds the current band; count is the number of bytes written into it since the
     * last flushBlocks.
     */
    private byte[] inputBuffer;
    private int count;
    
    private BoxDownscaleStream(int imageType, int imageWidth, int imageHeight, int innerBoxesX,
                               int innerBoxesY, int outerBoxesX, int outerBoxesY,
                               OutputStream out, byte ignored) {
        super(imageType, 1, imageWidth, imageHeight, out);
        
        try {
            // Header: the value 8, then the inner box counts, then the outer box counts, each
            // passed to write(int).
            dataOutput.write(8);
            dataOutput.write(innerBoxesX);
            dataOutput.write(innerBoxesY);
            
            blocksX  = outerBoxesX;
            blocksY  = outerBoxesY;
            
            dataOutput.write(outerBoxesX);
            dataOutput.write(outerBoxesY);
            
            // One outer grid of blocksX by blocksY spans this many pixels; with 2 outer boxes that
            // is 16, and flushBlocks steps through a tile by these widths.
            blockPixelWidth  = outerBoxesX << 3;
            blockPixelHeight = outerBoxesY << 3;
        
        blockCount = innerBoxesX * innerBoxesY;
        gridSize = outerBoxesX * outerBoxesY;
            // A tile is bandWidth by bandHeight pixels; with 2 inner and 2 outer boxes each way it
            // is 32 by 32, and bandBuffer (64*4*4 = 1024 bytes) holds exactly one tile.
            bandWidth        = (innerBoxesX << 3) * outerBoxesX;
        bandHeight       = (innerBoxesY << 3) * outerBoxesY; 
        blockSize        = 64;
        
        // For an image 100 wide with bandWidth 32, remainder is 4 and complement 28, so the last
        // tile has 4 real columns and 28 padded ones.
        remainder = imageWidth % bandWidth;
        complement = bandWidth - remainder;
        // Adding fullRowSkip after copying bandWidth pixels brings imagePtr to the same tile
        // column in the next image row; partialRowSkip does the same after only remainder pixels.
        fullRowSkip = imageWidth - bandWidth;
        partialRowSkip = imageWidth - remainder;
        
        // Added after every run of eight samples in flushBlocks; with 2 inner and 2 outer boxes it
        // is 8*((2-1)*2*2 + 1) = 40.
        blockJump = (8 * ((blocksY - 1) * blocksX * innerBoxesX + (innerBoxesX - 1)));
                        
            // One flush therefore covers bandHeight rows across the whole image width.
            inputBuffer = new byte[imageWidth  * bandHeight];
            bandBuffer = new byte[blockSize * gridSize * blockCount];
            blockOutput = new byte[blockSize];
        } catch (Throwable localthrow) {
            throw rethrow(localthrow);
        }
    }
                               
    public BoxDownscaleStream(int imageType, int width, int height, int bandsX, int bandsY,
                              int boxesX, int boxesY, OutputStream out) {
    	this(imageType, width, height, bandsX, bandsY, boxesX, boxesY, out, (byte) 0);
    }

	/**
	 * A full buffer is flushed only when the next byte arrives, so an exactly filled last band
	 * waits for flush or close.
	 */
	public void write(int datum) {
    	if (count == inputBuffer.length) flushBlocks();
    	
    	inputBuffer[count++] = (byte) datum;
    }
    
    /**
     * Copies as much as fits, flushing whenever the buffer is full; the do-while runs once even
     * for length 0, which still flushes an already full buffer.
     */
    public void write(byte[] data, int offset, int length) {
    	do {
    		if (count == inputBuffer.length) flushBlocks();
    		final int pixels = Math.min(length, inputBuffer.length - count);
    		
    		System.arraycopy(data, offset, inputBuffer, count, pixels);
    		offset += pixels;
    		count  += pixels;
    	
    		length -= pixels;
    	} while (length > 0);
    }
    
    /**
     * Flushes any partial band before closing the output; the buffers are then null, so any later
     * write fails.
     */
    public void close() {
        try {
	        flush();
	        
	        dataOutput.close();
	        
	        sums = null;
	        bandBuffer = null;  
	        inputBuffer = null;
        } catch (Throwable localthrow) {
            throw rethrow(localthrow);
        }
    }
    
    private void flushBlocks() {
        try {
            // left counts the columns not yet turned into tiles, starting from the image width, or
            // from count if that is smaller.
            int left = Math.min(width, count);
            // pad the last band below the image with its last row
            for (int index = count; index < inputBuffer.length; index++) inputBuffer[index] = inputBuffer[index - width];
	    
	        // Column where the current tile starts in each buffered row.
	        int fromIndex = 0;
	        
	        while (left > 0) {
	        	// For a given horizontal band, extract pixels
	            int imagePtr = fromIndex;
	            int buffPtr = 0;
	            
	            // A full tile copies bandWidth pixels per row; the narrower last tile copies
	            // remainder pixels and repeats the last one complement times, so each row in
	            // bandBuffer is always bandWidth long.
	            if (left >= bandWidth) {
		            // bandBuffer's length is bandWidth times bandHeight, so this loop stops after
		            // bandHeight rows.
		            while (buffPtr < blockSize * gridSize * blockCount) {
		            	for (int index = 0; index < bandWidth; index++) {
		            		bandBuffer[buffPtr++] = inputBuffer[imagePtr++];
		            	}
		            
		            	imagePtr += fullRowSkip; 
		            }
	            } else {
	                while (buffPtr < blockSize * gridSize * blockCount) {
	                    for (int index = 0; index < remainder; index++) {
	                        bandBuffer[buffPtr++] = inputBuffer[imagePtr++];
	                    }
	                    
	                    // and right of the image with its last column
	                    for (int index = 0; index < complement; index++, buffPtr++) bandBuffer[buffPtr] = bandBuffer[buffPtr - 1];
	                    imagePtr += partialRowSkip; 
	                }
	            }
	            
	            // Steps through the tile one outer grid at a time, writing blockCount blocks per
	            // tile, left to right, then top to bottom.
	            for (int y = 0; y < bandHeight; y += blockPixelHeight) {
	            	for (int x = 0; x < bandWidth; x += blockPixelWidth) {		            
                        int row = y;
                        
                        // A fresh array zeroes the sums for each block; reusing it would carry
                        // totals into the next block.
                        sums = new int[blockSize];
                        
	                    // Each of the gridSize start offsets (row y+blockRow, column x+outerBox)
	                    // adds one sample to every one of the 64 sums.
	                    for (int blockRow = 0; blockRow < blocksY; blockRow++) {
                            int blockStart = x;
                            
		                    for (int outerBox = 0; outerBox < blocksX; outerBox++) {
                                int blockIndex   = row * bandWidth + blockStart;
                                int scaleIndex = 0;

                                // Within a run of eight, samples lie blocksX apart and go into
                                // consecutive sums entries; blockJump then moves blockIndex to the
                                // next run.
                                for (int blockX = 0; blockX < boxSize; blockX++) {
		                    		for (int blockY = 0; blockY < boxSize; blockY++) {
                                        sums[scaleIndex++] += (bandBuffer[blockIndex] & 255);
                                        blockIndex += blocksX;
                                    }

                                    blockIndex += blockJump;
                                }

		        			  	blockStart++;
		                    }
		                
		        			row++; 
	                    }
	                   
		                // Each sum holds gridSize samples of 0..255, so dividing by gridSize gives
		                // their mean, which fits a byte.
		                for (int avg = 0; avg < sums.length; avg++) {
		                	blockOutput[avg] = (byte) (sums[avg] / gridSize);
		                }
		            
		                dataOutput.write(blockOutput, 0, blockOutput.length);    
	                }
	            }
	            
	        	// left goes to zero or below after the last tile, which ends the loop.
	        	fromIndex += bandWidth;
	        	left -= bandWidth;
	        }
	        
	        count = 0;
        } catch (Throwable localthrow) {
            throw rethrow(localthrow);
        }
    }

    public void flush() {
        try {
	        // Skipping an empty buffer keeps a repeated flush from writing a padded band again.
	        if (count > 0) flushBlocks();
	        
	        dataOutput.flush();
        } catch (Throwable localthrow) {
            throw rethrow(localthrow);
        }
    }
      
	public final int getHeight() {
		return height;
	}

    /**
     * The unchecked cast to T lets checked exceptions pass without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x), so the compiler treats the
     * branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
