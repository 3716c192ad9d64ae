/*
 * Builds a settings form for a temporary-files folder, a JPEG quantization table, a default
 * quality, and a PNG type and filter, stored as three records in a record store. The constructor
 * lays out the widgets with defaults. It then either reads the stored values into its fields or,
 * if the store does not hold exactly three records, writes the defaults through save(). save()
 * copies the widgets into the fields and writes them, reload() copies the fields back into the
 * widgets, and the getters read only the fields, so on-screen edits count only after save().
 * Choosing a folder runs from the Choose link to a help form, then to a FolderBrowser, and returns
 * through handleCommand and commandAction.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PreferencesScreen extends Form
        implements CommandHandler, CommandListener, ItemCommandListener {

    private Display display;
    private RecordStore recordStore;

    // directories for temporary image files to work with

    private String tempFolder = "c:/other/";
    /**
     * save() takes the folder from this item's text, not from tempFolder.
     */
    private StringItem tempFolderItem = new StringItem(
            "Temporary files folder\n", tempFolder);
    private StringItem chooseFolderItem = new StringItem(
            null, "Choose", Item.HYPERLINK);
    /**
     * Index into tableNames, stored together with quality as record 2.
     */
    private int tableIndex = 0;
    private int quality = 50;
    private static final String[] tableNames = {"Sony Ericsson K850", "Sony DSC-W35"};
    private StringItem jpegPreferencesItem = new StringItem(
            "Preferences for JPEG\n", null);
    private ChoiceGroup tablesChoice = new ChoiceGroup(
            "Tables quantization",
            Choice.POPUP, tableNames, null);
    /**
     * Two decimal characters at most, so a parsed quality fits in the single byte save() writes.
     */
    private TextField qualityField =
            new TextField("Default quality\n", String.valueOf(quality),
            2, TextField.DECIMAL);
    
    /**
     * Raw choice indexes; getPngTypeIndex and getPngFilterIndex translate them.
     */
    private int pngTypeIndex = 0;
    private int pngFilterIndex = 0;

    private static final String[] pngTypeNames = {"As the original (default)", "Only normal", "Only interlaced"};
    private static final String[] pngFilterNames = {"Automatically", "No", "Sub", "Up", "Average", "Paeth"};
    private StringItem pngPreferencesItem = new StringItem(
            "Preferences for PNG\n", null);
    private ChoiceGroup pngTypeChoice = new ChoiceGroup(
            "Type",
            Choice.EXCLUSIVE, pngTypeNames, null);
    private ChoiceGroup pngFilterChoice = new ChoiceGroup(
            "Filter",
            Choice.EXCLUSIVE, pngFilterNames, null);

    private Form helpForm;
    private Alert wrongPathAlert;
    private FolderBrowser folderBrowser;

    static final Command saveCommand = new Command("Save", Command.OK, 1);
    private Command selectCommand = new Command("Select. etc.", Command.ITEM, 2);
    private Command continueCommand = new Command("Continue", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);

    public PreferencesScreen(Display display) throws RecordStoreException {
        super("Preferences");
        
        this.helpForm = new Form("Attention!");
        this.wrongPathAlert = new Alert("Wrong path",
                "The folder of temporary files can be created in the root directory of drive or own phone, select an existing folder on any drive. ",
                null, AlertType.ERROR);
        // Built once and reused for every folder selection.
        this.folderBrowser = new FolderBrowser("Select a folder", FileLister.getInstance(), this, FolderBrowser.START_PATH, false, true, true);

        this.display = display;
        append(tempFolderItem);
        chooseFolderItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        chooseFolderItem.setDefaultCommand(selectCommand);
        chooseFolderItem.setItemCommandListener(this);
        append(chooseFolderItem);
        tablesChoice.setSelectedIndex(tableIndex, true);
        append(jpegPreferencesItem);
        append(tablesChoice);
        append(qualityField);

        pngTypeChoice.setSelectedIndex(pngTypeIndex, true);
        pngFilterChoice.setSelectedIndex(pngFilterIndex, true);
        append(pngPreferencesItem);
        append(pngTypeChoice);
        append(pngFilterChoice);

        helpForm.append("Temporary files folder to store files that occur during the program. This program requires about 20 MB in the photo editing of 5 Mp, so it should be placed on the disk, where most of space. Change only if the memory on the current drive (the default C) is not enough!");
        helpForm.addCommand(continueCommand);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        // Record 1 holds the folder as UTF8 bytes, record 2 holds the table index and quality, and
        // record 3 holds the PNG type and filter indexes.
        recordStore = RecordStore.openRecordStore("Morpher settings store", true);

        // With any count but 3, the widget defaults are written and the fields keep their
        // defaults.
        if (recordStore.getNumRecords() != 3) {
            recordStore.closeRecordStore();
            save();
            return;
        }

        // Reads IDs 1..3 directly, relying on save() having added the three records in that order.
        byte[] rec = recordStore.getRecord(1);
        try {
            // Falls back to the platform encoding if UTF8 is unsupported, as toUtf8Bytes does when
            // writing.
            tempFolder = new String(rec, "UTF8");
        } catch (UnsupportedEncodingException e) {
            tempFolder = new String(rec);
        }
        rec = recordStore.getRecord(2);
        tableIndex = rec[0];
        quality = rec[1];

        rec = recordStore.getRecord(3);
        pngTypeIndex = rec[0];
        pngFilterIndex = rec[1];
        // Only the fields are set here; the widgets show the defaults until reload() is called.
        recordStore.closeRecordStore();
    }

    /**
     * Opens the store, writes all three records and closes it again within the call.
     */
    public final void save() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("Morpher settings store", true);
        tempFolder = normalizeFolder(tempFolderItem.getText());
        tableIndex = tablesChoice.getSelectedIndex();
        try {
            quality = Integer.parseInt(qualityField.getString());
        } catch (NumberFormatException ex) {
            // keep the previous quality
        }
        
        pngTypeIndex = pngTypeChoice.getSelectedIndex();
        pngFilterIndex = pngFilterChoice.getSelectedIndex();
        byte[] folder = toUtf8Bytes(tempFolder);
        byte[] tables = new byte[2];
        tables[0] = (byte)tableIndex;
        tables[1] = (byte)quality;
        byte[] png = new byte[2];
        png[0] = (byte) pngTypeIndex;
        png[1] = (byte) pngFilterIndex;
        int count = recordStore.getNumRecords();
        // With 3 records they are overwritten in place, and with 0 they are added. Any other count
        // deletes and recreates the store so the three adds again come first.
        switch (count) {
        case 3:
            recordStore.setRecord(1, folder, 0, folder.length);
            recordStore.setRecord(2, tables, 0, tables.length);
            recordStore.setRecord(3, png, 0, png.length);
            break;
        case 0:
            recordStore.addRecord(folder, 0, folder.length);
            recordStore.addRecord(tables, 0, tables.length);
            recordStore.addRecord(png, 0, png.length);
            break;
        default:
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("Morpher settings store");
            recordStore = RecordStore.openRecordStore("Morpher settings store", true);
            recordStore.addRecord(folder, 0, folder.length);
            recordStore.addRecord(tables, 0, tables.length);
            recordStore.addRecord(png, 0, png.length);
            break;
        }
        recordStore.closeRecordStore();
    }

    /**
     * Discards unsaved edits by copying the fields back into the widgets.
     */
    public final void reload() {
        tempFolderItem.setText(normalizeFolder(tempFolder));
        tablesChoice.setSelectedIndex(tableIndex, true);
        qualityField.setString(String.valueOf(quality));
        pngTypeChoice.setSelectedIndex(pngTypeIndex, true);
        pngFilterChoice.setSelectedIndex(pngFilterIndex, true);
    }

    private static byte[] toUtf8Bytes(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        return b;
    }

    /**
     * Trims, adds a trailing slash and strips leading slashes: " /e:/temp " gives "e:/temp/", and
     * a blank string gives "".
     */
    private static String normalizeFolder(String folder) {
        String norm = folder.trim();
        if (!norm.endsWith("/")) {
            norm = norm.concat("/");
        }
        while (norm.startsWith("/")) {
            norm = norm.substring(1);
        }
        return norm;
    }

    public final String getTempFolder() {
        return tempFolder;
    }

    public final int getTableIndex() {
        return tableIndex;
    }

    public final int getQuality() {
        return quality;
    }

    /**
     * "Only normal" maps to 0 and "Only interlaced" maps to 1; the default choice returns -1.
     */
    public final int getPngTypeIndex() {
        switch (pngTypeIndex) {
        case 1: return 0;
        case 2: return 1;
        }
        return -1;
    }

    /**
     * "Automatically" returns -1; "No", "Sub", "Up", "Average" and "Paeth" return 0 to 4 in that
     * order.
     */
    public final int getPngFilterIndex() {
        switch (pngFilterIndex) {
        case 1: return 0;
        case 2: return 1;
        case 3: return 2;
        case 4: return 3;
        case 5: return 4;
        }
        return -1;
    }

    // ItemCommandListener
    public final void commandAction(Command command, Item item) {
        // Any command on the Choose link shows the help text before the browser.
        if (item == chooseFolderItem) {
            display.setCurrent(helpForm);
        }
    }

    // CommandListener
    public final void commandAction(Command command, Displayable displayable) {
        // On the help form, Continue falls through to the browser, Back returns here, and any
        // other command is ignored.
        if (displayable == helpForm) {
            if (command == continueCommand) {
                // go on to the folder browser
            } else if (command == backCommand) {
                display.setCurrent(this);
                return;
            } else {
                return;
            }
        } else if (displayable instanceof FileNameBox) {
            // Only OK submits the name, but every command on the name box returns to the browser.
            if (command == FileNameBox.okCommand) {
                ((FileNameBox)displayable).onSubmit(folderBrowser);
            }
        } else {
            return;
        }
        display.setCurrent(folderBrowser);
    }

    // CommandHandler
    public final void handleCommand(Displayable displ, Command command, String[] urls) {
        // Asks for a folder name; the answer comes back through commandAction.
        if (command == FolderBrowser.newFolderCommand) {
            display.setCurrent(new FileNameBox("New Folder", this));
            return;
        }

        // The minimum folder depth is 2, or 1 for the select command; a shallower selection shows
        // the alert and stays in the browser.
        int min = 2;
        if (command == FolderBrowser.selectCommand) {
            min -= 1;
        }

        if (folderBrowser.getFolderDepth() < min) {
            display.setCurrent(wrongPathAlert, folderBrowser);
        } else {
            String path = folderBrowser.getSelectedPath();
            // Drops the first 8 characters of the path; the fields change only on save().
            tempFolderItem.setText(path.substring(8));
            display.setCurrent(this);
        }
    }

    // CommandHandler
    public final void dismiss() {
        // Returns to this form with the folder text unchanged.
        display.setCurrent(this);
    }
}
