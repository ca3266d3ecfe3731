/*
 * Reads a file or an input stream into a single string, and copies a file byte for byte. Failures
 * come back as null or false, with no exception reaching the caller.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class bfgFileUtils {

    public static String readFileToString(String filename) {

        // Stays null when the file is missing or unreadable, or when reading throws an
        // IOException.
        String retVal = null;
        try {
            File f = new File(filename);
            if (f.exists() && f.canRead()) {
                FileInputStream fis = new FileInputStream(f);
                retVal = readStreamToString(fis);
                fis.close();
            }
        } catch (IOException e) {
            // just return null in the case of an exception
        }
        return retVal;
    }

    public static String readStreamToString(InputStream fis) throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips \n, \r or \r\n, and one \n is appended per line, so "a\r\nb" becomes
            // "a\nb\n": line endings are unified and a final newline is always added.
            builder.append(line).append("\n");
        }
        // Closing the reader also closes the stream it wraps, so a caller cannot read from that
        // stream afterwards.
        reader.close();
        return builder.toString();
    }

    public static boolean copyFile(String srcFilePath, String destFilePath) {

        try {
            File sourceFile = new File(srcFilePath);
            if (!sourceFile.exists() || !sourceFile.canRead()) {
                return false;
            }

            File destFile = new File(destFilePath);
            File destDir = new File(destFile.getParent());

            // Missing parent directories of the destination are created before the output stream
            // opens it.
            if (destDir != null && !destDir.exists())
                destDir.mkdirs();

            InputStream fileIS = new FileInputStream(sourceFile);
            OutputStream fileOS = new FileOutputStream(destFile);

            // Only len bytes are written each pass, so the last, partial chunk is not padded out
            // to 4096.
            byte[] buf = new byte[4096];
            int len;
            while ((len = fileIS.read(buf)) != -1) {
                fileOS.write(buf, 0, len);
            }
            fileIS.close();
            fileOS.flush();
            fileOS.close();
            return true;
        } catch (FileNotFoundException e) {
            bfgLog.e("MidaLor", "File not found", e);
        } catch (Exception e) {
            Log.e("MidaLor", "Unexpected error while copying file", e);
        }

        return false;
    }

}
