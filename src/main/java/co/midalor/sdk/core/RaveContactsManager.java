/*
 * Manages the current user's contacts. Most groups come as a get method that returns the cached
 * list at once, paired with an update method that reports through a completion listener. External
 * contacts from the connect plugins are fetched straight into a RaveContactsListener and narrowed
 * by a RaveContactsFilter. Friend sync is switched per plugin key name, the same name that
 * RaveConnectPlugin.getKeyName returns.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * The current user's contacts and friend syncing with the connect plugins.
 */
public interface RaveContactsManager {

    /**
     * Which external contacts to keep, by whether they use this application.
     */
    public enum RaveContactsFilter {
        INCLUDE_ALL,
        EXCLUDE_USING_APP,
        ONLY_USING_APP
    }

    /**
     * Results that are fetched and not cached come back in this listener, as a list of contacts or
     * as an exception.
     */
    public interface RaveContactsListener {
        public void onComplete(List<RaveContact> contacts, RaveException exception);
    }

    public RaveContact getContactByRaveId(String raveId);

    public List<RaveContact> getAll();

    public void updateAll(RaveCompletionListener listener);

    /**
     * The forms that take an application id accept any app, while the ThisApplication forms below
     * take no id.
     */
    public List<RaveContact> getAllUsingApplication(String applicationId);

    public void updateAllUsingApplication(String applicationId, RaveCompletionListener listener);

    public List<RaveContact> getAllUsingThisApplication();

    public void updateAllUsingThisApplication(RaveCompletionListener listener);

    public List<RaveContact> getFacebook();

    public void updateFacebook(RaveCompletionListener listener);

    public void addContactsByUsername(List<String> usernames, RaveCompletionListener listener);

    public void addPhoneBookContactsByEmail(List<String> emails, RaveCompletionListener listener);

    public void deleteContact(String raveId, RaveCompletionListener listener);

    /**
     * This form targets a single plugin by key name, whereas the form below names no plugin.
     */
    public void fetchExternalFrom(String pluginKeyName, RaveContactsFilter filter, RaveContactsListener listener);

    public void fetchExternalFromAll(RaveContactsFilter filter, RaveContactsListener listener);

    public void inviteToAppVia(String pluginKeyName, List<RaveContact> contacts, String message, RaveCompletionListener listener);

    /**
     * Starting a sync reports through a listener, while stopping returns nothing and the enabled
     * flag can be read synchronously.
     */
    public void startFriendSyncFor(String pluginKeyName, RaveCompletionListener listener);

    public void stopFriendSyncFor(String pluginKeyName);

    public boolean isFriendSyncEnabled(String pluginKeyName);

    /**
     * This builds a contact locally from the four given fields; it takes no listener and returns
     * at once.
     */
    public RaveContact createContactInstance(String firstName, String lastName, String phone, String email);
}
