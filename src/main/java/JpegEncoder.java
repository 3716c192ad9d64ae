import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * JPEG image format encoder
 */

public final class JpegEncoder {

  /**
   * All encoder state is static, so only one writeJpeg call may run at a time.
   */
  private static int[][] baseQuantTables          = new int[2][64];
  private static int[][] scaledQuantTables        = new int[2][64];
  /**
   * Indexed by table id, then by class: class 0 holds DC codes and class 1 holds AC codes.
   */
  private static final HuffmanCodes[][] huffmanTables = new HuffmanCodes[2][2];

  static {
    // Build the Huffman tables for each table id and class
    int tableId;
    int tableClass;
    for (tableId = 0; tableId < huffmanTables.length; tableId++) {
      for (tableClass = 0; tableClass < huffmanTables[tableId].length; tableClass++) {
        huffmanTables[tableId][tableClass] = HuffmanCodes.create(tableId, tableClass);
      }
    }
  }
  /**
   * Dimensions of the output image.
   */
  static int imageWidth;

  /**
   * Dimensions of the output image.
   */
  static int imageHeight;
  
  // Total number of Minimum Coded Units to write out
  private static int mcuCount;
  
  private static Hashtable           components;
  private static IntTriple[]         scanComponents;
  
  /**
   * Copies the first two of the caller's tables, so dctQuantTables needs at least two entries.
   */
  private static void resetQuantTables(int[][] dctQuantTables) {
    int srcIndex;
    
    for (srcIndex = 0; srcIndex < baseQuantTables.length; srcIndex++) {
      ArrayUtils.copy(dctQuantTables[srcIndex], baseQuantTables[srcIndex]);
    } 
  }
  
  /**
   * Compress the passed image data and write it to the specified output.
   * 
   * @param componentFiles Source images.
   * @param dctQuantTables Quantization tables specification.
   * @param quality The desired quality level.
   * @param output Compressed image destination.
   */
  public static void writeJpeg(IndexedStrings componentFiles, int[][] dctQuantTables, int quality, OutputStream output) {
    if (quality <= 0 || quality > 100) {
      throw new IllegalArgumentException("Quality must be in range [1; 100], was: " + quality);
    }
    
    resetQuantTables(dctQuantTables);
    
    final String[] strings = componentFiles.values;
    
    components         = new Hashtable(); //static
    
    CoefficientReader coefficientReader;
    int componentIndex;
    try {
      for (componentIndex = 0; componentIndex < strings.length; componentIndex++) {
        coefficientReader = new CoefficientReader(Connector.openInputStream(strings[componentIndex]));
        if (coefficientReader.kind == 1) {
          // Only the component of kind 1 sets the image size: its width and height times its group
          // counts.
          imageWidth  = coefficientReader.width * coefficientReader.groupCols;
          imageHeight = coefficientReader.height * coefficientReader.groupRows;
        }
        
        // Readers are keyed by kind, so a later file of the same kind replaces the earlier entry.
        components.put(new Integer(coefficientReader.kind), coefficientReader);
      }
      
      final StuffedBitOutput stuffedOutput = new StuffedBitOutput(output);

      // Write the image to the stream, methods must be called in this order.
      stuffedOutput.writeShort(0xFFD8);
      writeQuantTables(quality, stuffedOutput);
      writeHuffmanTables(stuffedOutput);
      // writeQuantTables fills scaledQuantTables, and writeFrameHeader fills scanComponents and
      // mcuCount. writeScan reads all of them.
      writeFrameHeader(stuffedOutput);
      writeScan(stuffedOutput);
      stuffedOutput.writeShort(0xFFD9);
    } catch (IOException ex) {
      throw rethrow(ex);
    } finally {
      // Readers are closed on both success and failure. The table is created before the try, so it
      // is never null here.
      final Enumeration compEnum = components.elements();
      while (compEnum.hasMoreElements()) {
        coefficientReader = (CoefficientReader) compEnum.nextElement();
        coefficientReader.close();
      }
    }
  }
  
