package co.midalor.sdk.internal.core.auth;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreContacts;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds the registered connect plugins by key name, in registration order, and runs the steps
 * that apply to all of them.
 */
public class RaveConnectPluginHost {

    /**
     * Insertion order is registration order; a replacing plugin keeps the slot of the one it
     * replaces.
     */
    private final LinkedHashMap<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();
    /**
     * Tokens stay after handoff, so a plugin re-added under the same key gets its token again.
     */
    private final HashMap<String, String> upgradeTokens = new HashMap<String, String>();
    /**
     * Set by initPlugins; plugins added later are initialized as they are added.
     */
    private Context context;

    /**
     * Initializes every registered plugin, first handing it any upgrade token stored for it.
     */
    public void initPlugins(Context context) {
        // Every call initializes every registered plugin again.
        this.context = context;
        for (RaveConnectPlugin plugin : plugins.values()) {
            initPlugin(plugin);
        }
    }

    private void initPlugin(RaveConnectPlugin plugin) {
        String upgradeToken = upgradeTokens.get(plugin.getKeyName());
        if (upgradeToken != null) {
            plugin.useTokenForRaveUpgrade(upgradeToken);
        }
        // The token is handed over before initialize, so the plugin already holds it while
        // initializing.
        plugin.initialize(context);
    }

    /**
     * A plugin with the key name of one already registered replaces it.
     */
    public void addPlugin(RaveConnectPlugin plugin) {
        plugins.put(plugin.getKeyName(), plugin);
        // Before initPlugins the plugin is only registered; initPlugins initializes it later.
        if (context != null) {
            initPlugin(plugin);
        }
    }

    public RaveConnectPlugin getPlugin(String keyName) {
        return plugins.get(keyName);
    }

    public Collection<RaveConnectPlugin> getPlugins() {
        // A live view of the map; adding a new key while iterating it throws
        // ConcurrentModificationException.
        return plugins.values();
    }

    /**
     * Stores the token for the plugin's upgrade to a Rave account; the plugin gets it when it is
     * initialized, or now if it already is.
     */
    public void putUpgradeToken(String keyName, String token) {
        upgradeTokens.put(keyName, token);
        RaveConnectPlugin plugin = plugins.get(keyName);
        if (plugin != null && context != null) {
            plugin.useTokenForRaveUpgrade(token);
        }
    }

    /**
     * Has every plugin check again whether it is ready, which refreshes its last known readiness.
     */
    public void updateReadiness() {
        for (RaveConnectPlugin plugin : plugins.values()) {
            plugin.checkReadiness(null);
        }
    }

    /**
     * Starts a friend sync for every plugin that has sync enabled. With ignoreSettings false, a
     * plugin syncs only when its update interval has passed.
     */
    public void syncFriends(boolean ignoreSettings) {
        // Nothing waits on these syncs; each runs with a null listener.
        for (RaveConnectPlugin plugin : plugins.values()) {
            ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(plugin.getKeyName(), ignoreSettings, null);
        }
    }

    public void logOut() {
        for (RaveConnectPlugin plugin : plugins.values()) {
            plugin.logOut();
        }
    }
}
