package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stands for the current Activity when a plugin hands one to a provider SDK: it works as that
 * Activity's context, but activities and intent senders it is asked to start for a result are
 * started through the plugin, so the results come back to the plugin.
 */
public class RaveConnectPluginProxyActivity extends Activity {

    private final RaveConnectPlugin plugin;

    public RaveConnectPluginProxyActivity(RaveConnectPlugin plugin, Activity activity) {
        this.plugin = plugin;
        // With the base context attached, context calls go to the real activity; only the two
        // start methods below are redirected.
        attachBaseContext(activity);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // There is no super call: the plugin starts the activity, so the plugin gets the result.
        plugin.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
        throws IntentSender.SendIntentException {
        plugin.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
}
