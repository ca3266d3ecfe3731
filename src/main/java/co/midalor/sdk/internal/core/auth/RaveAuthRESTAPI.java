package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.os.Build;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAuthRESTAPI extends RaveCoreSupport {
    private static final String TAG = "RaveAuthRESTAPI";

    private RaveAuthenticationManagerImpl authMgr;

    public RaveAuthRESTAPI(Context context, RaveAuthenticationManagerImpl authMgr) {
        super(context);
        this.authMgr = authMgr;
    }

    public static interface AuthMergeListener {
        public void onComplete(String resultUUID, RaveException error);
    }

    public static interface AuthUserListener {
        void onComplete(User user, RaveException e);
    }

    public static interface AuthSidListener {
        void onComplete(String sid, RaveException e);
    }

    public static interface AuthConnectStateListener {
        public void onComplete(User user, Collection<String> changeSet, RaveConnectPlugin.ConnectState state, RaveException error);
    }


    /**
     * Register a new account with Rave
     * @param uuid new uuid
     * @param username new username
     * @param birthdate new birthdate
     * @param email new email
     * @param displayName new displayName
     * @param name new name
     * @param gender new gender
     * @param listener a listener for the result
     */
    public void register(String uuid, String username, String birthdate, String email, String displayName, String name, String gender, final AuthUserListener listener) {
        RaveException error;
        // Checks run in order and stop at the first failure, so the listener gets one error and
        // nothing is sent to the server. Username must be 3 to 64 characters; display name and
        // name allow 0 to 255.
        if ((error = validateStringLength("username", username, 3, 64)) != null) {
            listener.onComplete(null, error);
            return;
        }
        if ((error = validateStringLength("display_name", displayName, 0, 255)) != null) {
            listener.onComplete(null, error);
            return;
        }
        if ((error = validateStringLength("name", name, 0, 255)) != null) {
            listener.onComplete(null, error);
            return;
        }

        // putOpt is used for user fields so null arguments are left out of the body rather than
        // sent as JSON null.
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject app = new JSONObject().put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            requestBody.put("app", app);

            JSONObject user = new JSONObject();
            user.putOpt("uuid", uuid);
            user.putOpt("username", username);
            user.putOpt("birthdate", birthdate);
            user.putOpt("email", email);
            user.putOpt("display_name", displayName);
            user.putOpt("name", name);
            user.putOpt("gender", gender);
            requestBody.put("user", user);

            JSONObject device = new JSONObject();
            // Device identity goes with every registration, so the new account is tied to this
            // device.
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", android.os.Build.MODEL);
            requestBody.put("device", device);
        } catch (JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/auth/register", requestBody, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject json, RaveException e) {
                if (e != null) {
                    listener.onComplete(null, e);
                    return;
                }

                try {
                    // Parses into a fresh User rather than the current one; register does not
                    // change the signed-in user here.
                    UserParseResult resultInfo = parseUser(new User(), json);
                    listener.onComplete(resultInfo.user, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, new RaveException(exp));
                }
            }
        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Register anonymously with Rave
     * @param uuid new uuid
     * @param listener completion listener
     */
    public void registerAnonymous(String uuid, final AuthUserListener listener) {
        // Same body as register but with only the uuid for the user, and without the length
        // checks.
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject app = new JSONObject().put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            requestBody.put("app", app);

            JSONObject user = new JSONObject();
            user.putOpt("uuid", uuid);
            requestBody.put("user", user);

            JSONObject device = new JSONObject();
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", android.os.Build.MODEL);
            requestBody.put("device", device);
        } catch (JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/auth/register", requestBody, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject json, RaveException e) {
                if (e != null) {
                    listener.onComplete(null, e);
                    return;
                }

                try {
                    UserParseResult resultInfo = parseUser(new User(), json);
                    listener.onComplete(resultInfo.user, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, new RaveException(exp));
                }
            }
        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Register for a new Rave Account using the provided Connect Plugin
     * @param plugin connect plugin to use as register authority
     * @param listener a listener to receive the result. CANNOT be null.
     */
    public void registerUsingConnectPlugin(RaveConnectPlugin plugin, final AuthUserListener listener) {
        String thirdPartySource = plugin.getThirdPartySource();
        // With no third-party source the path keeps a %s that is filled later with the URL-encoded
        // auth key, e.g. key "facebook" gives "/auth/register/facebook". With a source the path
        // has no placeholder, so String.format leaves it unchanged and the source travels in the
        // body instead.
        String path = thirdPartySource == null ? "/auth/register/%s" : "/auth/register/third_party";

        // Fails before any JSON is built or any request is queued, so a plugin without a current
        // token never reaches the server.
        if (plugin.getCurrentToken() == null) {
            listener.onComplete(null, new RaveException("RaveConnectPlugin [" + plugin.getDisplayName() + "] does not have a token available"));
            return;
        }

        // Build request with plugin
        RaveServerGateway.RaveJsonObjectRequest request = null;

        JSONObject requestBody = new JSONObject();
        try {
            JSONObject app = new JSONObject().put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            requestBody.put("app", app);
            if (thirdPartySource != null) {
                requestBody.put("source", thirdPartySource);
            }

            Map<String, ?> authDic = plugin.getRaveAuthDictionary();
            addDeepJSON(requestBody, plugin.getRaveAuthKey(), authDic);

            JSONObject device = new JSONObject();
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", android.os.Build.MODEL);
            requestBody.put("device", device);

        } catch (JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }
        // Reads its user from the "user" member of the response, unlike register and
        // registerAnonymous, which parse the whole response as the user.
        request = getServerGateway().createJSONPOSTRequest(String.format(path, urlEncode(plugin.getRaveAuthKey())), requestBody, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject json, RaveException e) {
                if (e != null) {
                    listener.onComplete(null, e);
                    return;
                }

                try {
                    // A response without a "user" object throws JSONException here and reaches the
                    // listener as a RaveException.
                    UserParseResult resultInfo = parseUser(new User(), json.getJSONObject("user"));
                    listener.onComplete(resultInfo.user, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, new RaveException(exp));
                }
            }
        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Request a new Sid
     * @param username the user with which to create the sid
     * @param listener a listener to receive the result. CANNOT be null.
     */
    public void createSession(String username, String uuid, final AuthSidListener listener) {
        // Uses this device's id; the other overload lets a caller open a session for a different
        // device id.
        createSession(username, uuid, MidaLor.getDeviceId(), listener);
    }

    /**
     * Request a new Sid
     * @param username the user with which to create the sid
     * @param deviceId the device_id of the device to be put in the sid
     * @param listener a listener to receive the result. CANNOT be null.
     */
    public void createSession(String username, String uuid, String deviceId, final AuthSidListener listener) {
        // Build request
        RaveServerGateway.RaveJsonObjectRequest request = null;
        try {
            JSONObject auth = new JSONObject();
            JSONObject app = new JSONObject().put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            auth.put("app", app);

            JSONObject user = new JSONObject();
            // Only one identifier is sent: uuid wins when both are given, and username is used
            // only when uuid is null.
            if (uuid != null) {
                user.put("uuid", uuid);
            } else {
                user.put("username", username);
            }
            auth.put("user", user);

            JSONObject device = new JSONObject().put("identifier", deviceId);
            auth.put("device", device);


            request = getServerGateway().createJSONPOSTRequest("/auth/sessions", auth, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject resp, RaveException e) {
                    if (e != null) {
                        listener.onComplete(null, e);
                        return;
                    }

                    try {
                        // getString throws when "sid" is absent, so the listener sees either a sid
                        // or an error, never both null.
                        String sid = resp.getString("sid");
                        listener.onComplete(sid, null);
                    } catch (JSONException exp) {
                        listener.onComplete(null, new RaveException(exp));
                    }
                }
            });
        } catch (JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }

        getServerGateway().queueRequest(request);
    }

    /**
     * Request a new Sid for the Rave user that the provided Connect Plugin authenticates
     * @param plugin connect plugin to use as session authority
     * @param listener a listener to receive the result. CANNOT be null.
     */
    public void createSessionUsingConnectPlugin(RaveConnectPlugin plugin, final AuthSidListener listener) {
        String thirdPartySource = plugin.getThirdPartySource();
        String path = thirdPartySource == null ? "/auth/sessions/%s" : "/auth/sessions/third_party";

        JSONObject auth = new JSONObject();
        try {
            JSONObject app = new JSONObject().put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            auth.put("app", app);
            if (thirdPartySource != null) {
                auth.put("source", thirdPartySource);
            }

            Map<String, ?> authDic = plugin.getRaveAuthDictionary();
            addDeepJSON(auth, plugin.getRaveAuthKey(), authDic);

            JSONObject device = new JSONObject().put("identifier", MidaLor.getDeviceId());
            auth.put("device", device);
        } catch (JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest(String.format(path, urlEncode(plugin.getRaveAuthKey())), auth, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject resp, RaveException e) {
                if (e != null) {
                    listener.onComplete(null, e);
                    return;
                }

                try {
                    String sid = resp.getString("sid");
                    listener.onComplete(sid, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, new RaveException(exp));
                }
            }
        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Deletes the current session on the Rave server. The listener is always
     * completed without an error.
     */
    public void deleteSession(final RaveCompletionListener listener) {
        // The response and any error are ignored; the listener is always called with null, so
        // local sign-out can go on even when the server call fails.
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONDELETERequest("/auth/sessions", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                callSafely(TAG, listener, null);
            }
        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Connect to the Rave Account using the credentials of an externally
     * authenticated {@code plugin}.
     *
     * @param plugin ConnectPlugin to use as the authority
     * @param resetLinks sent to the server as the "force" flag
     * @param listener a listener to receive the result. CANNOT be null.
     */
    @SuppressWarnings("unchecked")
    public void connectViaPlugin(final RaveConnectPlugin plugin, boolean resetLinks, final AuthConnectStateListener listener) {

        JSONObject body = new JSONObject();
        try {
            // The dictionary is cast unchecked to Map<String, Object>; it is only read, never
            // written.
            Map<String, Object> authParams = (Map<String, Object>)(plugin.getRaveAuthDictionary());
            String path;

            addDeepJSON(body, plugin.getRaveAuthKey(), authParams);
            // The force flag always goes in the body, whether true or false.
            body.put("force", resetLinks);

            // A third-party source changes both the path and the body: the path becomes
            // "/me/third_party" and the source is sent as "source". Otherwise the URL-encoded auth
            // key names the path, e.g. "/me/facebook".
            String source = plugin.getThirdPartySource();
            if (source != null) {
                path = String.format("/me/%s", "third_party");
                body.put("source", source);

            } else {
                path = String.format("/me/%s", urlEncode(plugin.getRaveAuthKey()));
            }

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest(path, body, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject response, RaveException e){
                    if (e != null) {
                        listener.onComplete(null, null, null, e);
                        return;
                    }

                    try {
                        JSONObject user = response.getJSONObject("user");
                        // Parses into the current user rather than a fresh User, so the change set
                        // reflects what this response altered on the signed-in account.
                        UserParseResult parse = parseIntoCurrentUser(user);
                        // The connect state comes from the whole response, not just the "user"
                        // member.
                        RaveConnectPlugin.ConnectState state = plugin.mapConnectResponse(response);
                        listener.onComplete(parse.user, parse.changeSet, state, null);
                    } catch (JSONException exp) {
                        listener.onComplete(null, null, null, new RaveException(exp));
                    }
                }
            });

            getServerGateway().queueRequest(request);

        } catch (JSONException exp) {
            listener.onComplete(null, null, null, new RaveException(exp));
        }
    }

    /**
     * Disconnect the Rave Account by disassociating the social graph touched by
     * {@code plugin} from the Rave Account.
     *
     * @param plugin ConnectPlugin whose pairing will be removed
     * @param listener a listener to receive the result. CANNOT be null.
     */
    @SuppressWarnings("unchecked")
    public void disconnectViaPlugin(final RaveConnectPlugin plugin, final AuthConnectStateListener listener) {
        String path;
        String source = plugin.getThirdPartySource();
        if (source != null) {
            // Here the source rides in the query string because a DELETE is sent with a null body.
            path = String.format("/me/%s?source=%s", "third_party", urlEncode(source));
        } else {
            path = String.format("/me/%s", urlEncode(plugin.getRaveAuthKey()));
        }
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONDELETERequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException e){
                if (e != null) {
                    listener.onComplete(null, null, null, e);
                    return;
                }

                try {
                    JSONObject user = response.getJSONObject("user");
                    UserParseResult parse = parseIntoCurrentUser(user);
                    RaveConnectPlugin.ConnectState state = plugin.mapConnectResponse(response);
                    listener.onComplete(parse.user, parse.changeSet, state, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, null, null, new RaveException(exp));
                }
            }
        });

        getServerGateway().queueRequest(request);
    }

    /**
     * Get the connect state of associated with {@code plugin}.
     *
     * @param plugin ConnectPlugin whose state is being queried
     * @param listener a listener to receive the result. CANNOT be null.
     */
    @SuppressWarnings("unchecked")
    public void fetchConnectStateOf(final RaveConnectPlugin plugin, final AuthConnectStateListener listener) {
        String path;
        String source = plugin.getThirdPartySource();
        // Tracks whether the path already has a query so expected_uid is joined with "&" instead
        // of a second "?".
        boolean hasQueryParams = false;
        if (source != null) {
            path = String.format("/me/%s?source=%s", "third_party", urlEncode(source));
            hasQueryParams = true;
        } else {
            path = String.format("/me/%s", urlEncode(plugin.getRaveAuthKey()));
        }

        String currentUid = plugin.getCurrentUid();
        if (currentUid != null) {
            // Example: source "x" and uid "42" give "/me/third_party?source=x&expected_uid=42";
            // with no source, "/me/<key>?expected_uid=42".
            path = path + (hasQueryParams ? "&" : "?") + "expected_uid=" + urlEncode(currentUid);
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException e){
                if (e != null) {
                    listener.onComplete(null, null, null, e);
                    return;
                }

                try {
                    JSONObject user = response.getJSONObject("user");
                    UserParseResult parse = parseIntoCurrentUser(user);
                    RaveConnectPlugin.ConnectState state = plugin.mapConnectResponse(response);
                    listener.onComplete(parse.user, parse.changeSet, state, null);
                } catch (JSONException exp) {
                    listener.onComplete(null, null, null, new RaveException(exp));
                }
            }
        });

        getServerGateway().queueRequest(request);
    }

    /**
     * Merge the rave account associated with the provided plugin's social graph
     * into the current Rave User.
     *
     * @param plugin authority whose account should be merged into the current session's user's account
     * @param listener a listener to receive result. CANNOT be null.
     */
    @SuppressWarnings("unchecked")
    public void mergeAccountWith(RaveConnectPlugin plugin, final AuthMergeListener listener) {
        try {
            JSONObject account = new JSONObject();

            Map<String, Object> authParams = (Map<String, Object>)(plugin.getRaveAuthDictionary());
            addDeepJSON(account, plugin.getRaveAuthKey(), authParams);

            // account was assigned a new JSONObject above, so this check never fires; an unusable
            // plugin surfaces instead through the dictionary or the server.
            if (account == null) {
                listener.onComplete(null, new RaveException("Unsupported plugin [" + plugin.getDisplayName() + "]"));
                return;
            }

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/merge", account, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject response, RaveException e){
                    if (e != null) {
                        listener.onComplete(null, e);
                        return;
                    }

                    try {
                        JSONObject user = response.getJSONObject("user");
                        // Hands back only the uuid of the surviving user, not a parsed User.
                        String uuid = user.getString("uuid");
                        listener.onComplete(uuid, null);
                    } catch (JSONException exp) {
                        listener.onComplete(null, new RaveException(exp));
                    }
                }
            });

            getServerGateway().queueRequest(request);

        } catch (JSONException e1) {
            listener.onComplete(null, new RaveException(e1));
        }

    }

    /**
     * Merge the rave account associated with the provided {@code uuid} and
     * {@code deviceId} into the current Rave User.
     *
     * @param uuid uuid of account to be merged to current
     * @param deviceId device id associated with the account to be merged
     * @param listener a listener to receive result. CANNOT be null.
     */
    public void mergeAccountWith(final String uuid, String deviceId, final AuthMergeListener listener) {
        mergeAccountWith(uuid, deviceId, null, listener);
    }

    /**
     * Merge the rave account associated with the provided {@code uuid} and
     * {@code deviceId} into the supplied RaveSid
     *
     * @param uuid uuid of account to be merged to current
     * @param deviceId device id associated with the account to be merged
     * @param sidToMergeInto the RaveSid whose user should be used as the target to recieve the merge. Leave null
     *                       to default to the current session.
     * @param listener a listener to receive result. CANNOT be null.
     */
    public void mergeAccountWith(final String uuid, String deviceId, String sidToMergeInto, final AuthMergeListener listener) {
        try {
            // The body nests user and device under "rave", the same shape addDeepJSON gives a
            // plugin whose auth key is "rave".
            JSONObject mergeJson = new JSONObject();
            JSONObject rave = new JSONObject();
            mergeJson.put("rave", rave);

            JSONObject userJson = new JSONObject();
            userJson.put("uuid", uuid);
            rave.put("user", userJson);

            JSONObject deviceJson = new JSONObject();
            deviceJson.put("identifier", deviceId);
            rave.put("device", deviceJson);

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/merge", mergeJson, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject response, RaveException e){
                    if (e != null) {
                        listener.onComplete(null, e);
                        return;
                    }

                    try {
                        JSONObject user = response.getJSONObject("user");
                        String uuid = user.getString("uuid");
                        listener.onComplete(uuid, null);
                    } catch (JSONException exp) {
                        listener.onComplete(null, new RaveException(exp));
                    }
                }
            });
            // The sid is set after the request is built and before it is queued; with null the
            // request keeps the gateway's default session.
            if (sidToMergeInto != null) {
                request.setSid(sidToMergeInto);
            }

            getServerGateway().queueRequest(request);

        } catch (JSONException e1) {
            listener.onComplete(null, new RaveException(e1));
        }

    }

    public void registerDeviceId(String deviceId, final RaveCompletionListener listener) {
        try {
            JSONObject deviceJson = new JSONObject();
            // The device name is prefixed with "Android "; a null model yields just "Android "
            // rather than "Android null".
            deviceJson.put("device", new JSONObject().put("identifier", deviceId).put("name", "Android " + (android.os.Build.MODEL == null ? "" : android.os.Build.MODEL)));

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/device", deviceJson, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject response, RaveException e) {
                    // Error codes 205 and 449 are treated as success
                    if (e != null && ((e.getErrorCode() == 205) || (e.getErrorCode() == 449))) {
                        listener.onComplete(null);
                    } else {
                        listener.onComplete(e);
                    }
                }
            });
            getServerGateway().queueRequest(request);
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
        }
    }

    /**
     * Null listeners are skipped, and a Throwable from the listener is logged under tag rather
     * than passed back to the caller.
     */
    protected void callSafely(String tag, boolean result, String email, RaveAuthenticationManager.RaveConnectStateListener listener, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(result, email, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addDeepJSON(JSONObject destination, String key, Map<String, ?> source) throws JSONException {
        JSONObject child = new JSONObject();

        // Recursive: each nested Map becomes a nested JSONObject under its own key, and any other
        // value is put as is. An empty map still writes an empty object under key, so the key is
        // always present in destination.
        for(String childKey : source.keySet()) {
            Object val = source.get(childKey);
            if (val instanceof Map) {
                addDeepJSON(child, childKey, (Map<String, ?>)val);
            } else {
                child.put(childKey, val);
            }
        }

        destination.put(key, child);
    }
}
