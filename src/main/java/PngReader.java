import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses a PNG stream into a PngImage, checking signature, chunk order and duplicates, and stops
 * at IEND.
 */
public final class PngReader
{
  private PngReader() { }
  /**
   * Create a new PNG data stream from png file.
   * 
   * @param input Stream containing a PNG image.
   * @throws PngSignatureException If the image isn't PNG.
   */
  public static PngImage read(DataInputStream input, String name) 
    throws PngSignatureException, IOException
  {
    final byte[]       signature = new byte[PngImage.PNG_SIGNATURE.length];
    Chunk              chunk;
    
    // Read the file signature.
    input.readFully(signature);
    
    // Check if the signature matches the PNG signature
    boolean valid = true;
    for (int index = 0; index < signature.length; index++) {
      // The mask compares signature bytes as 0 to 255, so values above 127 do not come out
      // negative.
      if ((signature[index] & 0xFF) != PngImage.PNG_SIGNATURE[index]) {
        valid = false;
        break;
      }
    }
    
    // Reject the stream if the signature is invalid.
    if (!valid) {
      throw new PngSignatureException("Stream contains undentified data");
    }
    
    // The first chunk must be a IHDR chunk.
    final HeaderChunk header;
    try {
      // A wrong first chunk fails the cast and is reported as a data error.
      header = (HeaderChunk) PngChunkIo.readChunk(input);
    } catch(final ClassCastException ccex) {
      throw new PngDataException("First chunk must be IHDR");
    }
    
    final PngImage image = new PngImage(header, name);
    final int colorType = header.getColorType();
    
    ImageDataChunk idatChunk = null; // Cached IDAT chunk.
                                     // Used to merge sequence of IDAT chunks
    
    while (true)
    {
      // No chunk object for this record; read the next one.
      if ((chunk = PngChunkIo.readChunk(input)) == null) {
        // Records without a chunk object are skipped. The loop ends only at IEND or when reading
        // throws.
        continue;
      }
      
      if (chunk instanceof ImageDataChunk)
      {
        // Merge consecutive data chunks (multiple chunks are allowed)
        ImageDataChunk d; // Previous data chunk
        ImageDataChunk dc; // Current data chunk
        
        // IDAT chunks must be consecutive; once added, no further IDAT may follow
        if (image.hasChunk("IDAT")) {
          throw new PngDataException("IDAT chunks can't be inconsequent");
        }
        
        final byte[] tmp;
        
        if (idatChunk == null) { // First IDAT chunk
          // Color type 3 needs PLTE before the first IDAT.
          if(colorType == 3 && !image.hasChunk("PLTE")) 
          {
            throw new PngDataException("PLTE chunk is missing");
          }

          idatChunk = (ImageDataChunk) chunk;
        } else { // Next IDAT chunk
          dc   = (ImageDataChunk) chunk;
          d    = idatChunk;
          
          tmp = new byte[d.data.length + dc.data.length];
          
          System.arraycopy(d.data, 0, tmp, 0, d.data.length);
          System.arraycopy(dc.data, 0, tmp, d.data.length, dc.data.length);
          
          d.data = tmp; 
        }
        
      } else { // Non IDAT chunk
        // Add delayed IDAT chunk 
        if(idatChunk != null) {
          // The pending IDAT is stored before any other chunk is handled, so the order checks and
          // the IEND check see it.
          image.addChunk(idatChunk);
          idatChunk = null;
        }
        
        if (chunk instanceof PaletteChunk) // PLTE
        {
          // Palette shalln't appear for color type 0 and 4.
          if(colorType == 0 || colorType == 4) {
            throw new PngDataException("PLTE chunk can't be used " +
              "in grayscale images");
          }
          
          // PLTE chunk must appear before IDAT, bKGD and tRNS.
          PngReader.checkChunkOrder(chunk, image, 2); // Before IDAT
          
          if(image.hasChunk("bKGD") || image.hasChunk("tRNS")) {
            throw new PngDataException("bKGD and tRNS chunks must " +
              "appear after PLTE chunk");
          }
          
          image.addChunk(chunk);
        } else if (chunk instanceof EndChunk) {
          // Normal PNG file should terminate with IEND chunk. Consequent
          // chunks are ignored.
          if (!image.hasChunk("IDAT"))
          {
            // Because the pending IDAT was just stored, an IDAT directly before IEND counts. Data
            // after IEND is never read.
            throw new PngDataException("IDAT chunk is missing");
          }
          
          return image;
        } else if (chunk instanceof TransparencyChunk 
                       || chunk instanceof StreamRecord)
        {
          // tRNS and StreamRecord chunks must come before IDAT and may appear only once.
          PngReader.checkChunkOrder(chunk, image, 2); // Before IDAT
          image.addChunk(chunk);
        } else if (chunk instanceof TimeChunk) {
          // Order 0 skips the position check, so only duplicates are rejected.
          PngReader.checkChunkOrder(chunk, image, 0); // No order requirement
          image.addChunk(chunk);
        } else if (chunk instanceof HeaderChunk) {
          throw new PngDataException("IHDR chunk can appear only " +
            "at the beginning of stream");
        } else if (chunk instanceof UnknownChunk) {
          // Unknown chunks can appear before or after image data.
          final UnknownChunk c = (UnknownChunk) chunk;
          
          // Records whether the unknown chunk came after the image data (2) or before it (1).
          if (image.hasChunk("IDAT")) {
            c.order = 2;
          } else {
            c.order = 1;
          }
          
          image.addChunk(c);
        } else {
          // Other chunks are added without order or duplicate checks.
          image.addChunk(chunk);
        }
      }
    }
  }
  
  /**
   * Checks order specification and doubles in chunks.
   * 
   * @param chunk Current chunk.
   * @param image PNG image data.
   * @param order Order requirement: 1 before PLTE and IDAT, 2 before IDAT.
   * @throws PngDataException If the chunk doesn't meet order requirements.
   */
  private static void checkChunkOrder(Chunk chunk, PngImage image, int order) 
    throws PngDataException
  {
    // Order values other than 1 and 2 skip the position check.
    switch (order) 
    {
      case 1: // Before PLTE and IDAT
        if (image.hasChunk("PLTE") || image.hasChunk("IDAT")) {
          throw new PngDataException("Chunk " + chunk + 
                " must appear before PLTE and IDAT chunks");
        }
        
        break;
        
      case 2: // Before IDAT
        if (image.hasChunk("IDAT")) {
          throw new PngDataException("Chunk " + chunk + 
            " must appear before IDAT chunks");
        }
        
        break;
    }
    
    // The duplicate check applies to every order value.
    if (image.hasChunkOf(chunk)) {
      throw new PngDataException("Multiple " + chunk + 
        " chunks are nor allowed");
    }
  }
}
