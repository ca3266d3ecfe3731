/*
 * Listens for connectivity change broadcasts and forwards a simple connected or disconnected flag
 * to the service manager passed in at construction.
 */
package co.midalor.sdk.internal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.midalor.util.logger.RaveLog;

public class GGNetworkReceiver extends BroadcastReceiver
{
    /**
     * Intent extra param name for no connectivity flag
     */
    private final static String NO_CONNECTIVITY_INTENT_PARAM = "noConnectivity";

    /**
     * Network state change action
     */
    public final static String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private static final String TAG = "GGNetworkReceiver";
    private final IServiceManager mManager;

    public GGNetworkReceiver(IServiceManager manager)
    {
        mManager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if (NETWORK_STATE_CHANGE_ACTION.equals(action)) {
            final Bundle extras = intent.getExtras();
            // A broadcast with no extras counts as disconnected. Otherwise the connection is up
            // unless the noConnectivity extra is true, since a missing key reads as false.
            final boolean isHasConnection = extras != null && !extras.getBoolean(NO_CONNECTIVITY_INTENT_PARAM);
            RaveLog.d(TAG, "isHasConnection:" + isHasConnection);
            mManager.updateConnectionStatus(isHasConnection);
        }
    }
}
