/*
 * Starts a skin download from a URI and chooses between two download strategies based on platform
 * level, URI scheme and external storage state.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import co.midalor.sdk.internal.net.action.v2.skin.download.BeforeHoneycombDownloadStrategy;
import co.midalor.sdk.internal.net.action.v2.skin.download.DownloadStrategy;
import co.midalor.sdk.internal.net.action.v2.skin.download.HoneycombAndAboveDownloadStartegy;

public class GGSkinDownloader {

    /**
     * These match the text of Environment.MEDIA_CHECKING and MEDIA_MOUNTED; any other state,
     * including read-only mounted, counts as unavailable.
     */
    private static String[] goodExternalStorageStates = new String[]{"checking", "mounted"};

    public void downloadSkin(Context context, final Uri uri) {
        downloadSkin(context, uri, null);
    }

    public void downloadSkin(Context context, final Uri uri, String skinName) {
        final DownloadStrategy downloadStrategy;
        // Falls back to the older strategy below API 11, for https below API 14, or when external
        // storage or its cache directory is missing; for example, API 12 with an https URI takes
        // the fallback. Only the newer strategy receives the skin name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                ("https".equals(uri.getScheme()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ||
                !isExternalStorageAvaliable() || context.getExternalCacheDir() == null) {
            downloadStrategy = new BeforeHoneycombDownloadStrategy(context, uri);
        } else {
            downloadStrategy = new HoneycombAndAboveDownloadStartegy(context, uri, skinName);
        }
        downloadStrategy.startDownloading();
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return True if it is else return False
     */
    private boolean isExternalStorageAvaliable() {
        String state = Environment.getExternalStorageState();
        for (String goodState : goodExternalStorageStates) {
            if (goodState.equals(state)) return true;
        }
        return false;
    }

}
