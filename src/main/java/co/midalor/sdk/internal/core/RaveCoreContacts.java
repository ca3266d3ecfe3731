package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * The SDK-internal side of the contacts manager: friend syncs started by the SDK itself.
 */
public interface RaveCoreContacts {

    /**
     * Syncs the plugin's friends if sync is enabled for it; with ignoreSettings false it syncs
     * only when the update interval has passed (or the live-contacts decorator asks for it).
     */
    public void tryFriendsSync(String pluginName, boolean ignoreSettings, RaveCompletionListener listener);

    /**
     * Once set, the decorator can call for a sync before the update interval has passed.
     */
    public void setLiveContactsDecorator(RaveLiveContactsDecorator liveContactsDecorator);
}
