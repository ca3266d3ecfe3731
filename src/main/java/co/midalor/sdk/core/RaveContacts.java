package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContactsManager.RaveContactsFilter;
import co.midalor.sdk.core.RaveContactsManager.RaveContactsListener;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;

import java.util.List;

/**
 *
 * <p>Offers a variety of functions for retrieving contacts based on the group of people you want. This class
 * also allows for the synching of your friends to MidaLor with the
 * {@link #startFriendSyncFor(String, RaveCompletionListener)} method</p>
 */
public class RaveContacts {

	/**
	 * Class identifier string for logging purposes
	 */
	protected final static String TAG = "RaveContacts";

	/**
	 * Get an individual contact by ID.
	 * @param raveId the rave user id of the desired contact.
	 * @return the {@link RaveContact} object
	 */
	public RaveContact getContactByRaveId(String raveId) {
		// This is an instance method, unlike the static methods elsewhere in this class, so
		// callers need a RaveContacts object to use it.
		return MidaLor.contactsManager.getContactByRaveId(raveId);
	}

    /**
     * Gets all the contacts of the logged in user.
     *
     * @return  a list of contacts related to the user that was logged in
     */
	public static List<RaveContact> getAll() {
		// Returns the manager's current list without a refresh; call updateAll to update it.
		return MidaLor.contactsManager.getAll();
	}

    /**
     * Updates the list of all contacts.
     * @param listener the listener that you implemented to respond to either success or failure.
     */
	
	  public static void updateAll(RaveCompletionListener listener) {
	  // The refresh is asynchronous, so getAll may return old data until the listener is notified.
	  MidaLor.contactsManager.updateAll(listener); }
	 

    /**
     * Allows you to delete an existing contact from the currently logged in user <br/><br/>
     * @param raveId the id being deleted of the contact
     * @param listener the listener that you implemented to respond to either success or failure
     */
	
	  public static void deleteContact(String raveId, RaveCompletionListener listener) {
	  // The deletion result is reported only through the listener.
	  MidaLor.contactsManager.deleteContact(raveId,listener); }
	 

    /**
     * Gets the contacts who have used this application. <br/><br/>
     * @return  a list of contacts that are the contacts of the logged in user and are using this application.
     */

	public static List<RaveContact> getAllUsingThisApplication() {
		// Returns cached data; pair with updateAllUsingThisApplication to refresh it.
		return MidaLor.contactsManager.getAllUsingThisApplication();
	}

    /**
     * Gets the contacts who have used the provided application ID. <br/><br/>
     * @param applicationId the application ID you want to check contacts for.
     * @return  A list of contacts for the logged in user that have used that application.
     */
	public static List<RaveContact> getAllUsingApplication(String applicationId) {
		// Returns cached data for the given application ID; pair with updateAllUsingApplication to
		// refresh it.
		return MidaLor.contactsManager.getAllUsingApplication(applicationId);
	}

    /**
     * Similar to {@link #getAllUsingApplication(String)} but refreshes the cache of this data in the contact data manager. <br/><br/>
     * @param applicationId ID of the application you are going to search contacts for
     * @param listener listener to be called after operation
     */
	public static void updateAllUsingApplication(String applicationId, RaveCompletionListener listener) {
		// Refreshes the data that getAllUsingApplication reads for the same application ID.
		MidaLor.contactsManager.updateAllUsingApplication(applicationId,listener);
	}

    /**
     * Similar to {@link #getAllUsingThisApplication()} but refreshes the cache
     * of this data in the contact data manager. <br/>
     * <br/>
     *
     * @param listener
     *            listener to be called after operation
     */
	public static void updateAllUsingThisApplication(RaveCompletionListener listener) {
		// Refreshes the data that getAllUsingThisApplication reads.
		MidaLor.contactsManager.updateAllUsingThisApplication(listener);
	}

    /**
     * Get all your contacts who are using Facebook. Pair this with the
     * {@link #updateFacebook(RaveCompletionListener)} method to refresh the data.<br/>
     * <br/>
     *
     * @return a list of contacts who use Facebook.
     */
	public static List<RaveContact> getFacebook() {
		// Returns cached data; updateFacebook refreshes it.
		return MidaLor.contactsManager.getFacebook();
	}

    /**
     * Updates the logged in user's Facebook contacts.<br/>
     * <br/>
     *
     * @param listener the listener to be called once callback is received.
     */
	public static void updateFacebook(RaveCompletionListener listener) {
		// The refresh completes asynchronously through the listener.
		MidaLor.contactsManager.updateFacebook(listener);
	}

