package co.midalor.sdk.ui;

import android.content.Intent;

/**
 * Receives the result of an activity started through the proxy activity.
 */
public interface ProxyResultListener {
    /**
     * It has the same signature as Activity.onActivityResult, so the proxy can forward the
     * arguments unchanged.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
