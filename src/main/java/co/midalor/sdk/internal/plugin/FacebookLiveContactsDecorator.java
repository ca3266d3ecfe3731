/*
 * Decides whether live contacts need a sync by comparing the current Facebook friend list with a
 * set of friend ids cached in the default SharedPreferences. checkNeedsSync runs only when the
 * Facebook connect plugin has a token. It starts an asynchronous Graph friends request whose
 * result goes to handleNewMyFriendsRequestOnCompleted. When the fetched ids differ from the cache,
 * the cache is overwritten with them and the callback gets true. Request errors, a missing plugin
 * or token, and a null list all report false.
 */
package co.midalor.sdk.internal.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveContactsDecorator implements RaveLiveContactsDecorator {

    /**
     * Preference key under which the cached friend-id string set is stored.
     */
    private static final String TOKEN_FACEBOOK_FRIEND_ID_SET = "FacebookLiveContactsDecorator.TOKEN_FACEBOOK_FRIEND_ID_SET";
    private Context context;

    public FacebookLiveContactsDecorator(Context context) {
        this.context = context;
    }

    @Override
    public void checkNeedsSync(final NeedsSyncCallback callback) {

        if (isValidFacebookPlugin()) {
            GraphRequest.GraphJSONArrayCallback callbackListener = new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    handleNewMyFriendsRequestOnCompleted(objects, response.getError(), callback);
                }
            };
            // Returns at once; the callback is answered later from the Graph response handler.
            GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), callbackListener).executeAsync();
        } else {
            callback.needsSync(false);
        }
    }

    /**
     * The callback is answered exactly once on each path, with true only when the cache was just
     * replaced.
     */
    public void handleNewMyFriendsRequestOnCompleted(JSONArray objects, FacebookRequestError error, NeedsSyncCallback callback) {
        RaveLog.d(TAG, "Objects: "+objects);
        if (error != null) {
            RaveLog.e(TAG, "Error getting FB friends" + (error != null ? error.getErrorMessage() : null));
            callback.needsSync(false);
        } else {
            if (facebookCacheIsOutOfDate(objects)) {
                callback.needsSync(true);
            } else {
                callback.needsSync(false);
            }
        }
    }

    public boolean isValidFacebookPlugin() {
        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");
        return connectPlugin != null && connectPlugin.getCurrentToken() != null;
    }

    private static final String TAG = "FacebookLiveContactsDecorator";

    /**
     * Updates the cache of FB friends if it is out of date, and returns
     * whether it was
     */
    private boolean facebookCacheIsOutOfDate(JSONArray objects) {
        // A null list reports no sync and leaves the cache untouched.
        if (objects != null) {
            HashSet<String> cacheFacebookFriendIdSet = getFbFriendIdSet();
            // On first use no set is cached, so cacheEquals returns false, the fetched ids are
            // stored and a sync is requested.
            if (cacheEquals(cacheFacebookFriendIdSet, objects)) {
                // Cache is up to date
                return false;
            } else {
                setFbFriendIdSet(objects);
                // Cache is out of date
                return true;

            }
        } else {
            RaveLog.w(TAG, "Null list of users from FB when checking for live FB contacts");
            return false;
        }

    }

    /**
     * The size check compares raw array entries, while the later test uses parsed ids. Duplicates
     * or unparseable entries shrink the parsed set, e.g. cache {a,b} against array [a,a] passes
     * the size check but fails containment.
     */
    private boolean cacheEquals(HashSet<String> cacheFacebookFriendIdSet, JSONArray objects) {
        if (cacheFacebookFriendIdSet == null || objects == null) {
            return false;
        }

        if (cacheFacebookFriendIdSet.size() != objects.length()) {
            return false;
        }

        HashSet<String> fbFriendIdSet = new HashSet<String>();
        for (int i = 0; i < objects.length(); i++) {
            try {
                JSONObject jobject = objects.getJSONObject(i);
                String uid = jobject.getString("id");
                fbFriendIdSet.add(uid);

            } catch (JSONException e) {
                RaveLog.e(TAG, "Error parsing FB user", e);

            }
        }

        // Mutual containment makes this a set-equality test.
        if (cacheFacebookFriendIdSet.containsAll(fbFriendIdSet) && fbFriendIdSet.containsAll(cacheFacebookFriendIdSet)) {
            return true;
        }
        return false;
    }

    private void setFbFriendIdSet(JSONArray objects) {
        HashSet<String> fbFriendIdSet = new HashSet<String>();
        for (int i = 0; i < objects.length(); i++) {
            try {
                JSONObject jobject = objects.getJSONObject(i);
                String uid = jobject.getString("id");
                fbFriendIdSet.add(uid);
            } catch (JSONException e) {
                RaveLog.e(TAG, "Error parsing FB user", e);
            }
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, so the new set is stored before the callback reports true.
        editor.putStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, fbFriendIdSet).commit();

    }

    private HashSet<String> getFbFriendIdSet() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = pref.getStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, null);
        if (set != null) {
            // Copied because a set returned by SharedPreferences must not be modified.
            return new HashSet<String>(set);
        } else {
            return null;
        }
    }

}