    /**
     * Invites contacts to the app via the given service.
     * <br/>
     * <br/>
     *
     * @param applicationId invited applicationID
     * @param contacts Rave contacts to send invitations to.
     * @see RaveContact
     * @param via Service to send invitations via.
     * @param listener           To be called on operation completion.
     */
	public static void inviteToAppVia(String applicationId, List<RaveContact> contacts, String via, RaveCompletionListener listener) {
		// The contacts list and the via value are forwarded unchanged to the manager.
		MidaLor.contactsManager.inviteToAppVia(applicationId, contacts, via, listener);
	}

    /**
     * Adds phone book contacts by email. <br/>
     * <br/>
     *
     * @param contactUsernameList a list of contact emails.
     * @param successListener
     *            To be called on operation completion.
     */
	public static void addPhoneBookContactsByEmail(List<String> contactUsernameList, RaveCompletionListener successListener) {
		// The addresses are passed unchanged; the result arrives through successListener.
		MidaLor.contactsManager.addPhoneBookContactsByEmail(contactUsernameList, successListener);
	}

    /**
     * Adds Rave contacts by username. Same as {@link #addContactsByUsername(List, RaveCompletionListener)}. <br/>
     * <br/>
     *
     * @param usernameList a list of the usernames of the users requested to be added.
     * @param completionListener
     *            To be called on operation completion,
     */
	public static void addRaveContactsByUsername(List<String> usernameList, RaveCompletionListener completionListener) {
		// Calls the same manager method as addContactsByUsername, so the two methods behave
		// identically.
		MidaLor.contactsManager.addContactsByUsername(usernameList, completionListener);
	}

    /**
     * Adds contacts by username. <br/>
     * <br/>
     *
     * @param usernameList a list of the usernames of the users requested to be added.
     * @param completionListener
     *            To be called on operation completion,
     */
	public static void addContactsByUsername(List<String> usernameList, RaveCompletionListener completionListener) {
		// Shares its implementation with addRaveContactsByUsername.
		MidaLor.contactsManager.addContactsByUsername(usernameList, completionListener);
	}
	
	
    /**
     * Enables or disables the phone book contacts auto update.
     *
     * @param isAutoUpdateEnabled
     *            The value of the auto-update phone book contact setting
     */
	public static void setPhoneBookAutoUpdate(boolean isAutoUpdateEnabled) {
		((RaveContactsManagerImpl) MidaLor.contactsManager).setPhoneBookAutoUpdate(isAutoUpdateEnabled);
	}
	
	
	   /**
     * Fetches external contacts using the specified 3rd party id and supplied filter.
     *
     * @param pluginName
     *            the name used to register the 3rd party plugin
     * @param filters
     *            the contacts filter
     * @param listener
     *            a callback for notifying the invoker that the operation is complete
     */
	public static void fetchExternalFrom(String pluginName, RaveContactsFilter filters, RaveContactsListener listener) {
		// Results are delivered to the RaveContactsListener rather than returned.
		MidaLor.contactsManager.fetchExternalFrom(pluginName, filters, listener);
	}
	
	
	   /**
     * Fetches external contacts from all connect plugins, using the supplied filter.
     *
     * @param filters
     *            the contacts filter
     * @param listener
     *            a callback for notifying the invoker that the operation is complete
     */
	public static void fetchExternalFromAll(RaveContactsFilter filters, RaveContactsListener listener) {
		// Covers all connect plugins with one filter and reports through a single listener.
		MidaLor.contactsManager.fetchExternalFromAll(filters, listener);
	}
	
	
	/**
	 * Start syncing your external friends from this plugin source
	 * 
	 * @param pluginName
	 * @param listener
	 */
	public static void startFriendSyncFor(String pluginName, RaveCompletionListener listener) {
		// Sync start is reported through the listener; stopFriendSyncFor takes no listener.
		MidaLor.contactsManager.startFriendSyncFor(pluginName, listener);
	}
	
	
    /**
     * Unlike startFriendSyncFor, this takes no listener, so callers get no completion signal.
     */
    public static void stopFriendSyncFor(String pluginName) {
        // The plugin name must match the one used with startFriendSyncFor.
        MidaLor.contactsManager.stopFriendSyncFor(pluginName);
    }
    /**
     * Reports the manager's current sync flag for the named plugin.
     */
    public static boolean isFriendSyncEnabled(String pluginName) {
        // The plugin name is forwarded unchanged to the manager.
        return MidaLor.contactsManager.isFriendSyncEnabled(pluginName);
    }
}
