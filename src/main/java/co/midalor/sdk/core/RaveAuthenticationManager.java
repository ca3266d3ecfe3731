package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.login.RaveLoginStatusListener;

import java.util.Collection;

/**
 * Most operations here finish asynchronously and report through a listener or callback; the
 * methods that return values give cached or current local state.
 */
public interface RaveAuthenticationManager {


	/**
	 *
	 * @param pluginName
	 *            name of plugin
	 * @return plugin if found, null otherwise
	 */
	public Object getConnectPlugin(String pluginName);

	/**
	 * Registers a connect plugin with the rave SDK and maps a name to it.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void registerConnectPlugin(String pluginName);

	/**
	 * Registers a connect plugin with the rave SDK and maps a name to it.
	 *
	 * @param plugin
	 *            the plugin
	 */
	public void registerConnectPlugin(RaveConnectPlugin plugin);


	/**
	 * Retrieves all registered connect plugins.
	 *
	 * @return the registered plugins
	 */
	public Collection<? extends Object> getConnectPlugins();
	
	/**
	 * Sets the merge policy.
	 *
	 * @param defaultPolicy
	 */
	public void setMergePolicy(RaveMergePolicy defaultPolicy);

	/**
	 * Logs in to Rave as a guest, registering the guest user with the given uuid.
	 *
	 * @param guestHandle
	 *            uuid of the guest user to register
	 *
	 */
	public void loginAsGuest(String guestHandle, RaveCompletionListener listener);

	/**
	 * Attempts to use the connect plugin specified to log in to Rave.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void loginWith(String pluginName, RaveCompletionListener listener);

	/**
	 * Connects a 3rd-party account to the Rave account of the currently logged
	 * in user.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void connectTo(String pluginName, RaveCompletionListener listener);

	/**
	 * Connects a 3rd-party account to the Rave account of the currently logged
	 * in user.
	 *
	 * The connection process can encounter conflicts if this 3rd party account
	 * is already linked to a different Rave User account. In this case, the
	 * {@link RaveConflictResolutionPolicy} is consulted.
	 *
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void connectTo(String pluginName, RaveConflictResolutionPolicy policy,RaveCompletionListener listener);

	/**
	 * Forces the connection of a 3rd-party account to the Rave account of the
	 * currently logged in user.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void forceConnectTo(String pluginName, RaveCompletionListener listener);

	/**
	 * Sends a message to the named plugin implementation for disconnection from
	 * the user's rave account.
	 *
	 * @param pluginName
	 *            the name of the plugin to disconnect from.
	 */
	public void disconnectFrom(String pluginName, RaveCompletionListener listener);

	/**
	 * Returns the last known validity state of the plugin. This does not
	 * guarantee it is accurate. This simply retrieves the state found during
	 * the last check.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public boolean lastKnownReadinessOf(String pluginName);

	/**
	 * Checks the current token state of a plugin with the
	 * provider.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public void checkReadinessOf(String pluginName, RaveReadinessListener listener);

	/**
	 * Retrieves a token of the given type from a plugin.
	 *
	 * @param pluginName
	 *            name of plugin
	 */
	public String getCurrentTokenFrom(String pluginName, RaveConnectPlugin.RaveTokenType type);

	/**
	 * Retrieves the default token of a plugin.
	 *
	 * @param pluginName
	 *
	 * @return String containing the token else null
	 */
	public String getCurrentTokenFrom(String pluginName);

	/**
	 * Uses the given token for the specified plugin in a Rave "upgrade" request.
	 *
	 * @param pluginName
	 *            the name of the plugin
	 * @param accessToken
	 *            the token of the plugin
	 */
	public void useTokenForRaveUpgradeWith(String pluginName, String accessToken);

	/**
	 * Logs out the user.
	 */
	public void logOut(RaveCompletionListener listener);

	/**
	 * Fetches the connect state of a plugin.
	 *
	 * @param pluginName
	 * @param listener
	 */
	public void fetchConnectStateOf(String pluginName, RaveConnectStateListener listener);

	/**
	 * Perform the necessary internal operations to retrieve third party info
	 *
	 * @param pluginName plugin name whose info you wish to retrieve
	 * @param listener
	 */
	public void fetchThirdPartyInfo(String pluginName, RaveConnectStateListener listener);

	/**
	 * Sets a listener that will receive notifications of login attempts.
	 *
	 * @param listener
	 */
	public void setLoginStatusListener(RaveLoginStatusListener listener);


