package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

/**
 * Receives an access token for the current user.
 */
public interface AccessTokenListener {

    /**
     * Read accessToken only when exception is null.
     */
    public void onComplete(String accessToken, RaveException exception);
}
