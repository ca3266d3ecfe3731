/*
 * Shared base for the SDK's core managers: it keeps the Android context and provides the common
 * plumbing that subclasses need. It invokes listeners without letting their exceptions escape,
 * queues simple JSON requests through the server gateway, converts dates and source names to and
 * from the server's form, and validates arguments, reporting failures to a listener. For the
 * current user, parseIntoCurrentUser/parseUser merge a server JSON object into a User and record
 * which public keys changed. saveToCurrentUser then writes the user to the cache, notifies the
 * authentication manager and, if anything changed, fires a user-data-changed event with those
 * keys.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.text.format.Time;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.util.logger.RaveLog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RaveCoreSupport implements RaveCoreManager
{
    private static final String TAG = "RaveCoreSupport";
    /**
     * Client-facing source names mapped to the server's identifiers, for example "Facebook" to
     * "facebook"; serverToClientSources below holds the exact inverse, so an entry added to one
     * map needs its counterpart in the other.
     */
    private static HashMap<String, String> clientToServerSources=new HashMap<String, String>();

    static {
        clientToServerSources.put("Facebook", "facebook");
        clientToServerSources.put("Google+", "gplus");
    }
    private static HashMap<String, String> serverToClientSources=new HashMap<String, String>();
    static {
        serverToClientSources.put( "facebook", "Facebook");
        serverToClientSources.put("gplus", "Google+");
    }



    /**
     * Replaced by setContext, so getContext returns whichever context was set most recently.
     */
    private Context context;

    public RaveCoreSupport(Context context) {
        this.context = context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Adapts an operation callback to a completion listener: on success the status and result are
     * ignored and the listener receives null; on error it receives a RaveException built from the
     * status and message.
     */
    protected IOperationManager.IOperationCallback createCompletionCallback(final String tag, final RaveCompletionListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int status, Object res) {
                callSafely(tag, listener, null);
            }

            @Override
            public void error(int status, String message) {
                callSafely(tag, listener, RaveException.exception(status, message));
            }
        };
    }

    /**
     * A null listener is skipped, and anything the listener throws is logged under the tag instead
     * of propagating, so a faulty listener cannot abort the caller's flow; the overloads below
     * apply the same rule to the other listener types.
     */
    protected void callSafely(String tag, RaveCompletionListener listener, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(ex);
            }
            catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), e);
            }
        }
    }

    protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeyListener listener, String appDataKey, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(appDataKey, ex);
            }
            catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), e);
            }
        }
    }

    protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeySetListener listener,
                              List<RaveAppDataKeyUserPair> appDataKeys, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(appDataKeys, ex);
            }
            catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), e);
            }
        }
    }

    protected void callSafely(String tag, RaveUsersManager.RaveUsersListener listener, List<RaveUser> users, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(users, ex);
            }
            catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), e);
            }
        }
    }

    protected void callSafely(String tag, List<RaveSharingManager.RaveShareRequest> requests, RaveSharingManager.RaveShareRequestsListener listener, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(requests, ex);
            }
            catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), e);
            }
        }
    }

    /**
     * The response body is ignored and only the error (null on success) reaches the listener; the
     * request is returned after it has been queued.
     */
    protected JsonObjectRequest queueSimpleJSONRequest(int method, String path, JSONObject object, final String TAG, final RaveCompletionListener listener) {
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONRequest(method, path, object, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                callSafely(TAG, listener, error);
            }
        });
        getServerGateway().queueRequest(request);
        return request;
    }

    /**
     * Returns null for any name not in the map, for example toServerSource("Twitter").
     */
    protected static String toServerSource(String externalKey)
    {
        return clientToServerSources.get(externalKey);
    }
    protected static String fromServerSource(String serverKey)
    {
        return serverToClientSources.get(serverKey);
    }

    /**
     * Looked up on every call rather than cached, so it always reflects the manager currently held
     * by MidaLor.
     */
    protected static RaveServerGateway getServerGateway() {
        return MidaLor.getManager().getServerGateway();
    }

    /**
     * A null value always passes; minLength and maxLength are inclusive bounds, so with 3 and 20 a
     * 3-character or 20-character name is valid.
     */
    protected static RaveException validateStringLength(String name, String value, int minLength, int maxLength) {
        if (value != null) {
            if (value.length() < minLength) {
                return new RaveException(name + " is too short - must be between " + minLength + " and " + maxLength);
            }
            if (value.length() > maxLength) {
                return new RaveException(name + " is too long - must be between " + minLength + " and " + maxLength);
            }
        }
        return null;
    }

    /**
     * Formats the instant in UTC with the time part included, in the shape of format3339(false),
     * and in ASCII digits whatever the device's locale.
     */
    public static String toServerDate(Date date) {
        // The milliseconds are a literal ".000", so sub-second precision is dropped; the epoch
        // instant formats as "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date fromServerDate(String str) {
        // The string "1900-01-01" is treated like null and yields no date, which is how parseUser
        // ends up storing a null birthdate for it.
        if ((str == null) || (str.equals("1900-01-01"))) {
            return null;
        }
        Time time = new Time();
        // When parse3339 reports a UTC result, the fields are re-expressed in the device's default
        // zone before toMillis, so the returned Date still denotes the instant that was parsed.
        if (time.parse3339(str)) {
            time.switchTimezone(TimeZone.getDefault().getID());
        }
        return new Date(time.toMillis(false));
    }

    /**
     * A caller-supplied changeSet is trusted only when the user is the current meta user;
     * otherwise the set is recomputed by diffing against the cached copy of the current user. With
     * no signed-in user (raveId null) the old user is null, so every non-null field of the new
     * user counts as changed. The user is then saved as the ACTIVE cache entry and the
     * authentication manager is notified before any change event fires.
     */
    protected void saveToCurrentUser(User user, Collection<String> changeSet, boolean isImport) {
        RaveMetaUser currentUser = ((RaveCoreAuthentication)(MidaLor.authenticationManager)).getMetaUser();
        String raveId = currentUser != null ? currentUser.getRaveId() : null;

    	if (changeSet == null || !user.getUuid().equals(raveId)) {
            User oldUser = null;
            if (raveId != null) {
                oldUser = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(raveId);
                if (oldUser != null) {
                    // Reloads the cached entry so the diff compares against its stored values.
                    oldUser.refresh();
                }
            }
            changeSet = getChangedUserKeys(oldUser, user, isImport);
        }

        MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
        ((RaveCoreAuthentication)(MidaLor.authenticationManager)).onUserUpdated(user,null);


        // Listeners are only notified when at least one key differs, so a save that changes
        // nothing stays silent.
        if (changeSet.size() > 0) {
            ((RaveCoreUsers)(MidaLor.usersManager)).fireUserDataChanged(changeSet);
        }
    }

    /**
     * Compares the two users field by field under the public key names; oldUser may be null, in
     * which case each non-null new field is reported. thirdPartyId is compared only on import, and
     * isGuest compares the derived booleans "state equals anonymous", so a state change from
     * "anonymous" to "active" adds both accountState and isGuest.
     */
    private Collection<String> getChangedUserKeys(User oldUser, User user, boolean isImport) {
        HashSet<String> changeSet = new HashSet<String>();
        addKeyIfNotEqual("username", changeSet, oldUser != null ? oldUser.getUsername() : null, user.getUsername());
        addKeyIfNotEqual("displayName", changeSet, oldUser != null ? oldUser.getDisplayName() : null, user.getDisplayName());
        addKeyIfNotEqual("email", changeSet, oldUser != null ? oldUser.getEmail() : null, user.getEmail());
        addKeyIfNotEqual("raveId", changeSet, oldUser != null ? oldUser.getUuid() : null, user.getUuid());
        addKeyIfNotEqual("realName", changeSet, oldUser != null ? oldUser.getName() : null, user.getName());
        addKeyIfNotEqual("facebookId", changeSet, oldUser != null ? oldUser.getFbUid() : null, user.getFbUid());
        addKeyIfNotEqual("googlePlusId", changeSet, oldUser != null ? oldUser.getGplusUid() : null, user.getGplusUid());
        if (isImport) {
            addKeyIfNotEqual("thirdPartyId", changeSet, oldUser != null ? oldUser.getThirdPartyId() : null, user.getThirdPartyId());
        }
        addKeyIfNotEqual("accountState", changeSet, oldUser != null ? oldUser.getState() : null, user.getState());
        addKeyIfNotEqual("gender", changeSet, oldUser != null ? oldUser.getGender() : null, user.getGender());
        addKeyIfNotEqual("pictureURL", changeSet, oldUser != null ? oldUser.getPImageUrl() : null, user.getPImageUrl());
        addKeyIfNotEqual("isGuest", changeSet, oldUser != null ? "anonymous".equals(oldUser.getState()): false, "anonymous".equals(user.getState()));
        addKeyIfNotEqual("birthdate", changeSet, oldUser != null ? oldUser.getBirthdate() : null, user.getBirthdate());

        return changeSet;
    }

    protected static void assertInitialized() {
        // Fails fast with an unchecked exception when there is no manager or the system manager
        // reports that initialization has not completed.
        if ((MidaLor.getManager() == null) || !RaveSystemManager.isInitializedInternal()) {
            throw new RuntimeException("Rave is not initialized.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
        }
    }

    /**
     * Only wraps any RuntimeException thrown by MidaLor.getManager() in one with a setup hint; a
     * null manager returned without throwing passes.
     */
    protected static void assertSystemStarted() {
        try {
            MidaLor.getManager();
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Rave has not yet been started.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
        }
    }

    protected String getJSONString(JSONObject jo, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so both give null; otherwise
        // getString coerces non-string values, for example 42 to "42".
        if (jo.isNull(key)) {
            return null;
        }
        return jo.getString(key);
    }

    protected RetryPolicy getPersistentRetryPolicy() {
        //2.5 seconds initial timeout, 10 retries, no backoff growth
        return new DefaultRetryPolicy(2500, 10, 1.0F);
    }

    protected String urlEncode(String str) {
        try {
            // Form-style encoding, so "a b&c" becomes "a+b%26c"; if the charset is unsupported,
            // the input is logged and returned unencoded.
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            RaveLog.e(TAG, "UnsupportedEncodingException", e);
            return str;
        }
    }

    public static RaveException createException(int errorCode, String errorMessage) {
        // 3 is the no-network error code
        if (errorCode == 3) {
            return new RaveNoNetworkException(errorMessage);
        }
        return RaveException.exception(errorCode, errorMessage);
    }

    /**
     * A non-static inner class, so only an instance of RaveCoreSupport can create it; changeSet
     * holds the public key names that differed while parsing, and user is the updated User.
     */
    public class UserParseResult {
        public Collection<String> changeSet;
        public User user;

        protected UserParseResult() {}
    }


    /**
     * The JSON is merged into the cached user with the same uuid, so fields absent from the JSON
     * keep their cached values; if no cached user matches, a warning is logged and the merge
     * targets a fresh User.
     */
    protected UserParseResult parseIntoCurrentUser(JSONObject userJson) throws JSONException {
        User destination;
        String uuid = userJson.optString("uuid");
        if (uuid != null) {
            destination = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
            if (destination == null) {
                RaveLog.w(TAG, "Unexpected UUID to parse: " + uuid);
                destination = new User();
            }
        } else {
            destination = new User();
        }

        return parseUser(destination, userJson);
    }

    /**
     * Reads the value (null for a missing or JSON-null key), records changeSetKey if it differs
     * from oldValue, and returns it for the caller to store.
     */
    private String parseUserStringWithCompare(String oldValue, JSONObject userJson, String jsonKey, String changeSetKey, Collection<String> changeSet) throws JSONException {
        String newValue = getJSONString(userJson, jsonKey);
        addKeyIfNotEqual(changeSetKey, changeSet, oldValue, newValue);
        return newValue;
    }

    /**
     * Only keys present in the JSON are applied. Fields read with plain getJSONString (created_at,
     * is_confirmed, source ids, updated_at, tw_uid, username_state) update the user but never
     * enter changeSet, while the compared fields are reported under their public names, such as
     * fb_uid under facebookId.
     */
    protected UserParseResult parseUser(User destination, JSONObject userJson) throws JSONException {
        Collection<String> changeSet = new HashSet<String>();

        if (userJson.has("birthdate")) {
            Date birthdate = fromServerDate(getJSONString(userJson, "birthdate"));
            // The converted Date is compared, so two strings for the same instant count as
            // unchanged.
            addKeyIfNotEqual("birthdate", changeSet, destination.getBirthdate(), birthdate);
            destination.setBirthdate(birthdate);
        }
        if (userJson.has("created_at")) {
            destination.setCreateAt(fromServerDate(getJSONString(userJson, "created_at")));
        }
        if (userJson.has("display_name")) {
            destination.setDisplayName(parseUserStringWithCompare(destination.getDisplayName(), userJson, "display_name", "displayName", changeSet));
        }
        if (userJson.has("email")) {
            destination.setEmail(parseUserStringWithCompare(destination.getEmail(), userJson, "email", "email", changeSet));
        }
        if (userJson.has("fb_uid")) {
            destination.setFbUid(parseUserStringWithCompare(destination.getFbUid(), userJson, "fb_uid", "facebookId", changeSet));
        }
        if (userJson.has("gender")) {
            destination.setGender(parseUserStringWithCompare(destination.getGender(), userJson, "gender", "gender", changeSet));
        }
        if (userJson.has("gplus_uid")) {
            destination.setGplusUid(parseUserStringWithCompare(destination.getGplusUid(), userJson, "gplus_uid", "googlePlusId", changeSet));
        }
        if (userJson.has("is_confirmed")) {
            destination.setIsConfirmed(userJson.getBoolean("is_confirmed"));
        }
        if (userJson.has("name")) {
            destination.setName(parseUserStringWithCompare(destination.getName(), userJson, "name", "realName", changeSet));
        }
        if (userJson.has("profile_image_url")) {
            destination.setPImageUrl(parseUserStringWithCompare(destination.getPImageUrl(), userJson, "profile_image_url", "pictureURL", changeSet));
        }
        if (userJson.has("source_game_id")) {
            destination.setSourceGameId(getJSONString(userJson, "source_game_id"));
        }

        if (userJson.has("source_publisher_id")) {
            destination.setSourcePublisherId(getJSONString(userJson, "source_publisher_id"));
        }
        if (userJson.has("state")) {
            String state = parseUserStringWithCompare(destination.getState(), userJson, "state", "accountState", changeSet);
            
            // This relies on destination.getState() still holding the old state, which is why
            // setState comes after the checks. isGuest is added for null to non-null and for
            // anonymous to non-anonymous, for example "anonymous" to "active".
            if(destination.getState()==null&&state!=null){
            	// null to not null
            	changeSet.add("isGuest");
            }
            else if(state!=null&&(destination.getState()==null||destination.getState().equals("anonymous"))&&!state.equals("anonymous")){
            	// null to not anonymous || anonymous to not anonymous
            	changeSet.add("isGuest");
            }
           
            destination.setState(state);
        }
        if (userJson.has("updated_at")) {
            destination.setUpdateAt(fromServerDate(getJSONString(userJson, "updated_at")));
        }
        if (userJson.has("third_party_id")) {
            destination.setThirdPartyId(parseUserStringWithCompare(destination.getThirdPartyId(), userJson, "third_party_id", "thirdPartyId", changeSet));
        }
        if (userJson.has("tw_uid")) {
            destination.setTwUid(getJSONString(userJson, "tw_uid"));
        }
        if (userJson.has("username")) {
            destination.setUsername(parseUserStringWithCompare(destination.getUsername(), userJson, "username", "username", changeSet));
        }
        if (userJson.has("username_state")) {
            destination.setUsernameState(getJSONString(userJson, "username_state"));
        }
        if (userJson.has("uuid")) {
            destination.setUuid(parseUserStringWithCompare(destination.getUuid(), userJson, "uuid", "raveId", changeSet));
        }

        UserParseResult result = new UserParseResult();
        result.changeSet = changeSet;
        result.user = destination;
        return result;
    }

    /**
     * Null-aware comparison: null/null adds nothing, null versus a value adds the key, and two
     * values are compared with equals, so "bob" versus "Bob" adds the key.
     */
    protected void addKeyIfNotEqual(String key, Collection<String> changeSet, Object oldVal, Object newVal) {
        if (oldVal == null && newVal == null) {
            return;
        }
        if (newVal == null || oldVal == null) {
            changeSet.add(key);
            return;
        }
        if (!oldVal.equals(newVal)) {
            changeSet.add(key);
        }
    }

    /**
     * A null id passes. Otherwise the id is lowercased and must be exactly 32 characters from a-z
     * and 0-9; on failure code 700 goes to the listener and false is returned, so the caller
     * should stop without issuing a request.
     */
    protected boolean validateRaveId(String argName, String value, RaveCompletionListener listener) {
        if (value == null) {
            return true;
        }

        if (!value.toLowerCase().matches("[a-z0-9]{32}")) {
            callSafely(TAG, listener, new RaveException(700, new String[]{argName + " must be 32 character hex"}));
            return false;
        }
        return true;
    }

    protected boolean validateRaveId(String argName, String value, RaveAppDataKeysManager.AppDataKeyListener listener) {
        if (value == null) {
            return true;
        }

        if (!value.toLowerCase().matches("[a-z0-9]{32}")) {
            callSafely(TAG, listener, null, new RaveException(700, new String[]{argName + " must be 32 character hex"}));
            return false;
        }
        return true;
    }

    /**
     * Only the exact empty string counts as empty; whitespace such as " " passes.
     */
    protected boolean validateNotNullOrEmpty(String argName, String value, RaveCompletionListener listener) {
        if (!validateNotNull(argName, value, listener)) {
            return false;
        }
        if (("").equals(value)) {
            callSafely(TAG, listener, new RaveException(700, new String[]{argName + " may not be empty"}));
            return false;
        }
        return true;
    }

    /**
     * Reports code 700 through the listener and returns false; the overloads below do the same for
     * the app-data-key listener types, passing a null result.
     */
    protected boolean validateNotNull(String argName, Object obj, RaveCompletionListener listener) {
        if (obj == null) {
            callSafely(TAG, listener, new RaveException(700, new String[]{argName + " may not be null"}));
            return false;
        }
        return true;
    }

    protected boolean validateNotNull(String argName, Object obj, RaveAppDataKeysManager.AppDataKeySetListener listener) {
        if (obj == null) {
            callSafely(TAG, listener, null, new RaveException(700, new String[]{argName + " may not be null"}));
            return false;
        }
        return true;
    }

    protected boolean validateNotNull(String argName, Object obj, RaveAppDataKeysManager.AppDataKeyListener listener) {
        if (obj == null) {
            callSafely(TAG, listener, null, new RaveException(700, new String[]{argName + " may not be null"}));
            return false;
        }
        return true;
    }

    /**
     * Does nothing by default; subclasses that need setup at initialization override it.
     */
    @Override
    public void onRaveInit(RaveCompletionListener callback) {

    }
}
