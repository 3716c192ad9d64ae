/*
 * Runs on its own thread to create dirName inside the owner's current folder through a file
 * connection, then asks the owner to refresh. An IOException is printed and the refresh skipped.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DirectoryCreator extends Thread {
    private final FolderBrowser owner;
    private final String dirName;

    DirectoryCreator(FolderBrowser owner, String dirName) {
        this.owner = owner;
        this.dirName = dirName;
    }

    public final void run() {
        try {
            StringBuffer sb = new StringBuffer("file:///");
            sb.append(this.owner.getFolder());
            sb.append(dirName).append("/");

            FileConnection folder = (FileConnection) Connector.open(sb.toString());

            try {
                if (!folder.exists()) {
                    folder.mkdir();
                }
            } finally {
                // Closing in finally releases the connection even when mkdir throws.
                folder.close();
            }
            this.owner.refresh();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
