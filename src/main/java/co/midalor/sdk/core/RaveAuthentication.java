package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPlugin.RaveTokenType;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveCALState;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveConflictResolutionPolicy;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveConnectStateListener;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveReadinessListener;

import java.util.Collection;

/**
 * Provides operations and checks relating to the management of connected third-party services.
 */
public class RaveAuthentication {

	/**
	 * Retrieves all registered connect plugins.
	 *
	 * @return the registered plugins
	 */
	public static Collection<? extends Object> getConnectPlugins() {
		// Every method in this class is a static pass-through to MidaLor.authenticationManager,
		// so each call depends on that field having been set before the call is made.
		return MidaLor.authenticationManager.getConnectPlugins();
	}


	/**
	 * Retrieves a registered connect plugin by name.
	 *
	 * @param pluginName
	 *            name of the plugin
	 * @return the plugin
	 */
	public static Object getConnectPlugin(String pluginName) {
		// The lookup is delegated unchanged; the manager interface documents a null result when no
		// plugin is registered under the name.
		return MidaLor.authenticationManager.getConnectPlugin(pluginName);
	}


	/**
	 * Registers a connect plugin by name.
	 *
	 * @param pluginName
	 *            name of the plugin
	 */
	public static void registerConnectPlugin(String pluginName) {
		// Registration by name and by instance both reach the same manager, so a plugin registered
		// either way is then looked up by its name.
		MidaLor.authenticationManager.registerConnectPlugin(pluginName);
	}

	/**
	 * Registers a connect plugin with the rave SDK and maps a name to it.
	 *
	 * @param plugin
	 *            Type of RaveConnectPlugin
	 */
	public static void registerConnectPlugin(RaveConnectPlugin plugin) {
		MidaLor.authenticationManager.registerConnectPlugin(plugin);
	}

	/**
	 * Logs in as a guest, registering the guest user with the given uuid.
	 *
	 * @param guestHandle
	 *            uuid of the guest user to register
	 * @param listener
	 *            Callback
	 */

	public static void loginAsGuest(String guestHandle,
			RaveCompletionListener listener) {
		// Completion is reported only through the listener, so callers must not assume the guest
		// login has finished when this returns.
		MidaLor.authenticationManager.loginAsGuest(guestHandle, listener);
	}


	/**
	 * Logs in with the specified 3rd-party-service.
	 *
	 * @param pluginName
	 *            The name of the plugin to log in with
	 * @param listener
	 *            Callback
	 */
	public static void loginWith(String pluginName,
			RaveCompletionListener listener) {
		MidaLor.authenticationManager.loginWith(pluginName, listener);
	}


	/**
	 * Connects a 3rd-party account to the Rave account of the currently logged
	 * in user.
	 *
	 * @param pluginName
	 *            name of the service to be connected
	 * @param listener
	 *            Callback
	 */
	public static void connectTo(String pluginName,
			RaveCompletionListener listener) {
		// This overload uses whatever conflict policy the manager already has configured, as
		// opposed to the overload that takes a policy.
		MidaLor.authenticationManager.connectTo(pluginName, listener);
	}

	/**
	 * Connects a 3rd-party account to the Rave account of the currently logged
	 * in user, using the given policy to resolve conflicts.
	 *
	 * @param pluginName
	 *            name of the service to be connected
	 * @param policy
	 *            conflict resolution policy
	 * @param listener
	 *            Callback
	 *
	 */
	public static void connectTo(String pluginName,RaveConflictResolutionPolicy policy,
			RaveCompletionListener listener) {
		// The policy passed here applies to this connect call, separately from the default and
		// per-plugin policies set elsewhere.
		MidaLor.authenticationManager.connectTo(pluginName,policy, listener);
	}

	/**
	 * Forces the connection of a 3rd-party account to the Rave account of the
	 * currently logged in user.
	 *
	 * @param pluginName
	 *            name of the service to be connected
	 * @param listener
	 *            Callback
	 *
	 */
	public static void forceConnectTo(String pluginName,
			RaveCompletionListener listener) {
		// Kept separate from connectTo so callers choose forcing explicitly rather than through a
		// policy argument.
		MidaLor.authenticationManager.forceConnectTo(pluginName, listener);
	}

	/**
	 * Uses the plugin implementation to disconnect a service.
	 *
	 * @param pluginName
	 *            name of plugin to disconnect from
	 * @param listener
	 *            will be invoked after the operation finishes
	 */
	public static void disconnectFrom(String pluginName,
			RaveCompletionListener listener) {
		MidaLor.authenticationManager.disconnectFrom(pluginName, listener);
	}

