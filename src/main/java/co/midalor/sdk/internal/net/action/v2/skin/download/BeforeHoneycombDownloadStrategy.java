/*
 * Downloads a file on a plain background thread and announces completion with a broadcast. The
 * constructor builds a FileDownloadingRunnable aimed at the gg_skin folder in the internal cache
 * and attaches a listener. On success the listener runs on the worker thread and sends an intent
 * carrying the saved file's absolute path.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

public class BeforeHoneycombDownloadStrategy extends DownloadStrategy {

    private FileDownloadingRunnable runnable; 
    
    public BeforeHoneycombDownloadStrategy(Context context ,Uri uri){        
        //we are running with first parameter set to "true" that will Save files to internal memory
        String destinationUri = DownloadStrategy.getDestinationUri(context, true).getPath();
        runnable = new FileDownloadingRunnable(uri, destinationUri);        
        runnable.setOnFileDownloadedListener(new MyOnFileDownloadedListener(context));
    }
    
    @Override
    public void startDownloading() {
        // Each call starts a new thread running the same runnable, writing to the same target
        // file.
        new Thread(runnable).start();
    }
    
    private class MyOnFileDownloadedListener implements FileDownloadingRunnable.OnFileDownloadedListener{

        private Context context;
        
        public MyOnFileDownloadedListener(Context context) {
            super();
            this.context = context;
        }
        
        @Override
        public void onFileDownloaded(String destinationUri) {
            // This runs on the download thread, which is a fresh Thread with no looper yet, so
            // prepare does not throw here.
            Looper.prepare();
             Intent intent = new Intent();
             intent.setAction("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");
             Bundle extras = new Bundle();
             extras.putString("gg_skin_file_path_bundle_key", destinationUri);
             intent.putExtras(extras);
             context.sendBroadcast(intent);
        }
        
    }

}
