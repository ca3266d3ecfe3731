/*
 * Reports whether the device has a mobile or Wi-Fi network that is connected or still connecting,
 * looking up a Context from the SDK when none is given.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.MidaLor;

public class NetworkUtils
{
    public static boolean isNetworkConnected()
    {
        return isNetworkConnected(null);
    }

    public static boolean isNetworkConnected(Context ctx)
    {
        // Falls back first to the current Activity, then to the mediator's Context.
        if (ctx == null) {
            ctx = MidaLor.getManager().getCurrentActivity();
        }

        if (ctx == null) {
            ctx = MidaLor.getManager().getMediator().getContext();
        }

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            final NetworkInfo cn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo wf = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


            // A network that is still connecting counts as connected; other network types are not
            // checked.
            if ((cn != null && cn.isConnectedOrConnecting()) || (wf != null && wf.isConnectedOrConnecting())) {
                return true;
            }
        }
        return false;
    }
}
