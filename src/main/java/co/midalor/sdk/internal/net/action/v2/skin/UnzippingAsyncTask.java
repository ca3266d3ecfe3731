/*
 * Extracts zip archives into one target directory on a background thread and reports the archives
 * that failed. Each archive is unpacked entry by entry into files under the target. An archive
 * that unpacks completely is deleted unless removal was turned off. If a listener is set, it
 * receives the failed list after the work ends.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import co.midalor.util.logger.RaveLog;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzippingAsyncTask extends AsyncTask<File, Void, File[]> {

    private static final String TAG = "UnzippingAsyncTask";

    private static final boolean DEBUG_LOG = false;

    private static final int bufSize = 1024;
    private File targetDirectory;
    private Context context;
    private OnUnzipFinishListener onUnzipFinishListener;
    /**
     * This is read on the background thread during extraction, so a change made after execute may
     * not apply.
     */
    private boolean removeAfterUnzip = true;

    public UnzippingAsyncTask(Context context, File targetDirectory) {
        this.targetDirectory = targetDirectory;
        this.context = context;
    }

    @Override
    protected File[] doInBackground(File... zipFilesPathes) {
        List<File> failedFiles = new ArrayList<File>();
        for (File zipFilePath : zipFilesPathes) {
            if (!unzipFile(zipFilePath)) {
                failedFiles.add(zipFilePath);
            } else {
                tryDeleteFile(zipFilePath);
            }
        }
        // The array is empty when every archive succeeded or none was given.
        return failedFiles.toArray(new File[failedFiles.size()]);
    }

    private void tryDeleteFile(File zipFilePath) {
        if (zipFilePath == null) return;
        if (removeAfterUnzip) {
            // The delete result is ignored, so a file that cannot be deleted is still not reported
            // as failed.
            zipFilePath.delete();
        }
    }

    private boolean unzipFile(File zipFilePath) {
        BufferedOutputStream dest = null;

        FileInputStream fis;
        ZipInputStream zis = null;
        ZipEntry zipEntry;
        try {
            fis = new FileInputStream(zipFilePath);
            zis = new ZipInputStream(fis);
            // Any exception stops this archive: entries already written stay on disk, and the
            // archive is reported as failed and kept.
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Reject entries that would be written outside the target directory
                if (!isInsideTargetDirectory(zipEntry.getName())) {
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }

                // Once we get the entry from the ZipInputStream, we read it with zis
                if (zipEntry.isDirectory()) {
                    createNewDir(zipEntry.getName());
                } else {
                    String newFileName = createNewFileName(zipEntry.getName());
                    removeFileIfExists(newFileName);
                    // The parent folder must already exist, either from an earlier directory entry
                    // or beforehand; otherwise this throws FileNotFoundException and the archive
                    // fails.
                    FileOutputStream fout = new FileOutputStream(newFileName);
                    try {
                        dest = new BufferedOutputStream(fout, bufSize);
                        copyStream(zis, dest);
                        zis.closeEntry();
                        dest.flush();
                        dest.close();
                    } catch (IOException e) {
                        closeStream(dest);
                        throw e;
                    }
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } finally {
            // Closing the zip stream also closes the file stream it wraps, so fis needs no close
            // of its own.
            closeStream(zis);
        }
        return false;
    }

    private boolean isInsideTargetDirectory(String zipEntryName) throws IOException {
        String targetPath = targetDirectory.getCanonicalPath();
        String entryPath = new File(createNewFileName(zipEntryName)).getCanonicalPath();
        // Both paths are canonical, so '..' and links are resolved first; with target /data/skins,
        // entry ../x becomes /data/x and is refused. The added separator stops /data/skins2 from
        // matching as a prefix.
        return entryPath.equals(targetPath) || entryPath.startsWith(targetPath + File.separator);
    }

    private void removeFileIfExists(String newFileName) {
        File newFile = new File(newFileName);
        if (newFile.exists()) {
            newFile.delete();
        }
    }

    private String createNewFileName(String zipEntryName) {
        Uri targetUri = Uri.parse(targetDirectory.getAbsolutePath());
        // Builds the output path by appending the entry name to the target directory's absolute
        // path; the containment check and the writers both use this same mapping.
        return targetUri.buildUpon().appendPath(zipEntryName).build().getPath();
    }

    private void copyStream(ZipInputStream is, BufferedOutputStream os) throws IOException {
        byte data[] = new byte[bufSize];
        int count;
        // ZipInputStream returns -1 at the end of the current entry, so this copies one entry, not
        // the rest of the archive.
        while ((count = is.read(data)) != -1) {
            os.write(data, 0, count);
        }
    }

    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                RaveLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void createNewDir(String newDir) {
        File newFile = new File(createNewFileName(newDir));
        if (!newFile.isDirectory()) {
            // A failed mkdirs is only logged; a later file in that folder then fails to open,
            // which fails the archive.
            boolean result = newFile.mkdirs();
            if (!result) {
                RaveLog.e(TAG, "Failed to create directory " + newFile.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onPostExecute(File[] files) {
        super.onPostExecute(files);
        // This runs on the main thread after doInBackground; without a listener, the result is
        // dropped.
        if (onUnzipFinishListener != null)
            onUnzipFinishListener.onUnzipFinish(files);
    }

    public void setOnUnzipFinishListener(OnUnzipFinishListener onUnzipFinishListener) {
        this.onUnzipFinishListener = onUnzipFinishListener;
    }

    public void setRemoveAfterUnzip(boolean removeAfterUnzip) {
        this.removeAfterUnzip = removeAfterUnzip;
    }

    public interface OnUnzipFinishListener {
        /**
         * Method fired when unzipping finish
         *
         * @param failedFiles List of files that fail for unpacking
         */
        void onUnzipFinish(File[] failedFiles);
    }
}
