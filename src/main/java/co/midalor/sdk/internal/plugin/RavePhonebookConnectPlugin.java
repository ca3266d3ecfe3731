/*
 * Treats access to the phone's contacts as a social connection whose token is a fixed marker
 * string. The marker is cached under one key once READ_CONTACTS is granted and cleared on logout.
 * Readiness and sync both depend only on whether the marker is present. A sync queries the
 * contacts provider asynchronously, turns the cursor into a list of addresses and posts it to the
 * contacts manager. The last sync date is recorded only when that post succeeds. initialize must
 * run first, because it stores the context that permission checks and queries need.
 */
package co.midalor.sdk.internal.plugin;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;

/**
 * Plugin to represent Contacts in the phone API connect
 */
public class RavePhonebookConnectPlugin extends RaveConnectPluginBase {
    private static final String TAG = "RavePhonebookConnectPlugin";
    private static final String TOKEN = "PhonebookToken";
    private static final String TOKEN_KEY = "Phonebook";

    private Context context;

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Kept for getNewToken and syncFriends, which need it for the permission check and the
        // content resolver.
        this.context = context;

        // Migrate any cached token
        if (MidaLor.getCurrentUser() != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("contacts_status", Context.MODE_PRIVATE);
            // The older cache stored one boolean per user, keyed by that user's id; a true value
            // means contacts were already connected, so the marker is written in the new form.
            if (sharedPreferences.getBoolean(MidaLor.getCurrentUser().getRaveId(), false)) {
                RaveLog.d(TAG, "Migrating token cache for Phonebook");
                cacheToken(TOKEN_KEY, TOKEN);
                // clear() wipes every entry in the old file, not just the current user's, so the
                // migration runs at most once on this device.
                sharedPreferences.edit().clear().commit();
            }
        }
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        if (!RavePermissionManager.checkPermission(context, Manifest.permission.READ_CONTACTS)) {

            // The request is shown from the SDK's current activity, and the answer arrives later
            // in the callback, so this method returns before the listener is called.
            RavePermissionManager.requestPermission(MidaLor.getManager().getCurrentActivity(), Manifest.permission.READ_CONTACTS,
                    new RavePermissionManager.PermissionRequestCallback() {
                        @Override
                        public void onRequestCompleted(String[] permissions, int[] grantResults) {
                            // An empty result array counts as a denial, just like an explicit
                            // refusal.
                            if (grantResults.length > 0
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                cacheToken(TOKEN_KEY, TOKEN);
                                callSafely(TAG, listener, null);
                            } else {
                                callSafely(TAG, listener, new RaveCanceledException(
                                        "Permission denied"));
                            }
                        }
                    });
        } else {
            cacheToken(TOKEN_KEY, TOKEN);
            callSafely(TAG, listener, null);
        }
    }

    @Override
    public void logOut() {
        // With the marker removed, getCurrentToken returns null, so readiness checks report false
        // and syncFriends stops early until getNewToken runs again.
        cacheToken(TOKEN_KEY, null);
        super.logOut();
    }

    @Override
    public String getCurrentToken(RaveConnectPlugin.RaveTokenType tokenType) {
        // tokenType is ignored; every token type gets the same cached marker.
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        String token = getCurrentToken();
        // Without a marker no contacts query is started, and the listener gets an error straight
        // away.
        if (token == null) {
            callSafely(TAG, listener, new RaveException("No token available"));
            return;
        }

        // AsyncQueryHandler is an Android Handler, so it needs a Looper on the thread that builds
        // it, and onQueryComplete is delivered on that thread.
        AsyncQueryHandler queryHandle = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                ArrayList<String> addresses = PhoneBookContactsHelper.parseContactsCursor(cursor);

                // When the phonebook yields no addresses, the sync ends as a success without
                // calling the server, and no sync date is saved.
                if (addresses.size() > 0) {
                    // send contact to server
                    postPhoneBookContacts(addresses, listener);
                } else {
                    callSafely(TAG, listener, null);
                }
            }
        };

        // The helper starts the query on this handler; the listener is called from onQueryComplete
        // or postPhoneBookContacts, not from here.
        PhoneBookContactsHelper.queryPhoneBookContacts(queryHandle);
    }

    private void postPhoneBookContacts(ArrayList<String> addresses, final RaveCompletionListener listener) {
        MidaLor.contactsManager.addPhoneBookContactsByEmail(addresses, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                // The sync date moves forward only on success, while the listener is always called
                // and gets the server's error, if any, unchanged.
                if (error == null) {
                    saveLastFriendsSyncDate();
                }
                callSafely(TAG, listener, error);
            }
        });
    }

    @Override
    public boolean getLastKnownReadiness() {
        // Readiness comes from the cached marker alone; the permission is not checked again, so a
        // permission revoked later still reads as ready.
        return getCurrentToken() != null;
    }

    @Override
    public void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener) {
        RaveLog.d(TAG, "Checking readiness of " + getDisplayName());
        // Same test as getLastKnownReadiness, reported through the listener with no error either
        // way.
        boolean isReady = getCurrentToken() != null;
        if (!isReady) {
            RaveLog.d(TAG, "Not ready - not connected");
        }

        callSafely(TAG, isReady, listener, null);
    }

    @Override
    public String getDisplayName() {
        return TOKEN_KEY;
    }

    @Override
    public String getKeyName() {
        // The display name and the key name are the same constant.
        return TOKEN_KEY;
    }

}
