/*
 * Lists a directory's entries through the file connection API, answering "/" with the file system
 * roots instead of opening a connection. The connection is closed in finally after list returns,
 * and close failures are printed rather than thrown.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileLister {
    /**
     * The instance holds no state; listFiles is static and needs no instance.
     */
    private static final FileLister instance = new FileLister();
    private FileLister(){}
    
    public static FileLister getInstance() {
        return instance;
    }
    
    public static Enumeration listFiles(String dir) throws IOException {
        FileConnection fc = null;
    
        try{
            if(dir.equals("/")){
                return FileSystemRegistry.listRoots();
            }
            fc = (FileConnection)Connector.open("file://" + dir, Connector.READ);
            return fc.list();
        }
        finally{
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
