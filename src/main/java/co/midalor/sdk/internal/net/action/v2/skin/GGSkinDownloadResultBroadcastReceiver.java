package co.midalor.sdk.internal.net.action.v2.skin;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.service.RaveSkinUnzippingService;

/**
 * Starts unzipping a skin after a download finishes, for both the SDK's own completion broadcast
 * and the platform DownloadManager broadcast.
 */
public class GGSkinDownloadResultBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GGSkinDownloadResultBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getAction() may be null, and intent.getExtras() below may also be null. In either case
        // this throws a NullPointerException.
        if (action.equals("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE")) {
            Bundle extras = intent.getExtras();
            String filePath = extras.getString("gg_skin_file_path_bundle_key");
            if (!TextUtils.isEmpty(filePath)) {
                startFileUnpackingService(context, filePath);
            }
        } else if (Build.VERSION.SDK_INT > 10 && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadingId = getDownloadedFileId(intent);
            String type = getFileMimeType(context, downloadingId);
            Uri filePath = getDownloadedFilePath(context, intent);
            // Only downloads that carry the skin MIME type are unpacked. Other DownloadManager
            // completions reach this receiver too and are ignored.
            if (filePath != null && "gg/skin/mime/type".equals(type)) {
                startFileUnpackingService(context, filePath.toString());
            }
        }
    }

    /**
     * The path is passed under the same bundle key this receiver reads, so the unzipping service
     * receives it unchanged.
     */
    private void startFileUnpackingService(Context context, String filePathStr) {
        Intent intent = new Intent(context, RaveSkinUnzippingService.class);

        Bundle bundle = new Bundle();
        bundle.putString("gg_skin_file_path_bundle_key", filePathStr);

        intent.putExtras(bundle);

        context.startService(intent);
    }


    /**
     * Get full file path to downloaded file
     *
     * @param context Context part of application
     * @param intent  Received intent
     * @return Uri to downloaded file
     */
    @TargetApi(11)
    public Uri getDownloadedFilePath(Context context, Intent intent) {
        Uri filePath = null;
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // The missing-id default here is 0, while getDownloadedFileId uses -1. Both end up in
            // the same DownloadManager lookup.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            filePath = downloadManager.getUriForDownloadedFile(downloadId);
        }

        return filePath;
    }

    /**
     * Get id of downloaded file
     *
     * @param intent Received intent
     * @return Id of downloaded file
     */
    @TargetApi(11)
    public long getDownloadedFileId(Intent intent) {
        return intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    }

    /**
     * Get mime type of downloaded file
     *
     * @param context    Context part of application
     * @param downloadId Id of downloaded file
     * @return Mime type of downloaded file, or null below API level 11
     */
    @TargetApi(11)
    public String getFileMimeType(Context context, long downloadId) {
        // This repeats the caller's version check, so direct calls on old devices get null instead
        // of a missing-class error.
        if (Build.VERSION.SDK_INT < 11) return null;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.getMimeTypeForDownloadedFile(downloadId);
    }
}
