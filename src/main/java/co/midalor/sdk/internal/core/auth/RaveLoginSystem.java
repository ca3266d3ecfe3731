/*
 * Drives login start-up and recovery as a chain of asynchronous actions: each action reports a
 * result state, and the state map built in the constructor picks the next action until the done
 * action ends the chain. Entry points such as didInitialize, didLogOut and checkCAL start a chain
 * at a chosen action; while a chain is running, new requests are queued and started one at a time
 * after each done state. The stored user snapshot (raveid, username, display name, sid, state and
 * logged-out flag) lives in one SharedPreferences file, along with any queued merge. It is read
 * fresh with getMetaUser and written with saveMetaUser as steps go. The cross-app login state
 * lives in a second file that clearCache leaves alone, and callbacks from the REST API, plugins
 * and the users manager feed new sids and user data back through onNewSID and onUserUpdated.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.RaveSettings.General;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveCALState;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUser.RaveUserState;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALData;
import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALResult;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAppDataKeys;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI.AuthMergeListener;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI.AuthSidListener;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The base class holds the Context, so both preference helpers return null until one is set, and
 * getMetaUser then yields an empty snapshot.
 */
public class RaveLoginSystem extends RaveCoreSupport {
	private static final String TAG = "RaveLoginSystem";
	
	private RaveAuthenticationManagerImpl authMgr;
	private RaveAuthRESTAPI restAPI;
	/**
	 * Holds pending requests while a chain runs; access is guarded by synchronizing on the list
	 * itself, and items are taken first in, first out from index 0 once a chain reaches the done
	 * state.
	 */
	private ArrayList<ActionQueueItem> actionQueue;
	/**
	 * Every result state an action can report has an entry here except the done state, which
	 * runNextRaveLoginAction handles itself; adding a new result state requires a mapping.
	 */
	private HashMap<ResultState, RaveLoginAction> stateMap;
	/**
	 * True from the first action of a chain until DoneRaveLoginAction clears it; while true,
	 * runRaveLoginAction queues requests unless they are forced.
	 */
	private boolean running;
	/**
	 * Set by didLogOut when a logout arrives while a chain is already running.
	 */
	private boolean logOutWhileRunning;
	private RestoreUserAction restoreUser;
	private DeviceIdMigrationAction migrateDeviceId;
	private InferLoginAction inferLogin;
	private CALAction cal;
	private AutoGuestLoginAction autoGuestLogin;
	private CheckSessionAction checkSession;
	private AppDataKeysUpdateAction appDataKeysUpdateStatus;
	/**
	 * Whether the current user has been loaded in this process; RestoreUserAction skips the reload
	 * when it is set, and logOutAndClearCache resets it.
	 */
	private boolean haveCurrentUserData;
	private RaveCrossAppLoginManager calManager;
	
	/**
	 * True only between initVolatileRaveId minting a fresh id and AutoGuestLoginAction registering
	 * it, so the guest login reuses the id already handed out instead of minting another.
	 */
	private boolean isVolatileRaveIdPendingRegistration;
	/**
	 * In-memory raveid offered by getVolatileRaveId before a chain finishes; DoneRaveLoginAction
	 * clears it, after which the stored raveid is returned instead.
	 */
	private String temporaryVolatileRaveId;

	/**
	 * Builds one instance of each action and wires the flow. The main start path runs RestoreUser,
	 * then CAL, then InferLogin, then DeviceIdMigration either directly or through AutoGuestLogin,
	 * then CheckSession and AppDataKeysUpdate before done. A logout state at any step jumps to
	 * AutoGuestLogin, and a fatal session error loops back there too.
	 */
	public RaveLoginSystem(Context context, RaveAuthenticationManagerImpl authMgr, RaveAuthRESTAPI restAPI) {
		super(context);

		this.authMgr = authMgr;
		this.restAPI = restAPI;
		this.actionQueue = new ArrayList<ActionQueueItem>();
		this.stateMap = new HashMap<ResultState, RaveLoginAction>();
		
		this.restoreUser = new RestoreUserAction();
		this.migrateDeviceId = new DeviceIdMigrationAction();
		this.inferLogin = new InferLoginAction();
		this.cal = new CALAction();
		this.autoGuestLogin = new AutoGuestLoginAction();
		this.checkSession = new CheckSessionAction();
		this.appDataKeysUpdateStatus = new AppDataKeysUpdateAction();
		
		// One shared terminal action, reached from both Sessionless and the app data keys Done
		// state.
		DoneRaveLoginAction done = new DoneRaveLoginAction();
		
		this.haveCurrentUserData = false;
		
		this.stateMap.put(RestoreUserActionResultState.DidRestoreAuthenticatedUser, this.inferLogin);
		this.stateMap.put(RestoreUserActionResultState.DidRestoreAnonymousUser, this.cal);
		this.stateMap.put(RestoreUserActionResultState.NothingToRestore, this.cal);
		this.stateMap.put(RestoreUserActionResultState.DidLogout, this.autoGuestLogin);
		// A raveid with no sid skips CAL and inference; the migration step then does nothing
		// without a sid, so CheckSessionAction gets to create the session.
		this.stateMap.put(RestoreUserActionResultState.SessionMissing, this.migrateDeviceId);
		
		this.stateMap.put(CALActionResultState.CALFound, this.inferLogin);
		this.stateMap.put(CALActionResultState.NoCAL, this.inferLogin);
		this.stateMap.put(CALActionResultState.DidLogout, this.autoGuestLogin);
		
		this.stateMap.put(InferLoginActionResultState.DidInfer, this.migrateDeviceId);
		this.stateMap.put(InferLoginActionResultState.NoInferData, this.autoGuestLogin);
		this.stateMap.put(InferLoginActionResultState.RecoverableError, this.autoGuestLogin);
		this.stateMap.put(InferLoginActionResultState.Offline, this.autoGuestLogin);
		this.stateMap.put(InferLoginActionResultState.DidLogout, this.autoGuestLogin);
		
		this.stateMap.put(AutoGuestLoginActionResultState.MadeGuest, this.migrateDeviceId);
		this.stateMap.put(AutoGuestLoginActionResultState.Complete, this.migrateDeviceId);
		
		this.stateMap.put(DeviceIdMigrationActionResultState.Done, this.checkSession);
		
		this.stateMap.put(CheckSessionActionResultState.HaveSession, this.appDataKeysUpdateStatus);
		this.stateMap.put(CheckSessionActionResultState.Sessionless, done);
		this.stateMap.put(CheckSessionActionResultState.FatalError, this.autoGuestLogin);
		
		this.stateMap.put(AppDataKeysState.Done, done);
		
		this.calManager = new RaveCrossAppLoginManager(context);
	}
	
