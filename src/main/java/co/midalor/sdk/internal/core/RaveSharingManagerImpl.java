/*
 * Routes posting and sharing requests to the connect plugins that MidaLor.authenticationManager
 * returns for a provider key, and keeps each provider's share-install id in the default
 * SharedPreferences. Single-provider posts go through postToPlugin, which needs a ready plugin.
 * share sends to all plugins at once and gathers their results into one list. It reports through
 * callSafely once every plugin key in a shared status map is marked done. shareVia targets one
 * provider. getExternalIdForShareInstall prefers the plugin's live value and refreshes the cache
 * with it, falling back to the cached value.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveSharingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RaveSharingManagerImpl extends RaveCoreSupport implements RaveSharingManager {
	private static final String TAG = "RaveSharingManager";

	public RaveSharingManagerImpl(Context context) {
		super(context);
	}

	/**
	 * Prefix for the per-provider preference keys; the full key is this prefix, a dot, then the
	 * provider key.
	 */
	private static final String SHARED_PREF_SHARE_REQUEST_IDS = "co.midalor.sdk.ShareRequestIds";

	@Override
	public void tweet(String message, RaveCompletionListener listener) {
		postToPlugin("Twitter", null, message, null, listener);
	}

	@Override
	public void postToFacebook(String message, RaveCompletionListener listener) {
		postToPlugin("Facebook", null, message, null, listener);
	}

	@Override
	public void postToFacebookWithImage(String message, String pictureUrl, RaveCompletionListener listener) {
		postToPlugin("Facebook", null, message, pictureUrl, listener);
	}

	@Override
	public void tweetWithImage(String message, String pictureUrl, RaveCompletionListener listener) {
		postToPlugin("Twitter", null, message, pictureUrl, listener);
	}

	@Override
	public void postToGooglePlusWithImage(String message, String pictureUrl, RaveCompletionListener listener) {
		postToPlugin("Google+", null, message, pictureUrl, listener);
	}

	/**
	 * A missing plugin and one whose getLastKnownReadiness is false are both refused. In that case
	 * the listener is called directly rather than through callSafely.
	 */
	private void postToPlugin(String providerKey, String link, String message, String pictureUrl, final RaveCompletionListener listener) {
		assertInitialized();

		final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(providerKey);
		if (plugin != null && plugin.getLastKnownReadiness()) {
			plugin.post(link, message, pictureUrl, listener);
		} else {
			listener.onComplete(new RaveException("Provider [" + providerKey + "] not available"));
		}
	}

	@Override
	public void share(List<RaveContact> raveContactsList, String message, String link, RaveShareRequestsListener listener) {
		assertInitialized();

		final RaveShareRequestsListener callback = listener;
		// Gets one entry per plugin that actually ran a share; plugins that were skipped or had no
		// matching contacts add nothing.
		final List<RaveShareRequest> combinedRequests = new ArrayList<RaveShareRequest>();
		// Maps each plugin key to whether that plugin has finished. The plugin callbacks also
		// touch this map and combinedRequests, so every access synchronizes on this map.
		final HashMap<String, Boolean> callbackStatus = new HashMap<String, Boolean>();
		// All keys are entered as false before any plugin is dispatched, so the all-done check
		// cannot pass early. For example, with plugins A and B, skipping A leaves B false and
		// nothing fires; when B completes, both are true and the listener fires. With no plugins
		// at all, the listener is never called.
		for (RaveConnectPlugin raveConnectPlugin : (Iterable<RaveConnectPlugin>) MidaLor.authenticationManager.getConnectPlugins()) {
			callbackStatus.put(raveConnectPlugin.getKeyName(), false);
		}

		// Iterate through each of the available plugins
		for (RaveConnectPlugin raveConnectPlugin : (Iterable<RaveConnectPlugin>) MidaLor.authenticationManager.getConnectPlugins()) {
			final RaveConnectPlugin plugin = raveConnectPlugin;

			// Filter out any plugins that are unavailable or don't support
			// sharing
			if (!plugin.getLastKnownReadiness() || !plugin.supportsShare()) {
				synchronized (callbackStatus) {
					if (updateCallbackStatus(callbackStatus, plugin.getKeyName())) {
						callSafely(TAG, combinedRequests, callback, null);
					}
				}
				continue;
			}

			// Get a list of source-specific IDs for each contact and filter out
			// the contacts that don't have this source
			final List<String> contactIds = new ArrayList<String>();
			final String keyName = plugin.getKeyName();
			// Contacts without an id for this plugin's key are dropped, and a null contact list
			// yields no ids.
			if (raveContactsList != null) {
				for (RaveContact raveContact : raveContactsList) {
					String externalId = raveContact.getExternalIds().get(keyName);
					if (externalId != null) {
						contactIds.add(externalId);
					}
				}
			}

			// Make sure there is at least 1 contact for the plugin and call its
			// share method, passing along a contact list
			if (contactIds.size() > 0) {
				plugin.share(contactIds, message, link, new RaveConnectPluginShareRequestsListener() {

					@Override
					public void onComplete(List<String> sentList, List<String> failedList, RaveException exception) {
						synchronized (callbackStatus) {
							if (exception != null) {
								// On error the plugin is recorded with empty sent and failed
								// lists, and the final callSafely still passes a null exception.
								combinedRequests.add(new RaveShareRequest(keyName, new ArrayList<String>(), new ArrayList<String>()));
							} else {
								combinedRequests.add(new RaveShareRequest(keyName, sentList, failedList));
							}
							if (updateCallbackStatus(callbackStatus, plugin.getKeyName())) {
								callSafely(TAG, combinedRequests, callback, null);
							}
						}
					}
				});
			} else {
				// No contact had an id for this plugin, so it counts as done without adding an
				// entry.
				synchronized (callbackStatus) {
					if (updateCallbackStatus(callbackStatus, plugin.getKeyName())) {
						callSafely(TAG, combinedRequests, callback, null);
					}
				}
			}
		}
	}

	/**
	 * Marks keyName done and returns true only when every key in the map is true. Callers hold the
	 * map's lock.
	 */
	private boolean updateCallbackStatus(HashMap<String, Boolean> callbackStatus, String keyName) {
		callbackStatus.put(keyName, true);
		for (String key : callbackStatus.keySet()) {
			if (callbackStatus.get(key).equals(false)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void shareVia(final String providerKey, List<RaveContact> raveContacts, String message, String link, final RaveShareRequestsListener listener) {
		assertInitialized();

		final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(providerKey);
		if (plugin == null || !plugin.getLastKnownReadiness()) {
			// Reports the missing provider with a null request list instead of calling the plugin.
			callSafely(TAG, null, listener, new RaveException("Provider [" + providerKey + "] not available"));
			return;
		}

		final List<String> contactIds = new ArrayList<String>();
		if (raveContacts != null) {
			for (RaveContact raveContact : raveContacts) {
				String externalId = raveContact.getExternalIds().get(providerKey);
				if (externalId != null) {
					contactIds.add(externalId);
				}
			}
		}

		// Unlike share, the plugin is called even when contactIds is empty.
		plugin.share(contactIds, message, link, new RaveConnectPluginShareRequestsListener() {
			@Override
			public void onComplete(List<String> sentList, List<String> failedList, RaveException exception) {
				List<RaveShareRequest> shareRequests = new ArrayList<RaveShareRequest>();
				shareRequests.add(new RaveShareRequest(providerKey, sentList, failedList));
				// The exception is forwarded together with the single-provider result.
				callSafely(TAG, shareRequests, listener, exception);
			}
		});
	}

	@Override
	public String getExternalIdForShareInstall(String providerKey) {
		assertInitialized();

		// Make sure the plugin exists
		final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(providerKey);
		// With no plugin registered the cache is not consulted, so a cached id is not returned.
		if (plugin == null) {
			return null;
		}

		// Check if the plugin has a value
		String pluginResult = plugin.getShareInstallId();
		if (pluginResult == null) {
			// Plugin has no value (but still exists). Check the cache
			return getCachedShareInstallId(providerKey);
		} else {
			// Plugin has a value, so cache it and return it
			cacheShareInstallId(providerKey, pluginResult);
			return pluginResult;
		}
	}

	@Override
	public void clearExternalIdForShareInstall(String providerKey) {
		assertInitialized();

		// Android treats putString with a null value as removing the key, so this deletes the
		// cached id.
		cacheShareInstallId(providerKey, null);
	}

	private String getCachedShareInstallId(String providerKey) {
		// One preference entry per provider. For example, "Facebook" is stored under
		// co.midalor.sdk.ShareRequestIds.Facebook.
		String key = SHARED_PREF_SHARE_REQUEST_IDS + "." + providerKey;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPref.getString(key, null);
	}

	private void cacheShareInstallId(String providerKey, String installId) {
		String key = SHARED_PREF_SHARE_REQUEST_IDS + "." + providerKey;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

		Editor editor = sharedPref.edit();
		editor.putString(key, installId);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
}
