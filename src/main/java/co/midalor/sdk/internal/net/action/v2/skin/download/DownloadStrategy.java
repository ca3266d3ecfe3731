/*
 * Base for download strategies: subclasses implement startDownloading and share a helper that
 * resolves a gg_skin subfolder under the internal or external cache directory. The helper creates
 * the folder when it is missing and returns it as a file URI.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public abstract class DownloadStrategy {

    public abstract void startDownloading();

    protected static Uri getDestinationUri(Context context , boolean useInternalStorage) {
        File destinationUri = getCacheDir(context, useInternalStorage);
        Uri dirUri = Uri.fromFile(destinationUri).buildUpon().appendPath("gg_skin").build();
        File zipDir = new File(dirUri.getPath());
        if(!zipDir.exists()){
            zipDir.mkdirs();
        }
        return dirUri;
    }

    private static File getCacheDir(Context context, boolean useInternalStorage) {
        if(useInternalStorage){
            return context.getCacheDir();
        }
        return context.getExternalCacheDir();
    }
    
}
