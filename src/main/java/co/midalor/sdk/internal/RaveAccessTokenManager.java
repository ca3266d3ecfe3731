package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;

/**
 * Hands out the token that authenticates the current user with the server: the session id that
 * requests carry with "Use-Token: True".
 */
public class RaveAccessTokenManager {

    public static void fetchAccessToken(Context context, AccessTokenListener listener) {
        // The cast needs the authentication manager to implement RaveCoreAuthentication, or it
        // throws ClassCastException.
        String sid = ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
        // The listener is called once, right here, with the token or an exception.
        if (sid == null) {
            listener.onComplete(null, new RaveException("No session - the user is not logged in"));
        } else {
            listener.onComplete(sid, null);
        }
    }
}
