import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * ImageMorpher as MicroEmulator runs it: the headless host started once per JVM with the same options as the
 * README's start command, the MIDlet started anew for each test, keys and commands sent the way the host sends them.
 */
public final class Phone {

    /**
     * Set once; later launches reuse the running host and only restart the MIDlet in it.
     */
    private static boolean hostStarted;

    /** Starts ImageMorpher afresh in the host (no record stores kept) and returns it, its main menu shown */
    public static ImageMorpher start() throws Exception {
        ImageMorpher midlet = launch(false);
        waitFor(midlet, IconMenuScreen.class);
        return midlet;
    }

    /** Starts ImageMorpher again in the host, the record stores kept, and returns it, its main menu shown */
    public static ImageMorpher restart() throws Exception {
        ImageMorpher midlet = launch(true);
        waitFor(midlet, IconMenuScreen.class);
        return midlet;
    }

    /** Starts ImageMorpher in the host, as its start command does, and returns it */
    public static synchronized ImageMorpher launch(boolean keepStores) throws Exception {
        if (!hostStarted) {
            TestFiles.root();
            Headless.main(new String[] { "--usesystemclassloader", "--device", "imagemorpher.host.BitmapDevice",
                    "--impl", "org.microemu.cldc.file.FileSystem",
                    "--propertiesjad", "target/ImageMorpher.jad", "ImageMorpher" });
            hostStarted = true;
        } else {
            // A fresh start drops the record stores kept in memory by earlier tests; the first
            // launch has none to drop.
            if (!keepStores) ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // After initMIDlet this is the new instance, not the one an earlier test held.
        return (ImageMorpher) MIDletBridge.getCurrentMIDlet();
    }

    /** The screen shown now */
    public static Displayable current(ImageMorpher midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a screen of that class is shown, and returns it */
    public static Displayable waitFor(ImageMorpher midlet, Class screen) throws InterruptedException {
        // 600 polls of 50 ms give up to 30 seconds before failing.
        for (int i = 0; i < 600; i++) {
            Displayable d = current(midlet);
            if (screen.isInstance(d)) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + screen.getName() + " shown; shown: " + current(midlet));
    }

    /** Presses and releases a key on the shown screen */
    public static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Gives the event thread time to handle the key before the caller checks the screen.
        Thread.sleep(100);
    }

    /** Invokes the command with that label on the shown screen, as its soft key would */
    public static void command(ImageMorpher midlet, String label) throws Exception {
        Displayable d = current(midlet);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(commandOf(d, label), d);
        Thread.sleep(100);
    }

    /** The command with that label on the screen */
    public static Command commandOf(Displayable d, String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d, new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command with exactly that label wins.
            if (c.getLabel().equals(label)) return c;
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits until the shown list has an entry named so, selects it and fires it (the select key) */
    public static void choose(ImageMorpher midlet, String entry) throws Exception {
        List list = (List) waitFor(midlet, List.class);
        list.setSelectedIndex(waitForEntry(list, entry), true);
        // Selecting an entry alone fires nothing; SELECT_COMMAND is what a list's select key
        // delivers.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        Thread.sleep(100);
    }

    /** Waits until the list has an entry named so (its files are listed in the background) and returns its index */
    public static int waitForEntry(List list, String entry) throws InterruptedException {
        // Up to 10 seconds (200 polls of 50 ms) for the background listing.
        for (int i = 0; i < 200; i++) {
            for (int k = 0; k < list.size(); k++) {
                if (list.getString(k).equals(entry)) return k;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no entry " + entry + " in " + entries(list));
    }

    /** The entries of a list */
    public static String entries(List list) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < list.size(); k++) sb.append(k == 0 ? "" : ",").append(list.getString(k));
        return sb.toString();
    }

    /** Opens images from the main menu, as chooseImages, and returns the settings form once it is shown */
    public static Form open(ImageMorpher midlet, String[] folders, String[] marked, String file) throws Exception {
        chooseImages(midlet, folders, marked, file);
        return (Form) waitFor(midlet, ImageMorpher.getForm(midlet));
    }

    /** From the main menu: Open image, then the folders and files named, the last one fired */
    public static void chooseImages(ImageMorpher midlet, String[] folders, String[] marked, String file) throws Exception {
        waitFor(midlet, ImageMorpher.getMenuScreen(midlet));
        // Puts the focus straight on the first item, Open image, wherever earlier keys left it.
        ImageMorpher.getMenuScreen(midlet).selectedIndex = 0;
        key('5');
        for (int i = 0; i < folders.length; i++) choose(midlet, folders[i]);
        for (int i = 0; i < marked.length; i++) {
            // Marks go to entries of the list shown after the last folder.
            List list = (List) current(midlet);
            list.setSelectedIndex(waitForEntry(list, marked[i]), true);
            command(midlet, "Mark");
        }
        choose(midlet, file);
    }

    /** Save (in place), confirmed, until the main menu is back */
    public static void save(ImageMorpher midlet) throws Exception {
        command(midlet, "Save");
        waitForTitle(midlet, "Confirmation");
        // The confirmation's accept command, by its label as the MIDlet spells it.
        command(midlet, "\u041e\u041a");
        // The progress screen must appear first, so reaching the menu without a save fails here.
        waitFor(midlet, ImageMorpher.getProgress(midlet));
        waitFor(midlet, ImageMorpher.getMenuScreen(midlet));
    }

    /** Save as into the folder the browser starts in, under that name and format, until the form is back */
    public static Form saveAs(ImageMorpher midlet, String name, int format) throws Exception {
        Form saving = savingForm(midlet, name, format);
        command(midlet, "\u041e\u041a");
        waitFor(midlet, ImageMorpher.getProgress(midlet));
        waitFor(midlet, ImageMorpher.getForm(midlet));
        return saving;
    }

    /** Save as up to the saving form, its name and format filled in, and returns that form */
    public static Form savingForm(ImageMorpher midlet, String name, int format) throws Exception {
        command(midlet, "Save as");
        waitForTitle(midlet, "Select a folder");
        // Accepts the folder the browser starts in without moving.
        command(midlet, "Select");
        Form saving = (Form) waitForTitle(midlet, "Saving");
        ((TextField) saving.get(0)).setString(name);
        ChoiceGroup choice = (ChoiceGroup) saving.get(1);
        choice.setSelectedIndex(format, true);
        // Changes made from code don't reach the item state listener, so it is told as a user's
        // edit would tell it.
        choice.notifyStateChanged();
        return saving;
    }

    /** Waits until that screen is shown */
    public static Displayable waitFor(ImageMorpher midlet, Displayable screen) throws InterruptedException {
        // Compares by identity, so only that very instance counts; up to 30 seconds.
        for (int i = 0; i < 600 && current(midlet) != screen; i++) Thread.sleep(50);
        if (current(midlet) != screen) throw new AssertionError("not shown: " + screen + "; shown: " + current(midlet));
        return screen;
    }

    /** Waits until a screen with that title is shown, and returns it */
    public static Displayable waitForTitle(ImageMorpher midlet, String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Displayable d = current(midlet);
            // Nothing may be shown yet and a title may be null, hence the null test and
            // title.equals rather than the reverse.
            if (d != null && title.equals(d.getTitle())) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + title + " shown; shown: " + current(midlet));
    }

    /** The form's item with that label */
    public static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Written this way round because items may have no label.
            if (label.equals(form.get(i).getLabel())) return form.get(i);
        }
        throw new AssertionError("no item " + label);
    }

    /** Types a value into the text field with that label, as the user does */
    public static void type(Form form, String label, String value) {
        TextField field = (TextField) item(form, label);
        field.setString(value);
        // As in savingForm, the listener is told of the change.
        field.notifyStateChanged();
    }

    private Phone() {}
}
