/*
 * Opens images through the browser into the settings form and checks its type, width and height
 * fields as sizes are typed. It also checks which commands the form offers, and the files written
 * by Save and Save as. assertForm reads the fields by their labels. hasCommand checks the current
 * screen for a command label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MidiDevicePlayer;

import org.junit.Test;

/** Opening images into the settings form, editing their sizes, Save and Save as */
public class EditSaveTest {

    @Test
    public void twoImagesChosenFillTheFormAndShareTheNewSize() throws Exception {
        TestFiles.put("c:/two/a.png", TestFiles.image("png", 40, 20));
        TestFiles.put("c:/two/b.bmp", TestFiles.image("bmp", 10, 30));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "two/" }, new String[] { "a.png" }, "b.bmp");
        // With two images open, item 0 of the form is the FileListItem that selects which file the
        // fields show.
        FileListItem files = (FileListItem) form.get(0);
        assertEquals(2, ImageMorpher.getImages(midlet).length);
        assertForm(form, "PNG", "40", "20");
        // After the key press the selection moves to index 1, and the fields show the BMP's type
        // and size.
        files.keyPressed(-4); // right: the second file
        assertEquals(1, files.getSelectedIndex());
        assertForm(form, "BMP", "10", "30");
        // a width for all, each keeping its proportions; BMP can't be written in place, so no Save
        Phone.type(form, "Width: ", "20");
        // The BMP of 10x30 at width 20 doubles in scale, so its height is 60.
        assertForm(form, "BMP", "20", "60");
        assertFalse(hasCommand(midlet, "Save"));
        files.keyPressed(-3); // left
        // The PNG took the same width: 40x20 at width 20 gives a height of 10.
        assertForm(form, "PNG", "20", "10");
        // Reset brings back the sizes the images were opened with.
        Phone.command(midlet, "Reset");
        assertForm(form, "PNG", "40", "20");
    }

    @Test
    public void unreadableFileOpenedWithAReadableOneIsNamedOverTheForm() throws Exception {
        TestFiles.put("c:/mixed/photo.jpg", TestFiles.image("jpeg", 64, 48));
        // Text bytes saved under a .jpg name, so this file cannot be decoded.
        TestFiles.put("c:/mixed/bad.jpg", "not a jpeg".getBytes("UTF-8"));
        ImageMorpher midlet = Phone.start();
        Phone.chooseImages(midlet, new String[] { "c:/", "mixed/" }, new String[] { "photo.jpg" }, "bad.jpg");
        Alert alert = (Alert) Phone.waitFor(midlet, Alert.class);
        // Only the unreadable file is named. After OK the form shows, titled after the readable
        // photo without its extension.
        assertEquals("The following files could not open: bad.jpg", alert.getString());
        Phone.command(midlet, "OK");
        assertEquals("photo", Phone.waitFor(midlet, ImageMorpher.getForm(midlet)).getTitle());
    }

    @Test
    public void formShowsTheListAndTitleOfTheImagesOpenedLast() throws Exception {
        TestFiles.put("c:/again/a.png", TestFiles.image("png", 40, 20));
        TestFiles.put("c:/again/b.png", TestFiles.image("png", 10, 30));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "again/" }, new String[] { "a.png" }, "b.png");
        Phone.command(midlet, "Back");
        // Reopening a single image replaces the two-file list. The same form gets that image's
        // title and no FileListItem at item 0.
        Phone.open(midlet, new String[0], new String[0], "a.png");
        assertEquals("a", form.getTitle());
        assertFalse(form.get(0) instanceof FileListItem);
        Phone.command(midlet, "Back");
        Phone.open(midlet, new String[0], new String[] { "a.png" }, "b.png");
        // With two images again, the group title and the FileListItem come back.
        assertEquals("Roed. group", form.getTitle());
        assertTrue(form.get(0) instanceof FileListItem);
    }

    @Test
    public void singleImageEditedWithAndWithoutProportionsThenSavedInPlace() throws Exception {
        TestFiles.put("c:/one/p.png", TestFiles.image("png", 40, 20));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "one/" }, new String[0], "p.png");
        assertEquals("p", form.getTitle());
        assertFalse(hasCommand(midlet, "Save"));
        // Height 5 of 40x20 keeps the 2:1 ratio, so the width becomes 10.
        Phone.type(form, "Height: ", "5");
        assertForm(form, "PNG", "10", "5");
        // The last item is the keep-proportions choice. notifyStateChanged is needed because a
        // change made in code does not reach the form's ItemStateListener by itself.
        ChoiceGroup keep = (ChoiceGroup) form.get(form.size() - 1);
        keep.setSelectedIndex(0, false);
        keep.notifyStateChanged();
        // With proportions off, the fields go back to the opened 40x20.
        assertForm(form, "PNG", "40", "20");
        Phone.type(form, "Width: ", "30");
        assertForm(form, "PNG", "30", "20");
        // Save is offered only while the size differs from the opened one. It goes away once the
        // width is typed back to 40.
        assertTrue(hasCommand(midlet, "Save"));
        Phone.type(form, "Width: ", "40");
        assertFalse(hasCommand(midlet, "Save"));
        Phone.type(form, "Width: ", "30");

        // Counts the MIDI events before saving, so only the 13 events the save adds are measured.
        int events = MidiDevicePlayer.EVENTS.size();
        Phone.save(midlet);
        // The file is overwritten in place at 30x20.
        BufferedImage saved = TestFiles.read("c:/one/p.png");
        assertEquals(30, saved.getWidth());
        assertEquals(20, saved.getHeight());
        // the jingle: a program change, then three chords on and off
        assertEquals(1 + 3 * 4, MidiDevicePlayer.EVENTS.size() - events);
    }

    @Test
    public void saveAsWritesEveryImageUnderTheNewNameInTheChosenFormat() throws Exception {
        TestFiles.put("c:/many/a.png", TestFiles.image("png", 40, 20));
        TestFiles.put("c:/many/b.bmp", TestFiles.image("bmp", 10, 30));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "many/" }, new String[] { "a.png" }, "b.bmp");
        // Height 10 applies to both images: 40x20 becomes 20x10, and 10x30 becomes 10*10/30 =
        // 3.33, asserted as 3.
        Phone.type(form, "Height: ", "10");
        Form saving = Phone.saveAs(midlet, "out", ImageFormats.PNG);
        assertEquals(2, saving.size()); // the quality field is for JPEG only
        // Both images take the name out, and the second is written as out(2).png.
        assertSize(TestFiles.read("c:/many/out.png"), 20, 10);
        assertSize(TestFiles.read("c:/many/out(2).png"), 3, 10);
        // The original a.png is left at its width of 40.
        assertEquals(40, TestFiles.read("c:/many/a.png").getWidth());
    }

    @Test
    public void failedSaveEndsOnTheErrorAlertOverTheForm() throws Exception {
        TestFiles.put("c:/fail/f.png", TestFiles.image("png", 8, 8));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "fail/" }, new String[0], "f.png");
        // Opens the saving form for JPEG, whose item 2 is the quality field.
        Form saving = Phone.savingForm(midlet, "f", ImageFormats.JPEG);
        ((TextField) saving.get(2)).setString(""); // JPEG quality: not a number
        Phone.command(midlet, "\u041e\u041a");
        Alert alert = (Alert) Phone.waitFor(midlet, Alert.class);
        // The alert text names the NumberFormatException raised by the empty quality. After OK the
        // editing form is shown again.
        assertTrue(alert.getString(), alert.getString().indexOf("NumberFormatException") != -1);
        Phone.command(midlet, "OK");
        Phone.waitFor(midlet, form);
    }

    private static void assertForm(Form form, String type, String width, String height) {
        // The type text ends with a newline, so it is compared with one appended.
        assertEquals(type + "\n", ((StringItem) Phone.item(form, "Type: ")).getText());
        assertEquals(width, ((TextField) Phone.item(form, "Width: ")).getString());
        assertEquals(height, ((TextField) Phone.item(form, "Height: ")).getString());
    }

    private static void assertSize(BufferedImage image, int width, int height) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    /**
     * A Phone.commandOf call that throws AssertionError is read as the command being absent. Any
     * other failure still propagates.
     */
    private static boolean hasCommand(ImageMorpher midlet, String label) throws Exception {
        try {
            Phone.commandOf(Phone.current(midlet), label);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