  /**
   * Writes the frame header (SOF0) to the stream.
   * 
   * @param out Destination.
   */
  private static void writeFrameHeader(StuffedBitOutput out) {
    out.writeShort(0xFFC0);
    // The segment length counts 8 fixed bytes plus 3 per component. With three components it is
    // 17.
    out.writeShort(8 + 3 * components.size());
    out.write(8);
    out.writeShort(imageHeight);
    out.writeShort(imageWidth);
    out.write(components.size());
    int componentIndex, componentId;
    CoefficientReader coefficientReader;
    int hMax, vMax, mcuW, mcuH;
    hMax = vMax = 0;
  
    scanComponents = new IntTriple[components.size()];
    componentIndex = componentId = 0;
    
    // Ids are probed upward from 0, so components appear in ascending kind order, and
    // scanComponents keeps that order for the scan.
    while ( componentIndex < scanComponents.length) {
      if ((coefficientReader = (CoefficientReader) components.get(new Integer(componentId))) != null)
      {
        scanComponents[componentIndex] = new IntTriple();
        scanComponents[componentIndex].first = coefficientReader.kind;
        scanComponents[componentIndex].second = coefficientReader.tableIndex;
        // The AC table id is the same as the DC table id.
        scanComponents[componentIndex].third  = scanComponents[componentIndex].second;
        out.write(coefficientReader.kind);
        hMax = Math.max(coefficientReader.tileCols, hMax);
        vMax = Math.max(coefficientReader.tileRows, vMax);
        
        // The horizontal sampling factor goes in the high nibble and the vertical one in the low
        // nibble.
        out.write(coefficientReader.tileCols << 4 | coefficientReader.tileRows);
        out.write(coefficientReader.tableIndex);

        componentIndex++;
      }
      componentId++;
    }
    mcuW = hMax << 3;
    // The MCU count is the number of MCU columns times MCU rows, each rounded up. A 100x50 image
    // with 16x16 MCUs gives 7 * 4 = 28.
    mcuCount = imageWidth / mcuW + (imageWidth % mcuW == 0 ? 0 : 1);
    
    mcuH = vMax << 3;
    mcuCount *= imageHeight / mcuH + ((imageHeight % mcuH) == 0 ? 0 : 1);
  }
  
  /**
   * Writes the scan header and the entropy coded image data to the stream.
   * 
   * @param out Destination.
   */
  private static void writeScan(StuffedBitOutput out) {
    out.writeShort(0xFFDA);
    // The segment length counts 6 fixed bytes plus 2 per component.
    out.writeShort(6 + 2 * components.size());
    out.write(components.size());
    int componentIndex;
    for (componentIndex = 0; componentIndex < scanComponents.length; componentIndex++) {
      out.write(scanComponents[componentIndex].first);
      out.write(scanComponents[componentIndex].second << 4 | scanComponents[componentIndex].third);
    }
    // Ss, Se, Ah/Al
    out.write(0);
    out.write(63);
    out.write(0);
    
    final Enumeration       compEnum = components.elements();
    CoefficientReader coefficientReader, coefficientReader2;
    int mcuIndex, blockIndex;
    IntPair run;
    int nb, category, bits;
    ObjectQueue runs;
      
    // Each reader quantizes with its component's scaled table, so this must run before any block
    // is read.
    while (compEnum.hasMoreElements()) {
      (coefficientReader = (CoefficientReader)compEnum.nextElement()).divisors = scaledQuantTables[coefficientReader.tableIndex];
    }
    
    for (mcuIndex = 0; mcuIndex < mcuCount; mcuIndex++) {
      for (componentIndex = 0; componentIndex < scanComponents.length; componentIndex++) {
        coefficientReader2 = (CoefficientReader) components.get( new Integer(scanComponents[componentIndex].first));
        // Each MCU takes tileCount blocks from every component in turn, which gives an interleaved
        // scan.
        final int[][] blocks = new int[coefficientReader2.tileCount][64];
        coefficientReader2.readBlocks(blocks);
        
        for (blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
          final int[] dct = blocks[blockIndex];
          
          // Encode the DC coefficient as the difference to the previous block.
          final HuffmanTable dc = huffmanTables[scanComponents[componentIndex].second][0];
          
          // previousDc is kept per component, so DC differences chain only within one component.
          nb = dct[0] - coefficientReader2.previousDc;
          coefficientReader2.previousDc = dct[0];
          
          category = sizeCategory(nb);
          
          out.writeCode((CodeEntry) dc.table[category]);
          
          if (category != 0) {
            out.writeBits(magnitudeBits(nb, category), category);
          }
          
          // Encode the AC coefficients using Run Length Encoding
          final HuffmanTable ac = huffmanTables[scanComponents[componentIndex].third][1];
          
          // Each pair holds the zeros before a nonzero AC value and that value. A (0, 0) pair
          // stands for end of block.
          runs = runLengths(dct);
      
          while ( !runs.isDrained() ) {
            run = (IntPair) runs.pop();
            
            category = sizeCategory(run.second);
            bits = magnitudeBits(run.second, category);
            
            // Runs longer than 15 zeros are split using the ZRL code
            while ( run.first > 15) {
              
              // Each ZRL code stands for 16 zeros. A run of 16 becomes one ZRL followed by a
              // zero-run code.
              out.writeCode((CodeEntry) ac.table[0xf0]);
              run.first -= 16;
            }
            
            /*
             * Shift zero run left by 4 before ORing with symbol
             */
            out.writeCode((CodeEntry) ac.table[(run.first << 4) | category ]);
            out.writeBits(bits, category);
          }
        }
      }
    }
  }
  
