package co.midalor.sdk.internal.core;

import java.util.Collection;

/**
 * The SDK-internal side of the users manager.
 */
public interface RaveCoreUsers {

    /**
     * Tells the current-user observers which user fields changed.
     */
    public void fireUserDataChanged(Collection<String> changeSet);
}
