import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * FileUtils contains a bunch of utility methods that operates over files in
 * a J2ME environment.
 */
public final class FileUtils {
	
	/**
	 * Create a new file and open it's stream for writing. If
	 * the file already exists it gets replaced.
	 * 
	 * @param target the file to create/replace
	 * @return stream for writing to the file
	 * @throws IOException if an I/O error occures
	 */
	public static OutputStream createFile(String target) throws IOException {
		// The connection is closed before the caller writes; in the file connection API, closing a
		// connection leaves streams already opened from it usable.
		FileConnection file = (FileConnection) Connector.open(target);
		try {
			// An existing file is deleted and recreated, so the stream writes into an empty file
			// and no old bytes remain past the new content.
			if (file.exists()) {
				file.delete();
			}
			file.create();

			return file.openOutputStream();
		} finally {
			file.close();
		}
	}


	/**
	 * Delete a given file. If the file points to a directory, the whole
	 * directory including contents is deleted.
	 * 
	 * @param filename the file to delete
	 * @throws IOException if an I/O error occures
	 */
	public static void deleteFile(String filename) throws IOException {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(filename);
			if (file.exists()) {
				// A directory must be emptied first, because deleting a non-empty directory fails
				// with an IOException.
				if (file.isDirectory()) {
					// recursively delete directory
					deleteRecursive(filename);
				}

				file.delete();
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}


	/**
	 * Delete a directory and all descendants recursively.
	 * 
	 * @param dirname the diretory to remove
	 * @throws IOException if an I/O error occures
	 */
	private static void deleteRecursive(String dirname) throws IOException {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(dirname);
			
			// list files in current directory
			Enumeration filesEnum = file.list("*", true);
			while (filesEnum.hasMoreElements()) {
				FileConnection subfile = null;
				try {
					// Listed names are relative to dirname, so dirname has to end with '/';
					// directory names from list() end with '/' as well.
					subfile = (FileConnection) Connector.open(
							dirname + (String) filesEnum.nextElement());
					// Children are removed before the subdirectory itself, for the same reason as
					// in deleteFile.
					if (subfile.isDirectory()) {
						// recursively remove directory
						deleteRecursive(subfile.getURL());
					}
	
					// remove file
					subfile.delete();
				} finally {
					if (subfile != null) {
						subfile.close();
					}
				}
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}
	
	
	/**
	 * Create an abstract pathname and all the dirctories necessary
	 * for creating it.
	 * 
	 * Example:
	 * <code>
	 * createDirectories("file:///root1/root1/remove/me.txt");
	 * // or just the directories without file name
	 * createDirectories("file:///root1/root1/remove/");
	 * </code>
	 * 
	 * @param pathname abstract pathname indicating which file to crate
	 * @throws IOException if an I/O occures
	 */
	public static void createDirectories(String pathname) throws IOException {
		String filename = pathname;
		if (!pathname.endsWith("/")) {
			filename = pathname.substring(0, pathname.lastIndexOf('/') + 1);
		}
		
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(filename);
			if (!file.exists()) {
				// create parent directories first unless the path is too short
				if (filename.length() > 11) {
					int index = filename.lastIndexOf('/', filename.length() - 2);
					String directory = filename.substring(0, index + 1);
					createDirectories(directory);
				}
				
				file.mkdir();
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}

	/** This utility class is not meant for instantiation */
	private FileUtils() {}
}
