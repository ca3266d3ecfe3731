/*
 * Supplies default behaviour for a connect plugin, so a subclass overrides only what its service
 * needs. Per-plugin data (tokens, friends-sync flag, last sync time) goes through the core
 * authentication's plugin persistence manager, namespaced by getKeyName(). Activity and
 * IntentSender launches go through the topmost non-dialog scene view when one exists; otherwise
 * they go through a proxy started on the current Activity, whose results reach onActivityResult
 * via a temporary listener. checkReadiness runs a chain of checks (login, user, connect-state
 * fetch, connected ID, token, UID match) and records the outcome in lastKnownReadiness, which
 * getLastKnownReadiness returns without re-checking.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Class and helper methods for creating Rave Plugins.
 *
 */
public abstract class RaveConnectPluginBase implements RaveConnectPlugin {

    /**
     * Callback for checkTokenUidMatchesRaveId; checkReadiness stores matches in lastKnownReadiness
     * and hands matches and the error to the readiness listener.
     */
    public interface UIDMatchListener {
        public void onCompletion(boolean matches, RaveException e);
    }

    private static final String TAG = "RaveConnectPlugin";
    /**
     * Cached outcome of the latest readiness check: cleared by logOut and by every failing step of
     * checkReadiness, and otherwise set to the UID-match result.
     */
    protected boolean lastKnownReadiness = false;

    @Override
    public void getNewToken(RaveCompletionListener listener) {     // Ignored by default
        // Completes at once with no error and no new token; listener is called directly, so a null
        // listener throws NullPointerException.
        listener.onComplete(null);
    }

    @Override
    public String getCurrentToken() {
        // Goes through the typed overload with ACCESS; that overload returns null here, so without
        // an override checkReadiness stops at its "no token" step.
        return getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
    }

    @Override
    public void logOut() {
        // Readiness is reset before the stored data under this plugin's key is cleared, so
        // getLastKnownReadiness reports false after logout.
        lastKnownReadiness = false;
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().clearPluginData(getKeyName());
    }