	/**
	 * On first run, when no CAL state is stored, this probes cross-app data with no user and
	 * records ENABLED unless the probe reports missing permission; any stored state, including
	 * opted out, is left unchanged.
	 */
	@Override
	public void setContext(Context context) {
		super.setContext(context);
		calManager.setContext(context);
		
		if(getCALState() == RaveCALState.STATE_NONE) {
			if(!calManager.update(null, RaveUserState.NONE, false).noPermission) {
				saveCALState(RaveCALState.STATE_ENABLED);
			}
		}
	}

	/**
	 * Starts the full chain at RestoreUserAction, or queues it if a chain is already running.
	 */
	public void didInitialize(RaveCompletionListener listener) {
		runRaveLoginAction(this.restoreUser, listener, false);
	}

	/**
	 * A network change replays the same chain from RestoreUserAction, just as start-up does.
	 */
	public void didNetworkChange(RaveCompletionListener listener) {
		runRaveLoginAction(this.restoreUser, listener, false);
	}

	/**
	 * The cache policy is told about the logout at once, but the guest-login chain waits in the
	 * queue behind any running chain.
	 */
	public void didLogOut(RaveCompletionListener listener) {
		if(this.running) {
			this.logOutWhileRunning = true;
		}

		MidaLor.getManager().getCachePolicy().onLogout();
		runRaveLoginAction(this.autoGuestLogin, listener, false);
	}
	
	/**
	 * Clears the stored sid first so CheckSessionAction sees a raveid without a sid and creates a
	 * new session. force=true starts it at once even while another chain runs, so two chains can
	 * be in flight and whichever reaches done clears running.
	 */
	public void invalidSID(RaveCompletionListener listener) {
		RaveMetaUser metaUser = getMetaUser();
		metaUser.setSid(null);
		saveMetaUser(metaUser);
		
		runRaveLoginAction(this.checkSession, listener, true);
	}
	
	public void checkCAL(RaveCompletionListener listener) {
		runRaveLoginAction(this.cal, listener, false);
	}
	
	/**
	 * Reads the CAL state from the static prefs by ordinal; with no context, or nothing stored,
	 * the result is STATE_NONE.
	 */
	public RaveCALState getCALState() {
		SharedPreferences prefs = getStaticSharedPrefs();
		if(prefs != null) {
			return RaveCALState.getState(prefs.getInt(STATIC_SHARED_PREFERENCES_CAL_STATE, RaveCALState.STATE_NONE.ordinal()));
		}
		return RaveCALState.STATE_NONE;
	}
	
	/**
	 * Opting back in resets the state to STATE_NONE rather than ENABLED, so the next setContext
	 * probe or CALAction decides the state again.
	 */
	public void setCALOptOut(boolean shouldOptOut) {
		if(shouldOptOut) {
			saveCALState(RaveCALState.STATE_OPTED_OUT);
		} else {
			saveCALState(RaveCALState.STATE_NONE);
		}
	}
	
	/**
	 * The state is stored by enum ordinal, so reordering the RaveCALState constants changes what
	 * saved values mean; with no context nothing is written.
	 */
	private void saveCALState(RaveCALState state) {
		SharedPreferences prefs = getStaticSharedPrefs();
		if(prefs != null) {
			prefs.edit().putInt(STATIC_SHARED_PREFERENCES_CAL_STATE, state.ordinal()).commit();
		}
	}
	
	/**
	 * Re-checks cross-app login on start, entering the chain at CALAction and skipping the restore
	 * step.
	 */
	public void onStart(RaveCompletionListener listener) {
		runRaveLoginAction(this.cal, listener, false);
	}
	
	public boolean hasCurrentUserData() {
		return this.haveCurrentUserData;
	}
	
	public void setHasCurrentUserData(boolean hasCurrentUserData) {
		this.haveCurrentUserData = hasCurrentUserData;
	}
	
