/*
 * Null-tolerant checks that count a file as existing only if it is readable, so an unreadable file
 * that does exist reads as absent.
 */
package za.torridor.helpers;

import java.io.File;

public final class PathHelper {
    private PathHelper(){
        // Purposely empty
    }

    public static boolean fileExists(File path){
        return path != null && path.canRead();
    }

    public static boolean fileDoesNotExist(File path){
        return path == null || !path.canRead();
    }
}
