/*
 * Implements the SDK's contact operations. Read methods take contacts or friends from the
 * me-manager's local cache and wrap each one in a RaveContactImpl. Update methods set the
 * me-manager's operation callback just before they issue the matching request. Most updates first
 * run friend sync for every connect plugin, one plugin at a time. tryFriendsSync decides for each
 * plugin whether to sync, using its token, its sync state, the settings, the live-contacts
 * decorator and the time since its last sync. External contacts can be fetched from one ready
 * plugin or from all of them, merged, and then filtered against the friends who use this
 * application.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RaveContactsManagerImpl extends RaveCoreSupport implements RaveContactsManager, RaveCoreContacts {

    protected final static String TAG = RaveContactsManagerImpl.class.getName();

    private int pluginReturnFromSyncCheckCount;
    /**
     * Set through setLiveContactsDecorator. While it is null, the "Facebook" plugin falls back to
     * the same date-based sync check as every other plugin.
     */
    private RaveLiveContactsDecorator liveContactsDecorator;

    public RaveContactsManagerImpl(Context context) {
        super(context);
    }

    @Override
    public RaveContact getContactByRaveId(String raveId) {
        assertInitialized();
        // Reads only the local cache and makes no network request, so the result reflects the last
        // completed refresh.
        return MidaLor.getManager().getMeManager().getCache().getContactByRaveId(raveId);
    }

    @Override
    public List<RaveContact> getAll() {
        assertInitialized();
        // getRaveContacts turns a null or empty cache result into an empty list, so callers never
        // receive null.
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache().loadContacts());
    }

    @Override
    public void updateAll(final RaveCompletionListener listener) {
        assertInitialized();

        // The contacts request is only issued after the sequential friend sync has passed through
        // every plugin. tryFriendsSyncAll always finishes with a null error, so the error
        // parameter below carries nothing.
        tryFriendsSyncAll(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                // If the ThirdPartySource setting has a value, contacts are requested for that
                // source; otherwise the request without a source is used.
                String contactsSource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
                // The callback is set before the request is issued, so the request's completion
                // reaches this caller's listener.
                MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
                if (contactsSource != null) {
                    MidaLor.getManager().getMeManager().getContacts(contactsSource);
                } else {
                    MidaLor.getManager().getMeManager().getContacts();
                }
            }
        });

    }

    @Override
    public List<RaveContact> getAllUsingApplication(String applicationId) {
        assertInitialized();
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache().loadFriends(applicationId));
    }

    @Override
    public void updateAllUsingApplication(final String applicationId, final RaveCompletionListener listener) {
        assertInitialized();

        tryFriendsSyncAll(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
                MidaLor.getManager().getMeManager().getFriendsForApplication(applicationId);
            }
        });

    }

    @Override
    public List<RaveContact> getAllUsingThisApplication() {
        assertInitialized();
        // The friends list is keyed by the configured ApplicationID setting, the same key that
        // updateAllUsingThisApplication refreshes.
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache().loadFriends(RaveSettings.get(RaveSettings.General.ApplicationID)));
    }

    @Override
    public void updateAllUsingThisApplication(final RaveCompletionListener listener) {
        assertInitialized();

        tryFriendsSyncAll(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
                MidaLor.getManager().getMeManager().getFriendsForApplication(RaveSettings.get(RaveSettings.General.ApplicationID));
            }
        });

    }

    @Override
    public List<RaveContact> getFacebook() {
        assertInitialized();

        // Facebook contacts come from their own cached list of FacebookContact objects, not from
        // the general contacts list.
        List<FacebookContact> contacts = MidaLor.getManager().getMeManager().getCache().loadFacebookContacts();
        ArrayList<RaveContact> result = new ArrayList<RaveContact>();

        if (contacts != null && !contacts.isEmpty()) {
            for (FacebookContact facebookContact : contacts) {
                result.add(new RaveContactImpl(facebookContact));
            }
        }

        return result;
    }

    @Override
    public void updateFacebook(RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getFacebookContacts();
    }

    /**
     * Keeps the cache order, one RaveContactImpl for each entry, and returns a new empty list for
     * null or empty input.
     */
    private static List<RaveContact> getRaveContacts(List<Contact> contacts) {
        ArrayList<RaveContact> result = new ArrayList<RaveContact>();

        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                result.add(new RaveContactImpl(contact));
            }
        }

        return result;
    }

    @Override
    public void addContactsByUsername(List<String> usernames, RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        // Usernames are posted under the USERNAMES field with source GG; phone-book emails below
        // use the CONTACTS source and the EMAILS field.
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.GG, ContactsPostField.USERNAMES, usernames);
    }

    @Override
    public void addPhoneBookContactsByEmail(List<String> emails, RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.CONTACTS, ContactsPostField.EMAILS, emails);
    }

    @Override
    public void deleteContact(String raveId, RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().deleteContact(raveId);
    }

    @Override
    public void fetchExternalFrom(final String provider, final RaveContactsFilter filter, final RaveContactsListener listener) {
        assertInitialized();

        // The lookup returns null for an unknown provider. Readiness is the plugin's last known
        // value and is not checked again here.
        final RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(provider);

        // Unlike fetchExternalFromAll, this does not check supportsExternalContacts. A missing or
        // not-ready plugin fails at once without fetching anything.
        if (connectPlugin != null && connectPlugin.getLastKnownReadiness()) {

            connectPlugin.fetchExternalContacts(new RaveContactsListener() {

                @Override
                public void onComplete(List<RaveContact> contacts, RaveException error) {
                    // On error the filter is skipped and the listener receives null contacts
                    // together with the error.
                    if (error != null) {
                        callSafely(TAG, listener, null, error);
                    } else {
                        filterContactsAndCallback(filter, contacts, listener);
                    }
                }
            });
        } else {
            callSafely(TAG, listener, null, new RaveException("Provider [" + provider + "] not available"));
        }
    }

    @Override
    public void fetchExternalFromAll(final RaveContactsFilter filter, final RaveContactsListener listener) {
        assertInitialized();

        // Maps each plugin key to whether that plugin has finished. Every key is first set to
        // false, before any fetch starts, so an early callback cannot see a partial map as
        // complete. The map also serves as the lock that guards combinedContacts.
        final HashMap<String, Boolean> callbackStatus = new HashMap<String, Boolean>();

        // The double cast through the raw Collection type lets the plugin collection be iterated
        // as RaveConnectPlugin.
        for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            callbackStatus.put(plugin.getKeyName(), false);
        }

        final List<RaveContact> combinedContacts = new ArrayList<RaveContact>();

        for (final RaveConnectPlugin connectPlugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            // A plugin that is not ready, or does not support external contacts, is marked
            // finished immediately and is not fetched.
            if (connectPlugin.getLastKnownReadiness() && connectPlugin.supportsExternalContacts()) {
                connectPlugin.fetchExternalContacts(new RaveContactsListener() {

                    @Override
                    public void onComplete(List<RaveContact> contacts, RaveException error) {
                        // Fetch callbacks may overlap with each other and with the loop, so the
                        // merge and the completeness check run under the same lock.
                        synchronized (callbackStatus) {
                            // A plugin that fails adds nothing to the merged list, and its error
                            // is not passed on to the listener.
                            if (contacts != null) {
                                combinedContacts.addAll(contacts);
                            }
                            callbackStatus.put(connectPlugin.getKeyName(), true);

                            // For example, with plugins A, B and C where B is skipped, whichever
                            // of A and C finishes last finds every value true and triggers the
                            // filter and callback.
                            for (String key : callbackStatus.keySet()) {
                                if (callbackStatus.get(key).equals(false)) {
                                    // at least one callback has not yet fired
                                    return;
                                }
                            }

                            filterContactsAndCallback(filter, combinedContacts, listener);
                        }
                    }
                });
            } else {
                // Because skipped plugins are marked inside the loop, the last skipped plugin can
                // be the one that completes the set after every fetch has already returned.
                synchronized (callbackStatus) {
                    callbackStatus.put(connectPlugin.getKeyName(), true);
                    boolean allSynced = true;

                    for (String key : callbackStatus.keySet()) {
                        if (callbackStatus.get(key).equals(false)) {
                            allSynced = false;
                        }
                    }

                    if (allSynced) {
                        filterContactsAndCallback(filter, combinedContacts, listener);
                    }

                }
            }
        }
    }

    @Override
    public void inviteToAppVia(String provider, List<RaveContact> contacts, String message, final RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.sharingManager.shareVia(provider, contacts, "", message, new RaveSharingManager.RaveShareRequestsListener() {

            @Override
            public void onComplete(List<RaveSharingManager.RaveShareRequest> shareRequests, RaveException error) {
                // The share requests are dropped; only the error reaches the caller.
                listener.onComplete(error);
            }
        });

    }

    @Override
    public void startFriendSyncFor(final String pluginKeyName, final RaveCompletionListener listener) {
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);

        // The progress indicator is dismissed on both the success path and the failure path below.
        MidaLor.getProgress().show("Connecting with " + plugin.getDisplayName() + "...", null);

        ((RaveCoreAuthentication) MidaLor.authenticationManager).acquireToken(plugin, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                if (error == null) {
                    // Friend sync is enabled only after a token has been acquired. Passing
                    // ignoreSettings=true then forces a sync, skipping the decorator and date
                    // checks, although isFriendSyncEnabled must still be true.
                    plugin.setFriendsSyncEnabled(true);

                    tryFriendsSync(pluginKeyName, true, new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException error) {
                            MidaLor.getProgress().dismiss();

                            if (listener != null) {
                                listener.onComplete(error);
                            }
                        }
                    });
                } else {
                    MidaLor.getProgress().dismiss();
                    callSafely(TAG, listener, error);
                }
            }
        });
    }

    @Override
    public void stopFriendSyncFor(String pluginKeyName) {
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
        // Sets only the plugin's state; isFriendSyncEnabled then returns false for it because its
        // state is DISABLED.
        plugin.setFriendsSyncEnabled(false);
    }

    @Override
    public void tryFriendsSync(String pluginName, boolean ignoreSettings, final RaveCompletionListener listener) {
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginName);

        // A missing plugin is reported as an error. A plugin with sync disabled completes with a
        // null error and no sync.
        if (plugin == null) {
            callSafely(TAG, listener, new RaveException("No plugin for " + pluginName));
        } else if (isFriendSyncEnabled(pluginName)) {
            // From here on ignoreSettings is reused as the "should sync" flag: true means call
            // syncFriends, false means complete without syncing.
            boolean checkShouldSync = !ignoreSettings;

            if (checkShouldSync) {
                // Only the plugin whose key is exactly "Facebook" asks the decorator, and only
                // when a decorator is set. Every other case uses the date check.
                if (pluginName.equals("Facebook") && liveContactsDecorator != null) {
                    liveContactsDecorator.checkNeedsSync(new RaveLiveContactsDecorator.NeedsSyncCallback() {

                        @Override
                        public void needsSync(boolean needed) {
                            if (needed) {
                                plugin.syncFriends(listener);
                            } else {
                                callSafely(TAG, listener, null);
                            }
                        }
                    });
                    //NB: Need to return to avoid the subsequent callSafely in this method.
                    return;
                } else {
                    ignoreSettings = checkShouldSyncContactsByDate(plugin);
                }
            }

            if (ignoreSettings) {
                plugin.syncFriends(listener);
            } else {
                callSafely(TAG, listener, null);
            }
        } else {
            callSafely(TAG, listener, null);
        }
    }

    /**
     * Returns true when the plugin has never synced, or when more than ContactsUpdateInterval
     * seconds have passed since its last sync. For example, with a 60 interval, a last
     * sync 61000 ms ago returns true and one 60000 ms ago returns false.
     */
    private boolean checkShouldSyncContactsByDate(RaveConnectPlugin plugin) {
        Date lastSync = plugin.getLastFriendsSyncDate();

        if (lastSync == null) {
            return true;
        } else {
            long currentDate = new Date().getTime();
            // ContactsUpdateInterval is read in seconds and multiplied by 1000 in int arithmetic;
            // for example, 300 becomes 300000 ms.
            int syncIntervalMillis = RaveSettings.getAsInteger(RaveSettings.General.ContactsUpdateInterval) * 1000;
            long timeDiff = currentDate - lastSync.getTime();
            // The comparison is strict, so a time difference exactly equal to the interval does
            // not trigger a sync.
            return timeDiff > syncIntervalMillis;
        }
    }

    /**
     * Syncs the plugins strictly one after another. Each plugin's tryFriendsSync starts only after
     * the previous plugin's callback, and the errors of individual plugins are ignored.
     */
    private void tryFriendsSyncAll(final RaveCompletionListener listener) {
        final Iterator<RaveConnectPlugin> iter = (Iterator<RaveConnectPlugin>) MidaLor.authenticationManager.getConnectPlugins().iterator();

        attemptFriendsSyncNextOrDone(iter, listener);
    }

    private void attemptFriendsSyncNextOrDone(final Iterator<RaveConnectPlugin> iter, final RaveCompletionListener listener) {
        // When the iterator is exhausted, including when there are no plugins at all, the listener
        // is completed at once with a null error.
        if (iter.hasNext()) {
            tryFriendsSyncIterator(iter, listener);
        } else {
            listener.onComplete(null);
        }
    }

    private void tryFriendsSyncIterator(final Iterator<RaveConnectPlugin> pluginIterator, final RaveCompletionListener listener) {
        // The iterator is advanced here, and only once per step. The callback then re-enters
        // attemptFriendsSyncNextOrDone to move to the next plugin.
        tryFriendsSync(pluginIterator.next().getKeyName(), false, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                attemptFriendsSyncNextOrDone(pluginIterator, listener);
            }
        });
    }

    @Override
    public boolean isFriendSyncEnabled(String pluginName) {
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginName);

        // A plugin that is missing, or has no current token, never syncs, whatever its state.
        if (plugin == null) {
            return false;
        } else if (plugin.getCurrentToken() == null) {
            return false;
        } else {
            RaveConnectPlugin.RaveFriendsSyncState state = plugin.getFriendsSyncState();

            // In the ENABLED state, sync is allowed whenever no user is authenticated; otherwise
            // the plugin must be ready.
            if (state == RaveConnectPlugin.RaveFriendsSyncState.ENABLED) {
                return !MidaLor.isAuthenticated() || plugin.getLastKnownReadiness();
            } else if (state == RaveConnectPlugin.RaveFriendsSyncState.DISABLED) {
                return false;
            } else {
                // Any state other than ENABLED or DISABLED defers to the AutoSyncFriends setting.
                // For example, if that list contains "Facebook" and the Facebook plugin is ready,
                // the result is true; an unset list gives false.
                List<String> syncFriendsList = RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends);
                boolean inAutoSyncFriendsList = syncFriendsList != null && syncFriendsList.contains(pluginName);

                return plugin.getLastKnownReadiness() && inAutoSyncFriendsList;
            }
        }
    }

    private void filterContactsAndCallback(final RaveContactsFilter filter, final List<RaveContact> combinedContacts, final RaveContactsListener listener) {
        // Any filter other than INCLUDE_ALL first refreshes this application's friends, which also
        // runs friend sync for every plugin, and only then filters.
        if (filter != RaveContactsFilter.INCLUDE_ALL) {
            updateAllUsingThisApplication(new RaveCompletionListener() {

                @Override
                public void onComplete(RaveException error) {
                    // If the refresh fails, the listener receives null contacts and the error, and
                    // the contacts that were already fetched are discarded.
                    if (error != null) {
                        callSafely(TAG, listener, null, error);
                    } else {
                        List<RaveContact> usingApp = getAllUsingThisApplication();
                        List<RaveContact> filtered = new ArrayList<RaveContact>();

                        // EXCLUDE_USING_APP keeps the contacts that match no friend using this
                        // application. Any other non-INCLUDE_ALL filter keeps only the contacts
                        // that do match.
                        for (RaveContact entry : combinedContacts) {
                            boolean isUsingApp = isContactOfAny(usingApp, entry);

                            if (filter == RaveContactsFilter.EXCLUDE_USING_APP) {
                                if (!isUsingApp) {
                                    filtered.add(entry);
                                }
                            } else {
                                if (isUsingApp) {
                                    filtered.add(entry);
                                }
                            }
                        }

                        callSafely(TAG, listener, filtered, null);
                    }
                }
            });
        } else {
            callSafely(TAG, listener, combinedContacts, null);
        }
    }

    private static boolean isContactOfAny(List<RaveContact> usingApp, RaveContact entry) {
        // A contact counts as using the app when it shares a Facebook or a Google+ external id
        // with any friend in the app list.
        return isContactOf("Facebook", usingApp, entry) || isContactOf("Google+", usingApp, entry);
    }

    private static boolean isContactOf(String provider, List<RaveContact> usingApp, RaveContact entry) {
        for (RaveContact entryUsingApp : usingApp) {
            // A friend with no id for this provider can never match. The comparison is on the
            // friend's id, so a null id on the entry's side simply fails to match.
            String entryId = entryUsingApp.getExternalIds().get(provider);

            if (entryId != null && entryId.equals(entry.getExternalIds().get(provider))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exceptions thrown by the listener are caught and logged so they do not escape into SDK
     * callbacks, and a null listener is ignored.
     */
    protected void callSafely(String tag, RaveContactsListener listener, List<RaveContact> result, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(result, error);
            } catch (Throwable e) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), e);
            }
        }

    }

    @Override
    public RaveContact createContactInstance(String firstName, String lastName, String phone, String email) {
        // Builds a local contact instance only; nothing is cached or sent to the server.
        return new RaveContactImpl(firstName, lastName, phone, email);
    }

    public void setPhoneBookAutoUpdate(boolean doUpdate) {
    }

    @Override
    public void setLiveContactsDecorator(RaveLiveContactsDecorator liveContactsDecorator) {
        // Affects later tryFriendsSync calls for "Facebook" only. Passing null switches that
        // plugin back to the date-based check.
        this.liveContactsDecorator = liveContactsDecorator;
    }
}
