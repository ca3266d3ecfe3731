/*
 * The contract that every third-party account plugin fulfils. It receives Activity lifecycle
 * hooks, supplies tokens and auth data for Rave login and upgrades, reports readiness, and offers
 * several optional features, some of them paired with a supports query.
 * RaveConnectPluginProxyActivity sends its activity and intent-sender starts to this interface's
 * start methods, so a provider SDK that is handed the proxy starts them through the plugin.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connection to a third-party account provider (Facebook, Google+, the phone book, ...),
 * registered with the authentication manager under its key name.
 */
public interface RaveConnectPlugin {

    /**
     * The kinds of token a plugin can hold.
     */
    public enum RaveTokenType {
        ACCESS,
        SECRET
    }

    /**
     * Whether the plugin's account is connected to the current user, and its id there.
     */
    public static class ConnectState {
        public boolean isConnected;
        public String userId;
    }

    /**
     * DEFAULT until friend syncing has been switched on or off for the plugin.
     */
    public enum RaveFriendsSyncState {
        DEFAULT,
        ENABLED,
        DISABLED
    }

    public String getKeyName();

    public String getDisplayName();

    public void initialize(Context context);

    public void onStart(Activity activity);

    public void onStop();

    public void onSaveInstanceState(Bundle outBundle);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * RaveConnectPluginProxyActivity calls this in place of Activity.startActivityForResult.
     */
    public void startActivityForResult(Intent intent, int requestCode);

    /**
     * The proxy activity forwards its own startIntentSenderForResult here with every argument
     * unchanged.
     */
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int flagsAttributes)
        throws IntentSender.SendIntentException;

    public void getNewToken(RaveCompletionListener listener);

    public String getCurrentToken();

    /**
     * This overload takes the kind of token wanted, which is ACCESS or SECRET.
     */
    public String getCurrentToken(RaveTokenType tokenType);

    public String getCurrentUid();

    public void logOut();

    public boolean isServiceAvailable();

    public boolean getLastKnownReadiness();

    /**
     * This method answers through a readiness listener, whereas getLastKnownReadiness returns at
     * once.
     */
    public void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener);

    public String getRaveAuthKey();

    public Map<String, ?> getRaveAuthDictionary();

    public String getThirdPartySource();

    /**
     * It can throw JSONException, so a caller that maps a connect answer must handle a malformed
     * response.
     */
    public ConnectState mapConnectResponse(JSONObject response) throws JSONException;

    public void useTokenForRaveUpgrade(String raveUserToken);

    public boolean supportsTokenMigration();

    public boolean hasMigratableTokenData();

    public void attemptTokenMigration(RaveCompletionListener listener);

    public void syncFriends(RaveCompletionListener listener);

    public void setFriendsSyncEnabled(boolean enabled);

    public RaveFriendsSyncState getFriendsSyncState();

    /**
     * The state of friend sync lives in three members: the enable setter, the tri-state getter and
     * the date of the last sync.
     */
    public Date getLastFriendsSyncDate();

    public boolean supportsExternalContacts();

    /**
     * This call only makes sense together with supportsExternalContacts, and the contacts are
     * delivered through the contacts manager's listener type.
     */
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);

    public boolean supportsPost();

    public void post(String recipient, String message, String pictureURL, RaveCompletionListener completionBlock);

    public boolean supportsShare();

    /**
     * The result arrives through RaveConnectPluginShareRequestsListener and not through a plain
     * completion listener.
     */
    public void share(List<String> arrayOfRecipients, String title, String message, RaveConnectPluginShareRequestsListener resultBlock);

    public boolean supportsShareInstalled();

    public String getShareInstallId();

    /**
     * The mirror calls take Rave leaderboard and achievement ids, and the key maps below are plain
     * string-to-string maps that the caller sets.
     */
    public void mirrorSubmitScore(String leaderboardId, float score, RaveCompletionListener listener);

    public void mirrorUnlockAchievement(String achievementId, RaveCompletionListener listener);

    public void setAchievementKeyMap(Map<String, String> keyMap);

    public void setLeaderboardKeyMap(Map<String, String> keyMap);
}
