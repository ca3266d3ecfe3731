package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;

/**
 * Lifecycle of the core managers: the context they work in, and the start-up step run once the
 * SDK is initialized.
 */
public interface RaveCoreManager {

    public void setContext(Context context);

    /**
     * Finishes through the listener, not on return.
     */
    public void onRaveInit(RaveCompletionListener listener);
}
