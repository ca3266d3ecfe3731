package co.midalor.sdk.internal.net;

import co.midalor.sdk.internal.net.servers.AbsServer;

/**
 * Front of the network service: server registration, connection state and dispatch period.
 */
public interface IServiceManager {

    boolean registerServerByType(ServerType type, AbsServer server);

    /**
     * Reports whether a network connection is now available.
     */
    void updateConnectionStatus(boolean isHasConnection);

    /**
     * The period is given in milliseconds.
     */
    void setDispatchPeriod(long dispatchPeriodInMillis);
}
