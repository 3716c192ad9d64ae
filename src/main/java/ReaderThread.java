/*
 * Lists the files at the owning browser's path on a separate thread and passes them to setEntries.
 * An I/O failure or a security refusal calls showAccessDenied instead.
 */
import java.io.IOException;

final class ReaderThread extends Thread {
    private final FolderBrowser owner;

    ReaderThread(FolderBrowser folderbrowser) {
        owner = folderbrowser;
    }

    public final void run() {
        try {
            owner.setEntries(FileLister.listFiles(FolderBrowser.getPath(owner)));
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            owner.showAccessDenied();
        } catch (SecurityException s) {
            owner.showAccessDenied();
        }
    }
}
