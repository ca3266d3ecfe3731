// Stand-in for the Bolts framework (Facebook SDK 4.x dependency): bolts.AppLinks.
package bolts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppLinks {

    /** Reads the target URL that an App Link launch carries in its "al_applink_data" bundle. */
    public static Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
        Bundle appLinkData = intent == null ? null : intent.getBundleExtra("al_applink_data");
        if (appLinkData == null) {
            return null;
        }
        String targetUrl = appLinkData.getString("target_url");
        return targetUrl == null ? null : Uri.parse(targetUrl);
    }
}
