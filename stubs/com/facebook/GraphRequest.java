// Stand-in for the Facebook Android SDK 4.x: com.facebook.GraphRequest. The Graph API is not reachable from here:
// a request without a token asks for a login, any other fails with a connection error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final FacebookRequestError error = accessToken == null
                ? new FacebookRequestError(FacebookRequestError.Category.LOGIN_RECOVERABLE, "An access token is required for /me/friends")
                : new FacebookRequestError(FacebookRequestError.Category.OTHER, "CONNECTION_FAILURE: graph.facebook.com is not reachable");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null callback throws here on the main thread; the SDK skips it.
                callback.onCompleted(null, new GraphResponse(error));
            }
        });
    }
}
