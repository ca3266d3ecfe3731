// Stand-in for the Facebook Android SDK 4.x: com.facebook.applinks.AppLinkData. Deferred links come from
// Facebook's servers, which are not reachable here, so a fetch finds none.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;

    public static void fetchDeferredAppLinkData(Context context, String applicationId, CompletionHandler completionHandler) {
        // Answers synchronously, unlike the SDK.
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
