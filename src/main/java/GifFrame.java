/*
 * Holds one GIF image frame: its position, size, palette, transparency and graphic-control
 * settings, plus pixel data as palette indices or LZW-compressed bytes. The pixel constructors
 * quantize ARGB pixels into palette indices. getPixels turns compressed or indexed data back into
 * ARGB and de-interlaces it when needed. write emits the graphic control extension, image
 * descriptor, optional local colour table and LZW data. getPixels fills indexedData from lzwData
 * and write fills lzwData from indexedData, so either may be null until needed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class GifFrame {

    int left;
    int top;
    public int frameWidth;
    public int frameHeight;
    boolean interlaced;
    boolean sorted;
    int[] palette;
    boolean usesGlobalTable = false;
    /**
     * Weakly held decoded indices; getPixels rebuilds them from lzwData when indexedData is null
     * and this is absent or cleared.
     */
    private WeakReference cachedPixels;
    private byte[] indexedData;
    byte[] lzwData;
    boolean hasGraphicControl;
    int delay;
    int disposal;
    boolean userInput;
    boolean hasTransparency;
    /**
     * Index written for transparent pixels and emitted in the graphic control extension.
     */
    int transparentIndex = 0;

    GifFrame() {
    }

    public GifFrame(int[] pixels, int width, int height, boolean hasTransparency) {
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("Invalid width and/or height");
        } else {
            frameWidth = width;
            frameHeight = height;
            sorted = false;
            boolean[] mask = null;
            this.hasTransparency = false;
            // Pixels with alpha under 128 count as transparent and are zeroed in the caller's
            // array, so they share one value before quantization.
            if (hasTransparency) {
                mask = new boolean[pixels.length];

                for(int i = 0; i < pixels.length; ++i) {
                    int alpha = pixels[i] >>> 24;
                    boolean isTransparent = alpha < 128;
                    this.hasTransparency |= isTransparent;
                    mask[i] = isTransparent;
                    if (isTransparent) {
                        pixels[i] = 0;
                    }
                }
            }

            int[][] rows = PixelGrid.toRows(pixels, width, height);
            // Requests at most 255 colours from the quantizer.
            palette = ColorQuantizer.quantize(rows, 255, this.hasTransparency);
            indexedData = PixelGrid.flatten(PixelGrid.toIndices(rows));
            // After quantizing, every masked pixel's index is overwritten with transparentIndex.
            // The graphic control extension is turned on only when at least one pixel was
            // transparent.
            if (this.hasTransparency) {
                byte transCode = (byte)transparentIndex;

                for(int i = 0; i < indexedData.length; ++i) {
                    if (mask[i]) {
                        indexedData[i] = transCode;
                    }
                }

                hasGraphicControl = this.hasTransparency;
            }

        }
    }

    public GifFrame(int[] pixels, FrameRect rect) {
        // Always asks for transparency detection. The rectangle then supplies position and control
        // fields and overrides the graphic-control flag just set.
        this(pixels, rect.width, rect.height, true);
        left = rect.x;
        top = rect.y;
        sorted = rect.sorted;
        hasGraphicControl = rect.hasGraphicControl;
        delay = rect.delay;
        disposal = rect.disposal;
        userInput = rect.userInput;
    }

    public final int[] getPixels() throws ImageDecodeException {
        byte[] bytes;

        if(indexedData != null)
            bytes = indexedData;
        else{
            if(cachedPixels == null || cachedPixels.get() == null){
                try{
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    LzwCodec.decompress(new ByteArrayInputStream(lzwData), stream);

                    indexedData = stream.toByteArray();
                    if(interlaced){
                        byte[] temp = new byte[indexedData.length];
                        int offset = 0;
                        // Interlaced GIF data stores rows 0, 8, 16... first, then 4, 12..., then
                        // 2, 6..., then 1, 3...; each pass takes the next rows from the decoded
                        // stream. Example with 10 rows: pass one fills rows 0 and 8, pass two row
                        // 4, pass three rows 2 and 6, and pass four rows 1, 3, 5, 7 and 9.
                        offset = deinterlacePass(offset, temp, 0, 8);
                        offset = deinterlacePass(offset, temp, 4, 8);
                        offset = deinterlacePass(offset, temp, 2, 4);
                        // The final offset should equal the data length; a mismatch only prints a
                        // message.
                        if(deinterlacePass(offset, temp, 1, 2) != indexedData.length){
                            System.out.println("Assertion failed: dataPos != imgData.length");
                        }
                        indexedData = temp;
                        lzwData = null;
                        interlaced = false;
                    }
                    cachedPixels = new WeakReference(indexedData);
                }
                catch(IOException ioe){
                    ioe.printStackTrace();
                    throw new ImageDecodeException("Damaged frame data: " + ioe);
                }
            }
            bytes = (byte[])cachedPixels.get();
        }
        int[] ret = new int[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            int index = bytes[i] & 0xff;
            if (!(hasTransparency && index == transparentIndex) && index >= palette.length) {
                throw new ImageDecodeException("Invalid palette index: " + index);
            }
            // Transparent indices become 0, which is fully transparent black; all other indices
            // become opaque palette colours.
            ret[i] = hasTransparency && index == transparentIndex ? 0 :  (0xff << 24) | palette[index] ;
        }
        return ret;
    }

    final void write(OutputStream output)
            throws IOException {
        // Graphic control extension: introducer 33, label 249, block size 4, then a packed byte of
        // disposal, user-input flag and transparency flag, followed by the delay, the transparent
        // index and a zero terminator. Example: disposal 2 with transparency gives 2 << 2 | 1 = 9.
        if (hasGraphicControl) {
            output.write(33);
            output.write(249);
            output.write(4);
            int temp = disposal << 1 | (userInput ? 1 : 0);
            temp <<= 1;
            temp |= hasTransparency ? 1 : 0;
            output.write(temp);
            GifFile.writeShort(output, delay);
            output.write(transparentIndex);
            output.write(0);
        }
        // Image descriptor: separator 44, then left, top, width and height via GifFile.writeShort.
        output.write(44);
        GifFile.writeShort(output, left);
        GifFile.writeShort(output, top);
        GifFile.writeShort(output, frameWidth);
        GifFile.writeShort(output, frameHeight);
        int targetLength = GifFile.tableSize(palette.length);
        int packedMap = !usesGlobalTable ? 1 : 0;
        packedMap = packedMap << 1 | (interlaced ? 1 : 0);
        packedMap = packedMap << 1 | (sorted ? 1 : 0);
        // Packed byte holds the local-table flag, interlace flag, sort flag and size code
        // ceilLog2(targetLength) - 1; a 256-entry table gives 7.
        packedMap = packedMap << 5 | BitUtil.ceilLog2(targetLength) - 1 & 7;
        output.write(packedMap);
        int i;
        if (!usesGlobalTable) {

            for (int idx = 0; idx < palette.length; idx++) {
                int entry = palette[idx];
                for (int shift = 16; shift >= 0; shift -= 8)
                    output.write(entry >>> shift & 255);

            }

            // Pads the local table with black entries up to targetLength.
            for (i = targetLength - palette.length; i > 0; i--) {
                for (int idx = 0; idx < 3; idx++)
                    output.write(0);
            }

        }
        if (lzwData == null) {
            // Finds the smallest i of at least 2 with 1 << i >= palette.length, used as the LZW
            // minimum code size: 255 colours give 8 and 2 colours give 2.
            i = 1;

            do
                i++;
            while (1 << i < palette.length);
            try {
                ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
                LzwCodec.compress(byteoutputstream, new ByteArrayInputStream(indexedData), Math.max(2, i));
                lzwData = byteoutputstream.toByteArray();
                byteoutputstream.close();
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The compressed bytes stay in lzwData, so later writes reuse them.
        output.write(lzwData);
    }

    /**
     * Copies successive frameWidth-sized rows from indexedData, starting at pos, into tmp at rows
     * start, start + step, and so on. It stops early when either buffer runs out and returns pos
     * advanced by one width per row copied.
     */
    private int deinterlacePass(int pos, byte[] tmp, int start, int step) {
        if (frameWidth <= 0) {
            return pos;
        }
        for (int i = frameWidth * start; i < tmp.length; i += frameWidth * step) {
            int count = Math.min(frameWidth, Math.min(tmp.length - i, indexedData.length - pos));
            if (count <= 0) {
                break;
            }
            System.arraycopy(indexedData, pos, tmp, i, count);
            pos += frameWidth;
        }

        return pos;
    }
}
