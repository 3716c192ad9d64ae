import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Bilinear image downscaling routines
 */
public final class ImageResizer {
    /**
     * Downscales image in packed int per pixel format
     *
     * @param data      data to convert
     * @param width     width of the source
     * @param height    height of the source
     * @param newWidth  new width of the image
     * @param newHeight new height of the image
     * @return resized image data
     */
    public static int[] resizeRgb(int[] data, int width, int height, int unused, int newWidth, int newHeight, boolean unused2) {
        int[] target = new int[newWidth * newHeight];

        // Four passes with ids 0 to 3 over the same data, all writing into one target array. A
        // failed pass is reported and the next one still runs.
        for (int id = 0; id < 4; id++) {
            RgbDataInput input = new RgbDataInput(id, data, width, height);
            RgbDataOutput output = new RgbDataOutput(id, target, newWidth, newHeight);

            try {
                resampleRows(input, output);
            } catch (IOException ex) {
                System.err.println("Error while resizing RGB data");
                ex.printStackTrace();
            }

            input.close();
            output.close();
        }

        return target;
    }

    /**
     * Downscale all the files in passed array. All file names are modified
     *
     * @param newWidth   new width of the image
     * @param newHeight  new height of the image
     * @param filesNames file names with their color format
     * @param prefix     prefix to add to image file name (to put all images in a different folder)
     * @return new images names
     */
    public static IndexedStrings resizeFiles(int unused, int newWidth, int newHeight, IndexedStrings filesNames, String prefix, boolean unused2)
            throws IOException {
        int imagesCount = filesNames.values.length;
        String files[] = filesNames.values;
        String targets[] = new String[files.length];

        for (int file = 0; file < imagesCount; file++) {
            FileConnection inputFile = (FileConnection) Connector.open(files[file]);
            InputStream inputStream = inputFile.openInputStream();
            ImageDataInput inputData = null;

            switch (filesNames.format) {
                case 0:
                    inputData = new RgbReader(inputStream);
                    break;
                case 1:
                    inputData = new TiledPixelInputStream(inputStream);
                    break;
            }

            String fileName = inputFile.getName();
            String fileExt = StringUtil.getExtension(fileName);
            String fileBase = StringUtil.stripExtension(fileName);
            // The target is the prefix plus the base name with "_mod" inserted before the
            // extension.
            targets[file] = prefix + fileBase + '_' + "mod" + '.' + fileExt;

            FileConnection outputFile = (FileConnection) Connector.open(targets[file]);
            // An existing target is removed first, so no old bytes remain past the new content.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            outputFile.create();

            OutputStream outputStream = outputFile.openOutputStream();
            ImageDataOutput outputData = null;

            switch (filesNames.format) {
                case 0:
                    outputData = new RgbWriter(inputData.kind, newWidth, newHeight, outputStream);
                    break;
                case 1:
                    TiledPixelInputStream input = (TiledPixelInputStream) inputData;
                    outputData = new BoxDownscaleStream(input.kind, newWidth, newHeight, input.tileCols, input.tileRows, input.groupCols, input.groupRows, outputStream);
                    break;
            }

            try {
                resampleRows(inputData, outputData);
                // The source file is deleted only after resampling completes. The finally block
                // closes everything either way.
                inputFile.delete();
            } finally {
                outputData.close();
                inputData.close();
                inputFile.close();
                outputFile.close();
            }
        }

        return new IndexedStrings(filesNames.format, targets);
    }

    /**
     * Resamples input into output by simple bilinear interpolation
     *
     * @param input  input data iterator
     * @param output output data iterator
     */
    private static void resampleRows(ImageDataInput input, ImageDataOutput output) throws IOException {
        final int width = input.width;
        final int height = input.height;
        final int newWidth = output.getWidth();
        final int newHeight = output.getHeight();
        // Source pixels per output pixel. For example, 640 to 160 gives 4.0.
        final double xRatio = (double) width / (double) newWidth;
        final double yRatio = (double) height / (double) newHeight;

        // Sub pixel precision offsets for interpolation
        final double xOff = 0.5 * (xRatio - 1.0);
        final double yOff = 0.5 * (yRatio - 1.0);

        // Buffer holds the source lines for 8 output lines
        int blockHeight = (int) (Math.ceil(yRatio) * 8.0);

        // This is the new line threshold to slide the buffer
        int newLineThreshold = (int) (blockHeight - (Math.ceil(yRatio) * 2));

        byte[] source = new byte[width * blockHeight];
        byte[] destination = new byte[newWidth];

        input.read(source);
        int destLinesLeft = newHeight;
        double span = yOff;
        int firstLine = 0; // source line at the top of the buffer
        while (destLinesLeft-- > 0) {
            // Shift source buffer
            if (span >= newLineThreshold) {
                // Drop the lines already passed
                int shift = (int) Math.floor(span);
                int newStart = width * shift;
                int toRemain = source.length - newStart;
                System.arraycopy(source, newStart, source, 0, toRemain);
                // Refills the freed tail, newStart bytes placed right after the kept part.
                input.read(source, toRemain, newStart);
                span -= shift;
                // firstLine is the absolute source line at buffer row 0. The bottom clamp below
                // needs it.
                firstLine += shift;
            }

            // Weights for lines
            int lineA = (int) Math.floor(span);
            int lineB = lineA + 1;
            // wa weighs lineB and wb weighs lineA. For example, span 0.25 gives 0.75 to the upper
            // line.
            double wa = span - lineA;
            double wb = lineB - span;

            // span is negative when yRatio is below 1, so the top line is clamped to row 0.
            if (lineA < 0) {
                lineA = 0;
            }

            // Keeps lineB within the image near its last row.
            if (firstLine + lineB >= height) {
                lineB = height - 1 - firstLine;
            }

            lineA *= width;
            lineB *= width;

            double range = xOff;
            for (int x = 0, max = destination.length; x < max; ++x) {
                int spanA = (int) Math.floor(range);
                int spanB = spanA + 1;
                double a = range - spanA;
                double b = spanB - range;

                if (spanA < 0) {
                    spanA = 0;
                }

                if (spanB == width) {
                    spanB = width - 1;
                }

                // Pick 4 surrounding pixels
                int pixelA = lineA + spanA;
                int pixelB = lineA + spanB;
                int pixelC = lineB + spanA;
                int pixelD = lineB + spanB;

                // Both weight pairs sum to 1, and the added 0.50 turns the truncation below into
                // rounding. For example, 10.6 becomes 11.
                double value = (source[pixelA] & 0x000000FF) * b * wb +  // A - top left
                        (source[pixelB] & 0x000000FF) * a * wb +  // B - top right
                        (source[pixelC] & 0x000000FF) * b * wa +  // C - bottom left
                        (source[pixelD] & 0x000000FF) * a * wa +  // D - bottom right
                        0.50;

                // Do not forget rounding
                int rounded = (int) value;
                // Clamped because rounding can carry just past 255.
                destination[x] = (byte) ((rounded > 255) ? 255 : rounded);

                range += xRatio;
            }

            output.write(destination);
            // The next output line samples yRatio source lines further down.
            span += yRatio;
        }
    }

    private ImageResizer() {

    }
}
