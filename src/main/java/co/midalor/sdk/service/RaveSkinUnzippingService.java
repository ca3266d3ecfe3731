/*
 * Unzips a skin archive named in a start intent into the default skin directory, replacing
 * whatever was there. onStartCommand turns the intent's path extra into a file path, either by
 * querying the content resolver for a content URI or by taking the URI path directly, and hands an
 * existing file to unzipFile. unzipFile empties the target folder, then runs UnzippingAsyncTask,
 * whose finish listener stops the service for that start and resets cached resources. Every path
 * that cannot unzip stops the service for its start id at once.
 */
package co.midalor.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.net.action.v2.skin.UnzippingAsyncTask;

import java.io.File;

public class RaveSkinUnzippingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            // With no intent there is no archive path, so this start is stopped and the service is
            // not asked to be recreated.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Uri skinUri = Uri.parse(intent.getExtras().getString("gg_skin_file_path_bundle_key"));
        String skinUriFilePath = null;

        // Content URIs are resolved to a file path through the content resolver.
        if ("content".equals(skinUri.getScheme())) {
            // Only the MediaStore DATA column is requested, and the first row's value is taken as
            // the on-disk path; it stays null when the cursor is null, empty or lacks the column.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getBaseContext().getContentResolver().query(skinUri, filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    skinUriFilePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } else {
            skinUriFilePath = new File(skinUri.getPath()).getAbsolutePath();
        }

        if (!TextUtils.isEmpty(skinUriFilePath)) {
            File skinZip = new File(skinUriFilePath);
            if (skinZip != null && skinZip.exists()) {
                // Stopping is left to the unzip listener here, so the service keeps running until
                // the task finishes.
                unzipFile(skinZip, startId);
            } else {
                stopSelf(startId);
            }

        } else {
            stopSelf(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void unzipFile(File file, int startId) {
        // Clean asset folder before unzipping
        File toDir = getDefaultTargetDirectory();
        // listFiles returns null if the folder cannot be listed, and deleteFiles treats that as
        // nothing to delete.
        File[] assets = toDir.listFiles();
        deleteFiles(assets);
        UnzippingAsyncTask asyntTask = new UnzippingAsyncTask(this, toDir);
        asyntTask.setOnUnzipFinishListener(new MyOnUnzipListener(this, startId));
        asyntTask.execute(file);
    }

    private File getDefaultTargetDirectory() {
        File skinFolder = new File(Constants.getSkinDefaultDirectoryPath(this));
        skinFolder.mkdirs();
        skinFolder.mkdir();
        return skinFolder;
    }

    /*
     * Recursively delete all folder files.
     */
    private static void deleteFiles(File[] assets) {
        if (assets == null) return;
        for (File companyFolder : assets) {
            if (companyFolder.isDirectory()) {
                // Children go before their folder because File.delete fails on a directory that is
                // not empty; for example, skins/a/b.png is removed first, then skins/a.
                deleteFiles(companyFolder.listFiles());
            }
            companyFolder.delete();
        }
    }

    private class MyOnUnzipListener implements UnzippingAsyncTask.OnUnzipFinishListener {

        private RaveSkinUnzippingService service;
        private int startId;

        public MyOnUnzipListener(final RaveSkinUnzippingService service, final int startId) {
            this.service = service;
            this.startId = startId;
        }

        @Override
        public void onUnzipFinish(File[] files) {
            if (service != null) {
                // stopSelf(startId) stops the service only if startId is the latest start; with
                // starts 1 and 2 both running, finishing task 1 leaves the service alive for task
                // 2.
                service.stopSelf(startId);
            }
            //Reset the definition of all cached values.
            RaveAssetsContext.getInstance().resetCachedResources();
        }
    }

}
