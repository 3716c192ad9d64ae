import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * A list over the phone's file system. It starts with the roots; selecting a
 * folder opens it and Back goes up one folder, and from the roots back to
 * the owner. Once it is given the image formats (setChoices), it lists the
 * files of those formats with their icons, grouped by type, and hands the
 * chosen ones (the marked images and the selected one) to its owner as
 * <code>List.SELECT_COMMAND</code>; otherwise it lists folders only and hands
 * the chosen folder with <code>selectCommand</code>.
 */
public final class FolderBrowser extends List implements CommandListener {

	/** Path of the list of roots, where browsing starts */
	static final String START_PATH = "/";

	/** Hands the chosen folder to the owner */
	static final Command selectCommand = new Command("Select", Command.ITEM, 1);

	/** Asks the owner for a new folder in the listed one (see getFolder) */
	static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 2);

	/** Hands the listed folder itself to the owner */
	private static final Command currentCommand = new Command("This folder", Command.SCREEN, 3);

	/** Marks or unmarks the selected image */
	private static final Command markCommand = new Command("Mark", Command.ITEM, 1);

	private static final Command backCommand = new Command("Back", Command.BACK, 1);

	/** Mark shown before the names of the marked images */
	private static final String MARK = "* ";

	/** Display of the MIDlet that owns a browser, for the access alert */
	private static Display display;

	private final CommandHandler owner;

	/** Whether selectCommand hands the listed folder instead of the selected one */
	private final boolean selectsListed;

	/** The listed folder, "/c:/other/" form, or START_PATH for the roots */
	private String path;

	/** The image formats shown, null when only folders are listed */
	private FormatTable formats;

	/** The listed names, in the order of the entries */
	private final Vector names = new Vector();

	/** The marked image names */
	private final Vector marked = new Vector();

	/** Whether the last folder handed was the listed one */
	private boolean listedChosen;


	/**
	 * @param title the list title
	 * @param lister the file lister (its static listFiles is used)
	 * @param owner the handler of the choices
	 * @param path the folder to start in, null for the roots
	 * @param selectsListed selectCommand hands the listed folder instead of the selected one
	 * @param listNow list the start folder at once; otherwise the owner calls setPath
	 * @param offersListed offer a command that hands the listed folder
	 */
	public FolderBrowser(String title, FileLister lister, CommandHandler owner,
			String path, boolean selectsListed, boolean listNow, boolean offersListed) {
		super(title, List.IMPLICIT);
		this.owner = owner;
		this.selectsListed = selectsListed;
		this.path = path == null ? START_PATH : path;
		// The display is static and shared by all browsers. It is set only when the owner is a
		// MIDlet, and showAccessDenied shows nothing while it is null.
		if (owner instanceof MIDlet) display = Display.getDisplay((MIDlet) owner);

		addCommand(backCommand);
		addCommand(selectCommand);
		addCommand(newFolderCommand);
		if (offersListed) addCommand(currentCommand);
		setCommandListener(this);
		if (listNow) refresh();
	}


	/** Shows the files of these image formats, which are then chosen instead of folders */
	public final void setChoices(FormatItem[] choices) {
		formats = new FormatTable(choices);
		// Once image formats are shown, images are chosen through SELECT_COMMAND and Mark. Folder
		// selection and folder creation are no longer offered.
		removeCommand(selectCommand);
		removeCommand(newFolderCommand);
		addCommand(markCommand);
	}

	/** The image formats shown, by extension */
	final FormatTable getFormats() {
		return formats;
	}

	public final String getPath() {
		return path;
	}

	static String getPath(FolderBrowser browser) {
		return browser.path;
	}

	/** Lists another folder, "/c:/other/" form */
	public final void setPath(String path) {
		this.path = path;
		refresh();
	}

	/** The listed folder without the leading slash, "c:/other/" form */
	final String getFolder() {
		// For example, "/c:/other/" gives "c:/other/", and the roots "/" give "".
		return path.substring(1);
	}

	/** Lists the folder again, in the background */
	public final void refresh() {
		// Each call starts a new reader thread, and the thread fills the list through setEntries.
		new ReaderThread(this).start();
	}

	/** The folder last handed to the owner, as a "file:///c:/other/" URL */
	final String getSelectedPath() {
		int index = getSelectedIndex();
		if (listedChosen || index < 0) return "file://" + path;
		return "file://" + path + names.elementAt(index);
	}

	/** Number of folders in the listed path: 0 for the roots, 1 in a root */
	final int getFolderDepth() {
		int count = 0;
		// Counts the slashes after the first one: "/" gives 0, "/c:/" gives 1 and "/c:/other/"
		// gives 2.
		for (int i = path.indexOf('/', 1); i != -1; i = path.indexOf('/', i + 1)) count++;
		return count;
	}


	/** Fills the list with the folders and the images of the shown formats */
	final synchronized void setEntries(Enumeration entries) {
		Vector folders = new Vector();
		Vector files = new Vector();
		while (entries.hasMoreElements()) {
			String name = (String) entries.nextElement();
			// Only names ending in "/" are folders. Files are kept only when formats are set, so
			// files is empty while formats is null.
			if (name.endsWith("/")) folders.addElement(name);
			else if (formats != null) files.addElement(name);
		}
		FileGrouper.sortStrings(folders);
		int fileCount = 0;
		if (files.size() > 0) {
			// The files are reordered so that the names of the shown types come first, grouped by
			// type. Their counts add up to how many of them lead the vector.
			int[] counts = FileGrouper.groupByType(files, formats.extensions, false);
			for (int i = 0; i < counts.length; i++) fileCount += counts[i];
		}

		// Marks and names belong to the old listing, so they are cleared with the entries to stay
		// index-aligned with the list.
		deleteAll();
		names.removeAllElements();
		marked.removeAllElements();
		for (int i = 0; i < folders.size(); i++) {
			names.addElement(folders.elementAt(i));
			append((String) folders.elementAt(i), null);
		}
		// names of other types were put at the end and are left out
		for (int i = 0; i < fileCount; i++) {
			String name = (String) files.elementAt(i);
			names.addElement(name);
			append(name, formats.getFormat(name).icon);
		}
	}

	/** Tells the user that the folder can't be read */
	final void showAccessDenied() {
		if (display != null) {
			display.setCurrent(new Alert("Access denied", "The folder " + path
					+ " can't be read", null, AlertType.ERROR), this);
		}
	}


	public final void commandAction(Command c, Displayable d) {
		int index = getSelectedIndex();
		String name = index < 0 ? null : (String) names.elementAt(index);

		if (c == backCommand) {
			if (path.equals(START_PATH)) owner.dismiss();
			else setPath(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
		} else if (c == List.SELECT_COMMAND) {
			if (name == null) return;
			if (name.endsWith("/")) {
				setPath(path + name);
			} else {
				// The selected image is handed along with the marked ones, in marking order. The
				// marks are dropped before the owner gets the URLs.
				if (!marked.contains(name)) marked.addElement(name);
				String[] urls = new String[marked.size()];
				for (int i = 0; i < urls.length; i++) urls[i] = "file://" + path + marked.elementAt(i);
				unmarkAll();
				owner.handleCommand(this, c, urls);
			}
		} else if (c == markCommand) {
			if (name == null || name.endsWith("/")) return;
			if (marked.contains(name)) marked.removeElement(name);
			else marked.addElement(name);
			set(index, (marked.contains(name) ? MARK : "") + name, getImage(index));
		} else if (c == selectCommand || c == currentCommand) {
			// Must be set before getSelectedPath, which reads it. With selectsListed, Select also
			// hands the listed folder.
			listedChosen = c == currentCommand || selectsListed;
			// With no selection, only the listed folder can be handed.
			if (name == null && !listedChosen) return;
			owner.handleCommand(this, c, new String[] { getSelectedPath() });
		} else {
			// Any other command reaches the owner with no paths.
			owner.handleCommand(this, c, null);
		}
	}

	/** Takes the marks off all images */
	private void unmarkAll() {
		marked.removeAllElements();
		for (int i = 0; i < names.size(); i++) {
			set(i, (String) names.elementAt(i), getImage(i));
		}
	}
}
