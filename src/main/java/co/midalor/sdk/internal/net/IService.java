package co.midalor.sdk.internal.net;

import android.content.Intent;

import co.midalor.sdk.internal.net.servers.AbsServer;

/**
 * The background service that runs network actions against the registered servers.
 */
interface IService {

    boolean registerServerByType(ServerType type, AbsServer server);

    void onStop();

    /**
     * Starts the action carried by the intent after delayInMillis; throws when the intent holds no
     * action.
     */
    void onStartAction(int what, Intent intent, long delayInMillis) throws GGStartActionServiceException;
}