    @Override
    public void attemptTokenMigration(RaveCompletionListener listener) {
        // No migration by default; reports success immediately, and like getNewToken needs a
        // non-null listener.
        listener.onComplete(null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = MidaLor.getManager().getCurrentActivity();

        // A visible non-dialog scene view takes priority, so its scene context receives the
        // result; the proxy path is used only when no such view exists.
        SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        if (view != null) {
            view.getSceneContext().startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            // The listener forwards every proxied result to onActivityResult, whatever its request
            // code, and unregisters only when a result with this call's requestCode arrives;
            // results for other codes leave it registered.
            RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                @Override
                public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
                    RaveConnectPluginBase.this.onActivityResult(aRequestCode, aResultCode, aData);
                    if (requestCode == aRequestCode) {
                        RaveSceneContext.removeProxyResultListener(this);
                    }
                }
            });
            // The listener is added before the proxy is started, so a result that arrives quickly
            // is not missed.
            RaveSceneContext.startProxyActivityForResult(activity, intent, requestCode);
        } else {
            // Shouldn't happen
            throw new RuntimeException("No context available!");
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int flagsAttributes)
        throws IntentSender.SendIntentException {

        Activity activity = MidaLor.getManager().getCurrentActivity();

        SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();

        if (view != null) {
            view.getSceneContext().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, flagsAttributes);
        } else if (activity != null) {
            // Same routing and listener lifetime as startActivityForResult; SendIntentException
            // from either path propagates to the caller.
            RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                @Override
                public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
                    RaveConnectPluginBase.this.onActivityResult(aRequestCode, aResultCode, aData);
                    if (requestCode == aRequestCode) {
                        RaveSceneContext.removeProxyResultListener(this);
                    }
                }
            });
            RaveSceneContext.startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intent, requestCode, fillInIntent, flagsMask, flagsValues, flagsAttributes);
        } else {
            // Shouldn't happen
            throw new RuntimeException("No context available!");
        }
    }

    /**
     * Compares versions through versionToInt. Below the minimum throws RuntimeException; above the
     * latest verified version only logs a warning; equal to either bound passes. Example: "4.2.0"
     * with minimum "4.0" gives 4002000 against 4000000, so it passes.
     */
    protected void checkSDKVersion(String sdkVersion, String minVersion, String latestVerifiedVersion) {
        int vInt = versionToInt(sdkVersion);
        int minVInt = versionToInt(minVersion);
        int maxVInt = versionToInt(latestVerifiedVersion);

        if (vInt < minVInt) {
            throw new RuntimeException(getKeyName() + " SDK version [" + vInt + "] is below minimum supported version of [" + minVersion + "]");
        }
        if (vInt > maxVInt) {
            RaveLog.w(TAG, getKeyName() + " SDK version [" + vInt + "] is newer than the latest verified version of [" + latestVerifiedVersion + "]");
        }
    }

    /**
     * Drops everything from the first hyphen, then weights major by 1,000,000, minor by 1,000 and
     * patch by 1. Example: "12.4.1-beta" becomes 12*1000000 + 4*1000 + 1 = 12004001. Missing minor
     * or patch count as 0, parts past the third are ignored, and a non-numeric part throws
     * NumberFormatException. The ordering holds only while minor and patch stay below 1000 and
     * major below 2148, beyond which the int overflows.
     */
    protected int versionToInt(String version) {
        String[] versionStripped = version.split("\\-");
        String[] versionInParts = versionStripped[0].split("\\.");

        int vInt = 0;

        vInt += Integer.parseInt(versionInParts[0]) * 1000000;
        if (versionInParts.length > 1) {
            vInt += Integer.parseInt(versionInParts[1]) * 1000;
        }
        if (versionInParts.length > 2) {
            vInt += Integer.parseInt(versionInParts[2]);
        }

        return vInt;
    }

    /**
     * Skips a null listener and logs, under the caller's tag, any Throwable thrown by the callback
     * instead of letting it propagate into the plugin's own flow.
     */
    protected void callSafely(String tag, RaveCompletionListener listener, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Same guard for readiness listeners, passing the connected flag through.
     */
    protected void callSafely(String tag, boolean connected, RaveAuthenticationManager.RaveReadinessListener listener, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(connected, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Same guard for user-list listeners.
     */
    protected void callSafely(String tag, RaveUsersManager.RaveUsersListener listener, List<RaveUser> users, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(users, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Same guard for contact-list listeners.
     */
    protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> users, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(users, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Stored under the pair (getKeyName(), key); getCachedToken reads the same pair, so both must
     * use the same key string.
     */
    protected void cacheToken(String key, String token) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().cacheToken(getKeyName(), key, token);
    }

    protected String getCachedToken(String key) {
        return ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getCachedToken(getKeyName(), key);
    }

    @Override
    public boolean getLastKnownReadiness() {
        return lastKnownReadiness;
    }

    @Override
    public void checkReadiness(final RaveAuthenticationManager.RaveReadinessListener listener) {
        RaveLog.d(TAG, "Checking readiness of " + getDisplayName());
        // Each failing step sets lastKnownReadiness to false and reports not-ready with no error,
        // so the listener gets exactly one call per path.
        if (!MidaLor.isLoggedIn()) {
            RaveLog.d(TAG, "Not ready - not logged in");
            lastKnownReadiness = false;
            callSafely(TAG, false, listener, null);
            return;
        }
        final RaveUser user = MidaLor.getCurrentUser();
        if (user == null) {
            RaveLog.d(TAG, "Not ready - no user");
            lastKnownReadiness = false;
            callSafely(TAG, false, listener, null);
            return;
        }
        // The connect-state fetch finishes before the connected-ID and token checks run, so those
        // checks happen inside its callback.
        RaveAuthentication.fetchConnectStateOf(getKeyName(), new RaveAuthenticationManager.RaveConnectStateListener() {
            @Override
            public void onComplete(boolean connected, String connectedId, RaveException error) {
                // With the defaults getConnectedId returns null, so a plugin that overrides
                // neither it nor getThirdPartySource always ends here as not ready.
                if (getConnectedId(user) == null) {
                    RaveLog.d(TAG, "Not ready - no connected ID");
                    lastKnownReadiness = false;
                    callSafely(TAG, false, listener, null);
                    return;
                }
                if (getCurrentToken() == null) {
                    RaveLog.d(TAG, "Not ready - no token");
                    lastKnownReadiness = false;
                    callSafely(TAG, false, listener, null);
                    return;
                }
                RaveLog.d(TAG, "Checking for UID match");
                // Final step; its result, not any earlier step, decides readiness, and the error
                // it reports is passed through to the listener.
                checkTokenUidMatchesRaveId(new UIDMatchListener() {
                    @Override
                    public void onCompletion(boolean matches, RaveException e) {
                        RaveLog.d(TAG, "Matches = " + matches);
                        lastKnownReadiness = matches;
                        callSafely(TAG, matches, listener, e);
                    }
                });
            }
        });
    }

    /**
     * Default treats the UID as matching; it sets lastKnownReadiness itself, and checkReadiness
     * then sets it again from the same true value.
     */
    protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {    // Consider the Rave connected UID to match by default - if the plugin needs this functionality, the plugin can override this
        lastKnownReadiness = true;
        listener.onCompletion(true, null);
    }

    protected String getConnectedId(RaveUser user) {
        // The third-party ID on the user is used only when this plugin names a third-party source.
        if (getThirdPartySource() != null) {
            return user.getThirdPartyId();
        }
        return null;
    }

    @Override
    public void syncFriends(RaveCompletionListener listener) {
        // Base sync does no fetching: it records the current time as the last sync and reports
        // success.
        saveLastFriendsSyncDate();
        callSafely(TAG, listener, null);
    }

    /**
     * Stored under "ShouldSyncFriends"; getFriendsSyncState reports DEFAULT until this has been
     * called at least once.
     */
    @Override
    public void setFriendsSyncEnabled(boolean enabled) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(getKeyName(), "ShouldSyncFriends", enabled);
    }

    @Override
    public RaveFriendsSyncState getFriendsSyncState() {
        // Three states: key absent gives DEFAULT, stored true gives ENABLED, stored false gives
        // DISABLED.
        if (((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().containsPluginData(getKeyName(), "ShouldSyncFriends")) {
            if (((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataBoolean(getKeyName(), "ShouldSyncFriends", false)) {
                return RaveFriendsSyncState.ENABLED;
            }
            return RaveFriendsSyncState.DISABLED;
        }
        return RaveFriendsSyncState.DEFAULT;
    }

    @Override
    public Date getLastFriendsSyncDate() {
        // -1 marks "never synced" and maps to null; any other value is the epoch milliseconds
        // written by saveLastFriendsSyncDate.
        long stored = ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataLong(getKeyName(), "LastFriendsSync", -1l);
        if (stored == -1l) return null;
        else return new Date(stored);
    }

    protected void saveLastFriendsSyncDate() {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(getKeyName(),  "LastFriendsSync", (new Date()).getTime());
    }

    /**
     * Hands the move of the given key's data from the older storage layout to the persistence
     * manager, scoped to this plugin.
     */
    protected void migrateV2TokenStorage(String key) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().migrateFromV2(getKeyName(), key);
    }

    /**
     * From here on the overrides are defaults: callbacks do nothing and never call their
     * listeners, getters return null, and each supports* method returns false.
     */
    @Override
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
    }

    @Override
    public String getCurrentToken(RaveTokenType tokenType) {
        return null;
    }

    @Override
    public String getCurrentUid() {
        return null;
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        return null;
    }

    @Override
    public String getRaveAuthKey() {
        return null;
    }

    @Override
    public String getShareInstallId() {
        return null;
    }

    @Override
    public String getThirdPartySource() {
        return null;
    }

    @Override
    public boolean hasMigratableTokenData() {
        return false;
    }

    @Override
    public void initialize(Context context) {
    }

    /**
     * Unlike the supports* flags, the service is reported as available unless overridden.
     */
    @Override
    public boolean isServiceAvailable() {
        return true;
    }

    @Override
    public ConnectState mapConnectResponse(JSONObject response) throws JSONException {
        return null;
    }

    @Override
    public void mirrorSubmitScore(String leaderboardId, float score, RaveCompletionListener listener) {
    }

    @Override
    public void mirrorUnlockAchievement(String achievementId, RaveCompletionListener listener) {
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void post(String recipient, String message, String pictureURL, RaveCompletionListener completionBlock) {
    }

    @Override
    public void setAchievementKeyMap(Map<String, String> keyMap) {
    }

    @Override
    public void setLeaderboardKeyMap(Map<String, String> keyMap) {
    }

    @Override
    public void share(List<String> arrayOfRecipients, String title, String message, RaveConnectPluginShareRequestsListener resultBlock) {
    }

    @Override
    public boolean supportsExternalContacts() {
        return false;
    }

    @Override
    public boolean supportsPost() {
        return false;
    }

    @Override
    public boolean supportsShare() {
        return false;
    }

    @Override
    public boolean supportsShareInstalled() {
        return false;
    }

    @Override
    public boolean supportsTokenMigration() {
        return false;
    }

    @Override
    public void useTokenForRaveUpgrade(String raveUserToken) {
    }

    /**
     * Returns false by default; the proxy listeners in this class call this and ignore its return
     * value.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        return false;
    }
}
