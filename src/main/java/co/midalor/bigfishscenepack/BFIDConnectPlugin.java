/*
 * Implements a connect plugin for the SDK's connect framework. The access token goes in the base
 * class's token cache under a fixed key, and the last used email goes in the default shared
 * preferences. getNewToken hands sign-in to a caller-supplied Authenticator when one is set,
 * caching the token and email on success; otherwise it shows the connect scene. initialize must
 * run first, because it stores the Context that getPrefs reads. The cached token also serves as
 * the current uid and as the auth dictionary's usertoken, and logOut clears it.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BFIDConnectPlugin extends RaveConnectPluginBase {
    public static final String TYPE = "BigFish";
    protected static final String TAG = "BFIDConnectPlugin";

    private static final String DISPLAY_NAME = "BigFish";
    private static final String THIRD_PARTY_SOURCE = "telvator";
    private static final String TOKEN_KEY = "susi";

    private boolean mRegistered;

    private Authenticator mAuthenticator;
    private Context mContext;

    /**
     * Reads the SDK mediator's context rather than mContext, so it works before initialize;
     * returns null until an email has been stored.
     */
    public static String getLastUsedEmailAddress() {
        Context context = MidaLor.getManager().getMediator().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("LastUsedEmail", null);
    }

    public static void setLastUsedEmailAddress(String email) {
        Context context = MidaLor.getManager().getMediator().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so a following getLastUsedEmailAddress sees the value.
        editor.putString("LastUsedEmail", email).commit();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) return false;
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        mContext = context;
        // Runs only after the base initialize and mContext are set, with the same key the token
        // cache uses.
        migrateV2TokenStorage(TOKEN_KEY);
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        if (mAuthenticator != null) {
            mAuthenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onFailed(String error) {
                    // On failure the SDK progress indicator is dismissed before the error text is
                    // wrapped in a RaveException for the listener.
                    MidaLor.getProgress().dismiss();
                    listener.onComplete(new RaveException(error));

                }

                @Override
                public void onAuthenticated(String token, String email, String uid) {
                    // The token is cached before the listener fires, so a token lookup from inside
                    // the listener already sees it; null reports success.
                    BFIDConnectPlugin.this.cacheToken(token);
                    setLastUsedEmailAddress(email);
                    listener.onComplete(null);
                }
            });
        } else {
            // This branch never calls the listener; failures to build or show the scene are only
            // logged.
            try {
                ConnectThirdPartyScene connectScene = new ConnectThirdPartyScene(MidaLor.getManager().getCurrentActivity());
                connectScene.show();
            } catch (RaveAlreadyAuthenticatedException exception) {
                bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied for Login scene.");
            } catch (Exception defException) {
                bfgLog.e(TAG, defException.getMessage());
            }
        }
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, Object> rAuth = new HashMap<String, Object>();
        // Null when no email has been saved yet.
        rAuth.put("email", getLastUsedEmailAddress());
        rAuth.put("usertoken", getCurrentToken());
        return rAuth;
    }

    @Override
    public String getCurrentToken(RaveTokenType type) {
        // Only ACCESS tokens are kept; every other type yields null.
        if (type == RaveTokenType.ACCESS) {
            return getCachedToken();
        }
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onStart(Activity fromActivity) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void logOut() {
        mRegistered = false;
        // The flag and cached token are cleared before the base class runs its own logout.
        cacheToken(null);
        super.logOut();
    }

    /** Lets the caller handle authentication instead of showing the connect scene. */
    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    private String getCachedToken() {
        return getCachedToken(TOKEN_KEY);
    }

    public void cacheToken(String token) {
        cacheToken(TOKEN_KEY, token);
    }

    /**
     * A separate preferences file from the default one used for the email; it needs mContext,
     * which is null until initialize runs.
     */
    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("BigFishLoginProvider", Context.MODE_PRIVATE);
    }

    private boolean getBFIDMatches() {
        // Defaults to false when the flag was never written.
        return getPrefs().getBoolean("BFIDMatches", false);
    }

    private void setBFIDMatches(boolean armed) {
        getPrefs().edit().putBoolean("BFIDMatches", armed).commit();
    }

    @Override
    public String getKeyName() {
        return TYPE;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getRaveAuthKey() {
        return THIRD_PARTY_SOURCE;
    }

    @Override
    public String getThirdPartySource() {
        return THIRD_PARTY_SOURCE;
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject jsonObject) throws JSONException {
        RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();
        state.isConnected = jsonObject.getJSONObject(THIRD_PARTY_SOURCE).getBoolean("connected");
        JSONObject userObject = jsonObject.getJSONObject("user");
        state.userId = userObject.optString("third_party_id");
        return state;
    }

    @Override
    public String getCurrentUid() {
        // The uid is the cached token itself, not a separate identifier.
        return getCachedToken();
    }

    /**
     * getNewToken uses this in place of the connect scene; it ignores the uid passed to
     * onAuthenticated.
     */
    public interface Authenticator {
        void authenticate(ResultHandler resultHandler);

        public interface ResultHandler {
            void onFailed(String error);
            void onAuthenticated(String token, String email, String uid);
        }
    }

}
