/*
 * Runs a Save or Save As job over all of an ImageMorpher's images on its own thread while the
 * progress screen is shown. Each image is checked for abort and then handed, by its source format,
 * to a save routine for JPEG, GIF, PNG or any other format. Cleanup and garbage collection follow
 * each image. For Save As, each target gets a new name built from the selected folder and the
 * filename field. The finally block picks the next screen, shows the error alert first after a
 * failure, and cleans up again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Subthread for saving image files
 */
final class ProcessThread extends Thread {

    /**
     * The command is compared by identity against the morpher's Save and Save As commands to
     * choose the action.
     */
    private final Command command;
    private final int formatIndex;
    private final ImageMorpher morpher;

    ProcessThread(ImageMorpher morpher, Command command, int formatIndex) {
        this.morpher = morpher;
        this.command = command;
        this.formatIndex = formatIndex;
    }

    public final void run() {
        ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getProgress(morpher));
        byte action = 0;

        // validate and get the type of action to perform
        if (command == ImageMorpher.getSaveCommand(morpher)) {
            action = 1;
        } else if (command == ImageMorpher.getSaveAsCommand(morpher)) {
            action = 2;
        } else {
            // This throw happens before the try block, so the finally block that restores the
            // screen does not run for it.
            throw new IllegalStateException("Unsupported action was called: " + command.getLabel());
        }

        String tempFolderUrl = ImageMorpher.getTempFolderUrl(morpher);
        boolean failed = false;

        try {
            FileUtils.createDirectories(tempFolderUrl);

            for (int i = 0; i < ImageMorpher.getImages(morpher).length; i++) {
                ImageMorpher.checkAbort(morpher);

                ImageInfo source = ImageMorpher.getImages(morpher)[i];
                // Without edited infos, each image is saved over its own description.
                ImageInfo target = ImageMorpher.getEditedInfos(morpher) == null ? source :
                        ImageMorpher.getEditedInfos(morpher)[i];

                if (action == 2) { // get a target image if the selected method is batch renaming
                    // For the name "pic" with extension "png", the first image becomes "pic.png",
                    // the second "pic(2).png" and the third "pic(3).png", all in the selected
                    // path.
                    String fileName = ImageMorpher.getSelectedPath(morpher) +
                            FileNameBox.sanitize(ImageMorpher.getFilenameField(morpher).getString()) +
                            (i == 0 ? "" : "(" + (i + 1) + ")") + "." +
                            ImageFormats.FORMAT_EXTENSIONS[formatIndex][0];
                    // The new target keeps the size and takes formatIndex as its format.
                    target = new ImageInfo(target.getSize(), formatIndex, fileName);
                }

                ImageMorpher.getProgress(morpher).title = "Processing" + target.baseName;

                // run specific methods for various formats of images
                switch (source.format) {
                    case ImageFormats.JPEG:
                        ImageMorpher.saveFromJpeg(morpher, source, target, tempFolderUrl,
                                ImageMorpher.getProgress(morpher));
                        break;

                    case ImageFormats.GIF:
                        ImageMorpher.saveFromGif(morpher, source, target, tempFolderUrl,
                                ImageMorpher.getProgress(morpher));
                        break;

                    case ImageFormats.PNG:
                        ImageMorpher.saveFromPng(morpher, source, target, tempFolderUrl,
                                ImageMorpher.getProgress(morpher));
                        break;

                    default:
                        ImageMorpher.saveFromImage(morpher, source, target, tempFolderUrl,
                                ImageMorpher.getProgress(morpher));
                        break;
                }

                // Memory is released after every image, before the next one is loaded.
                ImageMorpher.cleanup(morpher);
                System.gc();
            }

            ImageMorpher.getProgress(morpher).title = "The operation is finished!";
            ImageMorpher.getProgress(morpher).setText(null);
            ImageMorpher.playSound(morpher);
            // The finished message stays visible for two seconds before the screen changes.
            Thread.sleep(2000L);
        } catch (Exception e) {
            e.printStackTrace();
            ImageMorpher.getAlert(morpher).showError(e);
            failed = true;
        } finally {
            Displayable d = ImageMorpher.getForm(morpher);
            // After Save, the edits are cleared and the menu screen follows. After Save As, the
            // form follows and the previous displayable is restored in the morpher.
            if (command == ImageMorpher.getSaveCommand(morpher)) {
                ImageMorpher.clearEdits(morpher);
                d = ImageMorpher.getMenuScreen(morpher);
            } else {
                ImageMorpher.setDisplayable(morpher, ImageMorpher.getPreviousDisplayable(morpher));
            }

            // after a failure the error alert is shown first
            if (failed) {
                // The two-argument setCurrent shows the alert first and then d once the alert is
                // dismissed.
                ImageMorpher.getDisplay(morpher).setCurrent(ImageMorpher.getAlert(morpher), d);
            } else {
                ImageMorpher.getDisplay(morpher).setCurrent(d);
            }
            ImageMorpher.cleanup(morpher);
        }
    }
}
