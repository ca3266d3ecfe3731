package co.midalor.sdk.ui;

import co.midalor.sdk.internal.RaveApplicationConfiguration;

/**
 * Told about the outcome of an application configuration sync.
 */
public interface AppConfigNotifierListener {
    void onUpdateApplicationConfig(RaveApplicationConfiguration configuration);

    /**
     * On failure, a code and a message come instead of a configuration.
     */
    void configSyncFail(int code, String message);
}
