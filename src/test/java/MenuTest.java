/*
 * Drives the running MIDlet through Phone's key and command helpers. Arrow keys move the icon
 * menu's selectedIndex, the select and digit keys open Preferences and About, Back returns to the
 * menu, and '#' ends the MIDlet. The second test parses style XML with XmlParser and reads the
 * top-left pixel of title images to find the keyThree color. It restores the shipped uiconfig.xml
 * in finally, so later tests see its colors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The icon menu, About, Exit and the colors of uiconfig.xml */
public class MenuTest {

    @Test
    public void keysMoveTheFocusAndOpenTheScreens() throws Exception {
        ImageMorpher midlet = Phone.start();
        IconMenuScreen menu = ImageMorpher.getMenuScreen(midlet);
        Phone.key(-4); // right
        assertEquals(1, menu.selectedIndex);
        Phone.key(-5); // select: Preferences
        Phone.waitFor(midlet, PreferencesScreen.class);
        Phone.command(midlet, "Back");
        Phone.waitFor(midlet, menu);
        Phone.key(-2); // down: the odd last item, About
        assertEquals(2, menu.selectedIndex);
        Phone.key(-1); // up two at a time from the last row
        assertEquals(0, menu.selectedIndex);
        Phone.key(-2);
        Phone.key('5');
        Form about = (Form) Phone.waitForTitle(midlet, "About");
        assertTrue(((StringItem) about.get(0)).getLabel().startsWith("ImageMorpher 1.0"));
        Phone.command(midlet, "Back");
        Phone.waitFor(midlet, menu);
        Phone.key('#'); // Exit
        // The pause gives Exit time to take effect before the current MIDlet is checked.
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void colourOfTheStyleFileReachesTheScreens() throws Exception {
        ImageMorpher midlet = Phone.start();
        // the shipped uiconfig.xml: keyThree 0EFCFF is the title bar
        assertEquals(0x0EFCFF, corner(ImageMorpher.getMenuScreen(midlet).titleImage));
        MessageCanvas progress = ImageMorpher.getProgress(midlet);
        try {
            XmlParser.parse(new ByteArrayInputStream(
                    "<ui><color name=\"keyThree\" value=\"123456\"/></ui>".getBytes("UTF-8")));
            assertEquals(0x123456, corner(progress.titleImage));
            // parse reports an unreadable style file by returning false.
            assertFalse("a style file that can't be parsed", XmlParser.parse(new ByteArrayInputStream(
                    "<ui><color".getBytes("UTF-8"))));
        } finally {
            XmlParser.parse(midlet.getClass().getResourceAsStream("/res/uiconfig.xml"));
        }
        // The MIDlet must still be current after the style changes, the failed parse included.
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static int corner(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Only RGB is compared; the alpha byte is masked off.
        return pixel[0] & 0xFFFFFF;
    }
}
