package co.midalor.xmlscene.util;

import java.io.File;

/**
 * File name helpers.
 */
public final class Files {

    private Files() {
    }

    /**
     * @return the extension of the file name without its dot, e.g. "png" for "dir/a.b.png", or ""
     */
    public static String getFileExtension(String fullName) {
        // Only the last path part is searched, so "a.d/file" has no extension and ".bashrc" gives
        // "bashrc".
        String fileName = new File(fullName).getName();
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

    /**
     * @return the file name without directory and last extension, e.g. "a.b" for "dir/a.b.png"
     */
    public static String getNameWithoutExtension(String file) {
        String fileName = new File(file).getName();
        // A name with only a leading dot, such as ".hidden", becomes "".
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
    }
}
