package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

/**
 * Told once when a scene completes, whether cancelled or not.
 */
public interface RaveSceneListener {
    /**
     * The exception is separate from cancelled, so check both.
     */
    void onSceneComplete(boolean cancelled, RaveException exception);
}