	/**
	 * Returns the last known readiness state of a plugin.
	 *
	 * @param pluginName
	 *            name of the plugin
	 * @return the last known readiness
	 */
	public static boolean lastKnownReadinessOf(String pluginName) {
		// This returns a cached value from the last check and makes no request, so it can be stale
		// until checkReadinessOf runs again.
		return MidaLor.authenticationManager.lastKnownReadinessOf(pluginName);
	}

	/**
	 * Checks the current token state of a plugin with the
	 * provider.
	 *
	 * @param pluginName
	 * @param listener
	 */
	public static void checkReadinessOf(String pluginName,
			RaveReadinessListener listener) {
		// Unlike lastKnownReadinessOf, the result arrives asynchronously through the listener
		// together with any exception.
		MidaLor.authenticationManager.checkReadinessOf(pluginName, listener);
	}

	/**
	 * Retrieves a token for the specified plugin and type.
	 *
	 * @param pluginName
	 * @param type
	 * @return the token
	 */
	public static String getCurrentTokenFrom(String pluginName, RaveTokenType type) {
		// The token type selects which of the plugin's tokens is returned; the single-argument
		// overload returns the default token.
		return MidaLor.authenticationManager.getCurrentTokenFrom(pluginName, type);
	}

	/**
	 * Retrieves the default token for the specified plugin.
	 *
	 * @param pluginName
	 * @return the token
	 */
	public static String getCurrentTokenFrom(String pluginName) {
		// Per the manager interface this may return null when the plugin has no token.
		return MidaLor.authenticationManager.getCurrentTokenFrom(pluginName);
	}

	/**
	 * Uses the given token for the specified plugin in a Rave "upgrade" request.
	 *
	 * @param pluginName
	 *            the name of the plugin
	 * @param accessToken
	 *            the token of the plugin
	 *
	 */
	public static void useTokenForRaveUpgradeWith(String pluginName, String accessToken) {
		// No listener is taken, so the caller gets no completion signal for the upgrade request.
		MidaLor.authenticationManager.useTokenForRaveUpgradeWith(pluginName, accessToken);
	}

	/**
	 * Logs out the current user.
	 *
	 * @param listener
	 *            Callback
	 */
	public static void logOut(RaveCompletionListener listener){
		// Logout completion is reported only through the listener.
		MidaLor.authenticationManager.logOut(listener);

	}
	/**
	 * Fetches the connect state of a plugin.
	 *
	 * @param pluginName
	 * @param listener
	 */
	public static void fetchConnectStateOf(String pluginName,
			RaveConnectStateListener listener){
		// Reports connection state and plugin name to the listener, along with an exception on
		// failure.
		MidaLor.authenticationManager.fetchConnectStateOf(pluginName, listener);
	}

	/**
	 * Retrieves 3rd party info.
	 *
	 * @param pluginName
	 * @param listener
	 *
	 */
	public static void fetchThirdPartyInfo(String pluginName,
			RaveConnectStateListener listener) {
		// Uses the same listener type as fetchConnectStateOf, so results arrive in the same
		// callback shape.
		MidaLor.authenticationManager.fetchThirdPartyInfo(pluginName, listener);
	}

	/**
	 * Set a policy to be used for resolving conflicts encountered when a 3rd
	 * party conflict is being processed.
	 *
	 * @param policy
	 *            default policy to be used for all conflicts
	 */
	public static void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy policy) {
		// Sets the fallback policy for plugins that have no policy of their own.
		MidaLor.authenticationManager.setDefaultConflictResolutionPolicy(policy);
	}

	/**
	 * Sets the conflict resolution policy for a specific plugin.
	 *
	 * @param pluginName
	 * @param policy
	 */
	public static void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy policy) {
		// Sets the policy for one plugin, independent of the default policy.
		MidaLor.authenticationManager.setConflictResolutionPolicyFor(pluginName, policy);
	}

	/**
	 * Checks to see if the currently logged in user is associated/attached to
	 * another user.
	 *
	 * @param listener
	 */
	public static void checkCrossAppLogin(RaveCompletionListener listener) {
		// The result of the cross-app login check is delivered only through the listener.
		MidaLor.authenticationManager.checkCrossAppLogin(listener);
	}

	/**
	 * Retrieves the cross app login state.
	 */
	public static RaveCALState getCALState() {
		// Returns the manager's current state without starting a new check.
		return MidaLor.authenticationManager.getCALState();
	}

	/**
	 * Sets the cross app login opt out state.
	 *
	 * @param optOut
	 */
	public static void setCALOptOut(boolean optOut) {
		// The opt-out flag is passed straight to the manager.
		MidaLor.authenticationManager.setCALOptOut(optOut);
	}

}
