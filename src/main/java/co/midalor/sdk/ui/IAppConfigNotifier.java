package co.midalor.sdk.ui;

import android.content.Context;

/**
 * Passes the application configuration sync broadcasts on to its listeners.
 */
public interface IAppConfigNotifier {
    void register(Context context);

    void unregister(Context context);

    void addAppConfigNotifierListener(AppConfigNotifierListener listener);

    void removeAppConfigNotifierListener(AppConfigNotifierListener listener);

    /**
     * This is separate from register: it switches the notifier instance on or off for the given
     * context.
     */
    void enableAppConfigNotifierInstance(Context appContext, boolean isEnable);
}