	/**
	 * Stores the new sid, then reloads the current user. Only on success is haveCurrentUserData
	 * set and the raveid compared with the one seen before the reload. A different id, including a
	 * first id after null, triggers handleUserChanged. The listener, if given, is then passed the
	 * reload's error.
	 */
	public void onNewSID(String sid, final String pluginKeyName, final boolean merged, final RaveCompletionListener listener) {
		RaveLog.d(TAG, "onNewSID " + sid);
		RaveMetaUser metaUser = getMetaUser();
		metaUser.setSid(sid);
		saveMetaUser(metaUser);
		
		// the user that was last logged in, could be null
		final String lastRaveID = MidaLor.getCurrentUser() == null ? null : MidaLor.getCurrentUser().getRaveId();
		
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener(){

			@Override
			public void onComplete(RaveException error) {
				if(error != null) {
					haveCurrentUserData = false;
				} else {
					haveCurrentUserData = true;
					if(!TextUtils.equals(MidaLor.getCurrentUser().getRaveId(), lastRaveID)) {
						handleUserChanged(pluginKeyName, merged);
					}
				}
				
				if(listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	/**
	 * Compares the server user with the stored snapshot before overwriting it, because whether to
	 * fire the login event depends on the old values. It then saves, records CAL data unless
	 * logged out, fires LOGGED_IN when needed, and completes with no error.
	 */
	public void onUserUpdated(User user, final RaveCompletionListener listener) {
		RaveMetaUser metaUser = getMetaUser();
		boolean needToFireLogin = checkForUserStateChange(user, metaUser);
		updateMetaUser(metaUser, user);
		saveMetaUser(metaUser);

		if(!metaUser.didLogOut()) {
			// After a logout the CAL data of the previous user is kept
			calManager.save(user.getUsername(), user.getUuid(), getAccountState(user.getState()));
		}
		
		if(needToFireLogin) {
			((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
		}
		
		if(listener != null) {
			listener.onComplete(null);
		}
	}

	/**
	 * True when the snapshot had no raveid and the server user has one, or when an anonymous
	 * snapshot meets a server state of exactly "authenticated". For example, meta ANONYMOUS with
	 * user "authenticated" gives true, while meta PERSONALIZED with user "authenticated" gives
	 * false unless the raveid was missing.
	 */
	public boolean checkForUserStateChange(User user, RaveMetaUser metaUser) {
		RaveLog.d("RaveLoginSystem", "onUserUpdated meta=" + metaUser.getState() + " user=" + user.getState());
		boolean gainingUUID = metaUser.getRaveId() == null && user.getUuid() != null;
		boolean goingFromGuestToAuthenticated = 
				metaUser.getState() == RaveUserState.ANONYMOUS
					&& user.getState() != null
					&& user.getState().equals("authenticated");
		
		return gainingUUID || goingFromGuestToAuthenticated;
	}
	
	/**
	 * Drops only the sid; raveid and state remain, so a later CheckSessionAction can create a new
	 * session for the same user.
	 */
	public void onSIDDeleted(RaveCompletionListener listener) {
		RaveMetaUser metaUser = getMetaUser();
		metaUser.setSid(null);
		saveMetaUser(metaUser);
		if(listener != null) {
			listener.onComplete(null);
		}
	}

	/**
	 * Order matters: the logged-out flag is saved before clearCache, which carries it into the
	 * emptied snapshot, and before the chain runs, so the later steps see the logout.
	 * AutoGuestLoginAction then finds no raveid and, if auto guest login is enabled, makes a new
	 * guest.
	 */
	public void logOutAndClearCache(RaveCompletionListener listener) {
		RaveMetaUser metaUser = getMetaUser();
		metaUser.setDidLogOut(true);
		saveMetaUser(metaUser);

		clearCache(false);
		this.haveCurrentUserData = false;
		((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_OUT, null);
		didLogOut(listener);
	}

	/**
	 * Replaces the snapshot with one that keeps only the logged-out flag, so raveid, sid, username
	 * and state are dropped. The CAL state file and any queued merge keys are left in place.
	 */
	public void clearCache(boolean keepPluginData) {
		// do not reset log out state
		RaveMetaUser metastate = getMetaUser();
		saveMetaUser(new RaveMetaUser(metastate.didLogOut()));

		if(!keepPluginData) {
			authMgr.getPluginPersistenceManager().clear();
		}
	}
	
	/**
	 * When merged is false, only the plugin named by pluginKeyName keeps its persisted data;
	 * CheckSessionAction passes null here.
	 */
	private void handleUserChanged(String pluginKeyName, boolean merged) {
		RaveLog.d(TAG, "User changed");
		//Clear the data of all other plugins
		if(!merged) {
			authMgr.getPluginPersistenceManager().clearExcept(pluginKeyName);
		}
		//clear the cache data
		MidaLor.getManager().getCachePolicy().resetForNewUser();
	}

	/**
	 * Starts a chain now when idle or forced, and otherwise queues the action with its own
	 * listener, which fires when that queued chain reaches done.
	 */
	public void runRaveLoginAction(RaveLoginAction action, RaveCompletionListener listener, boolean force) {
		if(!this.running || force) {
			runNextRaveLoginAction(action, listener);
		} else {
			synchronized(this.actionQueue) {
				ActionQueueItem item = new ActionQueueItem();
				item.action = action;
				item.listener = listener;
				this.actionQueue.add(item);
			}
		}
	}
	
	/**
	 * Pairs a queued start action with the listener to complete when that chain ends.
	 */
	private static class ActionQueueItem {
		RaveLoginAction action;
		RaveCompletionListener listener;
	}

	/**
	 * Runs one action and, from its callback, either hands the result to the next mapped action
	 * with the same listener, or on Done completes the listener and starts the oldest queued item.
	 * Each step recurses from inside the previous callback, so a chain whose actions complete
	 * synchronously adds one stack level per action.
	 */
	private void runNextRaveLoginAction(final RaveLoginAction action, final RaveCompletionListener listener) {
		this.running = true;
		
		action.run(new RaveLoginAction.ActionComplete() {
			// A guard for each step: a second actionComplete call from the same action is logged
			// with a stack trace but still processed.
			private boolean completeCalled;

			@Override
			public void actionComplete(ResultState state) {
				if(this.completeCalled) {
					RaveLog.e(TAG, "Invalid state action - actionComplete already called!", new Exception());
				}

				this.completeCalled = true;

				// Only DoneRaveLoginAction reports this state, and it has already cleared running
				// by then.
				if(state == DoneActionResultState.Done) {
					if(listener != null) {
						listener.onComplete(null);
					}

					ActionQueueItem next = null;

					// The item is removed under the lock but run outside it, so new requests can
					// be queued meanwhile.
					synchronized(actionQueue) {
						if(actionQueue.size() > 0) {
							next = actionQueue.remove(0);
						}
					}

					if(next != null) {
						runNextRaveLoginAction(next.action, next.listener);
					}
				} else {
					RaveLog.d(TAG, action.getClass().getSimpleName() + " returned result " + state);
					RaveLoginAction next = stateMap.get(state);
					
					if(next == null) {
						System.out.println("Next RaveLoginAction is null - wtf!");
						return;
					}

					runNextRaveLoginAction(next, listener);
				}
			}
		});
	}
	
	/**
	 * Builds a new snapshot from prefs on each call, so callers never share an instance and
	 * changes must go through saveMetaUser to persist; with no context an empty snapshot is
	 * returned.
	 */
	public RaveMetaUser getMetaUser() {
		SharedPreferences prefs = getSharedPrefs();
		if(prefs == null) return new RaveMetaUser();

		RaveMetaUser metaUser = new RaveMetaUser();

		metaUser.setDidLogOut(prefs.getBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, false));
		metaUser.setUsername(prefs.getString(SHARED_PREF_KEY_USERNAME, null));
		metaUser.setRaveId(prefs.getString(SHARED_PREF_KEY_RAVEID, null));
		metaUser.setDisplayName(prefs.getString(SHARED_PREF_KEY_DISPLAYNAME, null));
		metaUser.setSid(prefs.getString(SHARED_PREF_KEY_SID, null));
		// The userstate string is what saveMetaUser writes; older installs may have only the two
		// boolean flags.
		String userstate = prefs.getString(SHARED_PREF_KEY_USERSTATE, null);
		if(userstate == null) {
			//Fall back to the older flag keys
			boolean anon = prefs.getBoolean(SHARED_PREF_KEY_IS_ANON, true);
			boolean personalized = prefs.getBoolean(SHARED_PREF_KEY_IS_PERSONALIZED, false);
			if(personalized) {
				metaUser.setState(RaveUserState.PERSONALIZED);
			} else {
				metaUser.setState(anon ? RaveUserState.ANONYMOUS : RaveUserState.AUTHENTICATED);
			}
		} else {
			// Matched without regard to case because saveMetaUser stores the enum's toString,
			// whose case may differ from these words.
			if(userstate.equalsIgnoreCase("anonymous")) {
				metaUser.setState(RaveUserState.ANONYMOUS);
			} else if(userstate.equalsIgnoreCase("personalized")) {
				metaUser.setState(RaveUserState.PERSONALIZED);
			} else {
				//AUTHENTICATED + NONE are equivalent
				metaUser.setState(RaveUserState.AUTHENTICATED);
			}
		}

		return metaUser;
	}

	/**
	 * Writes every snapshot field, so a null field removes its key; unlike getMetaUser, this needs
	 * a context, since the prefs are used without a null check. commit writes synchronously.
	 */
	private void saveMetaUser(RaveMetaUser metaUser) {
		RaveLog.d(TAG, "Saving " + metaUser);
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		editor.putBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, metaUser.didLogOut());
		editor.putString(SHARED_PREF_KEY_DISPLAYNAME, metaUser.getDisplayName());
		editor.putString(SHARED_PREF_KEY_SID, metaUser.getSid());
		editor.putString(SHARED_PREF_KEY_RAVEID, metaUser.getRaveId());
		editor.putString(SHARED_PREF_KEY_USERNAME, metaUser.getUsername());
		editor.putString(SHARED_PREF_KEY_USERSTATE, metaUser.getState().toString());
		editor.commit();
	}
	
	/**
	 * Builds a snapshot for the account found through cross-app login; display name and sid stay
	 * unset and the logged-out flag is cleared.
	 */
	private RaveMetaUser createMetaUser(CALData calData) {
		RaveMetaUser user = new RaveMetaUser();
		user.setRaveId(calData.uuid);
		user.setUsername(calData.username);
		user.setState(calData.isAnonymous ? RaveUserState.ANONYMOUS : RaveUserState.AUTHENTICATED);
		user.setDidLogOut(false);
		return user;
	}

	/**
	 * Copies from the loaded user object; an AUTHENTICATED account clears a previous logout, and
	 * any other state leaves the flag as it was.
	 */
	private void updateMetaUser(RaveMetaUser metaUser, RaveUser user) {
		metaUser.setRaveId(user.getRaveId());
		metaUser.setUsername(user.getUsername());
		metaUser.setDisplayName(user.getDisplayName());
		metaUser.setState(user.getAccountState());
		if(user.getAccountState() == RaveUserState.AUTHENTICATED) {
			metaUser.setDidLogOut(false);
		}
	}
	
	/**
	 * Server-side variant: a missing or unknown state string maps to NONE and keeps the stored
	 * state instead of overwriting it.
	 */
	private void updateMetaUser(RaveMetaUser metaUser, User user) {
		metaUser.setRaveId(user.getUuid());
		metaUser.setUsername(user.getUsername());
		metaUser.setDisplayName(user.getDisplayName());
		RaveUserState state = getAccountState(user.getState());
		if(state != RaveUserState.NONE) {
			metaUser.setState(state);
		}
		if(state == RaveUserState.AUTHENTICATED) {
			metaUser.setDidLogOut(false);
		}
	}

	/**
	 * Matches the server's lowercase state words exactly and with case; anything else, including
	 * null, gives NONE.
	 */
	public RaveUserState getAccountState(final String userState) {
		if(userState == null) {
			return RaveUserState.NONE;
		} else if(userState.equals("anonymous")) {
			return RaveUserState.ANONYMOUS;
		} else if(userState.equals("authenticated")) {
			return RaveUserState.AUTHENTICATED;
		} else if(userState.equals("personalized")) {
			return RaveUserState.PERSONALIZED;
		} else {
			return RaveUserState.NONE;
		}
	}
	
	/**
	 * Returns null without a context; callers that use the result directly need a context set
	 * first.
	 */
	private SharedPreferences getSharedPrefs() {
		return getContext() != null ? getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
	}
	
	private SharedPreferences getStaticSharedPrefs() {
		return getContext() != null ? getContext().getSharedPreferences(STATIC_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
	}
	
	/**
	 * Holds a single pending merge: a second call overwrites the first, and passing nulls removes
	 * both keys, which is how the queue is cleared.
	 */
	private void queueMergeItem(String lastKnownSID, String uuidToMergeInto) {
		getSharedPrefs().edit().putString(SHARED_PREF_KEY_QUEUED_MERGE_SID, lastKnownSID).putString(SHARED_PREF_KEY_QUEUED_MERGE_UUID, uuidToMergeInto).commit();
	}
	
	/**
	 * A merge item exists only when both keys are stored.
	 */
	private MergeItem getQueuedMergeItem() {
		String sid = getSharedPrefs().getString(SHARED_PREF_KEY_QUEUED_MERGE_SID, null);
		String uuid = getSharedPrefs().getString(SHARED_PREF_KEY_QUEUED_MERGE_UUID, null);
		
		if(sid != null && uuid != null) {
			MergeItem item = new MergeItem();
			item.sid = sid;
			item.uuid = uuid;
			return item;
		} else {
			return null;
		}
	}
	
	private class MergeItem {
		private String sid;
		private String uuid;
	}
	
	/**
	 * Merges the device's guest into mergeDestRaveId. While an old device id still exists, the
	 * merge is tried with the new id first. Only on error code 453, and only if the old id is
	 * still present when the callback runs, is it retried once with the old id; any other result
	 * is passed on unchanged.
	 */
	private void mergeWithFallback(final String mergeDestRaveId, final String sid, final AuthMergeListener listener) {
		//Determine if we must use fallback
		final String deviceId = MidaLor.getManager().getDeviceIdManager().getDeviceId(); //new method
		final String oldDeviceId = MidaLor.getManager().getDeviceIdManager().getOldDeviceId(); //old method
		
		if(oldDeviceId != null) {
			//Device id upgrade has not yet happened. Fallback.
			restAPI.mergeAccountWith(mergeDestRaveId, deviceId, sid,
					new AuthMergeListener() {
						@Override
						public void onComplete(String mergedSID, RaveException error) {
							//Fallback
							if(error != null && error.getErrorCode() == 453 && MidaLor.getManager().getDeviceIdManager().getOldDeviceId() != null) {
								restAPI.mergeAccountWith(mergeDestRaveId, oldDeviceId, sid,
										new AuthMergeListener() {
											@Override
											public void onComplete(String mergedSID,
													RaveException error) {
												listener.onComplete(mergedSID, error);
											}
										});
							} else {
								listener.onComplete(mergedSID, error);
							}
						}
					});
		} else {
			//Use new device id only
			restAPI.mergeAccountWith(mergeDestRaveId, deviceId, sid, listener);
		}
	}
	
	/**
	 * Chooses the raveid to expose before the chain finishes: the stored raveid, replaced by the
	 * cross-app uuid when CAL reports that a new sid is needed, or else a freshly minted id if
	 * auto guest login is on. Only the minted case marks the id as pending, so
	 * AutoGuestLoginAction registers that same id.
	 */
	public void initVolatileRaveId() {
		RaveMetaUser metaUser = getMetaUser();
		if(metaUser.getRaveId() != null) {
			temporaryVolatileRaveId = metaUser.getRaveId();
		}
		
		CALResult calData = calManager.update(temporaryVolatileRaveId, metaUser != null ? metaUser.getState() : RaveUserState.NONE, false);
		
		if(!calData.noPermission && calData.needsNewSID) {
			temporaryVolatileRaveId = calData.uuid;
		}
		
		if(temporaryVolatileRaveId == null && RaveSettings.getAsBoolean(General.AutoGuestLogin)) {
			//Generate a new raveid for the in-session only
			temporaryVolatileRaveId = RaveAuthenticationManagerImpl.createUUID();
			
			//Inform AutoGuestLoginAction that an attempt to login has yet to be made.
			isVolatileRaveIdPendingRegistration = true;
		}
	}

	/**
	 * Falls back to the stored raveid once the done step has cleared the volatile id, or if it was
	 * never set.
	 */
	public String getVolatileRaveId() {
		if(temporaryVolatileRaveId != null) {
			return temporaryVolatileRaveId;
		} else {
			RaveMetaUser metaUser = getMetaUser();
			return metaUser != null ? metaUser.getRaveId() : null;
		}
	}
	
	//Begin inner classes for login flow
	
	private class CheckSessionAction implements RaveLoginAction {

		/**
		 * Settles any merge queued while offline first, ignoring its result, then decides whether
		 * a session exists or can be made.
		 */
		@Override
		public void run(ActionComplete complete) {
			if(getQueuedMergeItem() != null) {
				processQueuedMergeRequest(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException error) {
						runMainLogic(complete);
					}
				});
			} else {
				runMainLogic(complete);
			}
		}
		
		/**
		 * No raveid means Sessionless, and a stored sid means HaveSession without any server
		 * check. Otherwise, and only when online, a session is created for the raveid; on success
		 * the sid flows through onNewSID and HaveSession is reported whatever the user reload
		 * returns.
		 */
		private void runMainLogic(final ActionComplete complete) {
			final RaveMetaUser u = getMetaUser();
			if(u.getRaveId() == null) {
				complete.actionComplete(CheckSessionActionResultState.Sessionless);
			} else if(u.getSid() != null) {
				complete.actionComplete(CheckSessionActionResultState.HaveSession);
			} else {
				if (MidaLor.isOfflineMode()) {
					complete.actionComplete(CheckSessionActionResultState.Sessionless);
				} else {
					restAPI.createSession(null, u.getRaveId(), new RaveAuthRESTAPI.AuthSidListener() {
						@Override
						public void onComplete(String sid, RaveException error) {
							if(error == null) {
								onNewSID(sid, null, false, new RaveCompletionListener() {
									@Override
									public void onComplete(RaveException error) {
										complete.actionComplete(CheckSessionActionResultState.HaveSession);
									}
								});
							} else if(error.getErrorCode() == 700) {
								clearCache(false);
								calManager.clearCALData();
								complete.actionComplete(CheckSessionActionResultState.FatalError);
							} else {
								//Create session failed, attempt to recover the session
								if(u.getState() == RaveUserState.ANONYMOUS) {
									//Anonymous users log in as guest again
									authMgr.loginAsGuest(u.getRaveId(), new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException error) {
											if(error == null) {
												complete.actionComplete(CheckSessionActionResultState.HaveSession);
											} else {
												complete.actionComplete(CheckSessionActionResultState.Sessionless);
											}
										}
									});
								} else {
									//Attempt to recover session using appropriate third party
									Iterator iter = authMgr.getConnectPlugins().iterator();
									if(iter.hasNext()) {
										recoverSessionUsingPlugin(iter, new RaveCompletionListener() {
											@Override
											public void onComplete(RaveException error) {
												if(error == null) {
													complete.actionComplete(CheckSessionActionResultState.HaveSession);
												} else {
													//All recovery attempts failed, we are sessionless.
													complete.actionComplete(CheckSessionActionResultState.Sessionless);
												}
											}
										});
									} else {
										//No plugins are available to recover session.
										complete.actionComplete(CheckSessionActionResultState.Sessionless);
									}
								}
							}
						}
					});
				}
			}
		}
		
		/**
		 * Only a plugin that holds a current token plus either an auth key or a third-party source
		 * is tried, and its result goes straight to the listener, so the first eligible plugin
		 * decides the outcome. Ineligible plugins are skipped.
		 */
		private void recoverSessionUsingPlugin(Iterator iter, final RaveCompletionListener listener) {
			final RaveConnectPlugin plugin = (RaveConnectPlugin) iter.next();
			if(plugin.getCurrentToken() != null && (plugin.getRaveAuthKey() != null || plugin.getThirdPartySource() != null)) {
				//Attempt to fall back to a different login method
				authMgr.attemptCreateSessionWithRegisterFallback(plugin, true, listener);
			} else {
				recoverSessionsDoNextOrDone(iter, listener);
			}
		}
		
		/**
		 * Once the iterator runs out, this ends with an error, which the caller turns into
		 * Sessionless.
		 */
		private void recoverSessionsDoNextOrDone(Iterator iter, RaveCompletionListener listener) {
			//Continue iterating if another plugin is available to try.
			if(iter.hasNext()) {
				recoverSessionUsingPlugin(iter, listener);
			} else if(listener != null) {
				listener.onComplete(new RaveException("No plugins could create a session"));
			}
		}
		
		/**
		 * run calls this only after finding a queued item. Offline, the merge stays queued and the
		 * caller continues with no error. Online, a network failure keeps it queued for a later
		 * run, while any other result, success or error, clears it.
		 */
		private void processQueuedMergeRequest(final RaveCompletionListener listener) {
			MergeItem item = getQueuedMergeItem();
			
			if(item == null) {
				return;
			}
			
			if(MidaLor.isOfflineMode()) {
				if (listener != null) {
					listener.onComplete(null);
				}
			} else {
				mergeWithFallback(item.uuid, item.sid, new AuthMergeListener() {
					@Override
					public void onComplete(String mergedSID, RaveException error) {
						if(error instanceof RaveNoNetworkException) {
							//Keep the queued merge for a later attempt
							if(listener != null) {
								listener.onComplete(error);
							}
						} else {
							//Clear the queued merge
							queueMergeItem(null, null);
							if(listener != null) {
								listener.onComplete(error);
							}
						}
					}
				});
			}
		}
	}
	
	enum CheckSessionActionResultState implements ResultState {
		HaveSession, Sessionless, FatalError
	}

	/**
	 * Refreshes app data key status; its error is ignored, and the chain moves on to done either
	 * way.
	 */
	public class AppDataKeysUpdateAction implements RaveLoginAction {

		@Override
		public void run(final ActionComplete complete) {
			RaveCoreAppDataKeys appDataKeysManager = (RaveCoreAppDataKeys) MidaLor.appDataKeysManager;
			appDataKeysManager.updateStatus(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException error) {
					complete.actionComplete(AppDataKeysState.Done);
				}
			});
		}
	}

