/*
 * Runs an image-resizing MIDlet. The constructor builds every screen and the static format tables.
 * commandAction and handleCommand then lead the user from the icon menu through an image browser
 * to a size settings form, and from there through a folder browser and a saving form. A chosen
 * file list goes to a FileLoaderThread, and a confirmed Save or Save as starts a ProcessThread;
 * code outside the class reaches the private state through the static accessors at the end. The
 * static saveFrom methods read a source file, rescale it when the edited size differs, and write
 * JPEG, GIF or PNG. imageInfos holds the loaded sizes, editedInfos the pending changes,
 * returnScreen the screen to go back to, and pendingImage the temporary files that cleanup
 * deletes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the command listener for the forms and menu it owns and as the item listener for field
 * edits. It is also passed as the handler to both FolderBrowser instances, and handleCommand tells
 * them apart by comparing the displayable it receives.
 */
public class ImageMorpher
    extends MIDlet
    implements ImageFormats, CommandHandler, CommandListener, ItemStateListener {
  /**
   * Declared before waitScreen because field initializers run in textual order, and waitScreen's
   * constructor needs this Display.
   */
  private final Display display = Display.getDisplay(this);
  
  private Command backCommand = new Command("Back", Command.BACK, 1);
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  
  /**
   * imageBrowser picks the source files and filters them with formatChoices. folderBrowser picks
   * only the destination folder for Save as.
   */
  private FolderBrowser imageBrowser;
  private FolderBrowser folderBrowser;
  private IconMenuScreen mainMenu;
  /**
   * The order of these labels fixes the selectedIndex values that commandAction switches on (0
   * open, 1 preferences, 2 about), and MENU_ICON_PATHS must follow the same order.
   */
  private static final String[] MENU_LABELS = new String[] {
      "Open image", "Preferences", "About" };
  private static final String[] MENU_ICON_PATHS = new String[] {
      "/res/morph.png", "/res/wrench.png", "/res/about.png" };
  /**
   * Indexed by the ImageFormats constants, so the order of this array must follow their values.
   */
  private static final String[] FORMAT_ICON_PATHS = new String[] {
      "/res/jpegicon.png", "/res/gificon.png", "/res/pngicon.png",
      "/res/bmpicon.png", "/res/wbmpicon.png" };
  private static Image jpegIcon, gifIcon, pngIcon;
  private static Image[] formatIcons;
  /**
   * formatExtensions and formatMimeTypes are parallel arrays with one entry per extension, so
   * entry i of one matches entry i of the other. They stay null until the constructor has run.
   */
  static String[] formatMimeTypes = null;
  static String[] formatExtensions;
  private static FormatItem[] formatChoices;
  /**
   * formatLabels and formatIcons list the same three formats in this order. runCommand and the
   * formatChoice branch of itemStateChanged use the popup's selected index directly as a format,
   * so each position here must equal that format's constant.
   */
  private static final int[] WRITABLE_FORMATS = new int[] {
      JPEG, GIF, PNG };
  private static final String[] formatLabels = new String[] {
      FORMAT_NAMES[JPEG], FORMAT_NAMES[GIF], FORMAT_NAMES[PNG] };
  
  private MessageCanvas waitScreen = new MessageCanvas("Please wait", display);
  private ErrorAlert alertScreen = new ErrorAlert();
  private PreferencesScreen preferencesScreen;
  
  /**
   * appName and appVersion come from the application descriptor. createdBy is declared after them
   * so they are already set when it is built. It becomes the GIF comment and the PNG Software
   * text.
   */
  private final String appName = getAppProperty("MIDlet-Name");
  private final String appVersion = getAppProperty("MIDlet-Version");
  private final String createdBy = "Created with " + appName + " "
     + appVersion + " by ExampleSoft";
  
  private Form aboutForm = new Form("About");
  private StringItem aboutText = new StringItem(
      "ImageMorpher " + appVersion + "\n","ImageMorpher -a program for change the image size. " +
  		"To date support formats JPEG, GIF and PNG for writing and reading and BMP, SVG, WBMP read-only. " +
		"The program is designed to work with JP-6 and above. Work with earlier models of phones and other producers "	+
		"with access to the file system is possible but not guaranteed.  \n" +
		"  \n" +
		"Avtor program - Example Author  \n" +
		"  \n" +
		"Example Translator translated \n" +
		"  \n" );
  private TextField aboutContact = new TextField(null,
      "Z000000000000\n" +
      "R000000000000",
      32, TextField.ANY);
  
  /**
   * imageInfos holds the images as loaded and is replaced through setImages. When editedInfos is
   * non-null it parallels imageInfos; in single-image edits only the current index is filled.
   */
  private ImageInfo[] imageInfos;
  private ImageInfo[] editedInfos;
  
  /**
   * Once several images are loaded, item 0 of this form is imageSelector, which showEntry inserts
   * the first time it runs for them.
   */
  private Form settingsForm = new Form("Roed. group");
  private FileListItem imageSelector;
  private StringItem typeItem = new StringItem("Type: ", null);
  private StringItem framesItem = new StringItem("Personnel: ", null);
  private TextField widthField = new TextField("Width: ", null, 4, TextField.NUMERIC);
  private TextField heightField = new TextField("Height: ", null, 4, TextField.NUMERIC);
  private ChoiceGroup keepProportions = new ChoiceGroup(null, Choice.MULTIPLE,
      new String[] { "Save proportions" }, null);
  /**
   * saveCommand is not added here. itemStateChanged adds it only after a real size change while
   * saveable is set.
   */
  private Command saveCommand = new Command("Save", Command.SCREEN, 1);
  private Command saveAsCommand = new Command("Save as", Command.SCREEN, 2);
  private Command resetCommand = new Command("Reset", Command.SCREEN, 3);
  /**
   * okCommand and cancelCommand are shared by confirmForm and savingForm, so commandAction tells
   * them apart by the displayable, not the command.
   */
  private Command okCommand = new Command("\u041e\u041a", Command.OK, 1);
  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  
  private Form confirmForm = new Form("Confirmation");
  private StringItem confirmText = new StringItem(null,
      "Do you really want to save your changes?");
  
  private Form savingForm = new Form("Saving");
  private TextField filenameField = new TextField("Filename", null,
      32, TextField.NON_PREDICTIVE);
  private ChoiceGroup formatChoice;
  /**
   * The encoders receive this value plus one, so the allowed 0 to 99 becomes 1 to 100.
   */
  private TextField qualityField = new TextField("Quality (0-99): ", null,
      2, TextField.NUMERIC);
  
  private boolean saveable;
  /** set once the MIDlet is being destroyed */
  private volatile boolean destroyed;
  /** the file path chosen in the FolderBrowser */
  private String selectedPath;
  /** the temporary files of the decoded image, deleted on clean-up */
  private IndexedStrings pendingImage;
  /** the screen to return to */
  private Displayable returnScreen;
  
  /**
   * Every step runs inside one try. Any failure, such as a missing icon resource, prints the trace
   * and ends the MIDlet instead of leaving a partly built interface. The three icons must load
   * before formatChoices and formatIcons use them.
   */
  public ImageMorpher() {
    try {
      /* load icons */
      jpegIcon = Image.createImage(FORMAT_ICON_PATHS[JPEG]);
      gifIcon = Image.createImage(FORMAT_ICON_PATHS[GIF]);
      pngIcon = Image.createImage(FORMAT_ICON_PATHS[PNG]);
      /* gather all possible supported format types */
      Vector extensions = new Vector();
      Vector mimeTypes = new Vector();
      addFormats(extensions, mimeTypes, FORMAT_EXTENSIONS[JPEG], MIME_TYPES[JPEG]);
      addFormats(extensions, mimeTypes, FORMAT_EXTENSIONS[GIF], MIME_TYPES[GIF]);
      addFormats(extensions, mimeTypes, FORMAT_EXTENSIONS[PNG], MIME_TYPES[PNG]);
      addFormats(extensions, mimeTypes, FORMAT_EXTENSIONS[BMP], MIME_TYPES[BMP]);
      addFormats(extensions, mimeTypes, FORMAT_EXTENSIONS[WBMP], MIME_TYPES[WBMP]);
      // The arrays are sized only after all five formats have been added, so each has exactly one
      // slot per collected extension.
      formatExtensions = new String[extensions.size()];
      formatMimeTypes = new String[mimeTypes.size()];
      extensions.copyInto(formatExtensions);
      mimeTypes.copyInto(formatMimeTypes);
      /* prepare the image browser */
      formatChoices = new FormatItem[] {
          new FormatItem(FORMAT_NAMES[JPEG], FORMAT_EXTENSIONS[JPEG], jpegIcon),
          new FormatItem(FORMAT_NAMES[GIF], FORMAT_EXTENSIONS[GIF], gifIcon),
          new FormatItem(FORMAT_NAMES[PNG], FORMAT_EXTENSIONS[PNG], pngIcon),
          new FormatItem(FORMAT_NAMES[BMP], FORMAT_EXTENSIONS[BMP],
              Image.createImage(FORMAT_ICON_PATHS[BMP])),
          new FormatItem(FORMAT_NAMES[WBMP], FORMAT_EXTENSIONS[WBMP],
              Image.createImage(FORMAT_ICON_PATHS[WBMP])) };
      // Holds only the three writable formats, so it lines up with formatLabels for the popup.
      formatIcons = new Image[] { jpegIcon, gifIcon, pngIcon };
      /* load style specifications */
      XmlParser.parse(getClass().getResourceAsStream("/res/uiconfig.xml"));
      /* prepare file browsers */
      imageBrowser = new FolderBrowser("Choose image",
          FileLister.getInstance(), this, null, false, true, false);
      imageBrowser.setChoices(formatChoices);
      folderBrowser = new FolderBrowser("Select a folder",
          FileLister.getInstance(), this, FolderBrowser.START_PATH, true, false, false);
      /* prepare settings screen */
      settingsForm.append(typeItem);
      settingsForm.append(framesItem);
      settingsForm.append(widthField);
      settingsForm.append(heightField);
      settingsForm.append(keepProportions);
      // Keep proportions starts checked, so the first width or height edit is passed to withWidth
      // or withHeight with keep set to true.
      keepProportions.setSelectedIndex(0, true);
      settingsForm.addCommand(saveAsCommand);
      settingsForm.addCommand(backCommand);
      settingsForm.addCommand(resetCommand);
      settingsForm.setCommandListener(this);
      settingsForm.setItemStateListener(this);
      /* set confirmation form */
      confirmText.setLayout(Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
      confirmForm.append(confirmText);
      confirmForm.addCommand(okCommand);
      confirmForm.addCommand(cancelCommand);
      confirmForm.setCommandListener(this);
      /* prepare saving screen */
      formatChoice = new ChoiceGroup("Format", Choice.POPUP,
          formatLabels, formatIcons);
      savingForm.append(filenameField);
      savingForm.append(formatChoice);
      savingForm.addCommand(okCommand);
      savingForm.addCommand(cancelCommand);
      savingForm.setCommandListener(this);
      savingForm.setItemStateListener(this);
      // LCDUI does not notify listeners of changes made by code, so the listener is called by
      // hand. This gives the saving form the right trailing items for the initial popup selection.
      itemStateChanged(formatChoice);
      /* prepare preferences screen */
      preferencesScreen = new PreferencesScreen(display);
      preferencesScreen.addCommand(backCommand);
      preferencesScreen.addCommand(PreferencesScreen.saveCommand);
      preferencesScreen.setCommandListener(this);
      // Seeded from the stored preferences. commandAction refreshes it each time the preferences
      // screen is left.
      qualityField.setString(String.valueOf(preferencesScreen.getQuality()));
      /* prepare about screen */
      aboutForm.append(aboutText);
      aboutForm.append(aboutContact);
      aboutForm.addCommand(backCommand);
      aboutForm.setCommandListener(this);
      /* prepare alert screen */
      alertScreen.setTimeout(Alert.FOREVER);
      /* prepare and display the main menu */
      mainMenu = new IconMenuScreen(display, MENU_LABELS, MENU_ICON_PATHS,
          "/res/highlight.png", null);
      mainMenu.addCommand(exitCommand);
      mainMenu.setCommandListener(this);
      display.setCurrent(mainMenu);
      /* register a file opening handler if supported, once the main menu is shown */
      if (System.getProperty("microedition.chapi.version") != null)
        display.callSerially(new Runnable() {
          public void run() { new ContentRequestListener(ImageMorpher.this); }
        });
    } catch (Exception e) {
      e.printStackTrace();
      notifyDestroyed();
    }
  }
  
  /**
   * Adds one extension and one MIME type per entry in extensionList. For example, an extension
   * list {"jpg", "jpeg"} adds ".jpg" and ".jpeg" together with two copies of the same MIME type,
   * which keeps both vectors the same length.
   */
  private static void addFormats(Vector extensions, Vector mimeTypes,
      String[] extensionList, String mimeType) {
    for (int i = 0; i < extensionList.length; i++) {
      extensions.addElement("." + extensionList[i]);
      mimeTypes.addElement(mimeType);
    }
  }
  
  public void startApp() {
    /* paint the menu shown while constructing, now that the MIDlet is active */
    if (mainMenu != null) mainMenu.repaint();
  }
  public void pauseApp() { /* empty */ }
  
  public void destroyApp(boolean unconditional) {
    /* perform clean-up */
    destroyed = true;
    cleanup();
  }
  
  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      destroyApp(true);
      notifyDestroyed();
    } else if (d == mainMenu && c == List.SELECT_COMMAND) {
      // The cases follow the order of MENU_LABELS.
      switch (mainMenu.selectedIndex) {
      case 0:
        // returnScreen is set to the menu so that dismiss, called when the browser returns no
        // items, comes back here.
        returnScreen = d;
        display.setCurrent(imageBrowser);
        break;
      case 1:
        preferencesScreen.reload();
        display.setCurrent(preferencesScreen);
        break;
      case 2:
        display.setCurrent(aboutForm);
        break;
      }
    } else if (d == settingsForm) {
      // After Reset clears the edits and redraws, the checks below find no match for resetCommand,
      // so the form stays on screen.
      if (c == resetCommand) {
        editedInfos = null;
        showEntry(currentIndex());
      }
      if (c == backCommand) {
        display.setCurrent(mainMenu);
        returnScreen = null;
      } else if (c == saveCommand) {
        // The screen is remembered so that Cancel on the confirmation form comes back to it.
        returnScreen = display.getCurrent();
        display.setCurrent(confirmForm);
      } else if (c == saveAsCommand) {
        returnScreen = display.getCurrent();
        // The folder browser opens in the folder currently shown by the image browser.
        folderBrowser.setPath(imageBrowser.getPath());
        display.setCurrent(folderBrowser);
      }
    } else if (d == confirmForm) {
      if (c == cancelCommand) {
        display.setCurrent(returnScreen);
        returnScreen = null;
      } else runCommand(saveCommand);
    } else if (d == savingForm) {
      if (c == cancelCommand) display.setCurrent(settingsForm);
      else runCommand(saveAsCommand);
    } else if (d instanceof FileNameBox) {
      // FileNameBox.onSubmit runs only on OK, but the folder browser is shown again on either
      // command.
      if (c == FileNameBox.okCommand) ((FileNameBox) d).onSubmit(folderBrowser);
      display.setCurrent(folderBrowser);
    } else if (d == preferencesScreen) {
      // Only the save command writes to the record store; Back leaves without saving. In both
      // cases the quality field is refreshed before returning to the menu.
      boolean showError = false;
      if (c == PreferencesScreen.saveCommand) {
        try {
          preferencesScreen.save();
        } catch (RecordStoreException e) {
          alertScreen.showError(e);
          showError = true;
        }
      }
      qualityField.setString(String.valueOf(preferencesScreen.getQuality()));
      // The two-argument setCurrent shows the alert first and switches to mainMenu once it is
      // dismissed.
      if (showError) display.setCurrent(alertScreen, mainMenu);
      else display.setCurrent(mainMenu);
    } else if (d == aboutForm && c == backCommand)
      display.setCurrent(mainMenu);
  }
  
  /**
   * A null displayable is handled like the image browser, except that the loader then gets
   * mainMenu as the screen to return to. A select with no items counts as backing out. Loading
   * runs on a separate thread, which keeps the event thread free.
   */
  public final void handleCommand(Displayable d, Command c, String[] items) {
    if (d == imageBrowser || d == null) {
      if (c == List.SELECT_COMMAND) {
        if (items == null) dismiss();
        else (new FileLoaderThread(this, items, d == null ? mainMenu : d)).start();
      }
    } else if (d == folderBrowser) {
      // Any folder browser command other than New folder counts as choosing the destination
      // folder.
      if (c == FolderBrowser.newFolderCommand) {
        display.setCurrent(new FileNameBox(this));
      } else {
        selectedPath = folderBrowser.getSelectedPath();
        ImageInfo info = imageInfos[currentIndex()];
        filenameField.setString(info.baseName);
        // The image's own format is preselected when it is writable; otherwise index 0 is used.
        // For example, a BMP source gives -1, so the first entry, JPEG, is chosen.
        int index = FileTypeDetector.indexOf(info.format, WRITABLE_FORMATS);
        formatChoice.setSelectedIndex(index == -1 ? 0 : index, true);
        // Setting the selection from code does not notify the listener, so it is called here to
        // add or remove the quality field.
        itemStateChanged(formatChoice);
        display.setCurrent(savingForm);
      }
    }
  }
  
  /**
   * Deletes each temporary file named in pendingImage. A failed delete is printed and the loop
   * moves on to the rest. Does nothing when no image has been processed.
   */
  private void cleanup() {
    if (pendingImage == null) return;
    String[] filenames = pendingImage.values;
    for (int i = 0; i < filenames.length; i++) {
      try {
        FileUtils.deleteFile(filenames[i]);
      } catch (IOException e) { e.printStackTrace(); }
    }
  }
  
  private void runCommand(Command command) {
    // A plain Save passes -1. Save as passes the popup index, which WRITABLE_FORMATS makes equal
    // to the target format constant.
    int format = -1;
    if (command == saveAsCommand)
      format = formatChoice.getSelectedIndex();
    (new ProcessThread(this, command, format)).start();
    returnScreen = null;
  }
  
  private static int[] resizePixels(int[] imagePixels, IntPair originalSize,
      IntPair scaledSize) {
    // The IntPair first value is the width and the second the height, for both sizes.
    return ImageResizer.resizeRgb(imagePixels,
        originalSize.first, originalSize.second, 1,
        scaledSize.first, scaledSize.second,
        true);
  }
  
  /** scales a frame's size and position by the ratio between the two image sizes */
  private static FrameRect resizeRect(FrameRect rect, IntPair originalSize,
      IntPair scaledSize) {
    // The scale is old size over new size, and each value is divided by it and rounded half up.
    // For example, going from 200x100 to 100x50 gives xScale 2.0, so x 15 becomes (int)(7.5 + 0.5)
    // = 8 and width 31 becomes (int)(15.5 + 0.5) = 16.
    double xScale = (double) originalSize.first / scaledSize.first;
    double yScale = (double) originalSize.second / scaledSize.second;
    FrameRect scaled = new FrameRect(rect);
    scaled.width = (int) (rect.width / xScale + 0.5);
    scaled.height = (int) (rect.height / yScale + 0.5);
    scaled.x = (int) (rect.x / xScale + 0.5);
    scaled.y = (int) (rect.y / yScale + 0.5);
    return scaled;
  }
  
  private int[][] selectTables() {
    // Preference index 1 picks the w35 tables; every other index falls back to the k850 tables.
    switch (preferencesScreen.getTableIndex()) {
    case 1:
      return CompressionTables.w35Tables;
    default:
      return CompressionTables.k850Tables;
    }
  }
  
  /**
   * Index 0 never interlaces and index 1 always does. Any other index follows the source PNG; a
   * null source, as every non-PNG caller passes, gives false.
   */
  private boolean useInterlace(PngImage original) {
    switch (preferencesScreen.getPngTypeIndex()) {
    case 0:
      return false;
    case 1:
      return true;
    default:
      if (original == null) return false;
      return original.isInterlaced();
    }
  }
  
  /**
   * Only the first Software chunk whose value contains appName is considered. If it already
   * contains appVersion, nothing changes. If it holds another version, it is replaced by
   * createdBy. If no such chunk exists, createdBy is added and any other Software chunks stay.
   */
  private void addSoftwareText(PngImage image) {
    ChunkList metadata = image.getTextChunks();
    MetadataChunk[] chunks = metadata.find("Software");
    MetadataChunk ownChunk = null;
    for (int i = 0; i < chunks.length; i++) {
      MetadataChunk chunk = chunks[i];
      if (chunk.value.indexOf(appName) != -1) {
        ownChunk = chunk;
        break;
      }
    }
    if (ownChunk != null && ownChunk.value.indexOf(appVersion) == -1)
      metadata.remove(ownChunk);
    else if (ownChunk != null) return; /* this version's text is there already */
    TextChunk newChunk = new TextChunk("Software", createdBy);
    metadata.add(newChunk);
  }
  
  /**
   * Sends the first event for every note, holds for duration milliseconds, then sends the second
   * event for every note, so the notes of one chord sound together. This blocks the calling thread
   * for the whole duration. An interrupt only cuts the wait short; the second loop still runs.
   */
  private static void playNotes(MIDIControl control, byte[] notes, int duration) {
    for (int i = 0; i < notes.length; i++)
      control.shortMidiEvent(144, notes[i], 127);
    try {
      Thread.sleep(duration);
    } catch (InterruptedException e) { e.printStackTrace(); }
    for (int i = 0; i < notes.length; i++)
      control.shortMidiEvent(128, notes[i], 0);
  }
  
  private void showEntry(int index) {
    ImageInfo info;
    // Edited sizes are shown only for a single image or once the selector is already in place. On
    // the first display of several images, the selector is inserted at the top and the original
    // sizes are shown.
    if (!hasMultipleEntries() || settingsForm.get(0) == imageSelector) {
      if (editedInfos == null) info = imageInfos[index];
      else info = editedInfos[index];
    } else {
      settingsForm.insert(0, imageSelector);
      info = imageInfos[index];
    }
    // A single image puts its base name in the title; a group uses the fixed group title.
    if (!hasMultipleEntries())
      settingsForm.setTitle(info.baseName);
    else settingsForm.setTitle("Roed. group");
    // setString from code does not call itemStateChanged, so refreshing the fields here does not
    // start another edit cycle.
    widthField.setString(Integer.toString(info.width));
    heightField.setString(Integer.toString(info.height));
    typeItem.setText(FORMAT_NAMES[info.format] + "\n");
    // Only a GifSummary reports its frame count; every other format shows 1.
    int frameCount = 1;
    if (info instanceof GifSummary)
      frameCount = ((GifSummary) info).imageCount;
    framesItem.setText(String.valueOf(frameCount));
  }
  
  public final void dismiss() {
    // Returns to the remembered screen and forgets it, so a second call has no screen to return
    // to.
    display.setCurrent(returnScreen); //dismiss
    returnScreen = null;
  }
  
  public void itemStateChanged(Item item) {
    if (item == imageSelector) {
      showEntry(imageSelector.getSelectedIndex());
      return;
    }
    if (item == widthField || item == heightField) {
      /* maybe show the save command */
      int index = currentIndex();
      // An empty field counts as 0, and a 0 in the field just edited ends the method without
      // touching any edits.
      int width = widthField.getString().equals("") ? 0
          : Integer.parseInt(widthField.getString());
      int height = heightField.getString().equals("") ? 0
          : Integer.parseInt(heightField.getString());
      int value = item == widthField ? width : height;
      if (value == 0) return;
      boolean keep = keepProportions.isSelected(0);
      // With Keep proportions checked, or when nothing has been edited yet, new sizes are computed
      // from the originals. Otherwise they build on the earlier edits, so a width and a height can
      // be changed separately.
      ImageInfo[] infos = imageInfos;
      if (keep || editedInfos == null) {
        // nothing to do
      } else infos = editedInfos;
      boolean hasEntries = hasMultipleEntries();
      // A change counts when the edited dimension differs from the current image's original. For
      // example, typing 320 into the width of a 640-wide image builds an edit for index 0 through
      // withWidth. Typing 640 back instead drops all edits and removes Save.
      if ((hasEntries && (width == -1 || height == -1))
          || width != imageInfos[index].width && item == widthField
          || height != imageInfos[index].height && item == heightField) {
        if (saveable) settingsForm.addCommand(saveCommand);
        if (hasEntries) {
          /* apply the new size to every image */
          editedInfos = new ImageInfo[imageInfos.length];
          for (int i = 0; i < editedInfos.length; i++)
            editedInfos[i] = item == widthField ? infos[i].withWidth(value, keep)
                : infos[i].withHeight(value, keep);
        } else {
          if (editedInfos == null)
            editedInfos = new ImageInfo[imageInfos.length];
          editedInfos[index] = item == widthField ? infos[index].withWidth(value, keep)
              : infos[index].withHeight(value, keep);
        }
        showEntry(index);
      } else { /* equal to current file dimensions */
        settingsForm.removeCommand(saveCommand);
        editedInfos = null;
        showEntry(index);
      }
      return;
    }
    if (item == formatChoice) {
      /* show and hide the image quality field */
      while (savingForm.get(savingForm.size() - 1) != formatChoice)
        savingForm.delete(savingForm.size() - 1);
      switch (formatChoice.getSelectedIndex()) {
      case JPEG:
        savingForm.append(qualityField);
        break;
      default:
        break;
      }
    } else if (item == keepProportions) {
      editedInfos = null;
      showEntry(currentIndex());
    }
  }
  
  private int currentIndex() {
    // Needs imageInfos to be set, since hasMultipleEntries reads its length.
    return hasMultipleEntries() ? imageSelector.getSelectedIndex() : 0;
  }
  
  private boolean hasMultipleEntries() {
    return imageInfos.length > 1;
  }
  
  static String getTempFolderUrl(ImageMorpher midlet) {
    return "file:///" + midlet.preferencesScreen.getTempFolder();
  }
  
  /**
   * The source must be JPEG. The image is decoded into temporary files, and pendingImage is set
   * right after decoding so that cleanup can delete those files even if a later step throws. A
   * JPEG target is encoded straight from those files. Other targets are first converted to RGB and
   * decoded into a pixel array.
   */
  static void saveFromJpeg(ImageMorpher midlet, ImageInfo source, ImageInfo info,
      String tempFolderUrl, MessageCanvas waitScreen) throws Exception {
    if (source.format != JPEG)
      throw new IllegalArgumentException("Source image is not JPEG");
    int newFormat = info.format;
    waitScreen.setText("Crawl");
    /* read source data */
    FileConnection fc = (FileConnection) Connector.open(source.path);
    InputStream is = fc.openInputStream();
    try {
      JpegReader.decode(is, source.path, tempFolderUrl);
      midlet.pendingImage = JpegReader.lastImage();
    } finally {
      is.close();
      fc.close();
    }
    /* rescale if necessary */
    IntPair originalSize = source.getSize();
    IntPair scaledSize = info.getSize();
    int scaledWidth = scaledSize.first;
    int scaledHeight = scaledSize.second;
    // Resizing works on the temporary files, and pendingImage is replaced by the resized set.
    if (!originalSize.equals(scaledSize)) {
      waitScreen.setText("Handling");
      midlet.pendingImage = ImageResizer.resizeFiles(1,
          scaledSize.first, scaledSize.second, midlet.pendingImage, tempFolderUrl, false);
    }
    waitScreen.setText("Saving");
    int[] pixels = null;
    if (newFormat != JPEG) {
      midlet.pendingImage = ColorSpaceConverter.convertToRgb(
          midlet.pendingImage, false);
      pixels = ColorSpaceConverter.decodeImage(midlet.pendingImage);
    }
    /* save image */
    OutputStream os = FileUtils.createFile(info.path);
    try {
      switch (newFormat) {
      case JPEG:
        // The field holds 0 to 99, so the encoder gets 1 to 100.
        int quality = Integer.parseInt(midlet.qualityField.getString()) + 1;
        JpegEncoder.writeJpeg(midlet.pendingImage,
            midlet.selectTables(), quality, os);
        break;
      case GIF:
        GifFrame frame = new GifFrame(pixels, scaledWidth, scaledHeight, false);
        GifFile gif = new GifFile(frame);
        gif.setComment(midlet.createdBy);
        gif.write(os);
        break;
      case PNG:
        PngImage png = new PngImage(pixels, scaledWidth,
            scaledHeight, 2, midlet.useInterlace(null));
        midlet.addSoftwareText(png);
        PngWriter.writePng(png, new DataOutputStream(os));
        break;
      }
    } finally {
      // The output stream is closed in finally, so a failed encode does not leave the file open.
      os.close();
    }
  }
  
  /**
   * The source must be GIF. A GIF target keeps every frame and the loop count, while any other
   * target uses only the first frame's pixels. When the target is GIF, initialPixels stays null,
   * so the single-array resize below is skipped and the frames are resized one by one instead.
   */
  static void saveFromGif(ImageMorpher midlet, ImageInfo source, ImageInfo info,
      String tempFolderUrl, MessageCanvas waitScreen) throws Exception {
    if (source.format != GIF)
      throw new IllegalArgumentException("Source image is not GIF");
    int newFormat = info.format;
    waitScreen.setText("Crawl");
    /* read source data */
    FileConnection fc = (FileConnection) Connector.open(source.path);
    InputStream is = fc.openInputStream();
    GifFile gif;
    int[] initialPixels = null;
    try {
      gif = GifFile.read(is);
      if (newFormat != GIF) { // decode the first frame only
        GifFrame firstFrame = gif.getFrame(0);
        initialPixels = firstFrame.getPixels();
      }
    } finally {
      is.close();
      fc.close();
    }
    /* rescale if necessary */
    IntPair originalSize = source.getSize();
    IntPair scaledSize = info.getSize();
    int scaledWidth = scaledSize.first;
    int scaledHeight = scaledSize.second;
    boolean resize = !originalSize.equals(scaledSize);
    if (resize && initialPixels != null) {
      waitScreen.setText("Handling");
      initialPixels = resizePixels(initialPixels, originalSize, scaledSize);
    }
    OutputStream os = FileUtils.createFile(info.path);
    try {
      switch (newFormat) {
      case JPEG:
        waitScreen.setText("Saving");
        midlet.pendingImage = ColorSpaceConverter.encodeImage(
            initialPixels, scaledWidth, scaledHeight,
            true, tempFolderUrl, 2, 0x808080);
        int quality = Integer.parseInt(midlet.qualityField.getString()) + 1;
        JpegEncoder.writeJpeg(midlet.pendingImage,
            midlet.selectTables(), quality, os);
        break;
      case GIF:
        GifFile newVersion;
        // At the original size, the decoded GifFile is written back as it is, with only the
        // comment replaced.
        if (!resize) newVersion = gif;
        else { /* rescale the image file itself */
          waitScreen.setText("Handling");
          int frameCount = gif.getFrameCount();
          newVersion = new GifFile(info.width, info.height, gif.getLoopCount());
          for (int i = 0; i < frameCount; i++) {
            GifFrame frame = gif.getFrame(i);
            // Each frame's rectangle is scaled by resizeRect, and its pixels are resized to the
            // new rectangle. For example, halving the image turns a 40x20 frame at (10, 6) into a
            // 20x10 frame at (5, 3).
            FrameRect oldRect = new FrameRect(frame);
            FrameRect newRect = resizeRect(oldRect, originalSize, scaledSize);
            int[] pixels = ImageResizer.resizeRgb(frame.getPixels(),
                frame.frameWidth, frame.frameHeight, 1,
                newRect.width, newRect.height,
                true);
            GifFrame newFrame = new GifFrame(pixels, newRect);
            newVersion.addFrame(newFrame);
          }
        }
        waitScreen.setText("Saving");
        newVersion.setComment(midlet.createdBy);
        newVersion.write(os);
        break;
      case PNG:
        waitScreen.setText("Saving");
        PngImage png = new PngImage(initialPixels,
            scaledWidth, scaledHeight,
            3, 0, midlet.useInterlace(null), null);
        midlet.addSoftwareText(png);
        PngWriter.writePng(png, new DataOutputStream(os));
        break;
      }
    } finally {
      os.close();
    }
  }
  
  /**
   * The source must be PNG. The whole file is read, so a PNG target keeps the original color type
   * and can also follow its interlacing. Other targets are built from the decoded pixels.
   */
  static void saveFromPng(ImageMorpher midlet, ImageInfo source, ImageInfo info,
      String tempFolderUrl, MessageCanvas waitScreen) throws Exception {
    if (source.format != PNG)
      throw new IllegalArgumentException("Source image is not PNG");
    int newFormat = info.format;
    waitScreen.setText("Crawl");
    /* read source data */
    FileConnection fc = (FileConnection) Connector.open(source.path);
    DataInputStream is = fc.openDataInputStream();
    PngImage original;
    int[] pixels;
    try {
      original = PngReader.read(is, fc.getURL());
      pixels = original.decodePixels();
    } finally {
      is.close();
      fc.close();
    }
    IntPair originalSize = source.getSize();
    IntPair scaledSize = info.getSize();
    /* rescale if necessary */
    if (!originalSize.equals(scaledSize)) {
      waitScreen.setText("Handling");
      pixels = resizePixels(pixels, originalSize, scaledSize);
    }
    int scaledWidth = scaledSize.first;
    int scaledHeight = scaledSize.second;
    waitScreen.setText("Saving");
    /* save image */
    OutputStream os = FileUtils.createFile(info.path);
    try {
      switch (newFormat) {
      case JPEG:
        midlet.pendingImage = ColorSpaceConverter.encodeImage(
            pixels, scaledWidth, scaledHeight,
            true, tempFolderUrl, 2, 0x808080);
        int quality = Integer.parseInt(midlet.qualityField.getString()) + 1;
        JpegEncoder.writeJpeg(midlet.pendingImage,
            midlet.selectTables(), quality, os);
        break;
      case GIF:
        GifFrame frame = new GifFrame(pixels, scaledWidth, scaledHeight, true);
        GifFile gif = new GifFile(frame);
        gif.setComment(midlet.createdBy);
        gif.write(os);
        break;
      case PNG:
        /* filter values outside 0-4 fall back to 4 */
        int filter = midlet.preferencesScreen.getPngFilterIndex();
        if (filter < 0 || filter > 4) filter = 4;
        PngImage png = new PngImage(pixels,
            scaledWidth, scaledHeight, original.getColorType(),
            filter,
            midlet.useInterlace(original), null);
        // merge(original) runs before addSoftwareText, so the Software check sees whatever the
        // merge carried over from the source.
        png.merge(original);
        midlet.addSoftwareText(png);
        PngWriter.writePng(png, new DataOutputStream(os));
        break;
      }
    } finally {
      os.close();
    }
  }
  
  /**
   * Handles the remaining source formats through the platform Image decoder. resizePixels takes
   * the old size from source.getSize(), so that size must match the decoded width and height.
   */
  static void saveFromImage(ImageMorpher midlet, ImageInfo source, ImageInfo info,
      String tempFolderUrl, MessageCanvas waitScreen) throws Exception {
    int newFormat = info.format;
    waitScreen.setText("Crawl");
    /* read source data */
    FileConnection fc = (FileConnection) Connector.open(source.path);
    InputStream is = fc.openInputStream();
    int[] pixels;
    try {
      Image image = Image.createImage(is);
      int width = image.getWidth();
      int height = image.getHeight();
      pixels = new int[width * height];
      // The scan length equals the width, so the pixel rows are stored one after another with no
      // gaps.
      image.getRGB(pixels, 0, width, 0, 0, width, height);
    } finally {
      is.close();
      fc.close();
    }
    /* rescale if necessary */
    IntPair originalSize = source.getSize();
    IntPair scaledSize = info.getSize();
    if (!originalSize.equals(scaledSize)) {
      waitScreen.setText("Handling");
      pixels = resizePixels(pixels, originalSize, scaledSize);
    }
    int scaledWidth = scaledSize.first;
    int scaledHeight = scaledSize.second;
    waitScreen.setText("Saving");
    /* save image */
    OutputStream os = FileUtils.createFile(info.path);
    try {
      switch (newFormat) {
      case JPEG:
        midlet.pendingImage = ColorSpaceConverter.encodeImage(
            pixels, scaledWidth, scaledHeight,
            true, tempFolderUrl, 2, 0x808080);
        int quality = Integer.parseInt(midlet.qualityField.getString()) + 1;
        JpegEncoder.writeJpeg(midlet.pendingImage,
            midlet.selectTables(), quality, os);
        break;
      case GIF:
        GifFrame frame = new GifFrame(pixels, scaledWidth, scaledHeight, true);
        GifFile gif = new GifFile(frame);
        gif.setComment(midlet.createdBy);
        gif.write(os);
        break;
      case PNG:
        PngImage png = new PngImage(pixels, scaledWidth,
            scaledHeight, 6, midlet.useInterlace(null));
        midlet.addSoftwareText(png);
        PngWriter.writePng(png, new DataOutputStream(os));
        break;
      }
    } finally {
      os.close();
    }
  }
  
  static void playSound(ImageMorpher midlet) throws IOException, MediaException {
    // Plays three short chords, the last held twice as long, on the device MIDI player, then
    // closes it. This blocks the caller for about 400 milliseconds plus the player's start-up
    // time.
    Player player = Manager.createPlayer("device://midi");
    player.start();
    MIDIControl control = (MIDIControl) player.getControl("javax.microedition.media.control.MIDIControl");
    control.shortMidiEvent(0xc0, 0x1E, 0);
    byte[][] notes = new byte[][] {
        { 0x26, 0x2B },
        { 0x27, 0x2C },
        { 0x28, 0x2D } };
    playNotes(control, notes[0], 100);
    playNotes(control, notes[1], 100);
    playNotes(control, notes[2], 200);
    player.close();
  }
  
  static boolean allFormatsSupported(ImageMorpher midlet) {
    // Returns false as soon as any loaded image is not JPEG, GIF or PNG. An empty array gives
    // true.
    for (int i = 0; i < midlet.imageInfos.length; i++) {
      int index = FileTypeDetector.indexOf(
          midlet.imageInfos[i].format, WRITABLE_FORMATS);
      if (index == -1) return false;
    }
    return true;
  }
  
  /* accessors for FileLoaderThread and ProcessThread */
  
  static Display getDisplay(ImageMorpher midlet) {
    // Returns the MIDlet's own instance without copying, so the caller shares the object the
    // screens use. Each accessor below works the same way and adds no checks.
    return midlet.display;
  }
  
  static MessageCanvas getProgress(ImageMorpher midlet) {
    return midlet.waitScreen;
  }
  
  static ErrorAlert getAlert(ImageMorpher midlet) {
    return midlet.alertScreen;
  }
  
  static Form getForm(ImageMorpher midlet) {
    return midlet.settingsForm;
  }
  
  static IconMenuScreen getMenuScreen(ImageMorpher midlet) {
    return midlet.mainMenu;
  }
  
  /** the image browser, which holds the formats it shows */
  static FolderBrowser getImageBrowser(ImageMorpher midlet) {
    return midlet.imageBrowser;
  }
  
  static FormatItem[] getFormatChoices() {
    // Stays null until an ImageMorpher constructor has run.
    return formatChoices;
  }
  
  static ImageInfo[] getImages(ImageMorpher midlet) {
    return midlet.imageInfos;
  }
  
  static void setImages(ImageMorpher midlet, ImageInfo[] infos) {
    // Replaces only the list; editedInfos is left alone, and clearEdits resets it.
    midlet.imageInfos = infos;
  }
  
  static ImageInfo[] getEditedInfos(ImageMorpher midlet) {
    return midlet.editedInfos;
  }
  
  static FileListItem getImageSelector(ImageMorpher midlet) {
    return midlet.imageSelector;
  }
  
  static void setImageSelector(ImageMorpher midlet, FileListItem item) {
    // The item is placed on the settings form only by showEntry, and only when more than one image
    // is loaded.
    midlet.imageSelector = item;
  }
  
  static Command getSaveCommand(ImageMorpher midlet) {
    return midlet.saveCommand;
  }
  
  static Command getSaveAsCommand(ImageMorpher midlet) {
    return midlet.saveAsCommand;
  }
  
  static TextField getFilenameField(ImageMorpher midlet) {
    return midlet.filenameField;
  }
  
  static String getSelectedPath(ImageMorpher midlet) {
    return midlet.selectedPath;
  }
  
  static Displayable getPreviousDisplayable(ImageMorpher midlet) {
    return midlet.returnScreen;
  }
  
  static void setDisplayable(ImageMorpher midlet, Displayable d) {
    midlet.returnScreen = d;
  }
  
  /** whether Save (in place) may be offered when the size changes */
  static void setSaveable(ImageMorpher midlet, boolean saveable) {
    // Read by itemStateChanged when a size changes.
    midlet.saveable = saveable;
  }
  
  /** drops the edited sizes and the Save command of the previous selection; nothing to save yet */
  static boolean clearEdits(ImageMorpher midlet) {
    // LCDUI ignores removeCommand for a command that is not present, so this call is harmless when
    // Save was never shown. The method always returns false.
    midlet.editedInfos = null;
    midlet.settingsForm.removeCommand(midlet.saveCommand);
    return false;
  }
  
  static void showEntry(ImageMorpher midlet, int index) {
    midlet.showEntry(index);
  }
  
  /** removes the temporary files of the image just processed */
  static void cleanup(ImageMorpher midlet) {
    midlet.cleanup();
  }
  
  /** stops an operation once the MIDlet is being destroyed */
  static void checkAbort(ImageMorpher midlet) throws InterruptedException {
    // Reads the volatile flag that destroyApp sets, so a worker that calls this between steps
    // stops with an InterruptedException.
    if (midlet.destroyed)
      throw new InterruptedException("The program is closing");
  }
}
