package co.midalor.sdk.internal.util;

import java.io.File;

/**
 * File name helpers.
 */
public class Files {

    /**
     * The extension of the file name without its dot, or "" when the name has none; a dot in a
     * directory name does not count ("a.b/c" gives "").
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