	enum AppDataKeysState implements ResultState {
		Done
	}

	/**
	 * Acts only when the setting is on and no raveid is stored. It saves an anonymous snapshot,
	 * keeping the logged-out flag, and mirrors it into the current user before any server call, so
	 * a guest exists locally even offline or if the guest login fails. LOGGED_IN fires and
	 * MadeGuest is reported whether or not the guest login succeeded.
	 */
	private class AutoGuestLoginAction implements RaveLoginAction {
		@Override
		public void run(final ActionComplete complete) {
			//Check to see if auto guest login is supposed to run, bail if we already have a guest id
			if(!RaveSettings.getAsBoolean(General.AutoGuestLogin) ||
					getMetaUser().getRaveId() != null) {
				complete.actionComplete(AutoGuestLoginActionResultState.Complete);
				return;
			}

			//Create a new guest user if we need to
			RaveMetaUser user = new RaveMetaUser(getMetaUser().didLogOut());
			
			// Reuses the id already handed out by getVolatileRaveId; the flag is cleared so a
			// later run in the same session mints a new id.
			if(temporaryVolatileRaveId != null && isVolatileRaveIdPendingRegistration) {
				user.setRaveId(temporaryVolatileRaveId);
				isVolatileRaveIdPendingRegistration = false; //Guest login processed - ready to clear id
			} else {
				user.setRaveId(RaveAuthenticationManagerImpl.createUUID());
			}
			user.setState(RaveUserState.ANONYMOUS);
			saveMetaUser(user);
			
			User coreUser = new User();
			coreUser.setUuid(user.getRaveId());
			coreUser.setUsernameState("anonymous");
			coreUser.setState("anonymous");
			saveToCurrentUser(coreUser, null, true);

			//Fire login status listeners even if no SID
			if (MidaLor.isOfflineMode()) {
			    ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
	            complete.actionComplete(AutoGuestLoginActionResultState.MadeGuest);
			} else {
    			authMgr.loginAsGuest(user.getRaveId(), new RaveCompletionListener() {
    				@Override
    				public void onComplete(RaveException error) {
    					((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
    					complete.actionComplete(AutoGuestLoginActionResultState.MadeGuest);
    				}
    			});
			}
		}
	}

	enum AutoGuestLoginActionResultState implements ResultState {
		MadeGuest, Complete
	}
	
	/**
	 * Looks for an account shared by other apps through cross-app login and, when it differs from
	 * the stored user, switches to it, merging the local guest first when needed.
	 */
	private class CALAction implements RaveLoginAction {

		@Override
		public void run(final ActionComplete complete) {
			//Let's assume that log-out always genuinely wants to log out.
			if(getMetaUser().didLogOut()) {
				complete.actionComplete(CALActionResultState.DidLogout);
				return;
			}
			
			//Now, check CAL
			final RaveMetaUser currentMetaUser = getMetaUser();
			// checkedPermission is true only when an earlier run already stored NO_PERMISSION; it
			// is passed on to the CAL update and to the merge decision.
			boolean checkedPermission = false;
			final RaveCALState trackedState = getCALState();
			if(trackedState == RaveCALState.STATE_NO_PERMISSION) {
				checkedPermission = true;
			}
			
			final CALResult calData = calManager.update(currentMetaUser.getRaveId(), currentMetaUser.getState(), checkedPermission);
			
			// Missing permission records NO_PERMISSION unless the user opted out, so an opt-out is
			// never overwritten here.
			if(calData.noPermission) {
				if(trackedState != RaveCALState.STATE_OPTED_OUT) {
					saveCALState(RaveCALState.STATE_NO_PERMISSION);
				}
				complete.actionComplete(CALActionResultState.NoCAL);
				return;
			}
			
			boolean autoCAL = RaveSettings.getAsBoolean(General.AutoCrossAppLogin);
			// With AutoCrossAppLogin on, NONE or NO_PERMISSION becomes ENABLED once permission is
			// available; an opt-out stays as it is.
			if(autoCAL && trackedState != RaveCALState.STATE_ENABLED && trackedState != RaveCALState.STATE_OPTED_OUT) {
				saveCALState(RaveCALState.STATE_ENABLED);
			}
			
			// No shared uuid leads to NoCAL. A shared uuid that needs no new sid means the stored
			// user already matches, so this goes to CALFound without any network call.
			if(calData.uuid == null) {
				complete.actionComplete(CALActionResultState.NoCAL);
				return;
			} else if(!calData.needsNewSID) {
				complete.actionComplete(CALActionResultState.CALFound);
				return;
			}
			
			//There were changes to the user state, we need to determine if we're logging in as
			//the actual, logged in user or if we're merging as a guest.
			final AuthSidListener listener = new AuthSidListener() {
				@Override
				public void onComplete(final String returnedSID, RaveException error) {
					// Error code 401 abandons the switch. Any other error still stores the CAL
					// user with the returned sid, which the offline paths below pass as null.
					if(error != null && error.getErrorCode() == 401) {
						complete.actionComplete(CALActionResultState.NoCAL);
						return;
					}
					
					// The CAL account replaces both the snapshot and the current user before the
					// reload, so later steps already see the new raveid.
					RaveMetaUser metaUser = createMetaUser(calData);
					metaUser.setSid(returnedSID);
					saveMetaUser(metaUser);

					User coreUser = new User();
					coreUser.setDisplayName(metaUser.getDisplayName());
					coreUser.setUsername(metaUser.getUsername());
					coreUser.setUuid(metaUser.getRaveId());
					saveToCurrentUser(coreUser, null, true);
					if (!MidaLor.isOfflineMode()) {
						// Online, the reload refines the snapshot from the loaded user and fires
						// LOGGED_IN; a failed reload still reports CALFound.
						MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
							@Override
							public void onComplete(RaveException error) {
								if(error == null) {
									haveCurrentUserData = true;
								    RaveUserImpl core = MidaLor.getCurrentUser();
								    if (core != null) {
								        updateMetaUser(metaUser, core);
		                                saveMetaUser(metaUser);
		    			                ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
		                                if(metaUser.getState() != RaveUserState.ANONYMOUS) {
		                                    RaveToast.showWelcomeToast(getContext(), true);
		                                }
								    }
								}
								complete.actionComplete(CALActionResultState.CALFound);
							}
						});
					} else {
					    ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
	 			        complete.actionComplete(CALActionResultState.CALFound);
					}
				}
			};
			
			// Offline, the merge is queued in prefs for CheckSessionAction, and the listener is
			// told there is no network, which stores the CAL user without a sid.
			if(shouldMergeBeforeCreatingSession(calData, checkedPermission)) {
				if(MidaLor.isOfflineMode()) {
					queueMergeItem(getMetaUser().getSid(), calData.uuid);
					listener.onComplete(null, new RaveNoNetworkException("No network"));
					return;
				}
				
				mergeWithFallback(calData.uuid, null, new AuthMergeListener() {
					@Override
					public void onComplete(String returnedSID, RaveException error) {
						if(error != null) {
							RaveLog.d(TAG, "Got an exception while trying to merge " + error.getMessage(), error);
							
							// A network failure queues the merge and skips session creation; any
							// other merge error still goes on to create the session.
							if(error instanceof RaveNoNetworkException) {
								queueMergeItem(getMetaUser().getSid(), calData.uuid);
								listener.onComplete(null, new RaveNoNetworkException("No network"));
								return;
							}
							
							//Fall through and create the session, even if merge failed
						} else {
							RaveLog.d(TAG, "Merged into uuid " + returnedSID);
						}
						
						createSessionWithFallback(calData.username, calData.uuid, listener);
					}
				});
			} else {
				createSessionWithFallback(calData.username, calData.uuid, listener);
			}
		}
		
