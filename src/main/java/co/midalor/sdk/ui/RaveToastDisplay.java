package co.midalor.sdk.ui;

import android.content.Context;

/**
 * Shows the toasts of {@link co.midalor.sdk.core.RaveToast}.
 */
public interface RaveToastDisplay {
    void showToast(Context context, String message);

    /**
     * It is kept apart from showToast so the welcome toast can be shown differently.
     */
    void showWelcomeUserToast(Context context, String message);
}
