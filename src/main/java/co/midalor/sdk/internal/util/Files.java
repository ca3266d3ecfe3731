package co.midalor.sdk.internal.util;

/**
 * File name helpers.
 */
public class Files {

    /**
     * The extension of the file name without its dot, or "" when the name has none; a dot in a
     * directory name does not count ("a.b/c" gives "").
     */
    public static String getFileExtension(String path) {
        // Delegates to the xmlscene helper of the same name, so both always give the same answer.
        return co.midalor.xmlscene.util.Files.getFileExtension(path);
    }
}