		/**
		 * With an old device id pending, this first calls the overload that takes no explicit
		 * device id and, on error code 403, retries with the old id; otherwise it passes the new
		 * device id directly.
		 */
		private void createSessionWithFallback(final String username, final String uuid, final AuthSidListener authSidListener) {
			//Determine if we must use fallback
			final String deviceId = MidaLor.getManager().getDeviceIdManager().getDeviceId(); //new method
			final String oldDeviceId = MidaLor.getManager().getDeviceIdManager().getOldDeviceId(); //old method
			
			if(oldDeviceId != null) {
				restAPI.createSession(username, uuid, new AuthSidListener() {
					@Override
					public void onComplete(String sid, RaveException error) {
						if(error != null && error.getErrorCode() == 403) {
							//Fallback to old deviceid
							restAPI.createSession(username, uuid, oldDeviceId, authSidListener);
						} else {
							authSidListener.onComplete(sid, error);
						}
					}
				});
			} else {
				restAPI.createSession(username, uuid, deviceId, authSidListener);
			}
		}
		
		/**
		 * An anonymous CAL account never triggers a merge unless permission had already been found
		 * missing. Otherwise a merge is needed only when the device holds a session for a local
		 * user who is not authenticated. For example, a local guest with a sid and a raveid
		 * meeting an authenticated CAL account merges, while an authenticated local user does not.
		 */
		private boolean shouldMergeBeforeCreatingSession(CALResult calData, boolean checkedPermission) {
			if(!checkedPermission && calData.isAnonymous) {
				return false;
			}
			
			RaveMetaUser metaUser = getMetaUser();
			String currentUUID = metaUser.getRaveId();
			boolean isNotAlreadyLoggedIn = metaUser.getState() != RaveUserState.AUTHENTICATED;
			boolean haveSession = metaUser.getSid() != null;
			
			return haveSession && currentUUID != null && isNotAlreadyLoggedIn;
		}
	}
	
