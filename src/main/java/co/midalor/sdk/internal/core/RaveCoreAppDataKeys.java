package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * The SDK-internal side of the app data keys manager.
 */
public interface RaveCoreAppDataKeys {

    /**
     * Fetches the key state from the server, stores it and notifies the state observer.
     */
    public void updateStatus(RaveCompletionListener listener);

    /**
     * Drops every stored key, so the next user starts without the previous user's keys.
     */
    public void clearCache();
}
