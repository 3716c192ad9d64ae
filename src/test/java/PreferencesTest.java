/*
 * Drives the MIDlet through the emulated phone to check two things: preferences saved on the
 * preferences screen survive a restart, and the PNG type, PNG filter and JPEG table choices change
 * the bytes of the files written. Each test starts the MIDlet with Phone, reaches the preferences
 * screen with open, fills it with set and commits it with the Save command. Images are placed and
 * read back through TestFiles under c:/prefs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Preferences kept in the record store, and what they change in the files written */
public class PreferencesTest {

    @Test
    public void savedValuesComeBackAndBackLeavesThemUnchanged() throws Exception {
        ImageMorpher midlet = Phone.start();
        PreferencesScreen preferences = open(midlet);
        ((StringItem) preferences.get(0)).setText("e:/work");
        set(preferences, 1, "77", 2, 3);
        Phone.command(midlet, "Save");
        // Save returns to the menu, and open waits for that screen before reopening.
        Phone.waitFor(midlet, ImageMorpher.getMenuScreen(midlet));
        // not a number: the old quality stays; Back keeps nothing
        preferences = open(midlet);
        ((TextField) preferences.get(4)).setString("");
        // An empty quality field is not a number, so the stored 77 stays.
        Phone.command(midlet, "Save");
        preferences = open(midlet);
        set(preferences, 0, "12", 1, 1);
        // Back leaves the values just set unsaved.
        Phone.command(midlet, "Back");

        // A fresh MIDlet can only get these values from the record store.
        midlet = Phone.restart();
        PreferencesScreen again = new PreferencesScreen(Display.getDisplay(midlet));
        // The saved folder comes back with a trailing slash added.
        assertEquals("e:/work/", again.getTempFolder());
        assertEquals(1, again.getTableIndex());
        assertEquals(77, again.getQuality());
        // The PNG choices 2 and 3 saved first come back as indices 1 and 2.
        assertEquals(1, again.getPngTypeIndex());
        assertEquals(2, again.getPngFilterIndex());
        preferences = open(midlet);
        assertEquals("77", ((TextField) preferences.get(4)).getString());
    }

    @Test
    public void pngTypeAndFilterChangeThePngWritten() throws Exception {
        TestFiles.put("c:/prefs/p.png", TestFiles.image("png", 30, 20));
        byte[] interlacedPaeth = savePng(2, 5);
        // The 8-byte signature, the IHDR length and type, then width, height, bit depth, colour
        // type, compression and filter come before offset 28. Type choice 2 gives 1 there, and
        // choice 1 gives 0.
        assertEquals(1, interlacedPaeth[28]); // IHDR interlace method
        byte[] normalNone = savePng(1, 1);
        assertEquals(0, normalNone[28]);
        byte[] normalSub = savePng(1, 2);
        assertFalse(Arrays.equals(normalNone, normalSub));
        // The last save halved the width from 30 to 15.
        assertEquals(15, TestFiles.read("c:/prefs/p.png").getWidth());
    }

    @Test
    public void tableSetsGiveDifferentJpegFiles() throws Exception {
        TestFiles.put("c:/prefs/j.png", TestFiles.image("png", 30, 20));
        assertFalse(Arrays.equals(saveJpeg(0), saveJpeg(1)));
    }

    /** Saves p.png halved in place with those PNG preferences and returns the file */
    private static byte[] savePng(int type, int filter) throws Exception {
        // Rewritten on each call so that every save starts from the same 30 by 20 image.
        TestFiles.put("c:/prefs/p.png", TestFiles.image("png", 30, 20));
        ImageMorpher midlet = Phone.start();
        PreferencesScreen preferences = open(midlet);
        set(preferences, 0, "50", type, filter);
        Phone.command(midlet, "Save");
        Form form = Phone.open(midlet, new String[] { "c:/", "prefs/" }, new String[0], "p.png");
        Phone.type(form, "Width: ", "15");
        Phone.save(midlet);
        return TestFiles.get("c:/prefs/p.png");
    }

    /** Saves j.png as j.jpg with that table set and returns the file */
    private static byte[] saveJpeg(int tables) throws Exception {
        ImageMorpher midlet = Phone.start();
        PreferencesScreen preferences = open(midlet);
        set(preferences, tables, "40", 0, 0);
        Phone.command(midlet, "Save");
        Phone.open(midlet, new String[] { "c:/", "prefs/" }, new String[0], "j.png");
        Form saving = Phone.saveAs(midlet, "j", ImageFormats.JPEG);
        // The Save as form's item 2 is prefilled with the quality saved in preferences.
        assertEquals("40", ((TextField) saving.get(2)).getString()); // the kept quality
        return TestFiles.get("c:/prefs/j.jpg");
    }

    private static PreferencesScreen open(ImageMorpher midlet) throws Exception {
        Phone.waitFor(midlet, ImageMorpher.getMenuScreen(midlet));
        // With menu item 1 selected, key -5 opens the preferences screen, which is then waited for
        // and returned.
        ImageMorpher.getMenuScreen(midlet).selectedIndex = 1;
        Phone.key(-5);
        return (PreferencesScreen) Phone.waitFor(midlet, PreferencesScreen.class);
    }

    /**
     * Form items 3, 4, 6 and 7 hold the table set, quality, PNG type and PNG filter. Item 0 holds
     * the temp folder.
     */
    private static void set(Form preferences, int tables, String quality, int pngType, int pngFilter) {
        ((ChoiceGroup) preferences.get(3)).setSelectedIndex(tables, true);
        ((TextField) preferences.get(4)).setString(quality);
        ((ChoiceGroup) preferences.get(6)).setSelectedIndex(pngType, true);
        ((ChoiceGroup) preferences.get(7)).setSelectedIndex(pngFilter, true);
    }
}