	enum CALActionResultState implements ResultState {
		CALFound, NoCAL, DidLogout
	}

	/**
	 * Tries to log in from token data that connect plugins can migrate. Each early exit, whether
	 * for no data, offline mode or a logout, leads to auto guest login.
	 */
	private class InferLoginAction implements RaveLoginAction {
		@Override
		public void run(final ActionComplete complete) {
			// check if any plugin has migratable token data - if not, forward to guest autoregister
			if(!areRaveConnectPluginAttemptsAvailable()) {
				complete.actionComplete(InferLoginActionResultState.NoInferData);
				return;
			}

			// check offline mode - if offline, forward to guest autoregister
			if (MidaLor.isOfflineMode()) {
				complete.actionComplete(InferLoginActionResultState.Offline);
				return;
			}

			// check state and make sure the user didn't logout, if so, forward to guest autoregister
			if(getMetaUser().didLogOut()) {
				complete.actionComplete(InferLoginActionResultState.DidLogout);
				return;
			}

			MidaLor.authenticationManager.getConnectPlugins();
			// Success is judged by the global authenticated flag after all attempts, not by the
			// error passed back, so a declined import or a failed migration gives RecoverableError
			// unless some login took effect.
			attemptInferredLogin(authMgr.getConnectPlugins().iterator(), new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException error) {
					MidaLor.getProgress().dismiss();
				
					if(MidaLor.isAuthenticated()) {
						complete.actionComplete(InferLoginActionResultState.DidInfer);
					} else {
						complete.actionComplete(InferLoginActionResultState.RecoverableError);
					}
				}
			});
		}
		
		/**
		 * True as soon as any plugin reports migratable token data.
		 */
		private boolean areRaveConnectPluginAttemptsAvailable() {
			Iterator<RaveConnectPlugin> iter = ((Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()).iterator();
			
			while(iter.hasNext()) {
				if(iter.next().hasMigratableTokenData()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Visits plugins in order; one with migratable data and no current token is a candidate.
		 * If the import policy declines, the whole attempt stops with no error and later plugins
		 * are not tried. A failed migration clears that plugin's data and moves on, a migration
		 * that yields a token runs the post-import action and ends the search, and one without a
		 * token moves on.
		 */
		private void attemptInferredLogin(final Iterator iter, final RaveCompletionListener listener) {
			final RaveConnectPlugin plugin = (RaveConnectPlugin) iter.next();
			if(plugin.hasMigratableTokenData() && plugin.getCurrentToken() == null) {
				if(!authMgr.getTokenImportPolicyFor(plugin.getKeyName()).shouldImportToken(plugin.getKeyName())) {
					if(listener != null) {
						listener.onComplete(null);
					}
					return;
				}
				
				RaveLog.d(TAG, "Attempting token migration for " + plugin.getDisplayName());
				
				plugin.attemptTokenMigration(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException error) {
						RaveLog.d(TAG, "Token migration complete for " + plugin.getDisplayName());
						
						if(error != null) {
							//Token migration failed, not fatal.
							authMgr.getPluginPersistenceManager().clearPluginData(plugin.getKeyName());
							attemptInferredDoNextOrDone(iter, listener);
						} else if(plugin.getCurrentToken() != null) {
							authMgr.getTokenImportPolicyFor(plugin.getKeyName()).performPostImportAction(plugin.getKeyName(), new RaveCompletionListener() {
								@Override
								public void onComplete(RaveException error) {
									if(error == null) {
										RaveLog.d(TAG, "Successfully inferred login with " + plugin.getDisplayName());
									}
									if(listener != null) {
										listener.onComplete(null);
									}
								}
							});
						} else {
							attemptInferredDoNextOrDone(iter, listener);
						}
					}
				});
			} else {
				attemptInferredDoNextOrDone(iter, listener);
			}
		}
		
		/**
		 * Running out of plugins reports an error, which the caller ignores in favour of the
		 * authenticated check.
		 */
		private void attemptInferredDoNextOrDone(Iterator iter, final RaveCompletionListener listener) {
			//Continue iterating if another plugin is available to try.
			if(iter.hasNext()) {
				attemptInferredLogin(iter, listener);
			} else if(listener != null) {
				listener.onComplete(new RaveException("No plugins could create a session"));
			}
		}
	}

	enum InferLoginActionResultState implements ResultState {
		DidInfer, NoInferData, RecoverableError, Offline, DidLogout
	}

	/**
	 * Without a sid nothing is registered. While an old device id exists, the new id is registered
	 * first and then the old one, ignoring the first result. The upgrade is marked complete unless
	 * the second registration failed for lack of network, so an offline run repeats the whole
	 * registration next time. Done is reported on every path.
	 */
	private class DeviceIdMigrationAction implements RaveLoginAction {
		@Override
		public void run(final ActionComplete complete) {
			RaveMetaUser user = getMetaUser();
			
			// Make sure they are logged in
			if(user == null || user.getSid() == null) {
				complete.actionComplete(DeviceIdMigrationActionResultState.Done);
				return;
			}
			
			final String newDeviceId = MidaLor.getManager().getDeviceIdManager().getDeviceId();
			final String oldDeviceId = MidaLor.getManager().getDeviceIdManager().getOldDeviceId();
			
			if(oldDeviceId != null) {
				//Device id upgrade needed. Register the new deviceid, then the old one.
				RaveCoreAuthentication coreAM = (RaveCoreAuthentication) MidaLor.authenticationManager;
				coreAM.registerDeviceId(newDeviceId, new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException first) {
						//Register the old ID as well
						RaveCoreAuthentication coreAM = (RaveCoreAuthentication) MidaLor.authenticationManager;
						coreAM.registerDeviceId(oldDeviceId, new RaveCompletionListener() {
							@Override
							public void onComplete(RaveException second) {
								boolean isNetworkError = second instanceof RaveNoNetworkException;
								if(!isNetworkError) {
									MidaLor.getManager().getDeviceIdManager().completeDeviceIdUpgrade();
								}
								complete.actionComplete(DeviceIdMigrationActionResultState.Done);
							}
						});
					}
				});
			} else {
				complete.actionComplete(DeviceIdMigrationActionResultState.Done);
			}
		}
	}
	
	enum DeviceIdMigrationActionResultState implements ResultState {
		Done
	}

	/**
	 * No raveid means NothingToRestore. If the current user is not loaded yet and the device is
	 * online, a stored sid is needed to reload it, and without one the chain goes to
	 * SessionMissing. The reload's error is ignored: the user counts as loaded, LOGGED_IN fires,
	 * and the outcome comes from a fresh snapshot.
	 */
	private class RestoreUserAction implements RaveLoginAction {
		@Override
		public void run(final ActionComplete complete) {
			final RaveMetaUser metaUser = getMetaUser();

			if(metaUser.getRaveId() == null) {
				complete.actionComplete(RestoreUserActionResultState.NothingToRestore);
				return;
			}
			
			if(!haveCurrentUserData) {
				RaveLog.d(TAG, "Do not have current user data");
				if (!MidaLor.isOfflineMode()) {
					if(metaUser.getSid() == null) {
						complete.actionComplete(RestoreUserActionResultState.SessionMissing);
						return;
					}
					
					MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException error) {
							haveCurrentUserData = true;
							RaveMetaUser currentState = getMetaUser();
			                ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
							RaveLog.d(TAG, "User state is " + currentState.getState());
							if (currentState.getState() != RaveUserState.ANONYMOUS) {
								RaveToast.showWelcomeToast(getContext(), false);
							}
							// The logged-out flag outranks the account state, so a logged-out
							// authenticated user goes to auto guest login.
							if(currentState.didLogOut()) {
								complete.actionComplete(RestoreUserActionResultState.DidLogout);
								return;
							} else if(currentState.getState() == RaveUserState.AUTHENTICATED) {
								complete.actionComplete(RestoreUserActionResultState.DidRestoreAuthenticatedUser);
							} else {
								complete.actionComplete(RestoreUserActionResultState.DidRestoreAnonymousUser);
							}
							return;
						}
					});
					// Returns here so the shared checks below do not complete this step a second
					// time.
					return;
				} else {
				    ((RaveCoreAuthentication)MidaLor.authenticationManager).fireLoginStatusUpdated(RaveLoginStatus.LOGGED_IN, null);
					if (metaUser.getState() != RaveUserState.ANONYMOUS) {
						RaveToast.showWelcomeToast(getContext(), false);
					}
				}
			} else {
				RaveLog.d(TAG, "Have current user data");
			}
			
			// Same order of checks as in the reload callback, applied to the snapshot read at the
			// start of this step.
			if(metaUser.didLogOut()) {
				complete.actionComplete(RestoreUserActionResultState.DidLogout);
				return;
			} else if(metaUser.getState() == RaveUserState.AUTHENTICATED) {
				complete.actionComplete(RestoreUserActionResultState.DidRestoreAuthenticatedUser);
			} else {
				//Anonymous or personalized
				complete.actionComplete(RestoreUserActionResultState.DidRestoreAnonymousUser);
			}
		}
	}

	enum RestoreUserActionResultState implements ResultState {
		DidRestoreAuthenticatedUser, DidRestoreAnonymousUser, NothingToRestore, SessionMissing, DidLogout
	}

	/**
	 * Ends a chain: drops the volatile id so getVolatileRaveId returns the stored raveid, clears
	 * running so new requests start at once, then reports Done so the listener fires and the queue
	 * moves on.
	 */
	private class DoneRaveLoginAction implements RaveLoginAction {
		@Override
		public void run(ActionComplete complete) {
			temporaryVolatileRaveId = null;
			
			RaveLog.d(TAG, "Done");

			boolean didLogOut = logOutWhileRunning;

			running = false;

			complete.actionComplete(DoneActionResultState.Done);
		}
	}

	enum DoneActionResultState implements ResultState {
		Done
	}

	/**
	 * Marker for the result enums of each action, which act as keys in the state map.
	 */
	static interface ResultState {}

	/**
	 * Each action must call actionComplete once, possibly later from a callback; the chain
	 * advances only from that call.
	 */
	interface RaveLoginAction {
		interface ActionComplete {
			void actionComplete(ResultState state);
		}

		void run(ActionComplete complete);
	}
	
	/**
	 * Kept in the static prefs file, apart from the user file that clearCache rewrites.
	 */
	private static final String STATIC_SHARED_PREFERENCES_CAL_STATE = "co.midalor.sdk.calstate";
	private static final String SHARED_PREFERENCES_NAME = "RaveLoginManager";
	private static final String STATIC_SHARED_PREFERENCES_NAME = "RaveLoginManager.static";
	private static final String SHARED_PREF_KEY_USERNAME = "co.midalor.sdk.username";
	private static final String SHARED_PREF_KEY_USERSTATE = "co.midalor.sdk.userstate";
	private static final String SHARED_PREF_KEY_RAVEID = "co.midalor.sdk.raveid";
	private static final String SHARED_PREF_KEY_DISPLAYNAME = "co.midalor.sdk.displayname";
	private static final String SHARED_PREF_KEY_IS_LOGGED_OUT = "co.midalor.sdk.isloggedout";
	//Older keys, only read as a fallback
	private static final String SHARED_PREF_KEY_IS_ANON = "co.midalor.sdk.isanon";
	private static final String SHARED_PREF_KEY_IS_PERSONALIZED = "co.midalor.sdk.ispersonalized";
	
	private static final String SHARED_PREF_KEY_SID = "co.midalor.sdk.sid";
	/**
	 * Pending merge from CALAction, kept in the user file until CheckSessionAction settles it.
	 */
	private static final String SHARED_PREF_KEY_QUEUED_MERGE_SID = "co.midalor.sdk.queued_merge_sid";
	private static final String SHARED_PREF_KEY_QUEUED_MERGE_UUID = "co.midalor.sdk.queued_merge_uuid";
}