	/**
	 * Set a policy to be used for resolving conflicts encountered when a 3rd party
	 * conflict is being processed.
	 *
	 * @param policy
	 *            default policy to be used for all conflicts
	 */
	public void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy policy);


	/**
	 * Set a policy to be used for resolving conflicts encountered when a 3rd party
	 * conflict is being processed for a particular plugin.
	 *
	 * @param pluginName
	 *            name of a plugin
	 * @param policy
	 *            conflict resolution strategy to use against this plugin
	 */
	public void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy policy);

	/**
	 * Checks to see if the currently logged in user is associated/attached to
	 * another user.
	 *
	 * @param listener
	 */
	public void checkCrossAppLogin(RaveCompletionListener listener);

	/**
	 * Reports the cross-app login state; see RaveCALState for the possible values.
	 */
	public RaveCALState getCALState();

	/**
	 * Sets the Cross App Login opt out state.
	 *
	 * @param optOut
	 */
	public void setCALOptOut(boolean optOut);

	/**
	 * Used to provide specific options for handling conflicts that occur during a connect. Uses
	 * {@link RaveConflictResolutionCallback} to inform the SDK that the conflict handling process
	 * is complete.
	 */
	public interface RaveConflictResolutionPolicy {
		/**
		 * Identifies which kind of conflict is passed to onConnectConflict, so a policy can
		 * respond differently to each.
		 */
		public enum ConflictType {
			/**
			 * The plugin account is already associated with a Rave account.
			 */
			PluginAccountAlreadyAssociatedWithRaveAccount,
			/**
			 * The plugin account is already in use.
			 */
			PluginAccountAlreadyInUse
		}

		/**
		 * The endpoint for conflict resolution.
		 *
		 * @param pluginName
		 *            name of the plugin causing the conflict
		 * @param conflictType
		 *            type of conflict encountered
		 * @param exception
		 *            underlying exception that caused this conflict to be detected
		 * @param callback
		 *            used to inform the SDK that the conflict-handling process is completed
		 */
		public void onConnectConflict(String pluginName, ConflictType conflictType, RaveException exception,
				RaveConflictResolutionCallback callback);
	}

	/**
	 * The SDK will provide this callback to inform it that conflict resolution is finished.
	 */
	public interface RaveConflictResolutionCallback {
		/**
		 * Call this method to indicate to the SDK that you have finished your conflict-handling
		 * process.
		 *
		 * @param result
		 *            an exception if conflict handling resulted in an error, null otherwise
		 */
		public void conflictHandlingComplete(Exception result);
	}

	/**
	 * Listen for readiness checks
	 */
	public interface RaveReadinessListener {
		/**
		 * Used to inform the caller that their readiness check succeeded or failed
		 *
		 * @param ready
		 * @param exception
		 */
		public void onComplete(boolean ready, RaveException exception);
	}

	/**
	 * Receives the connect state of a plugin.
	 */
	public interface RaveConnectStateListener {

		/**
		 * Used to inform the caller that their check on the connectivity state for a plugin
		 * succeeded or failed
		 *
		 * @param connected
		 * @param pluginName
		 * @param exception
		 */
		public void onComplete(boolean connected, String pluginName, RaveException exception);
	}

	/**
	 * An implementer of this interface can take actions on specific plugins after token import.
	 */
	public interface RaveTokenImportPolicy {
		/**
		 * Endpoint for post-import action.
		 *
		 * @param pluginName
		 *            name of the plugin on which the operations should occur
		 * @param listener
		 *            listener should be used to inform the caller that the action is complete
		 */
		public void performPostImportAction(String pluginName, RaveCompletionListener listener);

		/**
		 * Signals whether the given plugin's token should be imported into Rave.
		 *
		 * @param pluginName
		 *            name of the plugin to check
		 *
		 * @return true if the token should be imported into Rave, false otherwise
		 */
		public boolean shouldImportToken(String pluginName);

	}

	/**
	 * Signals the SDK to continue or abort {@link RaveInvalidTokenPolicy} enforcement.
	 */
	public interface RaveInvalidTokenResolutionCallback {
		/**
		 * Inform the SDK that a policy enforcement process is completed.
		 *
		 * @param enforcementComplete
		 *            whether enforcement is complete
		 * @param exception
		 *            the exception that caused the enforcement, or may be null if no exception is
		 *            appropriate
		 */
		public void finishTokenRefresh(boolean enforcementComplete, Exception exception);
	}

	/**
	 * Provides specific options for handling invalid token use cases. Uses
	 * {@link RaveInvalidTokenResolutionCallback} to inform the SDK that the handling process is
	 * complete.
	 *
	 */
	public interface RaveInvalidTokenPolicy {
		/**
		 * Determines some action to be taken when an invalid token is encountered.
		 *
		 * @param pluginName
		 *            name of the plugin causing the invalid token
		 *
		 * @param callback
		 *            used to inform the SDK that we are done enforcing
		 */
		public void onInvalidToken(String pluginName, RaveInvalidTokenResolutionCallback callback);
	}

	/**
	 * Informs the client that handling of a disconnection is complete.
	 */
	public interface RaveDisconnectResolutionCallback {
		/**
		 * Method to inform the SDK that we have finished handling a disconnection.
		 *
		 *
		 * @param disconnectionComplete
		 *            whether disconnection handling is complete
		 * @param exception
		 */
		public void finishDisconnectHandling(boolean disconnectionComplete, Exception exception);
	}

	/**
	 * Handles disconnections from a plugin.
	 *
	 * To use this, you implement the {@link #onDisconnect(String, RaveDisconnectResolutionCallback)}
	 * method and call the callback argument using whatever interaction process is appropriate.
	 *
	 */
	public interface RaveDisconnectPolicy {
		/**
		 * Determines some action to be taken when we are alerted of a disconnection.
		 *
		 *
		 * @param pluginName
		 *            name of the plugin being disconnected
		 *
		 * @param callback
		 *            call this to inform the SDK that we have completed our resolution / handling
		 */
		public void onDisconnect(String pluginName, RaveDisconnectResolutionCallback callback);
	}

	/**
	 * Sets a policy to be used for disconnection situations.
	 *
	 * @param policy
	 */
	public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy);

	/**
	 * Register a disconnect policy for a specific plugin.
	 *
	 * @param policy
	 * @param pluginName
	 */
	public void setDisconnectPolicyFor(String pluginName, RaveDisconnectPolicy policy);

	/**
	 * Sets a policy to be used for various invalid token situations.
	 *
	 * @see #setInvalidTokenPolicyFor(String, RaveInvalidTokenPolicy)
	 * @param policy
	 */
	public void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy policy);

	/**
	 * Sets an invalid token policy to be used for a specific plugin.
	 *
	 * To use this, you implement the {@link RaveInvalidTokenPolicy#onInvalidToken(String, RaveInvalidTokenResolutionCallback)}
	 * method and call the callback argument once that process is complete.
	 *
	 * @param policy
	 * @param pluginName
	 */
	public void setInvalidTokenPolicyFor(String pluginName, RaveInvalidTokenPolicy policy);


	/**
	 * Sets the token import policy for a single plugin, paired with setDefaultTokenImportPolicy.
	 */
	public void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy policy);

	/**
	 * Sets the token import policy used by plugins that have none of their own.
	 */
	public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy);

	/**
	 * Enum of cross-app login states; getState maps stored integers to these values.
	 */
	public enum RaveCALState {
		/**
		 * State used to indicate that all data related to cross app login is null.
		 */
		STATE_NONE,

		/**
		 * Indicates that the necessary permissions were not granted.
		 */
		STATE_NO_PERMISSION,

		/**
		 * Indicates that cross app login should be performed
		 */
		STATE_ENABLED,

		/**
		 * Indicates that cross app login should not be performed
		 */
		STATE_OPTED_OUT;

		/**
		 * Given a valid state integer, this method will provide the corresponding {@link RaveCALState}.
		 * Otherwise, it will return {@link #STATE_NONE}.
		 *
		 * @param state
		 * @return the matching state
		 */
		public static RaveCALState getState(int state) {
			// The integer codes are fixed as 1, 2 and 3, so reordering the enum constants does not
			// change this mapping.
			if (state == 1) {
				// Code 1 maps to STATE_NO_PERMISSION.
				return STATE_NO_PERMISSION;
			} else if (state == 2) {
				// Code 2 maps to STATE_ENABLED.
				return STATE_ENABLED;
			} else if (state == 3) {
				// Code 3 maps to STATE_OPTED_OUT.
				return STATE_OPTED_OUT;
			}
			// Every other value, including 0, negatives and out-of-range codes, falls back to
			// STATE_NONE, so this method never throws. For example, getState(7) returns
			// STATE_NONE.
			return STATE_NONE;
		}
	}
}
