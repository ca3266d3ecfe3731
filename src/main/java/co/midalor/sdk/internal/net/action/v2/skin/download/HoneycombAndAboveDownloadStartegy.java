/*
 * Hands a download to the system DownloadManager instead of running a local thread. The request is
 * built using the skin_preferences file: roaming is allowed only when the stored flag is true. The
 * download is hidden from the Downloads UI but shows a notification, and the file goes to the
 * gg_skin folder under the external cache, named after the URI's last path segment. No completion
 * listener is registered in this class.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

public class HoneycombAndAboveDownloadStartegy extends DownloadStrategy {
    
    private Context context;
    private Uri uri;
    private String title;
    
    public HoneycombAndAboveDownloadStartegy(Context context, Uri uri, String title){        
        this.context = context;
        this.uri = uri;
        this.title = title;
    }
    
    @SuppressWarnings("deprecation")
    @TargetApi(11)
    @Override
    public void startDownloading() {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns a download id, which is not kept here.
        manager.enqueue(createDownloadRequest(context, uri, title));            
    }
    
    @TargetApi(11)
    private Request createDownloadRequest(Context context, Uri uri , String title){
        Request request = new Request(uri);

        // Mode 0 is Context.MODE_PRIVATE; an unset roaming key reads as false, so roaming is off
        // by default.
        SharedPreferences sharedPreferences = context.getSharedPreferences("skin_preferences", 0);
        request.setAllowedOverRoaming(sharedPreferences.getBoolean("download_skin_over_roaming_preferences_key", false));        
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
        // Example: a URI ending in /skins/blue.zip gives a destination of the external cache's
        // gg_skin/blue.zip.
        Uri destinationUri = getDestinationUri(context, false).buildUpon()
                .appendPath(uri.getLastPathSegment()).build();
        // getDestinationUri returns the folder, so the file name of the download URI is appended
        // to it.
        request.setDestinationUri(destinationUri);
        request.setMimeType("gg/skin/mime/type");
        //fall back to the file name when no title is given
        if(!TextUtils.isEmpty(title)){
            request.setTitle(title);
        } else {
            request.setTitle(uri.getLastPathSegment());
        }
        return request;
    }
    
    @TargetApi(11)
    private int getAllowedNetworkTypes(SharedPreferences poSharedPreferences) {
        int allowedNetworkType = 0;        
        boolean allowedOn3G = poSharedPreferences.getBoolean("download_skin_over_mobile_preferences_key", false);
        boolean allowedOnWifi = poSharedPreferences.getBoolean("download_skin_over_wifi_preferences_key", true);
        if(allowedOnWifi){
            allowedNetworkType |= Request.NETWORK_WIFI;
        }
        if(allowedOn3G){
            allowedNetworkType |= Request.NETWORK_MOBILE;
        }
        return allowedNetworkType;
    }

}
