/*
 * A 32-character text entry with OK and Cancel commands for naming a folder. On submit the text is
 * sanitized and, if anything is left, a DirectoryCreator thread gets the browser and the name, and
 * the caller waits for that thread to finish.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileNameBox extends TextBox {
	
	/**
	 * Each of these characters becomes a hyphen in sanitize.
	 */
	private final static  char[] INVALID_CHARS = {'|', '\\', '?', '*', '<', '"', ':', '>', '/'};
	public static Command okCommand = new Command("\u041e\u041a", Command.OK, 1);
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	public FileNameBox(String title, CommandListener listener) {
		super(title, "", 32, TextField.ANY);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(listener);
	}
	public FileNameBox(CommandListener listener) {
		this("Enter a name", listener);
	
	}
	public final void onSubmit(FolderBrowser browser) {
		String name = sanitize(this.getString());
		
		if (name == null || name.equals("")) { return; } // Invalid name
		Thread t = new DirectoryCreator(browser, name);
		t.start();
		
		try {
			// Joining makes onSubmit wait for the directory to be created; if the wait is
			// interrupted, the stack trace is printed and the method returns while the thread may
			// still be running.
			t.join();
		} catch (InterruptedException x) {
			x.printStackTrace();return;
		}
		
	}
	
	/**
		* Replaces invalid characters with a hyphen and removes one trailing hyphen.
		* Returns null if null or an empty String was passed as an argument.
		*/
	public static String sanitize(String name) {
		if (name == null || name.equals("")) { return null; }
		
		char[] chars = name.toCharArray();
		
		for (int k = 0; k < chars.length; k ++) {
			for (int i = 0; i < INVALID_CHARS.length; i ++) {
				if (chars[k] == INVALID_CHARS[i]) {
					chars[k] = '-';
				}
			}
		}
		// Only one trailing hyphen is dropped: "a/b?" becomes "a-b", "ab//" becomes "ab-", and a
		// lone "/" becomes an empty String, not null.
		return chars[chars.length - 1] == '-' ? new String(chars, 0, chars.length - 1) : new String(chars);
	}
}
