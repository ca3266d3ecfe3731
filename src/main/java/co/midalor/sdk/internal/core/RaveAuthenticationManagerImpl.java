/*
 * Coordinates sign-in, guest registration, account connect and disconnect, account merge and
 * logout by routing each request through a plugin registry, a REST helper and a login-state
 * holder, all created when the object is built. Most public flows follow the same order: obtain a
 * plugin token, call the REST helper, hand a new session id or the returned user data to the login
 * system, then run a post-login or post-connect action that shows a welcome toast, notifies the
 * cache policy and starts a friends sync. Per-plugin maps with fallback defaults choose the
 * conflict, disconnect and token-import policies. A conflict during connect can lead to a merge, a
 * forced connect or a confirmation dialog. onRaveInit sets the initialized flag that
 * didNetworkChange and onStart check before doing any work.
 */
package co.midalor.sdk.internal.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveMergeUser;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.core.auth.RaveConnectPluginHost;
import co.midalor.sdk.internal.core.auth.RaveLoginSystem;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements both the public manager interface and the internal RaveCoreAuthentication one. Other
 * code can therefore reach the internal methods by casting MidaLor.authenticationManager, as
 * createPostLoginAction does to fire login status.
 */
public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveAuthenticationManager, RaveCoreAuthentication {

    /**
     * Log tag passed to every RaveLog call and every callSafely call in this class.
     */
    private static final String TAG = "RaveAuthenticationManager";

    /**
     * Registry of connect plugins, looked up by name throughout. It is created at field
     * initialization, so it exists before the constructor body runs, but its plugins are only set
     * up when onRaveInit calls initPlugins.
     */
    private RaveConnectPluginHost pluginHost = new RaveConnectPluginHost();
    /**
     * Holds persisted plugin tokens. mergeAccountWith copies its token groups before a re-login
     * and restores them afterwards. setContext keeps its context current.
     */
    private RavePluginPersistenceManager pluginTokenManager;
    private RaveAuthRESTAPI restAPI;
    private RaveLoginSystem loginSystem;

    /**
     * Per-plugin overrides of the conflict policy. getConflictResolutionPolicyFor uses the default
     * when a name has no entry or is mapped to null.
     */
    private HashMap<String, RaveConflictResolutionPolicy> conflictResolutionPolicies;
    /**
     * Used for any plugin without its own entry. It can be set to null, in which case
     * attemptConnect reports conflicts to the caller without resolving them.
     */
    private RaveConflictResolutionPolicy defaultConflictResolutionPolicy;
    /**
     * Per-plugin overrides of the disconnect policy, resolved the same way as the conflict map.
     */
    private HashMap<String, RaveDisconnectPolicy> disconnectPolicies;
    /**
     * A null default makes disconnectFromInternal run the server disconnect at once, with no
     * approval step.
     */
    private RaveDisconnectPolicy defaultDisconnectPolicy;
    /**
     * Per-plugin overrides read through the public getTokenImportPolicyFor.
     */
    private HashMap<String, RaveTokenImportPolicy> tokenImportPolicies;
    private RaveTokenImportPolicy defaultTokenImportPolicy;
    /**
     * Receives the login status changes sent through fireLoginStatusUpdated. Only one listener is
     * kept; setting a new one replaces the old.
     */
    private RaveLoginStatusListener loginStatusListener;
    /**
     * Set only inside the onRaveInit completion. Until then, didNetworkChange and onStart return
     * without calling their listeners.
     */
    private boolean isInitialized;
    /**
     * Shared observer notified after init, network change and start, in addition to each call's
     * own listener.
     */
    private RaveCompletionListener loginSystemRunListener;
    /**
     * Null until setMergePolicy is called. While it is null, the default conflict policy skips the
     * merge-decision flow and goes to the force or info dialogs.
     */
    private RaveMergePolicy mergePolicy;

    /**
     * The REST helper is built before the login system because the login system takes it as an
     * argument. Both also receive this manager. All three policy defaults are created here, so the
     * policy lookups return non-null until a caller sets a null default.
     */
    public RaveAuthenticationManagerImpl(Context context) {
        super(context);
        this.restAPI = new RaveAuthRESTAPI(context, this);
        this.loginSystem = new RaveLoginSystem(context, this, restAPI);
        this.pluginTokenManager = new RavePluginPersistenceManager(context);

        this.conflictResolutionPolicies = new HashMap<>();
        this.defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();

        this.disconnectPolicies = new HashMap<>();
        this.defaultDisconnectPolicy = createDefaultDisconnectPolicy();

        this.tokenImportPolicies = new HashMap<>();
        this.defaultTokenImportPolicy = createDefaultTokenImportPolicy();

        this.isInitialized = false;
    }

    /**
     * Passes a new context to the three collaborators that hold one. The plugin host is not
     * updated here; it only receives a context when onRaveInit calls initPlugins.
     */
    @Override
    public void setContext(Context context) {
        super.setContext(context);

        this.loginSystem.setContext(context);
        this.restAPI.setContext(context);
        this.pluginTokenManager.setContext(context);
    }

    /**
     * Plugins are set up synchronously, then the login system initializes asynchronously. Only in
     * its completion does the manager mark itself initialized, refresh plugin readiness and start
     * a friends sync.
     */
    @Override
    public void onRaveInit(final RaveCompletionListener listener) {
        pluginHost.initPlugins(getContext());

        loginSystem.didInitialize(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // Set even when e is non-null, so a failed login-system init still lets later
                // network-change and start events through.
                isInitialized = true;

                pluginHost.updateReadiness();
                // Passes true here, whereas didNetworkChange and onStart pass false.
                pluginHost.syncFriends(true);

                // A session id already present after init means a restored signed-in user, so the
                // cache policy gets its login notice without any new sign-in.
                if (getMetaUser().getSid() != null) {
                    MidaLor.getManager().getCachePolicy().onLogin();
                }

                // The call's own listener runs before the shared run listener, and both receive
                // the same error.
                if (listener != null) {
                    listener.onComplete(e);
                }

                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(e);
                }
            }
        });
    }

    /**
     * Before init, the whole event is dropped, including the listener, which is then never called.
     */
    @Override
    public void didNetworkChange(final RaveCompletionListener listener) {
        if(!isInitialized) return;

        loginSystem.didNetworkChange(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // Friends are synced only after the login system has handled the network change.
                pluginHost.syncFriends(false);

                if (listener != null)
                    listener.onComplete(e);

                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(e);
                }

            }
        });
    }

    /**
     * Keeps a single shared listener; passing null stops the notifications.
     */
    @Override
    public void setLoginSystemRunListener(RaveCompletionListener loginSystemRunListener) {
        this.loginSystemRunListener = loginSystemRunListener;
    }

    /**
     * Delegates directly without the initialized check used by the neighbouring lifecycle methods.
     */
    @Override
    public void invalidSID(RaveCompletionListener listener) {
        loginSystem.invalidSID(listener);
    }

    @Override
    public void onStart(final RaveCompletionListener listener) {
        // Same guard as didNetworkChange: before init neither the listener nor the friends sync
        // runs.
        if (!isInitialized) return;

        loginSystem.onStart(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (listener != null) {
                    listener.onComplete(e);
                }

                if(loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(e);
                }
            }
        });

        // Starts right after loginSystem.onStart is called, not in its completion, so the sync can
        // run before the login system finishes its start work.
        pluginHost.syncFriends(false);
    }


    // --- internal manager stuff

    public String getSessionID() {
        // Read fresh from the login system on each call, so it reflects any session change made by
        // the asynchronous flows.
        return getMetaUser().getSid();
    }

    public boolean isLoggedIn() {
        // A known rave id counts as logged in even when there is no session id.
        return getMetaUser().getRaveId() != null;
    }

    public boolean isAnonymous() {
        RaveMetaUser metaUser = getMetaUser();
        // True both when there is no rave id and when the stored state is ANONYMOUS, so a user who
        // is not logged in also counts as anonymous.
        return metaUser.getRaveId() == null || metaUser.getState() == RaveUser.RaveUserState.ANONYMOUS;
    }

    public RaveMetaUser getMetaUser() {
        // The flows below call this again after each asynchronous step instead of caching the
        // result, so they see updates made by the login system in between.
        return loginSystem.getMetaUser();
    }

    public RavePluginPersistenceManager getPluginPersistenceManager() {
        return pluginTokenManager;
    }

    public void initVolatileRaveId() {
        loginSystem.initVolatileRaveId();
    }

    public String getVolatileRaveId() {
        return loginSystem.getVolatileRaveId();
    }

    public void onUserUpdated(User user, RaveCompletionListener listener) {
        // The login system decides how the updated user is stored and when the listener fires.
        loginSystem.onUserUpdated(user, listener);
    }

    public void registerDeviceId(String deviceId, RaveCompletionListener completionListener) {
        // Goes straight to the REST helper, with no initialized or session check here.
        restAPI.registerDeviceId(deviceId, completionListener);
    }

    // --- public interface methods

    public Collection<? extends Object> getConnectPlugins() {
        // Returns the host's collection as given, typed as Object so callers need not see the
        // plugin type.
        return pluginHost.getPlugins();
    }

    public Object getConnectPlugin(String name) {
        return pluginHost.getPlugin(name);
    }

    /**
     * Does nothing for a null name or a name already registered, and silently ignores any name
     * other than the four built-in ones. Each built-in is loaded by class name, so it is added
     * only when its class can be loaded and built.
     */
    public void registerConnectPlugin(String pluginName) {
        // loads built-in plugins by name
        if(pluginName == null || pluginHost.getPlugin(pluginName) != null) {
            return;
        }

        if(pluginName.equals("Facebook")) {
            RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin");

            // A null result means loading failed and has already been logged, so nothing is added
            // and the caller is not told.
            if(plugin != null) {
                registerConnectPlugin(plugin);
            }
        } else if(pluginName.equals("Google+")) {
            RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin");

            if(plugin != null) {
                registerConnectPlugin(plugin);
            }
        } else if(pluginName.equals("Twitter")) {
            RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin");

            if(plugin != null) {
                registerConnectPlugin(plugin);
            }
        } else if(pluginName.equals("Phonebook")) {
            RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin");

            if(plugin != null) {
                registerConnectPlugin(plugin);
            }
        }
    }

    /**
     * Uses this class's own class loader and the public no-argument constructor. Each of the five
     * reflective exceptions is logged with the class name and turned into a null return.
     */
    private RaveConnectPlugin createPrivatePlugin(String className) {
        ClassLoader classLoader = getClass().getClassLoader();

        try {
            Class<?> pluginClass = classLoader.loadClass(className);

            return (RaveConnectPlugin) pluginClass.getConstructor().newInstance();
        }catch(ClassNotFoundException e) {
            RaveLog.e(TAG, "Class not found - " + className, e);
        }catch(NoSuchMethodException e) {
            RaveLog.e(TAG, "No suitable constructor found - " + className, e);
        }catch(InvocationTargetException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        }catch(InstantiationException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        }catch(IllegalAccessException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        }

        // did not find a suitable plugin; absorb exception and return null
        return null;
    }

    /**
     * Also the final step of the name-based overload once reflection has produced an instance.
     */
    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        pluginHost.addPlugin(plugin);
    }

    /**
     * Chains three asynchronous steps: register an anonymous user, create a session for its uuid,
     * then pass the session id to the login system with no plugin key and the merge flag false.
     * The listener gets the first error or the result of onNewSID.
     */
    public void loginAsGuest(String guestHandle, final RaveCompletionListener listener) {
        assertSystemStarted();

        restAPI.registerAnonymous(guestHandle, new RaveAuthRESTAPI.AuthUserListener() {
            @Override
            public void onComplete(User user, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }

                // The new guest is stored before the session request. An error from
                // createSession is passed to the listener.
                saveToCurrentUser(user, null, true);

                // The first argument is null and the user is identified only by the uuid just
                // returned from registration.
                restAPI.createSession(null, user.getUuid(), new RaveAuthRESTAPI.AuthSidListener() {
                    @Override
                    public void onComplete(String sid, RaveException error) {
                        if (error != null) {
                            callSafely(TAG, listener, error);
                            return;
                        }

                        loginSystem.onNewSID(sid, null, false, new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                callSafely(TAG, listener, error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * When already authenticated this throws rather than reporting through the listener, so
     * callers must check first. An unknown plugin name, by contrast, is reported through the
     * listener.
     */
    public void loginWith(final String pluginName, final RaveCompletionListener listener) {
        assertSystemStarted();

        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);

        if (plugin == null) {
            callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + pluginName));
            return;
        }

        // support cancellation during the login process
        final boolean[] userCanceled = { false };

        // The progress display is shown before the token request, and each exit path below
        // dismisses it before or while reporting.
        MidaLor.getProgress().show("Signing in with " + plugin.getDisplayName() + "...", new RaveProgressDisplay.CancelHandler() {
            @Override
            public void onCancel() {
                userCanceled[0] = true;

                MidaLor.getProgress().dismiss();
                callSafely(TAG, listener, new RaveCanceledException("User canceled"));
            }
        });

        // two step login
        // 1. acquire token from plugin
        // 2. connect, or fall back to creating a session

        acquireToken(plugin, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                // Once canceled, the token result is dropped, because the cancel handler has
                // already given the listener a RaveCanceledException.
                if (userCanceled[0]) return;

                if (error != null) {
                    MidaLor.getProgress().dismiss();
                    callSafely(TAG, listener, error);
                    return;
                }

                RaveLog.d(TAG, "Token acquired for plugin [" + pluginName + "]");

                // See if we have a logged in anonymous user that we will just connect to
                final RaveUser.RaveUserState initialState = getMetaUser().getState();
                // Used for both outcomes. With a session it receives the server's connect result.
                // Without one it is called directly with a "No session" error, which forces the
                // fallback below.
                RaveAuthRESTAPI.AuthConnectStateListener connectStateListener = new RaveAuthRESTAPI.AuthConnectStateListener() {
                    @Override
                    public void onComplete(User user, Collection<String> directives, RaveConnectPlugin.ConnectState connectState, RaveException error) {
                        // The error test comes first because connectState is null on the
                        // no-session path. Either case moves to session creation with registration
                        // fallback, passing existingUser false, so a newly registered user ends up
                        // with justConnected true.
                        if (error != null || !connectState.isConnected) {
                            RaveLog.d(TAG, "Falling back to login");
                            attemptCreateSessionWithRegisterFallback(plugin, false, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException error) {
                                    MidaLor.getProgress().dismiss();

                                    if (listener != null) {
                                        listener.onComplete(error);
                                    }
                                }
                            });
                            return;
                        }

                        // True only if the user was anonymous before the connect, e.g. a guest
                        // from loginAsGuest gaining a plugin identity.
                        boolean justConnected = initialState == RaveUser.RaveUserState.ANONYMOUS;
                        RaveMetaUser metaUser = getMetaUser();

                        // The returned user is stored only when its uuid matches the current rave
                        // id, so data for another account never replaces the current user.
                        if (user.getUuid() != null && user.getUuid().equals(metaUser.getRaveId())) {
                            saveToCurrentUser(user, directives, false);
                        }

                        MidaLor.getProgress().dismiss();
                        // Runs the post-connect action at once with a null error; callSafely
                        // contains any exception it throws.
                        callSafely(TAG, createPostConnectAction(pluginName, justConnected, listener), null);
                    }
                };

                if (getMetaUser().getSid() != null) {
                    restAPI.connectViaPlugin(plugin, false, connectStateListener);
                } else {
                    connectStateListener.onComplete(null, null, null, new RaveException("No session"));
                }
            }
        });
    }

    /**
     * Tries to create a session first; any error, not only a missing account, triggers
     * registration. A session success always passes justConnected false. After a registration,
     * justConnected is the inverse of existingUser: loginWith passes false, so a newly registered
     * user gets true. The session error itself is discarded.
     */
    public void attemptCreateSessionWithRegisterFallback(final RaveConnectPlugin plugin, final boolean existingUser, final RaveCompletionListener listener) {
        final String pluginName = plugin.getKeyName();

        attemptCreateSession(plugin, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                if (error == null) {
                    callSafely(TAG, createPostLoginAction(pluginName, false, listener), null);
                    return;
                }

                RaveLog.d(TAG, "Falling back to register");
                attemptRegisterNewUser(plugin, new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        if (error != null) {
                            // A registration failure is the error the caller sees, replacing the
                            // earlier session error.
                            callSafely(TAG, listener, error);
                            return;
                        }

                        boolean justConnected = !existingUser;
                        callSafely(TAG, createPostLoginAction(pluginName, justConnected, listener), null);
                        return;
                    }
                });
            }
        });
    }

    @Override
    public void connectTo(String newPluginName, RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        // Uses the conflict policy registered for the plugin or the default, without forcing.
        connectToInternal(newPluginName, false, getConflictResolutionPolicyFor(newPluginName), listener);
    }

    @Override
    public void connectTo(String newPluginName, RaveConflictResolutionPolicy policy, RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        connectToInternal(newPluginName, false, policy, listener);
    }

    @Override
    public void forceConnectTo(final String newPluginName, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "forceConnectTo");
        connectToInternal(newPluginName, true, getConflictResolutionPolicyFor(newPluginName), listener);
    }

    /**
     * Unlike loginWith, this requires an existing session and never falls back to creating one. It
     * uses the same cancel flag and progress pattern, then attemptConnect. On success the
     * post-connect action is wrapped, so the progress is dismissed only once that action has
     * finished, followed by the user's listener.
     */
    private void connectToInternal(final String newPluginName, final boolean force, final RaveConflictResolutionPolicy policy, final RaveCompletionListener listener) {
        assertInitialized();

        if (getMetaUser().getSid() == null) {
            callSafely(TAG, listener, new RaveException("No session"));
            return;
        }

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(newPluginName);

        if (plugin == null) {
            callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + newPluginName));
            return;
        }
        final boolean[] userCanceled = { false };

        MidaLor.getProgress().show("Connecting with " + plugin.getDisplayName() + "...", new RaveProgressDisplay.CancelHandler() {
            @Override
            public void onCancel() {
                userCanceled[0] = true;

                MidaLor.getProgress().dismiss();
                callSafely(TAG, listener, new RaveCanceledException("User canceled"));
            }
        });

        acquireToken(plugin, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                if (userCanceled[0]) return;

                if (error != null) {
                    MidaLor.getProgress().dismiss();
                    callSafely(TAG, listener, error);
                    return;
                }

                // Read before attemptConnect, which may save server data that changes the state.
                final RaveUser.RaveUserState initialState = getMetaUser().getState();
                attemptConnect(plugin, force, policy, new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        if (error == null) {
                            boolean justConnected = initialState == RaveUser.RaveUserState.ANONYMOUS;

                            // The action is built and invoked in one step with the null error from
                            // attemptConnect, so the wrapper runs after the user refresh and
                            // readiness check.
                            createPostConnectAction(newPluginName, justConnected, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException error) {
                                    MidaLor.getProgress().dismiss();
                                    if (listener != null) {
                                        listener.onComplete(error);
                                    }
                                }
                            }).onComplete(error);
                        } else {
                            MidaLor.getProgress().dismiss();
                            callSafely(TAG, listener, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes true so the plugin is logged out locally after the server disconnect.
     * disassociateRaveConnection passes false instead, keeping the token for an immediate
     * reconnect.
     */
    public void disconnectFrom(final String providerName, final RaveCompletionListener listener) {
        assertInitialized();
        disconnectFromInternal(providerName, true, listener);
    }


    /**
     * Returns false for an unknown name instead of reporting an error.
     */
    public boolean lastKnownReadinessOf(String providerName) {
        assertSystemStarted();

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null)
            return false;

        return plugin.getLastKnownReadiness();
    }


    /**
     * An unknown plugin is reported through the readiness overload of callSafely, with status
     * false and an error.
     */
    public void checkReadinessOf(String providerName, RaveReadinessListener listener) {
        assertSystemStarted();

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null) {
            callSafely(TAG, false, listener, new RaveException("No connect plugin registered by name " + providerName));
            return;
        }

        plugin.checkReadiness(listener);
    }


    /**
     * Returns null both for an unknown plugin and when the plugin holds no token of that type.
     */
    public String getCurrentTokenFrom(String providerName, RaveConnectPlugin.RaveTokenType type) {
        assertInitialized();

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null)
            return null;

        return plugin.getCurrentToken(type);
    }

    /**
     * Returns the current token of the named plugin, or null if no such plugin is registered.
     * @param providerName The plugin name
     */
    public String getCurrentTokenFrom(String providerName) {
        assertInitialized();

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null)
            return null;

        return plugin.getCurrentToken();
    }

    public void useTokenForRaveUpgradeWith(String pluginName, String token) {
        // Stored on the plugin host without any initialized check.
        pluginHost.putUpgradeToken(pluginName, token);
    }

    /**
     * With network and a listener, local cleanup waits for the server session delete and runs
     * whatever its result. With no listener, the delete is still sent, cleanup runs at once, and
     * the delete's callback does nothing. With no network, nothing is sent and cleanup runs at
     * once.
     */
    @Override
    public void logOut(final RaveCompletionListener listener) {
        assertSystemStarted();

        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener, new RaveException("Not logged in"));
            return;
        }

        // Read once so the deferred block and the immediate block agree on which of them runs.
        boolean networkAvailable = MidaLor.isNetworkAvailable(getContext());

        if (networkAvailable) {
            this.restAPI.deleteSession(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException ignored) {
                    // some error, even an auth error when deleting the server session is ignored
                    // as during the entire logout flow, we'll clean up all local session info
                    if (listener != null) {
                        pluginHost.logOut();

                        loginSystem.logOutAndClearCache(listener);
                    }
                }
            });
        }

        // if there is no listener or the network was not available, we do not wait on the server response
        if (listener == null || !networkAvailable) {
            // just in case the network was not available, make a best effort attempt to clear it out
            // however any session info will remain true on the server
            pluginHost.logOut();

            // Example: listener null, network up. deleteSession is sent, then pluginHost.logOut
            // and logOutAndClearCache(null) run right away, before the server replies.
            loginSystem.logOutAndClearCache(listener);
        }
    }


    /**
     * Asks the server whether the plugin identity is linked, stores the returned user, and reports
     * isConnected with the linked user id. An unknown plugin reports false, a null id and an
     * error.
     */
    public void fetchConnectStateOf(final String providerName, final RaveConnectStateListener listener) {
        assertInitialized();

        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null) {
            callSafely(TAG, false, null, listener, new RaveException("No connect plugin registered by name " + providerName));
            return;
        }

        restAPI.fetchConnectStateOf(plugin, new RaveAuthRESTAPI.AuthConnectStateListener() {
            @Override
            public void onComplete(User user, Collection<String> directives, RaveConnectPlugin.ConnectState connectState, RaveException error) {
                if (error != null) {
                    callSafely(TAG, false, null, listener, error);
                    return;
                }

                // The last argument is true only for plugins that have a third-party source.
                saveToCurrentUser(user, directives, plugin.getThirdPartySource() != null);

                // The error is always null here, since errors returned earlier.
                callSafely(TAG, connectState.isConnected, connectState.userId, listener, error);
            }
        });
    }


    /**
     * Scans the plugins in host order and delegates to fetchConnectStateOf for the first one whose
     * third-party source equals the argument, so the argument must be non-null. If none matches,
     * the listener gets false, a null id and an error.
     */
    public void fetchThirdPartyInfo(final String thirdPartySource, final RaveConnectStateListener listener) {
        assertInitialized();

        for(RaveConnectPlugin plugin : pluginHost.getPlugins()) {
            if(thirdPartySource.equals(plugin.getThirdPartySource())) {
                fetchConnectStateOf(plugin.getKeyName(), listener);
                return;
            }
        }

        callSafely(TAG, false, null, listener, new RaveException("No connect plugin found for third party key " + thirdPartySource));
    }

    /**
     * Needs network and a plugin that supplies both an auth key and an auth dictionary. After a
     * server merge, the local session is dropped and the cache cleared, then a full loginWith
     * re-runs for the same plugin. Plugin token groups are copied before that re-login and
     * restored after it, whatever its result.
     */
    public void mergeAccountWith(String providerName, final RaveCompletionListener listener) {
        assertInitialized();

        if (!MidaLor.isNetworkAvailable(getContext())) {
            callSafely(TAG, listener, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
            return;
        }

        final RaveConnectPlugin loginPlugin = pluginHost.getPlugin(providerName);

        if (loginPlugin == null) {
            callSafely(TAG, listener, new RaveException("Login provider [" + providerName + "] not registered"));
            return;
        }

        if (loginPlugin.getRaveAuthKey() == null || loginPlugin.getRaveAuthDictionary() == null) {
            callSafely(TAG, listener, new RaveException("Login provider [" + providerName + "] does not support merge"));
            return;
        }

        restAPI.mergeAccountWith(loginPlugin, new RaveAuthRESTAPI.AuthMergeListener() {
            @Override
            public void onComplete(String uuid, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }

                RaveLog.d(TAG, "Successfully merged into user " + uuid);

                // The local session is dropped without a server call, because the account it
                // belonged to has just been merged away.
                loginSystem.onSIDDeleted(null);
                loginSystem.clearCache(true);

                // Copied before the re-login so that any token changes made by loginWith can be
                // rolled back to this set.
                final Map tokenBackup = getPluginPersistenceManager().getTokenGroupsBackup();

                loginWith(loginPlugin.getKeyName(), new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        // Restored before the listener runs, so the caller sees the token state
                        // from before the merge.
                        getPluginPersistenceManager().restoreTokenGroupsFromBackup(tokenBackup);

                        callSafely(TAG, listener, error);

                        ((RaveCoreAppDataKeys)MidaLor.appDataKeysManager).updateStatus(null);
                    }
                });
            }
        });
    }


    // --- internal & private methods

    protected void callSafely(String tag, boolean isConnected, String userID, RaveConnectStateListener listener, RaveException error) {
        // A null listener is allowed and skipped. Any Throwable from the listener, including
        // errors, is logged and swallowed, so it cannot escape into the network callback that
        // called it.
        if (listener != null) {
            try {
                listener.onComplete(isConnected, userID, error);

            } catch (Throwable ex) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), ex);
            }
        }
    }

    protected void callSafely(String tag, boolean status, RaveReadinessListener listener, RaveException error) {
        // Readiness counterpart of the overload above, with the same null handling and swallowing.
        if (listener != null) {
            try {
                listener.onComplete(status, error);

            } catch (Throwable ex) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), ex);
            }
        }
    }

    /**
     * Returns a listener that ignores the error it receives; in this class it is always invoked
     * with null after a success. It shows the welcome toast and fires LOGGED_IN, and only after
     * the readiness check does it call the listener, notify the cache policy and start a friends
     * sync for the plugin.
     */
    public RaveCompletionListener createPostLoginAction(final String pluginKeyName, final boolean justConnected, final RaveCompletionListener listener) {
        return new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                RaveToast.showWelcomeToast(getContext(), justConnected);

                ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN,null);

                checkReadinessOf(pluginKeyName, new RaveReadinessListener() {
                    @Override
                    public void onComplete(boolean isReady, RaveException error) {
                        // The readiness result and its error are ignored, so the listener always
                        // gets null.
                        callSafely(TAG, listener, null);

                        MidaLor.getManager().getCachePolicy().onLogin();
                        ((RaveCoreContacts)MidaLor.contactsManager).tryFriendsSync(pluginKeyName, true, null);
                    }
                });
            }
        };
    }

    /**
     * Creates the action that runs after a successful connect
     */
    public RaveCompletionListener createPostConnectAction(final String pluginKeyName, final boolean justConnected, final RaveCompletionListener listener) {
        // Refreshes the current user first. A refresh failure is only logged and recorded through
        // setHasCurrentUserData(false); it is never passed on. The toast and the cache login
        // notice happen only when justConnected is true, and unlike the post-login action no
        // LOGGED_IN status is fired.
        return new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        if (error != null) {
                            loginSystem.setHasCurrentUserData(false);
                            RaveLog.w(TAG, error.getLocalizedMessage(), error);

                        } else {
                            loginSystem.setHasCurrentUserData(true);
                        }

                        if (justConnected) {
                            RaveToast.showWelcomeToast(getContext(), justConnected);
                            MidaLor.getManager().getCachePolicy().onLogin();
                        }

                        checkReadinessOf(pluginKeyName, new RaveReadinessListener() {
                            @Override
                            public void onComplete(boolean isReady, RaveException error) {
                                // The listener is called before the friends sync starts, and
                                // always with null.
                                callSafely(TAG, listener, null);
                                ((RaveCoreContacts)MidaLor.contactsManager).tryFriendsSync(pluginKeyName, true, null);
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy policy) {
        // Null is stored as given; plugins without their own entry then get no conflict policy.
        this.defaultConflictResolutionPolicy = policy;
    }

    @Override
    public void setConflictResolutionPolicyFor(String providerName, RaveConflictResolutionPolicy policy) {
        // Mapping a name to null makes that plugin fall back to the default again.
        this.conflictResolutionPolicies.put(providerName, policy);
    }

    @Override
    public void setDisconnectPolicyFor(String providerName, RaveDisconnectPolicy policy) {
        // A null entry falls back to the default in getDisconnectPolicyFor.
        disconnectPolicies.put(providerName, policy);
    }

    @Override
    public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
        // Null here makes disconnects without a per-plugin policy run immediately.
        this.defaultDisconnectPolicy = policy;
    }

    @Override
    public void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy policy) {
    }

    @Override
    public void setInvalidTokenPolicyFor(String applicationProviderId, RaveInvalidTokenPolicy policy) {
    }

    @Override
    public void setLoginStatusListener(RaveLoginStatusListener listener) {
        // Replaces any previous listener; null stops the notifications.
        this.loginStatusListener = listener;
    }

    @Override
    public void fireLoginStatusUpdated(final RaveLoginStatusListener.RaveLoginStatus status, final RaveException error){
        // Runs synchronously on the calling thread; the status is logged even when no listener is
        // set.
        RaveLog.d(TAG, "Firing login status " + status);
        if(loginStatusListener != null) {
            loginStatusListener.onLoginStatusChanged(status, error);
        }
    }

    // --- Tokens

    @Override
    public void setDefaultTokenImportPolicy(RaveTokenImportPolicy tokenImportPolicy) {
        // Null is stored as given and returned by getTokenImportPolicyFor for unmapped plugins.
        this.defaultTokenImportPolicy = tokenImportPolicy;
    }

    @Override
    public void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy tokenImportPolicy) {
        this.tokenImportPolicies.put(pluginName, tokenImportPolicy);
    }

    @Override
    public void setMergePolicy(RaveMergePolicy policy) {
        // Read only by the default conflict policy, when an already-associated conflict occurs.
        this.mergePolicy = policy;
    }

    public RaveMergePolicy getMergePolicy() {
        return mergePolicy;
    }

    // CAL
    @Override
    public void checkCrossAppLogin(final RaveCompletionListener listener) {
        assertInitialized();

        // Cross-app login needs write access to external storage. If it is missing, the permission
        // is requested from the current activity and checkCAL runs only when the first grant
        // result is PERMISSION_GRANTED. Otherwise, including an empty result array, the listener
        // gets a cancel error.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (!RavePermissionManager.checkPermission(getContext(), permission)) {
            RavePermissionManager.requestPermission(MidaLor.getManager().getCurrentActivity(), permission, null,
                    new RavePermissionManager.PermissionRequestCallback() {
                        @Override
                        public void onRequestCompleted(String[] permissions, int[] grantResults) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                loginSystem.checkCAL(listener);
                            } else {
                                callSafely(TAG, listener, new RaveCanceledException("Permission denied"));
                            }
                        }
                    });

            // Returns so checkCAL does not also run now; it is deferred to the permission
            // callback.
            return;
        }

        loginSystem.checkCAL(listener);
    }

    public RaveCALState getCALState() {
        assertInitialized();

        // Delegates to the login system, which holds the cross-app login state.
        return loginSystem.getCALState();
    }

    @Override
    public void setCALOptOut(boolean optOut) {
        assertInitialized();

        loginSystem.setCALOptOut(optOut);
    }


    // --- Static utility methods

    public static String createUUID() {
        // Produces 32 hex characters, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Any current token counts and no validity check is made, so an existing token skips the
     * plugin's sign-in UI. The listener is called directly, not through callSafely, so it must be
     * non-null. A synchronous exception from getNewToken is wrapped in a RaveException and
     * reported.
     */
    public void acquireToken(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        // if it already has a token, safely callback success
        if(plugin.getCurrentToken() != null) {
            listener.onComplete(null);
            return;
        }

        try {
            plugin.getNewToken(listener);

        } catch(Exception ex) {
            listener.onComplete(new RaveException(ex));
        }
    }

    private void attemptConnect(final RaveConnectPlugin plugin,
                                boolean force,
                                final RaveConflictResolutionPolicy conflictResolutionPolicy,
                                final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Attempting connect");
        // A plugin with neither an auth key nor a third-party source has nothing to link on the
        // server, so success is reported at once.
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            RaveLog.d(TAG, "Plugin does not have Rave Auth Key or Third Party Source");
            callSafely(TAG, listener, null);
            return;
        }

        RaveLog.d(TAG, "Connecting via plugin");
        restAPI.connectViaPlugin(plugin, force, new RaveAuthRESTAPI.AuthConnectStateListener() {
            @Override
            public void onComplete(User user, Collection<String> directives, RaveConnectPlugin.ConnectState connectState, RaveException error) {
                if (error != null) {
                    // see if this is an identity conflict (error codes 442, 443 and 445)
                    boolean isConflict = error.getErrorCode() == 442 || error.getErrorCode() == 443 || error.getErrorCode() == 445;

                    // Errors with other codes skip this block and are passed through unchanged at
                    // the end.
                    if (isConflict) {
                        // no conflict can be resolved until a user has at least started their first session
                        if (!MidaLor.isLoggedIn()) {
                            callSafely(TAG, listener, error);
                            return;
                        }

                        // see if this the special case where you already have a logged in anon/un-auth
                        // user that is connecting to an existing rave account.
                        RaveConflictResolutionPolicy.ConflictType conflictType = error.getErrorCode() == 445 ?
                                RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyInUse : RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount;

                        // Guests and personalized users who hit an already-associated account are
                        // merged into it without consulting the policy, and a merge ending with
                        // error code 459 is reported as success.
                        if (conflictType == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount &&
                                (MidaLor.isLoggedInAsGuest() || MidaLor.isPersonalized())) {
                            mergeAccountWith(plugin.getKeyName(), new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException error) {
                                    if (error != null && error.getErrorCode() == 459) {
                                        callSafely(TAG, listener, null);
                                    } else {
                                        callSafely(TAG, listener, error);
                                    }
                                }
                            });
                            return;
                        }

                        // With no policy the conflict error goes to the caller unresolved.
                        if (conflictResolutionPolicy == null) {
                            callSafely(TAG, listener, error);
                            return;
                        }

                        // The policy may finish later through the callback. If it throws
                        // synchronously, the exception is logged and turned into a generic
                        // conflict error instead.
                        try {
                            conflictResolutionPolicy.onConnectConflict(plugin.getKeyName(), conflictType, error, new RaveConflictResolutionCallback() {
                                @Override
                                public void conflictHandlingComplete(Exception ex) {
                                    // log out of the plugin if conflict handling failed
                                    if (ex != null) {
                                        plugin.logOut();
                                    }

                                    callSafely(TAG, listener, ex == null ? null : new RaveException(ex));
                                }
                            });

                        } catch (Throwable ex) {
                            RaveLog.e(TAG, ex.getLocalizedMessage(), ex);
                            callSafely(TAG, listener,
                                    new RaveException("There was an error handling the account conflict: " + ex.getLocalizedMessage()));
                        }

                        // Returns so that the listener is not also called by the shared line at
                        // the end of this callback.
                        return;
                    }
                } else {
                    RaveMetaUser metaUser = getMetaUser();

                    // Stores the returned user only when it is the current account, as in
                    // loginWith.
                    if (user.getUuid() != null && user.getUuid().equals(metaUser.getRaveId())) {
                        saveToCurrentUser(user, directives, plugin.getThirdPartySource() != null);
                    }
                }

                // Reached on success with a null error, and for non-conflict errors, which pass
                // through unchanged.
                callSafely(TAG, listener, error);
            }
        });
    }

    /**
     * When the current user has a session but is not authenticated, the plugin account is merged
     * into first. A merge failure is only logged, and the one difference it makes is the merged
     * flag passed to onNewSID. Otherwise a session is created straight from the plugin.
     */
    public void attemptCreateSession(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Attempting create session");
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            callSafely(TAG, listener, new RaveException("Can not create a session using plugin [" + plugin.getDisplayName() + "]"));
            return;
        }

        // An array so the merge callback can set the flag that sidListener, created earlier,
        // reads. It is written before createSessionUsingConnectPlugin is called, so sidListener
        // sees the final value.
        final boolean[] mergedResult = {false};

        final RaveAuthRESTAPI.AuthSidListener sidListener = new RaveAuthRESTAPI.AuthSidListener() {
            @Override
            public void onComplete(String sid, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }

                // The plugin key and the merge outcome are passed on with the new session id.
                loginSystem.onNewSID(sid, plugin.getKeyName(), mergedResult[0], new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        callSafely(TAG, listener, error);
                    }
                });
            }
        };

        // if this is an existing anon user, merge first
        if (shouldMergeBeforeCreatingSession()) {
            restAPI.mergeAccountWith(plugin, new RaveAuthRESTAPI.AuthMergeListener() {
                @Override
                public void onComplete(String uuid, RaveException error) {

                    if (error != null) {
                        RaveLog.d(TAG, "Got an exception while trying to merge " + error.getMessage(), error);
                    }
                    // ignore exception and just try to create a new session
                    else {
                        RaveLog.d(TAG, "Merged into uuid " + uuid);
                        mergedResult[0] = true;
                    }

                    // Runs whether or not the merge succeeded.
                    restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
                }
            });
            return;
        }

        // or just create a normal session assuming this plugin can authenticate a Rave user or authenticate itself with rave
        restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
    }

    /**
     * Example: session id present, rave id present, state ANONYMOUS gives true; the same user in
     * state AUTHENTICATED gives false; no session id gives false.
     */
    private boolean shouldMergeBeforeCreatingSession() {
        RaveMetaUser metaUser = getMetaUser();
        String raveId = metaUser.getRaveId();
        boolean isNotAuthenticated = metaUser.getState() != RaveUser.RaveUserState.AUTHENTICATED;
        boolean hasSession = metaUser.getSid() != null;

        return hasSession && raveId != null && isNotAuthenticated;
    }

    /**
     * Registers a new rave user from the plugin's credentials, then finishes like a guest login
     * through doPostRegister.
     */
    public void attemptRegisterNewUser(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            callSafely(TAG, listener, new RaveException("Can not register a user using plugin [" + plugin.getDisplayName() + "]"));
            return;
        }

        restAPI.registerUsingConnectPlugin(plugin, new RaveAuthRESTAPI.AuthUserListener() {
            @Override
            public void onComplete(User user, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }

                doPostRegister(user, plugin.getKeyName(), listener);
            }
        });

    }

    /**
     * The new user is saved before the session request, as in loginAsGuest, but the plugin key is
     * passed to onNewSID.
     */
    private void doPostRegister(final User user, final String keyName, final RaveCompletionListener listener) {
        saveToCurrentUser(user, null, true);

        restAPI.createSession(null, user.getUuid(), new RaveAuthRESTAPI.AuthSidListener() {
            @Override
            public void onComplete(String sid, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }

                loginSystem.onNewSID(sid, keyName, false, new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        callSafely(TAG, listener, error);
                    }
                });
            }
        });
    }

    /**
     * A plugin with no server identity is only logged out locally, regardless of
     * removeLoginTokenData. Otherwise the disconnect policy decides: a null policy disconnects at
     * once, and a policy can approve, decline, which reports RaveCanceledException, or fail with
     * an exception.
     */
    private void disconnectFromInternal(String providerName, final boolean removeLoginTokenData, final RaveCompletionListener listener) {
        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener, new RaveException("Not logged in"));
            return;
        }

        RaveLog.d(TAG, "disconnectFrom");

        // get plugin from name
        final RaveConnectPlugin plugin = pluginHost.getPlugin(providerName);

        if (plugin == null) {
            callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + providerName));
            return;
        }

        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            plugin.logOut();
            callSafely(TAG, listener, null);
            return;
        }


        RaveDisconnectPolicy policy = getDisconnectPolicyFor(providerName);

        // Wrapped in a Runnable so the direct path and the policy-approved path share one
        // disconnect routine; it runs on whichever thread calls the policy callback.
        final Runnable disconnectAction = new Runnable() {
            @Override
            public void run() {
                restAPI.disconnectViaPlugin(plugin, new RaveAuthRESTAPI.AuthConnectStateListener() {
                    @Override
                    public void onComplete(User user, Collection<String> directives, RaveConnectPlugin.ConnectState connectState, RaveException error) {
                        // Error code 432 is not reported and continues like a success, except that
                        // no user data is saved below.
                        if(error != null && error.getErrorCode() != 432) {
                            callSafely(TAG, listener, error);
                            return;
                        }

                        // False only from disassociateRaveConnection, which keeps the plugin token
                        // so connectTo can reuse it without asking the user again.
                        if(removeLoginTokenData) {
                            plugin.logOut();
                        }

                        if (error == null) {
                            saveToCurrentUser(user, directives, plugin.getThirdPartySource() != null);
                        }

                        // The listener gets null even when the 432 code was tolerated above.
                        callSafely(TAG, listener, null);
                    }
                });
            }
        };

        if (policy == null) {
            disconnectAction.run();

        } else {
            policy.onDisconnect(providerName, new RaveDisconnectResolutionCallback() {

                @Override
                public void finishDisconnectHandling(boolean shouldDisconnect, Exception exception) {
                    if (exception != null) {
                        callSafely(TAG, listener, new RaveException(exception));
                        return;
                    }

                    if (shouldDisconnect) {
                        disconnectAction.run();
                        return;
                    }

                    callSafely(TAG, listener, new RaveCanceledException("Canceled"));
                }
            });
        }
    }

    private RaveConflictResolutionPolicy getConflictResolutionPolicyFor(String providerName) {
        RaveConflictResolutionPolicy policy = conflictResolutionPolicies.get(providerName);

        // Returns the default when there is no entry or the entry is null, so one lookup covers
        // both cases.
        return policy == null ? defaultConflictResolutionPolicy : policy;
    }

    @Override
    public void fetchConflictUserInfo(final RaveConnectPlugin plugin, final RaveConflictUserInfoListener listener) {
        // call external_auth endpoint

        String authKey = plugin.getRaveAuthKey();

        // A null or empty auth key fails at once, through the listener.
        if(authKey == null || authKey.length() <= 0) {
            listener.onComplete(null, new RaveException("Plugin " + plugin.getDisplayName() + " Doesn't support external user info"));
            return;
        }

        Map<String, ?> dictionary = plugin.getRaveAuthDictionary();

        // Resulting shape: {"app":{"uuid":appId}, authKey:{one field per dictionary entry}}.
        JSONObject body = new JSONObject();

        try {
            String appId = RaveSettings.get(RaveSettings.General.ApplicationID);
            JSONObject appPortion = new JSONObject();

            appPortion.put("uuid", appId);
            body.put("app", appPortion);

            JSONObject credentials = new JSONObject();

            // Entries are copied one at a time, with values put exactly as the plugin returned
            // them.
            for(String key : dictionary.keySet()) {
                credentials.put(key, dictionary.get(key));
            }

            body.put(authKey, credentials);

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/users/external_auth", body, new RaveServerGateway.RaveServerJSONResponseHandler() {
                @Override
                public void onResponse(JSONObject response, RaveException error) {
                    // A success needs both no error and a "user" object in the response; a
                    // response without it is turned into an error.
                    if(error == null && response != null) {
                        JSONObject userInfo = response.optJSONObject("user");

                        if(userInfo != null) {
                            listener.onComplete(new RaveJSONBackedMergeUser(userInfo), null);
                        } else {
                            listener.onComplete(null, new RaveException("Error fetching conflict user"));
                        }
                    } else {
                        listener.onComplete(null, error);
                    }
                }
            });

            // The listener is called later from the gateway's response handler. Only exceptions
            // thrown while the request is being built or queued reach the catch below.
            getServerGateway().queueRequest(request);

        } catch (Exception e) {
            e.printStackTrace();

            // JSON build errors and other exceptions are reported through the listener after the
            // stack trace is printed.
            listener.onComplete(null, new RaveException(e));
        }
    }

    /**
     * Server will return a known error in which the user should be prompted for the conflict resolution action
     */
    private RaveConflictResolutionPolicy createDefaultConflictResolutionPolicy() {
        // For an already-associated account: with a merge policy, fetch the other account's
        // details and let the policy decide whether to merge; without one, show a forced-connect
        // dialog or an info dialog, depending on AllowForceDisconnect. For the other conflict
        // type, offer to disconnect and reconnect.
        return new RaveConflictResolutionPolicy() {
            @Override
            public void onConnectConflict(final String pluginName, RaveConflictResolutionPolicy.ConflictType conflictType, final RaveException exception, final RaveConflictResolutionCallback callback) {

                // we really should have a session if we are here. something is wrong if we do not
                if(!MidaLor.isLoggedIn() && callback != null) {
                    callback.conflictHandlingComplete(exception);
                    return;
                }

                if(conflictType == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount) {
                    // The progress display is dismissed first, because a merge decision or a
                    // dialog follows.
                    MidaLor.getProgress().dismiss();

                    // merge policy exists, go through merge flow
                    if(mergePolicy != null) {
                        // A cast is needed because getConnectPlugin returns Object.
                        fetchConflictUserInfo((RaveConnectPlugin) getConnectPlugin(pluginName), new RaveConflictUserInfoListener() {
                            @Override
                            public void onComplete(RaveMergeUser conflictingUser, RaveException error) {
                                // if the conflicting user couldn't be fetched, report the error
                                if(conflictingUser != null) {
                                    mergePolicy.makeUserMergeDecision(conflictingUser, new RaveMergePolicy.RaveMergeDecisionListener() {
                                        @Override
                                        public void mergeDecision(boolean shouldMerge) {
                                            if(shouldMerge) {
                                                mergeAccountWith(pluginName, new RaveCompletionListener() {
                                                    @Override
                                                    public void onComplete(RaveException error) {
                                                        // As in attemptConnect, a merge that ends with error
                                                        // code 459 is treated as a success.
                                                        if(error != null && error.getErrorCode() == 459) {
                                                            if(callback != null) {
                                                                callback.conflictHandlingComplete(null);
                                                            }
                                                        } else {
                                                            if(callback != null) {
                                                                callback.conflictHandlingComplete(error);
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Declining returns the original conflict exception,
                                                // which makes attemptConnect's callback log the
                                                // plugin out.
                                                callback.conflictHandlingComplete(exception);
                                            }
                                        }
                                    });
                                } else {
                                    callback.conflictHandlingComplete(error);
                                }
                            }
                        });

                        // Returns only in the merge branch; the other branches reach the end of
                        // the method anyway.
                        return;
                    } else if(RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect)) {
                        forceUserConnection(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                if(callback != null) {
                                    callback.conflictHandlingComplete(error);
                                }
                            }
                        });
                    } else {
                        showForceDisconnectIsNotAllowedDialog(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                if(callback != null) {
                                    callback.conflictHandlingComplete(error);
                                }
                            }
                        });
                    }
                } else {
                    // This branch handles the other conflict type, PluginAccountAlreadyInUse.
                    disassociateRaveConnection(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException error) {
                            if(callback != null) {
                                callback.conflictHandlingComplete(error);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Shows a dialog on the UI thread of the current activity. Change disconnects without removing
     * the plugin token, then calls connectTo, whose acquireToken finds the kept token and skips
     * sign-in. Cancel reports RaveCanceledException. The progress cancel handler only logs.
     */
    private void disassociateRaveConnection(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Showing disassociation conflict dialog");
        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());

                String localizedFormatString = getLocalizedString("RSAccountChangeAssociation").toString();
                // Every "%s" in the localized format is replaced, e.g. "Move %s here" with a
                // display name resolving to "Foo" becomes "Move Foo here".
                localizedFormatString = localizedFormatString.replace("%s", getLocalizedString(provider.getDisplayName()));

                builder.setTitle(getLocalizedString("Account conflict"))
                        .setMessage(localizedFormatString)
                        .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MidaLor.getProgress().show(getLocalizedString("Connecting your account"), new RaveProgressDisplay.CancelHandler() {
                                    @Override
                                    public void onCancel() {
                                        RaveLog.i(TAG, "Unhandled cancel");
                                    }
                                });


                                disconnectFromInternal(provider.getKeyName(), false, new RaveCompletionListener() {
                                    @Override
                                    public void onComplete(RaveException ex) {
                                        if(ex != null) {
                                            // On failure the progress shown after Change is
                                            // dismissed here; on success connectTo manages its own
                                            // progress.
                                            RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
                                            MidaLor.getProgress().dismiss();
                                            callSafely(TAG, listener, ex);
                                        } else {
                                            // connectTo uses the registered conflict policy again,
                                            // so a further conflict can bring this flow back.
                                            connectTo(provider.getKeyName(), listener);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callSafely(TAG, listener, new RaveCanceledException("Cancelled due to account conflict"));
                            }
                        }).show();
            }
        });
    }

    /**
     * Change calls forceConnectTo, which sends force true to the server connect; Cancel reports
     * RaveCanceledException.
     */
    private void forceUserConnection(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Showing force conflict dialog");
        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String localizedFormatString = getLocalizedString("RSAccountSwitchUser").toString();
                localizedFormatString = localizedFormatString.replace("%s", getLocalizedString(provider.getDisplayName()));

                new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity())
                        .setTitle(getLocalizedString("Account conflict"))
                        .setMessage(localizedFormatString)
                        .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forceConnectTo(provider.getKeyName(), listener);
                            }
                        })
                        .setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callSafely(TAG, listener, new RaveCanceledException("Cancelled due to account conflict"));
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The only button reports RaveCanceledException, so this path always ends the connect as
     * canceled; the listener is called directly and must be non-null.
     */
    private void showForceDisconnectIsNotAllowedDialog(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        String pluginName = getLocalizedString(plugin.getDisplayName()).toString();
        String localizedFormatString = getLocalizedString("RSAccountAlreadyConnectedToAnotherRaveAccount").toString();

        localizedFormatString = localizedFormatString.replace("%s", pluginName);

        new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity())
                .setTitle(getLocalizedString("Account conflict"))
                .setMessage(localizedFormatString)
                .setPositiveButton(getLocalizedString("Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(new RaveCanceledException("Cancelled due to account conflict"));
                    }
                })
                .show();
    }

    private CharSequence getLocalizedString(CharSequence key) {
        // Strings are resolved through the current activity, so one must be available when any
        // dialog here is built.
        return RaveAssetsContext.getInstance().getString(MidaLor.getManager().getCurrentActivity(), key);
    }

    private RaveDisconnectPolicy getDisconnectPolicyFor(String providerName) {
        RaveDisconnectPolicy policy = disconnectPolicies.get(providerName);

        // Same fallback rule as the conflict lookup.
        return policy == null ? defaultDisconnectPolicy : policy;
    }

    private RaveDisconnectPolicy createDefaultDisconnectPolicy() {
        // Approves every disconnect synchronously, so the server call starts inside onDisconnect.
        return new RaveDisconnectPolicy() {
            @Override
            public void onDisconnect(String pluginName, RaveDisconnectResolutionCallback callback) {
                callback.finishDisconnectHandling(true, null);
            }
        };
    }

    /**
     * Same fallback rule as the other policy lookups, so it can return null only when the default
     * was set to null.
     */
    public RaveTokenImportPolicy getTokenImportPolicyFor(String pluginName) {
        RaveTokenImportPolicy policy = tokenImportPolicies.get(pluginName);

        return policy == null ? defaultTokenImportPolicy : policy;
    }

    private RaveTokenImportPolicy createDefaultTokenImportPolicy() {
        return new RaveTokenImportPolicy() {
            @Override
            public boolean shouldImportToken(String pluginName) {
                // if not logged in or logged in as anon only, return true
                return !MidaLor.isLoggedIn() || (MidaLor.isLoggedIn() && !MidaLor.isAuthenticated());
            }

            @Override
            public void performPostImportAction(String pluginName, RaveCompletionListener listener) {
                // Not logged in leads to a full loginWith. Otherwise connectTo runs with a null
                // policy, so a conflict comes back as an error without any dialog.
                if(!MidaLor.isLoggedIn()) {
                    loginWith(pluginName, listener);
                } else {
                    connectTo(pluginName, null, listener);
                }
            }
        };
    }

    /**
     * Wraps the "user" object returned by the external-auth request so a merge policy can inspect
     * the conflicting account.
     */
    private static class RaveJSONBackedMergeUser extends RaveJSONBackedUser implements RaveMergeUser {
        RaveJSONBackedMergeUser(JSONObject payload) {
            super(payload);
        }

        @Override
        public String getSelectedAppDataKey() {
            // Returns the optString default when the response has no such field.
            return userData.optString("selected_app_save_key");
        }
    }
}
