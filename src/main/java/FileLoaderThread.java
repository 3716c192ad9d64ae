import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Subthread to load multiple files
 */
final class FileLoaderThread extends Thread {
    private final String[] paths;
    private final Displayable parentDisplay;
    private final ImageMorpher morpher;

    /**
     * Loads every path on its own thread. The morpher's image list is replaced only if at least
     * one file loads.
     */
    FileLoaderThread(ImageMorpher morpher, String[] paths, Displayable parentDisplay) {
        this.morpher = morpher;
        this.paths = paths;
        this.parentDisplay = parentDisplay;
    }

    public final void run() {
        FormatTable formats = ImageMorpher.getImageBrowser(morpher).getFormats();
        Vector loadedImages = new Vector(paths.length);
        ObjectQueue failedFiles = new ObjectQueue();

        for (int i = 0; i < paths.length; i++) {
            FormatItem fileEntry = (FormatItem) formats.get(paths[i]);
            ImageInfo data = null;
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(paths[i], Connector.READ);
                InputStream in = fc.openInputStream();
                // A result of -1 means no supported type and becomes a LoadException.
                int format = FileTypeDetector.detect(fileEntry, ImageMorpher.getFormatChoices());

                switch (format) {
                    case ImageFormats.JPEG:
                        data = JpegFile.load(in, fc.getURL(), ImageMorpher.getTempFolderUrl(morpher));
                        break;

                    case ImageFormats.GIF:
                        data = GifFile.readInfo(in, fc.getURL());
                        break;

                    case ImageFormats.PNG:
                        PngImage pngImage = PngReader.read(new DataInputStream(in), fc.getURL());
                        data = pngImage.info();
                        break;

                    case -1:
                        throw new LoadException("Unsupported file type");

                    default:
                        String url = fc.getURL();
                        // The full image is decoded only to learn its width and height. The
                        // reference is dropped and a collection requested before the next file.
                        Image std = Image.createImage(in); // it gets wasted eventually

                        data = new ImageInfo(std.getWidth(), std.getHeight(), format, url);
                        std = null;
                        System.gc();
                        break;
                }
                in.close();
                fc.close();

                loadedImages.addElement(data);
            } catch (IOException e) {
                ImageMorpher.getAlert(morpher).showError(e);
                ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getAlert(morpher), parentDisplay);
            } catch (ImageCodecException e) {
                // Codec failures are collected by file name and reported together after the loop.
                failedFiles.addElement(fc.getName());
                continue;
            }
        }

        // show am alert if there are any files that failed to be loaded
        int failedCount = failedFiles.size();
        // failedCount is taken above because popping drains the queue and the final screen choice
        // still needs the count.
        if (failedFiles.size() > 0) {
            // For example, a queue of "a.png" and "b.gif" becomes "a.png, b.gif".
            String str = (String) failedFiles.pop();
            while (!failedFiles.isDrained()) {
                str = str.concat(", " + failedFiles.pop());
            }

            ImageMorpher.getAlert(morpher).setString("The following files could not open: " + str);
        }

        // remove the old list of files and add a new one
        if (loadedImages.size() != 0) {
            // Pending edits are cleared before the image list is replaced.
            ImageMorpher.setSaveable(morpher, ImageMorpher.clearEdits(morpher));
            ImageMorpher.setImages(morpher, new ImageInfo[loadedImages.size()]);
            loadedImages.copyInto(ImageMorpher.getImages(morpher));

            String[] labels = new String[ImageMorpher.getImages(morpher).length];
            for (int i = 0; i < labels.length; i++)
                labels[i] = ImageMorpher.getImages(morpher)[i].baseName;

            // The old selector is removed only when it is the first form item, so at most one sits
            // at the top.
            if (ImageMorpher.getForm(morpher).get(0) == ImageMorpher.getImageSelector(morpher)) ImageMorpher.getForm(morpher).delete(0);

            // add a big list of files if multiple choice
            if (paths.length > 1) {
                ImageMorpher.setImageSelector(morpher, new FileListItem(labels, XmlParser.getHighlightColor(), XmlParser.getTextColor()));
                ImageMorpher.getImageSelector(morpher).setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_CENTER);
                ImageMorpher.getForm(morpher).insert(0, ImageMorpher.getImageSelector(morpher));
            } else {
                ImageMorpher.getForm(morpher).removeCommand(ImageMorpher.getSaveCommand(morpher));
            }

            ImageMorpher.setSaveable(morpher, ImageMorpher.allFormatsSupported(morpher));
            ImageMorpher.showEntry(morpher, 0);

            // With failures the alert comes first, and the form appears once it is dismissed.
            if (failedCount == 0) {
                ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getForm(morpher));
            } else {
                ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getAlert(morpher), ImageMorpher.getForm(morpher));
            }
        } else { // show the alert over the previous screen if nothing could be loaded
            // The current images are left untouched.
            ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getAlert(morpher), parentDisplay);
        }
    }


}
