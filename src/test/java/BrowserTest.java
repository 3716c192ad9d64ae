/*
 * Drives the midlet through Phone the way a user would, with keys, commands and list choices,
 * against files laid out with TestFiles. Each test then asserts the browser entries or screens
 * that follow. Each step waits for the screen or entry it expects before the next command, so a
 * test acts only on what is showing. The tests cover the image listing, the Save as folder choice
 * and the temp folder choice in Preferences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The file browser: listing, choosing images, and the folder choices of Save as and Preferences */
public class BrowserTest {

    @Test
    public void listsFoldersThenImagesGroupedByTypeAndLeavesOthersOut() throws Exception {
        // Two .jpg files and a mixed-case .GIF exercise grouping and ordering. The .txt file and
        // the file with no extension must not be listed.
        TestFiles.put("c:/list/b.png", TestFiles.image("png", 4, 4));
        TestFiles.put("c:/list/z.jpg", TestFiles.image("jpeg", 4, 4));
        TestFiles.put("c:/list/a.GIF", TestFiles.image("gif", 4, 4));
        TestFiles.put("c:/list/c.jpg", TestFiles.image("jpeg", 4, 4));
        TestFiles.put("c:/list/notes.txt", new byte[] { 1 });
        TestFiles.put("c:/list/noextension", new byte[] { 1 });
        // An empty subfolder, which must head the listing.
        new File(TestFiles.root(), "c:/list/sub").mkdir();
        ImageMorpher midlet = Phone.start();
        Phone.key('5');
        List browser = (List) Phone.waitFor(midlet, List.class);
        Phone.waitForEntry(browser, "e:/");
        Phone.choose(midlet, "c:/");
        Phone.choose(midlet, "list/");
        Phone.waitForEntry(browser, "b.png");
        // Folders come first, then c.jpg before z.jpg, then the GIF and the PNG. notes.txt and
        // noextension are absent.
        assertEquals("sub/,c.jpg,z.jpg,a.GIF,b.png", Phone.entries(browser));
        // Back goes up, and from the roots back to the menu
        Phone.command(midlet, "Back");
        // other/ is an entry of c:/, so seeing it shows that Back left list/ for its parent.
        Phone.waitForEntry(browser, "other/");
        Phone.command(midlet, "Back");
        Phone.waitForEntry(browser, "e:/");
        Phone.command(midlet, "Back");
        Phone.waitFor(midlet, ImageMorpher.getMenuScreen(midlet));
    }

    @Test
    public void saveAsFolderIsChosenAndCreatedInTheImagesFolder() throws Exception {
        TestFiles.put("c:/saveas/a.png", TestFiles.image("png", 8, 6));
        ImageMorpher midlet = Phone.start();
        Form form = Phone.open(midlet, new String[] { "c:/", "saveas/" }, new String[0], "a.png");
        Phone.command(midlet, "Save as");
        List folders = (List) Phone.waitFor(midlet, List.class);
        // New folder asks for a name, and the name typed here holds a colon.
        Phone.command(midlet, "New folder");
        ((FileNameBox) Phone.waitFor(midlet, FileNameBox.class)).setString("out:put");
        Phone.command(midlet, "\u041e\u041a");
        // The colon comes back as a hyphen, both in the listing and in the folder created on disk.
        Phone.waitForEntry(folders, "out-put/");
        assertEquals(true, new File(TestFiles.root(), "c:/saveas/out-put").isDirectory());
        // Select hands the listed folder: the saving form, with the image's name proposed
        Phone.command(midlet, "Select");
        Phone.waitForTitle(midlet, "Saving");
        // The selected path is the listed folder as a file URL, and the proposed name is the file
        // name without its extension.
        assertEquals("file:///c:/saveas/", ImageMorpher.getSelectedPath(midlet));
        assertEquals("a", ImageMorpher.getFilenameField(midlet).getString());
        Phone.command(midlet, "Cancel");
        Phone.waitFor(midlet, form);
    }

    @Test
    public void driveRootIsRefusedAsTempFolder() throws Exception {
        ImageMorpher midlet = Phone.start();
        Phone.key(-4);
        Phone.key(-5);
        PreferencesScreen preferences = (PreferencesScreen) Phone.waitFor(midlet, PreferencesScreen.class);
        // Item 1 of the preferences is the Choose link, so commandAction is passed that item with
        // a null command, as when the link is activated.
        StringItem choose = (StringItem) preferences.get(1);
        preferences.commandAction((Command) null, choose); // the "Choose" link
        Phone.waitForTitle(midlet, "Attention!");
        Phone.command(midlet, "Continue");
        // a root, by Select on the list of roots or as the listed folder, is refused
        List browser = (List) Phone.waitFor(midlet, List.class);
        // Selecting c:/ in the list of roots must bring up the Wrong path alert instead of taking
        // the root.
        browser.setSelectedIndex(Phone.waitForEntry(browser, "c:/"), true);
        Phone.command(midlet, "Select");
        Phone.waitFor(midlet, Alert.class);
        assertEquals("Wrong path", ((Alert) Phone.current(midlet)).getTitle());
        Phone.command(midlet, "OK");
        Phone.waitFor(midlet, browser);
        Phone.choose(midlet, "c:/");
        // Entering c:/ and taking it as the listed folder is refused the same way.
        Phone.command(midlet, "This folder");
        Phone.waitFor(midlet, Alert.class);
        Phone.command(midlet, "OK");
        browser.setSelectedIndex(Phone.waitForEntry(browser, "other/"), true);
        Phone.command(midlet, "Select");
        // A folder below a root is accepted. The same preferences screen comes back, with the
        // chosen folder shown in item 0.
        assertSame(preferences, Phone.waitFor(midlet, preferences));
        assertEquals("c:/other/", ((StringItem) preferences.get(0)).getText());
    }
}
