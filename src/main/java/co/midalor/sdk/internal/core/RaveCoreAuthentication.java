/*
 * Internal authentication operations that other SDK code reaches by casting the authentication
 * manager, as RaveAccessTokenManager does to read the session id. Asynchronous steps report
 * through a RaveCompletionListener. fetchConflictUserInfo instead reports through the nested
 * listener, with the conflicting merge user or an error.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveMergeUser;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;

/**
 * The SDK-internal side of the authentication manager: session, stored user state, plugin data
 * and the runs of the login system.
 */
public interface RaveCoreAuthentication {

    public interface RaveConflictUserInfoListener {
        public void onComplete(RaveMergeUser conflictingUser, RaveException error);
    }

    /**
     * RaveAccessTokenManager treats null as no logged-in user and hands a non-null value out as
     * the access token.
     */
    public String getSessionID();

    public RaveMetaUser getMetaUser();

    public RavePluginPersistenceManager getPluginPersistenceManager();

    public void invalidSID(RaveCompletionListener listener);

    public void onUserUpdated(User user, RaveCompletionListener listener);

    public void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status, RaveException error);

    public void acquireToken(RaveConnectPlugin plugin, RaveCompletionListener listener);

    public void registerDeviceId(String deviceId, RaveCompletionListener listener);

    public void didNetworkChange(RaveCompletionListener listener);

    public void setLoginSystemRunListener(RaveCompletionListener listener);

    public void onStart(RaveCompletionListener listener);

    /**
     * The listener gets the conflicting RaveMergeUser, which a RaveMergePolicy decides on, or an
     * error.
     */
    public void fetchConflictUserInfo(RaveConnectPlugin plugin, RaveConflictUserInfoListener listener);
}
