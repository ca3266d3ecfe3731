/*
 * Manages the current user's app data keys by mirroring server state into a local DAO table and
 * reconciling the two. Each row carries a key string plus Selected, LastSelected, Rejected and
 * Unresolved flags; rows with no flag set represent keys that are only available.
 * fetchCurrentState is the hub: it makes sure a local key exists, reads the server's selected,
 * rejected and unresolved lists, settles any conflict with the locally selected key, rewrites the
 * local rows and reports the result. updateStatus routes that result to the single state observer
 * through notifyState, which suppresses repeated identical states. In offline mode, or on a
 * no-network error, most fetches answer from the local table instead, and every listener is
 * invoked through a callSafely overload that catches and logs anything the listener throws.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles at once: the public keys manager, the internal core interface, and a
 * current-user observer that refreshes state when the user's raveId changes.
 */
public class RaveAppDataKeysManagerImpl extends RaveCoreSupport
        implements RaveAppDataKeysManager, RaveCoreAppDataKeys, RaveUsersManager.RaveCurrentUserObserver {

    /**
     * Log tag passed to every callSafely call so that listener failures are logged under one name.
     */
    private static final String TAG = "RaveAppDataKeysManager";

    /**
     * The only receiver of state notifications; while it is null, updateStatus completes at once
     * without querying the server.
     */
    private RaveAppDataKeysStateObserver stateObserver;

    /**
     * Last selected key sent to the observer, compared in notifyState so that an unchanged state
     * is not sent twice; starts as null.
     */
    private String lastNotifiedSelectedKey;

    /**
     * Last unresolved list sent to the observer; the list reference is kept as given, not copied
     * here.
     */
    private List<String> lastNotifiedUnresolvdKeys;

    public RaveAppDataKeysManagerImpl(Context context) {
        super(context);

        // Registration happens at construction, so every instance reacts to user changes from the
        // moment it exists.
        RaveUsers.addCurrentUserObserver(this);
    }

    @Override
    public void userChanged(Collection<String> changedFields) {
        // Only a change of raveId triggers a refresh; changes to other user fields are ignored.
        // The refresh passes a null listener, so nothing waits on its completion.
        if (changedFields.contains("raveId")) {
            // user has changed , consider as different
            updateStatus(null);
        }
    }

    @Override
    public void setStateObserver(RaveAppDataKeysStateObserver observer) {
        // Passing null clears the observer; in that case the refresh below is skipped and later
        // updateStatus calls short-circuit.
        if (observer != stateObserver) {
            stateObserver = observer;
        }
        // A refresh is skipped before the SDK is initialized, since updateStatus reaches the DAO
        // and the server gateway through MidaLor.
        if (observer != null && MidaLor.isInitialized()) {
            // there might be some change in state
            updateStatus(null);
        }

    }

    /**
     * Removes every row, selected key included, so the next insureKey call finds an empty table
     * and generates a fresh random key.
     */
    public void clearCache() {
        // delete everything
        getDAO().deleteAll();
    }

    /**
     * Reads only the local LastSelected row and never touches the network; returns null when no
     * such row exists.
     */
    public String getLastSelectedKey() {
        return loadLastSelectedKey();
    }

    private void notifyState(String selectedKey, List<String> unresolved) {
        // notify only if the state differs from the last notified one
        if (!RaveUtils.equals(selectedKey, lastNotifiedSelectedKey) || !RaveUtils
                .equals(unresolved, lastNotifiedUnresolvdKeys)) {
            lastNotifiedSelectedKey = selectedKey;
            lastNotifiedUnresolvdKeys = unresolved;

            stateObserver.appDataKeyStateChanged(selectedKey, unresolved);
        }
    }

    /**
     * Refreshes state from fetchCurrentState, then notifies the observer. On a non-network server
     * error, the key and unresolved list arrive as null, so the observer may be told of a null
     * state.
     */
    public void updateStatus(final RaveCompletionListener listener) {
        if (stateObserver == null) {
            // no state needed to proceed
            callSafely(TAG, listener, null);
            return;
        }

        // fetch state and notify
        fetchCurrentState(new RaveAppDataKeysStateListener() {
            @Override
            public void onComplete(String key, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException error) {
                // The caller's listener is completed before the observer is notified, so that
                // listener sees the result before the observer does.
                callSafely(TAG, listener, error);

                // notify of state if it has changed
                notifyState(key, unresolvedKeys);
            }
        });
    }

    /**
     * Generates a key only when the local table holds no rows at all; any row, even a rejected or
     * available-only one, prevents generation. A random UUID such as the 36-character dashed form
     * is reduced to 32 hex characters by removing its four dashes.
     */
    private void insureKey() {
        List<String> allKeys = loadAllAvailableKeys();
        if (allKeys.isEmpty() && loadSelectedKey() == null) {
            String keyGen = UUID.randomUUID().toString().replace("-", "");
            saveSelectedKey(keyGen);
        }
    }

    /**
     * Reconciles the locally selected key with the server's save-key state and stores the outcome
     * locally. The listener receives the selected, rejected and unresolved keys, or an error with
     * null lists.
     */
    public void fetchCurrentState(final RaveAppDataKeysStateListener listener) {
        // make sure there is an selected key
        insureKey();
        // Offline answers use the LastSelected row, not the Selected row that the network-failure
        // path below uses.
        if (MidaLor.isOfflineMode()) {
            // offline mode return currently selected
            callSafely(TAG, listener, loadLastSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONGETRequest("/me/application/save_keys", null,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                if (error != null) {
                                    // A no-network failure is reported as success built from local
                                    // rows, so callers of this method never see a
                                    // RaveNoNetworkException from it.
                                    if (error instanceof RaveNoNetworkException) {
                                        // we found network issue, we will fallback to defaults
                                        callSafely(TAG, listener, loadSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
                                    } else {
                                        callSafely(TAG, listener, null, null, null, error);
                                    }
                                    return;
                                }

                                try {
                                    String selectedKey = null;
                                    // The isNull check maps both a missing field and a JSON null
                                    // to a Java null instead of reading a null value as a string.
                                    if (!json.isNull("selected")) {
                                        selectedKey = json.getString("selected");
                                    }
                                    // A missing rejected or unresolved array throws JSONException,
                                    // which ends in the catch below with every result null.
                                    ArrayList<String> rejected = toStringArrayList(json.getJSONArray("rejected"));
                                    ArrayList<String> unresolved = toStringArrayList(json.getJSONArray("unresolved"));

                                    // The locally selected key, which may be the random key
                                    // generated by insureKey; every branch below compares the
                                    // server's answer against it.
                                    final String keepTryingKey = loadSelectedKey();
                                    // With no local selection (for example after a user change
                                    // cleared the rows), the server's view is adopted as is.
                                    if (keepTryingKey == null) {
                                        // local keys not set , lets put up what we are getting from server
                                        saveAllUsedKeys(selectedKey, rejected, unresolved);
                                        callSafely(TAG, listener, selectedKey, rejected, unresolved, null);
                                    } else if (selectedKey == null) {
                                        // nothing selected from server
                                        if (unresolved.contains(keepTryingKey)) {
                                            // local key is unresolved, keep it unselected
                                            saveAllUsedKeys(null, rejected, unresolved);
                                            callSafely(TAG, listener, null, rejected, unresolved, null);
                                        } else if (rejected.contains(keepTryingKey)) {
                                            // we are trying to set a rejected key , change it to select again
                                            selectKey(keepTryingKey, null);
                                            // Removing the key from the rejected list keeps it
                                            // from being stored as both selected and rejected.
                                            rejected.remove(keepTryingKey);
                                            saveAllUsedKeys(keepTryingKey, rejected, unresolved);
                                            callSafely(TAG, listener, null, rejected, unresolved, null);
                                        } else {
                                            // key unknown to the server, create it and then select it
                                            createKey(keepTryingKey, new RaveCompletionListener() {
                                                @Override
                                                public void onComplete(RaveException error) {
                                                    selectKey(keepTryingKey, null);
                                                }
                                            });

                                            // The local save and the listener call do not wait for
                                            // the create and select requests; the key is stored as
                                            // selected right away.
                                            saveAllUsedKeys(keepTryingKey, rejected, unresolved);
                                            callSafely(TAG, listener, null, rejected, unresolved, null);
                                        }
                                    } else if (keepTryingKey.equals(selectedKey)) {
                                        // same key, save locally
                                        saveAllUsedKeys(selectedKey, rejected, unresolved);
                                        callSafely(TAG, listener, selectedKey, rejected, unresolved, null);
                                    } else {
                                        // local and server keys differ, mark both as unresolved
                                        unresolved.add(keepTryingKey);
                                        unresolved.add(selectedKey);
                                        // A null listener means the outcome of the unresolve
                                        // request is not observed here.
                                        unresolveKeys(null, unresolved);

                                        // save temporary none selected
                                        saveAllUsedKeys(null, rejected, unresolved);
                                        callSafely(TAG, listener, null, rejected, unresolved, null);
                                    }
                                } catch (JSONException e) {
                                    // this should not happen
                                    callSafely(TAG, listener, null, null, null, new RaveException(e));
                                }
                            }
                        });

        // The request only runs once queued; the response handler above runs later, when the
        // gateway delivers the answer.
        getServerGateway().queueRequest(request);
    }

    /**
     * Returns only the unresolved keys; offline, it reads the local Unresolved rows without
     * calling fetchCurrentState.
     */
    public void fetchUnresolved(final AppDataKeyListListener listener) {
        if (MidaLor.isOfflineMode()) {
            // offline mode return locally
            callSafely(TAG, listener, loadUnresolvedKeys(), null);
            return;
        }

        fetchCurrentState(new RaveAppDataKeysStateListener() {
            @Override
            public void onComplete(String selectedUUID, List<String> rejectedUUIDs, List<String> unresolvedUUIDs,
                    RaveException error) {
                if (error instanceof RaveNoNetworkException) {
                    // we found network issue , fallback to local
                    callSafely(TAG, listener, loadUnresolvedKeys(), null);
                    return;
                }

                // On a server error the unresolved list is null and the error is passed through.
                callSafely(TAG, listener, unresolvedUUIDs, error);
            }
        });
    }

    /**
     * Returns the selected key, guaranteeing first through insureKey that a local key exists.
     */
    public void fetchSelected(final AppDataKeyListener listener) {
        insureKey();

        if (MidaLor.isOfflineMode()) {
            // offline mode return locally
            callSafely(TAG, listener, loadLastSelectedKey(), null);
            return;
        }

        fetchCurrentState(new RaveAppDataKeysStateListener() {
            @Override
            public void onComplete(String selectedUUID, List<String> rejectedUUIDs, List<String> unresolvedUUIDs,
                    RaveException error) {
                if (error instanceof RaveNoNetworkException) {
                    // we found network issue, we will fallback to defaults
                    callSafely(TAG, listener, loadSelectedKey(), null);
                    return;
                }

                callSafely(TAG, listener, selectedUUID, error);
            }
        });
    }

    /**
     * Fetches every key the server lists as available and caches it locally, falling back to all
     * local rows when offline or when the network is down.
     */
    public void fetchAvailable(final AppDataKeyListListener listener) {
        // make sure there is a selected key
        insureKey();
        if (MidaLor.isOfflineMode()) {
            // offline mode returns current available
            callSafely(TAG, listener, loadAllAvailableKeys(), null);
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONGETRequest("/me/application/save_keys/available", null,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            public void onResponse(JSONObject json, RaveException error) {
                                if (error != null) {
                                    if (error instanceof RaveNoNetworkException) {
                                        // network issue, fall back to local
                                        callSafely(TAG, listener, loadAllAvailableKeys(), null);
                                    } else {
                                        callSafely(TAG, listener, null, error);
                                    }
                                    return;
                                }

                                try {
                                    // The server's key list is read from the uuids array; a
                                    // missing array ends in the catch below.
                                    ArrayList<String> returned = toStringArrayList(json.getJSONArray("uuids"));

                                    // cache the result locally
                                    saveAllAvailableKeys(returned);

                                    callSafely(TAG, listener, returned, null);
                                } catch (JSONException e) {
                                    // this should not happen
                                    callSafely(TAG, listener, null, new RaveException(e));
                                }
                            }
                        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Posts a new key to the server. Each validation helper receives the listener, and on failure
     * the method returns without queuing a request.
     */
    private void createKey(String key, final RaveCompletionListener listener) {
        if (!validateNotNull("key", key, listener)) {
            return;
        }
        if (!validateRaveId("key", key, listener)) {
            return;
        }

        // The body is just {"uuid": key}; the server-side default for selection is not set here.
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", key);
        } catch (JSONException e) {
            // should never reach here
            callSafely(TAG, listener, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONPOSTRequest("/me/application/save_keys", json,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                callSafely(TAG, listener, error);
                            }
                        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Marks a key as selected on the server with a PUT carrying {"selected": true} to the key's
     * own path.
     */
    public void selectKey(final String key, final RaveCompletionListener listener) {
        if (!validateNotNull("key", key, listener)) {
            return;
        }
        if (!validateRaveId("key", key, listener)) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("selected", true);
        } catch (JSONException e) {
            // should never reach here
            callSafely(TAG, listener, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONPUTRequest(String.format("/me/application/save_keys/%s", key), json,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                // The local table changes only on success, so a failed request
                                // leaves the previous local selection in place.
                                if (error == null) {
                                    // save this key as selected
                                    saveSelectedKey(key);
                                }
                                callSafely(TAG, listener, error);
                            }
                        });
        getServerGateway().queueRequest(request);
    }


    /**
     * Deletes a key on the server; the local rows for that key are removed only after the server
     * accepts the deletion.
     */
    public void deactivateKey(final String key, final RaveCompletionListener listener) {
        if (!validateNotNull("key", key, listener)) {
            return;
        }
        if (!validateRaveId("key", key, listener)) {
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONDELETERequest(String.format("/me/application/save_keys/%s", key), null,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                if (error == null) {
                                    // delete this key locally
                                    deleteKey(key);
                                }
                                callSafely(TAG, listener, error);
                            }
                        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Asks the server to flag the given keys as unresolved. A null or empty list returns without
     * queuing anything and without calling the listener.
     */
    public void unresolveKeys(final RaveCompletionListener listener, List<String> keys) {
        if (keys == null || keys.size() < 1) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // The keys are sent as the app_data_keys array, in list order.
            json.put("app_data_keys", new JSONArray(keys));
        } catch (JSONException e) {
            // should never reach here
            callSafely(TAG, listener, new RaveException(e));
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONPUTRequest("/me/application/save_keys/unresolve", json,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                callSafely(TAG, listener, error);
                            }
                        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Looks up another user's save key by raveId and returns the uuid field of the response.
     */
    @Override
    public void fetchUserKey(final String raveId, final AppDataKeyListener listener) {
        if (!validateNotNull("raveId", raveId, listener)) {
            return;
        }
        if (!validateRaveId("raveId", raveId, listener)) {
            return;
        }

        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                .createJSONGETRequest(String.format("/users/%s/save_key", raveId), null,
                        new RaveServerGateway.RaveServerJSONResponseHandler() {
                            @Override
                            public void onResponse(JSONObject json, RaveException error) {
                                if (error != null) {
                                    // On error the listener gets a null key along with the error.
                                    callSafely(TAG, listener, null, error);
                                    return;
                                }

                                try {
                                    // The error is null at this point, so a successful lookup
                                    // always reports no error; a missing uuid field is caught
                                    // below.
                                    callSafely(TAG, listener, json.getString("uuid"), error);
                                } catch (Exception e) {
                                    // exception , should never happen
                                    callSafely(TAG, listener, null, new RaveException(e));
                                }
                            }
                        });
        getServerGateway().queueRequest(request);
    }

    /**
     * Fetches the save key for each given user in one POST. Only a null list is rejected; an empty
     * list is still sent.
     */
    public void fetchUserKeySet(List<String> raveIds, final AppDataKeySetListener listener) {
        if (!validateNotNull("raveIds", raveIds, listener)) {
            return;
        }

        // pack the request
        JSONObject body = new JSONObject();
        JSONArray idsJson = new JSONArray();
        for (String item : raveIds) {
            idsJson.put(item);
        }

        try {
            // fetch from server, even if the list is empty
            body.put("user_uuids", idsJson);

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway()
                    .createJSONPOSTRequest("/application/users/save_keys", body,
                            new RaveServerGateway.RaveServerJSONResponseHandler() {
                                @Override
                                public void onResponse(JSONObject json, RaveException error) {
                                    if (error != null) {
                                        callSafely(TAG, listener, null, error);
                                        return;
                                    }

                                    try {
                                        List<RaveAppDataKeyUserPair> returned = new ArrayList<>();
                                        // Each entry must hold user_uuid and app_data_key_uuid. A
                                        // missing field in any entry discards the whole result and
                                        // reports an error instead.
                                        JSONArray keySets = json.getJSONArray("key_sets");
                                        for (int index = 0; index < keySets.length(); index++) {
                                            JSONObject pairJson = keySets.getJSONObject(index);

                                            RaveAppDataKeyUserPair rdkp = new RaveAppDataKeyUserPair(pairJson.getString("user_uuid"),
                                                    pairJson.getString("app_data_key_uuid"));

                                            returned.add(rdkp);
                                        }

                                        callSafely(TAG, listener, returned, error);
                                    } catch (Exception e) {
                                        // exception , should never happen
                                        callSafely(TAG, listener, null, new RaveException(e));
                                    }
                                }
                            });
            // Queuing sits inside the try, but only body.put above can throw a JSONException here.
            getServerGateway().queueRequest(request);
        } catch (JSONException e) {
            // this should not happen
            callSafely(TAG, listener, null, new RaveException(e));
        }
    }

    /**
     * Collects the raveId of every contact from the contacts manager and delegates to
     * fetchUserKeySet; with no contacts, an empty list is still sent.
     */
    public void fetchUserKeySetForContacts(AppDataKeySetListener listener) {
        List<String> ids = new ArrayList<>();
        for (RaveContact item : MidaLor.contactsManager.getAll()) {
            ids.add(item.getUser().getRaveId());
        }

        fetchUserKeySet(ids, listener);
    }

    /**
     * Each callSafely overload ignores a null listener and catches any Throwable the listener
     * throws, logging it so the failure does not escape into the response handler or the caller.
     */
    protected void callSafely(String tag, AppDataKeySetListener listener, List<RaveAppDataKeyUserPair> result,
            RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(result, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Overload for state listeners that carries the selected key, the rejected list, the
     * unresolved list and an error together.
     */
    private void callSafely(String tag, RaveAppDataKeysStateListener listener, String selected, List<String> rejected,
            List<String> unresolved, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(selected, rejected, unresolved, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Overload for listeners that receive a list of keys plus an error.
     */
    private void callSafely(String tag, AppDataKeyListListener listener, List<String> keys, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(keys, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Overload for listeners that receive a single key plus an error.
     */
    protected void callSafely(String tag, AppDataKeyListener listener, String result, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(result, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Converts each element with getString, preserving order; an empty array yields an empty list,
     * and a failing element throws a JSONException to the caller.
     */
    protected ArrayList<String> toStringArrayList(JSONArray array)
            throws JSONException {

        ArrayList<String> result = new ArrayList<String>();
        for (int index = 0; index < array.length(); index++) {
            result.add(array.getString(index));
        }
        return result;

    }

    // app data key manager
    private AppDataKeyDao getDAO() {
        return MidaLor.getManager().getMediator().getDaoSession().getAppDataKeyDao();
    }

    /**
     * Replaces all state rows with the given selection. Rows flagged selected, rejected or
     * unresolved are deleted, along with any row whose key appears in the new lists; the new rows
     * are then inserted. Example: selected "k1", rejected ["k2"] leaves one row for k1 (Selected
     * and LastSelected) and one row for k2 (Rejected), with any old plain rows for k1 or k2 gone.
     */
    private void saveAllUsedKeys(String selected, List<String> rejected, List<String> unresolved) {
        // clean up
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).buildDelete()
                .executeDeleteWithoutDetachingEntities();

        // clear all the keys, if exists
        ArrayList<String> keys = new ArrayList<>();
        keys.add(selected);
        keys.addAll(rejected);
        keys.addAll(unresolved);
        // Deleting by key also removes available-only rows for these keys, so each key is
        // re-inserted just once below with its new flag.
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.in(keys)).buildDelete()
                .executeDeleteWithoutDetachingEntities();

        // selected key, if selected not null
        if (selected != null) {
            // clear last select state
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            // save newly saved as last selected
            AppDataKey saved = new AppDataKey();
            saved.setKey(selected);
            saved.setSelected(true);
            saved.setLastSelected(true);
            getDAO().insert(saved);
        }

        // save rejected keys
        if (rejected != null) {
            for (String item : rejected) {
                AppDataKey saved = new AppDataKey();
                saved.setKey(item);
                saved.setRejected(true);
                getDAO().insert(saved);
            }
        }

        // save unresolved keys
        if (unresolved != null) {
            for (String item : unresolved) {
                AppDataKey saved = new AppDataKey();
                saved.setKey(item);
                saved.setUnresolved(true);
                getDAO().insert(saved);
            }
        }
    }

    /**
     * Makes the local table match the server's available list. Any row whose key is absent is
     * deleted, whatever its flags, while rows for keys already present keep their flags. Example:
     * local a (selected) and b, server returns [a, c] gives b deleted, a still selected, and c
     * inserted with no flags.
     */
    private void saveAllAvailableKeys(ArrayList<String> keys) {
        if (keys != null) {
            // remove keys that are no longer available
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(keys)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            // insert the unknowns
            List<AppDataKey> allKeys = getDAO().queryBuilder().build().list();
            // Existing keys are gathered into a set so that each returned key is checked in
            // constant time and inserted only if it is new.
            HashSet<String> existings = new HashSet<>();
            for (AppDataKey item : allKeys) {
                existings.add(item.getKey());
            }
            for (String item : keys) {
                if (!existings.contains(item)) {
                    AppDataKey saved = new AppDataKey();
                    saved.setKey(item);
                    getDAO().insert(saved);
                }
            }
        }
    }

    /**
     * Records a key as the only selected one. Rows for the key are deleted, earlier Selected or
     * LastSelected rows are unflagged and written back, and a fresh row is inserted. A null key
     * leaves the table untouched.
     */
    private void saveSelectedKey(String key) {
        if (key != null) {
            // delete any instances of key
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            List<AppDataKey> previousSelected = getDAO().queryBuilder()
                    .whereOr(AppDataKeyDao.Properties.Selected.eq(true),
                            AppDataKeyDao.Properties.LastSelected.eq(true)).build().list();

            if (previousSelected != null) {
                for (AppDataKey item : previousSelected) {
                    // Previous rows are unflagged and written back, so only the new key stays
                    // Selected (and LastSelected when it is non-empty) in the store.
                    item.setSelected(false);
                    // With an empty key, earlier rows keep their LastSelected flag, so
                    // loadLastSelectedKey still returns the previous non-empty key.
                    if (key.length() > 0) {
                        item.setLastSelected(false);
                    }
                    getDAO().update(item);
                }
            }

            AppDataKey saved = new AppDataKey();
            saved.setKey(key);
            saved.setSelected(true);
            
            if(saved.getKey().length() > 0) {
	            // only a non-empty key becomes last selected
	            saved.setLastSelected(true);
            }
            
            getDAO().insert(saved);
        }
    }

    /**
     * Removes every row for the key, whichever flags it carries; a null key does nothing.
     */
    private void deleteKey(String key) {
        if (key != null) {
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Returns the key of the first Selected row, or null when none exists; limit(1) reads at most
     * one row.
     */
    private String loadSelectedKey() {
        List<AppDataKey> selected = getDAO().queryBuilder()
                .where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).build()
                .list();
        if (selected != null && selected.size() > 0) {
            return selected.get(0).getKey();
        }

        // nothing found
        return null;
    }

    /**
     * Same lookup as loadSelectedKey, but on the LastSelected flag.
     */
    private String loadLastSelectedKey() {
        List<AppDataKey> selected = getDAO().queryBuilder()
                .where(AppDataKeyDao.Properties.LastSelected.eq(true)).limit(1).build()
                .list();
        if (selected != null && selected.size() > 0) {
            return selected.get(0).getKey();
        }

        // nothing found
        return null;
    }

    /**
     * Always returns a list, empty when no Rejected rows exist, so callers can pass it on without
     * a null check.
     */
    private ArrayList<String> loadRejectedKeys() {
        List<AppDataKey> rejected = getDAO().queryBuilder()
                .where(AppDataKeyDao.Properties.Rejected.eq(true)).build()
                .list();
        ArrayList<String> result = new ArrayList<>();
        if (rejected != null && rejected.size() > 0) {
            for (AppDataKey item : rejected) {
                result.add(item.getKey());
            }
        }

        return result;
    }

    /**
     * Always returns a list, empty when no Unresolved rows exist.
     */
    private ArrayList<String> loadUnresolvedKeys() {
        List<AppDataKey> unresolved = getDAO().queryBuilder()
                .where(AppDataKeyDao.Properties.Unresolved.eq(true)).build()
                .list();
        ArrayList<String> result = new ArrayList<>();
        if (unresolved != null && unresolved.size() > 0) {
            for (AppDataKey item : unresolved) {
                result.add(item.getKey());
            }
        }

        return result;
    }

    /**
     * Reads every row regardless of flags, so selected, rejected and unresolved keys are included,
     * and a key stored in several rows appears once per row.
     */
    private ArrayList<String> loadAllAvailableKeys() {
        List<AppDataKey> keys = getDAO().queryBuilder()
                .build().list();
        ArrayList<String> result = new ArrayList<>();
        if (keys != null && keys.size() > 0) {
            for (AppDataKey item : keys) {
                result.add(item.getKey());
            }
        }

        return result;
    }
}