  /**
   * 1's complement representation of a negative value in nBits bits.
   */
  private static int magnitudeBits(int val, int nBits) {
    // For example, -3 in 2 bits gives 3 - 3 = 0, and -1 in 1 bit gives 0. Positive values are sent
    // as they are.
    if( val < 0) {
      return ((1 << (nBits)) - 1) + val;
    } else {
      return val;
    }
  }
  
  /**
   * Number of bits needed for the magnitude of the value, 0 for zero.
   */
  private static int sizeCategory(int val) {
    if (val == 0) {
      return 0;
    }
    // 5 needs 3 bits and -8 needs 4. Only zero gives category 0.
    int magnitude = Math.abs(val);
    int nBits = 1;
    while (magnitude != 1) {
      magnitude >>= 1;
      nBits++;
    }
    return nBits;
  }
  
  /**
   * Scans AC coefficients 1-63 in the given order. Trailing zeros are never sent as runs.
   */
  private static ObjectQueue runLengths (int[] dct) {
    IntPair pair;
    int intTemp;
    int zcount;
    ObjectQueue opq = new ObjectQueue();
    int rlCounter;
    
    for (zcount = 0, rlCounter = 1; rlCounter < dct.length; ++rlCounter) {
      if ((intTemp = dct[rlCounter]) == 0) {
        ++zcount;
        continue;
      }
      
      pair = new IntPair( zcount, intTemp );
      
      opq.addElement(pair);
      
      zcount = 0;
    }
    // The (0, 0) pair writes code 0x00 with no extra bits, marking end of block. It is appended
    // only when the last coefficient is zero.
    if ( dct[dct.length - 1] == 0) {
      opq.addElement( new IntPair(0, 0) );
    }
    
    return opq;
  }
  
  /**
   * The scale factor is 50 / quality: 50 gives 1.0, 100 gives 0.5 and 25 gives 2.0. For example, a
   * base value of 16 becomes 8, 16 or 32.
   */
  private static void writeQuantTables( float quality, StuffedBitOutput out) {
    // Scale factor derived from the quality
    final float scaleFactor = 50f / Math.max(1f, quality);
    
    // Recalculate the scaled quantization tables, rounding to the nearest value.
    int tmpIndex;
    int[] baseQuantTable, scaledQuantTable;
    
    for (tmpIndex = 0; tmpIndex < baseQuantTables.length; tmpIndex++) {
      baseQuantTable = baseQuantTables[tmpIndex];
      scaledQuantTable = scaledQuantTables[tmpIndex];
      
      for (int ctr = 0; ctr < scaledQuantTable.length; ctr++) {
        // the tables are in natural order, DQT and the quantizer take them in zigzag order; 8 bit values
        scaledQuantTable[ctr] = Math.min(255, (int)((baseQuantTable[ZigZag.ORDER[ctr]] * scaleFactor) + 0.5f));
      }
    }
    
    out.writeShort(0xFFDB);
    // Each table takes one Pq/Tq byte and 64 values. Two tables give 2 + 2 * 65 = 132.
    out.writeShort(2 + baseQuantTables.length * (64 * 1 + 1 )); // DQT length
    
    for (tmpIndex = 0; tmpIndex < scaledQuantTables.length; tmpIndex++) {
      // Precision 0 in the high nibble means 8-bit values. The table id is in the low nibble.
      out.write(tmpIndex);
      scaledQuantTable = scaledQuantTables[tmpIndex];
      
      for (int ctr = 0; ctr < scaledQuantTable.length; ctr++) {
        out.write(scaledQuantTable[ctr]);
      }
    }
  }
  
  /**
   * Write the Huffman tables (DHT) to the stream.
   * 
   * @param out Destination.
   */
  private static void writeHuffmanTables(StuffedBitOutput out) {
    int tmpSize;
    
    out.writeShort(0xFFC4);
    tmpSize = 2;
    
    int tableId, tableClass, entryIndex;
    
    for (tableId = 0; tableId < huffmanTables.length; tableId++) {
      for (tableClass = 0; tableClass < huffmanTables[tableId].length; tableClass++) {
        // Every table adds its code bytes plus one class/id byte, all in one DHT segment.
        tmpSize += HuffmanCodes.codeTables[tableId][tableClass].length + 1;
      }
    }
    
    out.writeShort(tmpSize);
    
    for (tableId = 0; tableId < huffmanTables.length; tableId++) {
      for (tableClass = 0; tableClass < huffmanTables[tableId].length; tableClass++) {
        // Table class in the high nibble, table id in the low nibble
        out.write(tableClass << 4 | tableId);
        
        for (entryIndex = 0; entryIndex < HuffmanCodes.codeTables[tableId][tableClass].length; entryIndex++) {
          out.write(HuffmanCodes.codeTables[tableId][tableClass][entryIndex]);
        }
      }
    }
  }
  
  private JpegEncoder() {}

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
