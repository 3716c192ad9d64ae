/*
 * Converts images between packed ARGB pixels and per-channel files of YCbCr or RGB samples.
 * encodeImage wraps the pixel array in four channel readers and passes them to writeChannels.
 * writeChannels composites any alpha against a background colour, converts each row to Y, Cb and
 * Cr, and streams the three components to three files whose paths it returns. convertToRgb turns
 * three such files into three RGB channel files and deletes the sources, while decodeImage reads
 * three or four channel files straight into an ARGB array. The forward formulas in computeLuma,
 * computeCb and computeCr pair with the inverses in clampRed, clampGreen and clampBlue, so a
 * colour comes back within rounding and clamping.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ColorSpaceConverter {

    /**
     * Written by decodeImage from the channel readers. Because it is static, it keeps the size of
     * the most recent decode for every caller; writeChannels and convertToRgb use locals of the
     * same name instead.
     */
    private static int width;
    private static int height;
    private static final int[] rgbLookup = new int[] {
        24, 16, 8, 0
    };

    /**
     * Fills output with rounded, clamped luma from three parallel sample arrays. output.length
     * sets how many entries are processed, so r, g and b must be at least that long. Example:
     * (255, 0, 0) gives 76.245, plus 0.5 truncates to 76.
     */
    private static void computeLuma(byte[] output, int[] r, int[] g, int[] b){
        
        for (int i = 0; i < output.length; i++) {
            double d = 0.299D * r[i] + 0.587D * g[i] + 0.114D * b[i];
            int val = (int)(d + 0.5D);
            // Clamps to 0..255 before the byte cast. Values above 127 become negative bytes, which
            // readers undo with 255 & sample.
            output[i] = (byte)(val<=255 ? (val >=0 ? val : 0) : 255);
        }

    }

    private static void computeCb(byte[] output, int[] r, int[] g, int[] b) {
        for (int i = 0; i < output.length; i++) {
            // Cb is centred on 128, so grey pixels give 128, and (255, 0, 0) gives 84.97, rounded
            // to 85.
            double d = -0.168736D * r[i] - 0.331264D * g[i] + 0.5D * b[i] + 128D;
            int val = (int)(d + 0.5D);
            output[i] = (byte)(val<=255 ? (val >=0 ? val : 0) : 255);
        }

    }

    private static void computeCr(byte[] output, int[] r, int[] g, int[] b) {
        for (int i = 0; i < output.length; i++) {
            // Cr for (255, 0, 0) is 255.5, which rounds to 256 and is clamped to 255 below.
            double d = 0.5D * r[i] - 0.418688D * g[i] - 0.081312D * b[i] + 128D;
            int val = (int)(d + 0.5D);
            output[i] = (byte)(val<=255 ? (val >=0 ? val : 0) : 255);
        }

    }

    /**
     * Builds four RgbDataInput readers, numbered 0 to 3, over the same pixel array; four readers
     * make writeChannels take the alpha path.
     */
    public static IndexedStrings encodeImage(int[] source, int width, int height, boolean b, String path, int colorSpaceType, int backgroundColor) throws IOException {
        RgbDataInput[] input = new RgbDataInput[4];
        for (int j = 0; j < input.length; j++) {
            input[j] = new RgbDataInput(j, source, width, height);
        }

        return writeChannels(input, path, 2, backgroundColor);
    }

    private static IndexedStrings writeChannels(ImageDataInput[] channel, String path, int colorSpaceType, int backgroundColor) throws IOException {
        // Four channels mean slot 0 holds alpha. With three, they shift into slots 1 to 3 and slot
        // 0 stays null, which both the read loop and the finally block skip.
        boolean hasAlpha = channel.length == 4;
        BoxDownscaleStream[] output = new BoxDownscaleStream[3];

        ImageDataInput[] aspect;
        if (hasAlpha) {
            aspect = channel;
        } else {
            aspect = new ImageDataInput[4];
            System.arraycopy(channel, 0, aspect, 1, 3);
        }
        int width = aspect[0].width;
        int height = aspect[0].height;
        String writePath = null;
        int outputIndex = 0;

        String paths[] = new String[output.length];
        do {
            if (outputIndex >= output.length)
                break;
            int kind = outputIndex + 1;
            // The path is built as path + "YCCcmp" + component number + ".yccc", so component 1
            // ends in "YCCcmp1.yccc".
            writePath = (new StringBuffer()).append(path).append("YCC").append("cmp").append(kind).append(".").append("yccc").toString();
            paths[outputIndex] = writePath;
            FileConnection fileConnection = (FileConnection)Connector.open(writePath);
            // Any existing file is deleted and recreated so that no stale bytes from an earlier,
            // longer output remain.
            if (fileConnection.exists())
                fileConnection.delete();
            fileConnection.create();
            BoxDownscaleStream boxdownscalestream;
            // Kind 1 receives luma from the loop below, while kinds 2 and 3 receive Cb and Cr,
            // each with its own BoxDownscaleStream parameters.
            if (kind == 1) {
                boxdownscalestream = new BoxDownscaleStream(
                    kind, width, height, 1, 2, 1, 1, fileConnection.openOutputStream());
            } else {
                boxdownscalestream = new BoxDownscaleStream(
                    kind, width, height, 1, 1, 1, 2, fileConnection.openOutputStream());
            }
            output[outputIndex] = boxdownscalestream;
            // Under the Generic Connection Framework, an open stream keeps the file usable after
            // its connection is closed, until the stream itself is closed.
            fileConnection.close();
            outputIndex = kind;
        } while (true);
        // Row buffers are sized by height and the outer loop runs width times, so each read call
        // supplies height samples per channel.
        byte alphaChannel[] = new byte[height];
        byte colorChannel1[] = new byte[height];
        byte colorChannel2[] = new byte[height];
        byte colorChannel3[] = new byte[height];
        int r[] = new int[height];
        int g[] = new int[height];
        int b[] = new int[height];
        byte luma[] = new byte[height];
        // Splits the low 24 bits of the background into 8-bit components; the top byte is ignored.
        int bgR = backgroundColor >>> 16 & 255;
        int bgG = backgroundColor >>> 8 & 255;
        int bgB = backgroundColor & 255;
        try {
            for (int y = 0; y < width; y++) {
                if (hasAlpha)
                    aspect[0].read(alphaChannel);
                aspect[1].read(colorChannel1);
                aspect[2].read(colorChannel2);
                aspect[3].read(colorChannel3);
                for (int x = 0; x < height; x++) {
                    int alpha = hasAlpha ? 255 & alphaChannel[x] : 255;
                    int red = 255 & colorChannel1[x];
                    int green = 255 & colorChannel2[x];
                    int blue = 255 & colorChannel3[x];
                    // Opaque samples pass through, fully transparent ones become the background,
                    // and the rest are blended linearly. Example: alpha 128 and red 200 over
                    // background red 0 gives 0.502 * 200 + 0.5 = 100.89, truncated to 100.
                    switch (alpha) {
                        case 255:
                            break;

                        case 0:
                            red = bgR;
                            green = bgG;
                            blue = bgB;
                            break;

                        default:{
                            double alphaBl = alpha / 255.0D;
                            double backgroundWeight = 1.0D - alphaBl;
                            red = (int)((backgroundWeight * bgR + alphaBl * red) + 0.5D);
                            green = (int)((backgroundWeight * bgG + alphaBl * green) + 0.5D);
                            blue = (int)((backgroundWeight * bgB + alphaBl * blue) + 0.5D);
                            break;
                        }
                    }
                    r[x] = red;
                    g[x] = green;
                    b[x] = blue;
                }

                // One array holds all three components in turn; each is computed only after the
                // previous one has been handed to its output stream.
                computeLuma(luma, r, g, b);
                output[0].write(luma);
                computeCb(luma, r, g, b);
                output[1].write(luma);
                computeCr(luma, r, g, b);
                output[2].write(luma);
            }

        }
        finally
        {
            // Slot 0 is null without alpha, so closing starts at 1. Inputs and outputs are closed
            // even when a read or write throws.
            int channelnum = hasAlpha ? 0 : 1;
            for (int i = channelnum; i < aspect.length; i++)
                aspect[i].close();

            for (int i = 0; i < output.length; i++)
                output[i].close();

        }
        // Marks the returned paths with format 0; convertToRgb returns only format 1 unchanged.
        return new IndexedStrings(0, paths);
    }

    /**
     * Returns the input unchanged when its format is 1. Otherwise it reads three tiled Y, Cb, Cr
     * files, writes one ".rgbc" file per channel beside each source, deletes the sources and
     * returns the new paths with format 0.
     */
    public static IndexedStrings convertToRgb(IndexedStrings input, boolean b) throws IOException {
        if (input.format == 1)
            return input;
        TiledPixelInputStream tiledpixelinputstream = null;
        RgbWriter rgbwriter = null;
        TiledPixelInputStream tiledPixels[] = new TiledPixelInputStream[3];
        RgbWriter writer[] = new RgbWriter[3];
        String inputPaths[] = input.values;
        String output[] = new String[3];
        // Each writer takes its kind and dimensions from the reader at the same index, so reader i
        // and writer i describe the same channel.
        for (int i = 0; i < inputPaths.length; i++) {
            FileConnection fileconnection = (FileConnection)Connector.open(inputPaths[i], Connector.READ);
            tiledpixelinputstream= new TiledPixelInputStream(fileconnection.openInputStream());
            fileconnection.close();
            tiledPixels[i] = tiledpixelinputstream;
            // The output name is the source URL with its extension replaced by "rgbc".
            String writePath = (new StringBuffer()).append(StringUtil.stripExtension(fileconnection.getURL())).append(".").append("rgbc").toString();
            output[i] = writePath;
            FileConnection fileconnection1 = (FileConnection)Connector.open(writePath);
            if (fileconnection1.exists())
                fileconnection1.delete();
            fileconnection1.create();
            rgbwriter = new RgbWriter(
                tiledpixelinputstream.kind, tiledpixelinputstream.width, tiledpixelinputstream.height,
                fileconnection1.openOutputStream());
            fileconnection1.close();
            writer[i] = rgbwriter;
        }

        // All channels take the dimensions of the first; rows are read width bytes at a time,
        // height times.
        int height = tiledPixels[0].height;
        int width = tiledPixels[0].width;
        byte r[] = new byte[width];
        byte g[] = new byte[width];
        byte b1[] = new byte[width];
        byte y1[] = new byte[width];
        byte cb[] = new byte[width];
        byte cr[] = new byte[width];
        try {
            for (int i = 0; i < height; i++) {
                tiledPixels[0].read(y1);
                tiledPixels[1].read(cb);
                tiledPixels[2].read(cr);
                for (int j = 0; j < width; j++) {
                    int y = 255 & y1[j];
                    int Cb = 255 & cb[j];
                    int Cr = 255 & cr[j];
                    r[j] = (byte)clampRed(y, Cr);
                    g[j] = (byte)clampGreen(y, Cb, Cr);
                    b1[j] = (byte)clampBlue(y, Cb);
                }

                writer[0].write(r);
                writer[1].write(g);
                writer[2].write(b1);
            }

        }
        finally
        {
            // Indices 0 to 2 are closed whether or not conversion succeeded, so the input is
            // expected to list three paths.
            for (int i = 0; i < 3; i++) {
                tiledPixels[i].close();
                writer[i].close();
            }

        }
        // Reached only when the loop finishes without an exception, so the sources survive a
        // failed conversion.
        for (int i = 0; i < inputPaths.length; i++)
            FileUtils.deleteFile(inputPaths[i]);

        return new IndexedStrings(0, output);
    }

    /**
     * Opens each listed file as a channel reader, a TiledPixelInputStream for format 1 and an
     * RgbReader otherwise. Each pass then reads one row of width samples from every channel until
     * width * height packed ARGB pixels are filled.
     */
    public static int[] decodeImage(IndexedStrings input) throws IOException {
        ImageDataInput channels[] = new ImageDataInput[4];
        int format = input.format;
        int fileCount = input.values.length;
        boolean hasAlpha = fileCount == 4;
        // With three files, slots 1 to 3 are filled and slot 0, the alpha slot, stays empty.
        int firstChannelIndex = !hasAlpha ? 1 : 0;
        String strings[] = input.values;
        int s = firstChannelIndex;
        for (int j = 0; j < fileCount; j++) {
            FileConnection fileconnection;
            InputStream reader;
            fileconnection = (FileConnection)Connector.open(strings[j], Connector.READ);
            reader = fileconnection.openInputStream();
            if (format == 1)
                channels[s] = new TiledPixelInputStream(reader);
            else
                channels[s] = new RgbReader(reader);
            fileconnection.close();
            s++;
        }

        // Slot 1 is the first colour channel in both layouts, so it defines the image size.
        width = channels[1].width;
        height = channels[1].height;
        int i = 0;
        int pixels[] = new int[width * height];
        byte chanDat[][] = new byte[channels.length][width];
        // Format 1 samples are Y, Cb and Cr and are converted to RGB. With format 1 and four
        // files, the alpha row is still read but k stays 255.
        boolean isYCbCr = format == 1;
        int k;
        do {
            if (i >= pixels.length)
                break;
            for (int channelNum = firstChannelIndex; channelNum < channels.length; channelNum++) {
                channels[channelNum].read(chanDat[channelNum]);
            }

            int x = 0;
            do {
                if (x >= width)
                    break;
                k = 255;
                int red;
                int green;
                int blue;
                if (isYCbCr) {
                    int y = 255 & chanDat[1][x];
                    int cb = 255 & chanDat[2][x];
                    int cr = 255 & chanDat[3][x];
                    red = clampRed(y, cr);
                    green = clampGreen(y, cb, cr);
                    blue = clampBlue(y, cb);
                } else {
                    if (hasAlpha)
                        k = 255 & chanDat[0][x];
                    red = 255 & chanDat[1][x];
                    green = 255 & chanDat[2][x];
                    blue = 255 & chanDat[3][x];
                }
                // Packs alpha, red, green and blue into one int with alpha in the top byte; opaque
                // white is 0xFFFFFFFF.
                pixels[i++] = k << 24 | red << 16 | green << 8 | blue;
                x++;
            } while (true);
        } while (true);
        // Reuses k as the channel index, closing readers from the first filled slot onward.
        k = firstChannelIndex;
        do {
            if (k >= channels.length)
                break;
            channels[k].close();
            k++;
        } while (true);
        
        return pixels;
    }

    /**
     * Inverse of computeCr for red. Example: Y 76 and Cr 255 give 76 + 1.402 * 127 + 0.5 = 254.55,
     * truncated to 254. The (int) cast truncates toward zero, so small negatives become 0 before
     * clamping.
     */
    private static int clampRed(int y, int cr) {
        int r = (int)(y + 1.402D * (cr - 128) + 0.5D);
        return r <= 255 ? (r >=0 ? r : 0) : 255;
    }

    /**
     * Example: Y 76, Cb 85 and Cr 255 give 76 + 14.80 - 90.70 + 0.5 = 0.60, truncated to 0.
     */
    private static int clampGreen(int y, int cb, int cr) {
        int g = (int)(y - 0.34414D * (cb - 128) - 0.71414D * (cr - 128) + 0.5D);
        return g <=255 ? (g >= 0 ? g : 0) : 255;
    }

    /**
     * Example: Y 76 and Cb 85 give 76 - 76.20 + 0.5 = 0.30, truncated to 0, so an encoded pure red
     * (255, 0, 0) decodes as (254, 0, 0).
     */
    private static int clampBlue(int y, int cb) {
        int b = (int)(y + 1.7719999999999999D * (cb - 128) + 0.5D);
        return b <=255 ? (b >=0 ? b : 0) : 255;
    }

}
