/*
 * Signs the user in to Google+ through Google Play services, caches the resulting OAuth token and
 * account id, and uses a GoogleApiClient to load contacts and open Google+ share dialogs.
 * getNewToken checks Play services and then either opens the account picker, whose result runs
 * HandleAccountSelectedTask to fetch the id and token, or connects the client and starts a
 * resolution when the connection fails. Picker, resolution and share dialog results all come back
 * through onActivityResult, which routes them by request code. The pending sign-in listener lives
 * in newTokenListener and is completed once through callAndClearNewTokenListener. Every call on
 * the client goes through the reflective helpers at the end of the class.
 */
package co.midalor.sdk.internal.plugin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is itself the client's connection and failure callback for sign-in; logOut and
 * fetchExternalContacts supply their own callbacks where they need different behaviour.
 */
public class RaveGplusConnectPlugin extends RaveConnectPluginBase implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set by initialize; the preference helpers, getNewToken and post all read it, so initialize
	 * must run before any of them.
	 */
	private Context context;

	public static final String TYPE = "Google+";

	private static final String TAG = "RaveGplusConnectPlugin";

	/**
	 * These two codes mark picker and resolution results in onActivityResult; share dialogs use
	 * codes starting above them.
	 */
	private static final int ACCOUNT_PICKER_REQUEST_CODE = 49404;
	private static final int RESOLUTION_REQUEST_CODE = 49405;
	/**
	 * Static, so every instance draws share request codes from the same counter; post and share
	 * move it upward past codes still in use, and onActivityResult moves it back to a freed code.
	 */
	private static int nextRequestCode = 49406;

	private static final String DISPLAY_NAME = "Google+";

	/**
	 * Each scope is added to the client when it is built and joined into the "oauth2:" scope
	 * string of the token request.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] {
			"https://www.googleapis.com/auth/plus.login",
			"https://www.googleapis.com/auth/userinfo.email",
			"https://www.googleapis.com/auth/userinfo.profile" };
	private static final Api[] DEFAULT_APIS = new Api[] { Plus.API };

	/**
	 * initClient reads scopes and apis only when it builds a new client, so changing them later
	 * affects an already built client only after it is dropped; the token request reads scopes on
	 * every run.
	 */
	private String[] scopes = DEFAULT_SCOPES;
	private Api[] apis = DEFAULT_APIS;

	/**
	 * The last failed connection result, kept so the next sign-in can start its resolution instead
	 * of connecting again; onActivityResult and startResolution clear it.
	 */
	private ConnectionResult mConnectionResult;

	private boolean isRegistering = false;
	/**
	 * True only while a sign-in connection is in progress; onConnectionFailed starts a resolution
	 * or fails the sign-in only when it is set.
	 */
	private boolean mResolveOnFail = false;

	/**
	 * Built lazily by initClient and set back to null by disconnectGplus and the logout callbacks,
	 * so the next initClient builds a fresh client.
	 */
	private GoogleApiClient client;

	/**
	 * The caller waiting on the current getNewToken; it is replaced by each new call and cleared
	 * once it has been completed.
	 */
	private RaveCompletionListener newTokenListener;

	/**
	 * Written by getNewToken and onStart and reported, negated, by isServiceAvailable.
	 */
	private boolean isPlayServicesUnavailable;

	/**
	 * Maps the decimal string of a share dialog's request code to the listener waiting on that
	 * dialog, for example "49406"; access is synchronized on the map itself.
	 */
	private HashMap<String, RaveConnectPluginShareRequestsListener> shareListeners;

	public static final String TOKEN_KEY = "Gplus";

	public RaveGplusConnectPlugin() {
		isRegistering = false;
		shareListeners = new HashMap<String, RaveConnectPluginShareRequestsListener>();
	}

	/**
	 * Gets the scopes
	 * 
	 * @return the scope permissions for the gplus plugin
	 */
	public String[] getScopes() {
		return scopes;
	}

	/**
	 * Sets the scopes for the Gplus plugin
	 * 
	 * @param scopes
	 *            The list of scopes to use
	 */
	public void setScopes(String... scopes) {
		// Call before the first sign-in or contacts fetch, as the client keeps the scopes it was
		// built with.
		this.scopes = scopes;
	}

	/**
	 * Gets the apis
	 * 
	 * @return The Google apis to connect to
	 */
	public Api[] getApis() {
		return apis;
	}

	/**
	 * Sets the apis
	 * 
	 * @param apis
	 *            The list of Google apis
	 */
	public void setApis(Api... apis) {
		this.apis = apis;
	}

	@Override
	public void initialize(Context applicationContext) {
		super.initialize(applicationContext);
		context = applicationContext;

		migrateV2TokenStorage(TOKEN_KEY);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		RaveLog.v(TAG, "ConnectionFailed " + result.toString());

		// A resolution is started only while a sign-in is in progress, which is when
		// mResolveOnFail is set; without one, that sign-in fails. Failures at other times are only
		// recorded.
		if (result.hasResolution() && mResolveOnFail) {
			RaveLog.i(TAG, "Requires resolution");
			try {
				// The resolution is launched with RESOLUTION_REQUEST_CODE, so its outcome is
				// handled by onActivityResult, which reconnects when the user accepts it.
				result.startResolutionForResult(new RaveConnectPluginProxyActivity(
						RaveGplusConnectPlugin.this, MidaLor.getManager()
								.getCurrentActivity()), RESOLUTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// just try to connect again
				clientConnect();
			}
		} else if (mResolveOnFail) {
			// Reset first so that any later failure is only recorded and does not complete the
			// same sign-in twice.
			mResolveOnFail = false;
			callAndClearNewTokenListener(new RaveException("Unable to login to Google+"));
		}

		// Keep the result so a later sign-in attempt can start its resolution.
		mConnectionResult = result;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		RaveLog.v(TAG, "Connected. Yay!");

		// Clears the sign-in flag so a failure after this successful connection is not treated as
		// part of a sign-in.
		mResolveOnFail = false;

		Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);

		// Without a current person no id is stored, yet the listener below still reports success.
		if (currentPerson == null) {
			RaveLog.e(TAG,
					"Current Person is null!  Cannot get GUID!");
		} else {
			onGplusUserIdRetrieved(currentPerson.getId());
		}

		callAndClearNewTokenListener(null);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		RaveLog.v(TAG, "Connection Suspended. Bye!");
	}

	@Override
	public void getNewToken(RaveCompletionListener listener) {

		// Any status other than SUCCESS, including an out-of-date version, fails the request here
		// without touching the client.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (ConnectionResult.SUCCESS != status) {
			isPlayServicesUnavailable = true;
			RavePluginConfigurationException e = 
				new RavePluginConfigurationException("Google Play services are unavailable or out of date. Please install or update and try again.");
			callSafely(
					TAG,
					listener, e);
			return;
		} else {
			isPlayServicesUnavailable = false;
		}

		doGetNewToken(listener);
	}

	/**
	 * Picks one of three paths from the cached token and the client state; for example, a cached
	 * token with a disconnected client and no stored failure leads straight to clientConnect, and
	 * onConnected completes the listener.
	 */
	private void doGetNewToken(RaveCompletionListener listener) {
		initClient(this, this);

		RaveLog.v(TAG, "Tapped sign in");

		String token = getCurrentToken();

		// The listener is stored before branching because every path except the last one completes
		// it later, from a callback or onActivityResult.
		newTokenListener = listener;

		if (RaveUtils.isNullOrEmpty(token)) {
			initAccountPicker();
		} else if (!isClientConnected()) {
			RaveLog.i(TAG, "Attempting to connect");
			mResolveOnFail = true;
			// A failure recorded by an earlier attempt is resolved directly, as connecting again
			// would be expected to fail the same way.
			if (mConnectionResult != null) {
				startResolution();
			} else {
				clientConnect();
			}
		} else {
			callAndClearNewTokenListener(null);
		}
	}

	private void initAccountPicker() {
		// Limits the picker to accounts of type "com.google"; the false argument means a picker
		// with a single matching account may not be shown at all.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, false, null, null, null, null);
		startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE);
	}

	private void initClient(ConnectionCallbacks callback,
			OnConnectionFailedListener failedCallback) {
		// Callbacks are attached only when a new client is built; on an existing client the
		// arguments passed in are ignored.
		if (client == null) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
					new RaveConnectPluginProxyActivity(
							RaveGplusConnectPlugin.this, MidaLor
									.getManager().getCurrentActivity()),
					callback, failedCallback);
			for (String s : scopes) {
				builder.addScope(new Scope(s));
			}

			for (Api a : apis) {
				builder.addApi(a);
			}

			client = builder.build();
		}
	}

	@Override
	public void logOut() {
		// The stored id and token are cleared, and the scheduled contacts update removed, before
		// the client is touched, so a failure below still leaves the user signed out locally.
		onGplusUserIdRetrieved(null);

		cacheToken(null);
		GGServiceManager.getInstance().removeScheduledAction(MeApiController.GPLUS_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID);

		try {
			// A connected client left over from before logout is reused here. One that is not
			// connected is dropped first, as reconnecting it would run its sign-in callbacks.
			if (client != null && !isClientConnected()) {
				clientDisconnect();
				client = null;
			}
			// These logout callbacks take effect only when the block above dropped the client or
			// there was none; a client that is still connected keeps its earlier callbacks and is
			// disconnected directly below.
			initClient(new ConnectionCallbacks() {

				@Override
				public void onConnectionSuspended(int arg0) {
					RaveLog.d(
							TAG,
							"Connection suspended (for logout)");
					client = null;
				}

				@Override
				public void onConnected(Bundle arg0) {
					RaveLog.d(
							TAG,
							"Connected (for logout)");
					disconnectGplus();
				}
			}, new OnConnectionFailedListener() {

				@Override
				public void onConnectionFailed(ConnectionResult result) {
					RaveLog.d(
							TAG,
							"Connection failed (for logout)");
					client = null;
				}
			});

			// An unconnected client is connected so that its onConnected above can clear the
			// default account, which needs a connected client; a connected one is cleared at once.
			if (client != null) {
				if (!isClientConnected()) {
					clientConnect();
				} else {
					disconnectGplus();
				}
			}
		} catch (Throwable t) {
			// Throwable is caught so that super.logOut below still runs whatever the client does.
			RaveLog.w(TAG,"Error logging out of G+", t);
		}

		super.logOut();
	}

	/**
	 * Clears the default account while connected, then disconnects and drops the client, so the
	 * next initClient builds a new one.
	 */
	private void disconnectGplus() {
		RaveLog.d(TAG,
				"disconnecting Gplus");
		Plus.AccountApi.clearDefaultAccount(client);
		if (isClientConnected()) {
			clientDisconnect();
		}

		client = null;
	}

	@Override
	public boolean supportsExternalContacts() {
		return true;
	}

	@Override
	public boolean supportsShare() {
		return true;
	}

	/**
	 * The deep link is read from the current activity's intent and saved in preferences, where
	 * getShareInstallId later reads it.
	 */
	@Override
	public void onStart(Activity activity) {
		// Check for deep link data
		String deeplink = PlusShare.getDeepLinkId(MidaLor.getManager().getCurrentActivity().getIntent());
		if(deeplink != null) {
			Log.i(TAG, "Deep link id: " + deeplink);
			saveDeepLinkId(activity, deeplink);
		}
		
		// check if play services present
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Only a missing, disabled or invalid service counts as unavailable here; other statuses,
		// such as an update being required, leave the flag false until getNewToken rechecks with a
		// stricter test.
		if(ConnectionResult.SERVICE_MISSING == status || ConnectionResult.SERVICE_DISABLED == status ||
				ConnectionResult.SERVICE_INVALID == status) {
			isPlayServicesUnavailable = true;
		} else {
			isPlayServicesUnavailable = false;
		}
		
	}

	@Override
	public void onStop() {
	}

	/**
	 * Returns true for handled picker failures and for resolution results; a successful picker
	 * result and share dialog results fall through to the share lookup and return false.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		RaveLog.v(TAG, "ActivityResult: " + requestCode);

		// Any returned result discards the stored failure, so the next sign-in connects again
		// instead of reusing an old resolution.
		mConnectionResult = null;
		// -1 is the value of Activity.RESULT_OK.
		if (requestCode == ACCOUNT_PICKER_REQUEST_CODE && resultCode == -1) {
			// The picked account name is used to fetch the id and token
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			// The account is looked up on a background thread, because the auth calls in the task
			// block.
			HandleAccountSelectedTask task = new HandleAccountSelectedTask(MidaLor.getManager()
					.getCurrentActivity(), accountName);
			task.execute();
		} else if (requestCode == ACCOUNT_PICKER_REQUEST_CODE && resultCode != -1) {
			if (resultCode == Activity.RESULT_CANCELED) {
				callAndClearNewTokenListener(new RaveException("Canceled"));
			} else {
				callAndClearNewTokenListener(new RaveException("Error with Account Picker"));
			}
			return true; // errored or canceled
		} else if (requestCode == RESOLUTION_REQUEST_CODE && resultCode == -1) {
			// The flag is set again so that a further failure on this connection starts another
			// resolution or fails the sign-in.
			mResolveOnFail = true;
			clientConnect();
			return true;
		} else if (requestCode == RESOLUTION_REQUEST_CODE && resultCode != -1) {
			if (resultCode == Activity.RESULT_CANCELED) {
				callAndClearNewTokenListener(new RaveException("Canceled"));
			} else {
				callAndClearNewTokenListener(new RaveException("Error Connecting to Google+"));
			}
			return true; // errored or canceled
		}
		// Any other code is checked against pending share dialogs; a code with no entry is
		// ignored.
		synchronized (shareListeners) {
			String key = String.valueOf(requestCode);
			if (shareListeners.containsKey(key)) {
				RaveConnectPluginShareRequestsListener listener = shareListeners
						.remove(key);
				// The freed code becomes the next one tried; for example, with 49406 and 49407
				// pending, finishing 49406 makes the next share start its search at 49406.
				nextRequestCode = requestCode;
				if (resultCode == Activity.RESULT_OK) {
					listener.onComplete(null, null, null);
				} else {
					listener.onComplete(null, null, new RaveException(
							"Gplus Error - " + resultCode));
				}
			}
		}
		return false;
	}

	/**
	 * Sets the field to null after the call so that a later success or failure for the same
	 * sign-in does nothing.
	 */
	private void callAndClearNewTokenListener(RaveException error) {
		if (newTokenListener != null) {
			callSafely(TAG, newTokenListener, error);
			newTokenListener = null;
		}
	}

	/**
	 * Callers must have checked that mConnectionResult is not null.
	 */
	private void startResolution() {
		RaveLog.i(TAG, "Starting connection resolution");
		if (mConnectionResult.hasResolution()) {
			try {
				mConnectionResult.startResolutionForResult(
						new RaveConnectPluginProxyActivity(
								RaveGplusConnectPlugin.this, MidaLor
										.getManager().getCurrentActivity()),
						RESOLUTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// reconnect so the user can retry
				clientDisconnect();
				clientConnect();
				callAndClearNewTokenListener(new RaveException(e));
			}
		} else {
			// A failure with no resolution is dropped so that the next sign-in connects again
			// instead of retrying it.
			mConnectionResult = null;
			callAndClearNewTokenListener(new RaveException(
					"Unable to login to Google+"));
		}
	}

	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		// Without a cached token the sync fails at once and nothing is posted.
		if (getCurrentToken() == null) {
			callSafely(TAG, listener, new RaveException("No token available"));
			return;
		}

		// The outcome of postContacts below arrives through this callback; only a success records
		// the sync date.
		MidaLor.getManager().getMeManager()
				.setOperationCallback(new IOperationManager.IOperationCallback() {

					@Override
					public void publishResult(int operationId, Object result) {
						saveLastFriendsSyncDate();
						RaveLog.i(TAG, "Added G+ Friends");

						callSafely(TAG, listener, null);
					}

					@Override
					public void error(int operationId, String error) {
						RaveLog.e(TAG, "Error adding G+ Friends");
						callSafely(TAG, listener,
								RaveException.exception(operationId, error));
					}
				});
		MidaLor.getManager().getMeManager().postContacts(ContactsSource.GPLUS, null, null);
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	public String getKeyName() {
		return TYPE;
	}

	/**
	 * Runs the blocking GoogleAuthUtil calls off the main thread and completes the sign-in
	 * listener from that worker thread.
	 */
	public class HandleAccountSelectedTask extends AsyncTask<Void, Void, Void> {

		private Activity activity;
		private String email;

		public HandleAccountSelectedTask(Activity activity, String email) {
			this.activity = activity;
			this.email = email;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String fetchedId = null;
			String token = null;
			try {
				// The account id and the token are both fetched for the picked email; the token
				// request asks for every configured scope.
				fetchedId = GoogleAuthUtil.getAccountId(activity, email);

				// With the default scopes the requested scope string is "oauth2:" followed by the
				// three scope URLs separated by single spaces.
				token = GoogleAuthUtil.getToken(
						activity,
						email,
						"oauth2:" + TextUtils.join(" ",
								RaveGplusConnectPlugin.this.scopes));

			} catch (UserRecoverableAuthException e) {
				// A recoverable auth error opens Google's consent screen under the picker's
				// request code, so an accepted consent re-runs this task with the picker result.
				// The sign-in listener stays pending until that result comes back.
				startActivityForResult(e.getIntent(),
						ACCOUNT_PICKER_REQUEST_CODE);
				token = null;
				return null;
			} catch (GoogleAuthException authEx) {
				Log.e("RaveGplusConnectPlugin", authEx.getMessage());
				callAndClearNewTokenListener(new RaveException(authEx));
				token = null;
			} catch (Exception e) {
				Log.e("RaveGplusConnectPlugin", e.getMessage());
				callAndClearNewTokenListener(new RaveException(e));
				token = null;
			}

			// Both are stored only when a token was obtained; on an error the previously stored
			// values are left as they were.
			if (token != null) {
				onGplusUserIdRetrieved(fetchedId);
				cacheToken(token);
			}

			// This runs on every path but the consent one. After an error the listener was
			// already cleared, so the call does nothing.
			callAndClearNewTokenListener(null);

			return null;
		}
	}

	/**
	 * Deep link ids are kept in their own private preferences file, while the user id uses the
	 * default shared preferences.
	 */
	private static final String SHARED_PREF_DEEP_LINK = "co.midalor.login.GplusLoginProvider.DeepLinkId";
	private static final String SHARED_PREF_DEEP_LINK_KEY = "DeepLinkId";

	private static final String SHARED_PREF_KEY_GUID = "co.midalor.login.GplusLoginProvider.guid";

	/**
	 * Passing null clears the stored id, since SharedPreferences treats a null value as removal;
	 * commit writes synchronously.
	 */
	private void onGplusUserIdRetrieved(String guid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(SHARED_PREF_KEY_GUID, guid).commit();
	}

	private String getCachedGplusUserId() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				SHARED_PREF_KEY_GUID, null);
	}

	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
		// The client is built before the connection check because isClientConnected needs a
		// non-null client.
		initClient(this, this);

		// When not connected, a one-time callback unregisters itself and then loads contacts after
		// connecting. Suspension or a failed connection fails the request instead.
		if (!isClientConnected()) {
			class OneTimeCallbacks implements ConnectionCallbacks, OnConnectionFailedListener {

				@Override
				public void onConnectionSuspended(int arg0) {
					unregister();
					callSafely(TAG, listener, null,
							new RaveException("G+ Connection Failed"));
				}

				@Override
				public void onConnected(Bundle arg0) {
					unregister();
					loadPeople(listener);
				}

				@Override
				public void onConnectionFailed(ConnectionResult result) {
					unregister();
					callSafely(TAG, listener, null,
							new RaveException("G+ Connection Failed"));
				}

				/**
				 * Both registrations are removed so that a later connect or failure of the same
				 * client does not reach this request again.
				 */
				private void unregister() {
					clientUnregisterConnectionCallbacks(this);
					clientUnregisterConnectionFailedListener(this);
				}
			}
			OneTimeCallbacks callbacks = new OneTimeCallbacks();
			// Both callbacks are registered before connecting, so the outcome of this connect
			// cannot be missed.
			clientRegisterConnectionCallbacks(callbacks);
			clientRegisterConnectionFailedListener(callbacks);
			clientConnect();
		} else {
			loadPeople(listener);
		}
	}

	private void loadPeople(final RaveContactsManager.RaveContactsListener listener) {
		try {

			// A null page token asks for the first page of visible people, and no further pages
			// are requested here.
			Plus.PeopleApi.loadVisible(client, null).setResultCallback(
					new ResultCallback<People.LoadPeopleResult>() {
						@Override
						public void onResult(People.LoadPeopleResult peopleData) {
							if (peopleData.getStatus().isSuccess()) {
								ArrayList<RaveContact> contacts = new ArrayList<RaveContact>();
								PersonBuffer personBuffer = peopleData
										.getPersonBuffer();

								for (int i = 0; i < personBuffer.getCount(); i++) {
									Person p = personBuffer.get(i);
									// People without an image get a null URL in their contact.
									String url = (p.getImage() != null) ? p
											.getImage().getUrl() : null;
									RaveContact contact = new RaveContactImpl(
											getKeyName(), p.getId(), p
													.getDisplayName(), url);
									contacts.add(contact);
								}

								// The buffer is closed only after every person has been copied
								// into a contact, since its items are not valid afterwards.
								personBuffer.close();

								callSafely(TAG, listener, contacts, null);
							} else {
								callSafely(
										TAG,
										listener,
										null,
										new RaveException(peopleData
												.getStatus().toString()));
							}
						}
					});
		} catch (Exception e) {
			callSafely(TAG, listener, null, new RaveException(e));
		}
	}

	/**
	 * Publishes an image from a local path through the Google+ share dialog; completion is called
	 * directly on any file problem, otherwise when onActivityResult reports the dialog's result.
	 */
	@Override
	public void post(String message, String subject, String imageLocalURLPath,
			final RaveCompletionListener completion) {

		Uri imageUri;
		try {
			File jpegOnDisk = new File(imageLocalURLPath);

			// A missing file fails before anything is written to the media store.
			if (!jpegOnDisk.exists()) {
				completion.onComplete(new RaveException("Image file does not exist."));
				return;
			}
			
			// The share box takes the image from the gallery, so the file is inserted
            // into the media store here and deleted from it once the share completes.
            
            File cameraDir = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/DCIM/Camera");  
            
            if(!cameraDir.exists()) {
                cameraDir.mkdirs();
            }
            
            // this saves the file in the media store (so the image is available in the image gallery)
            String imgUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    imageLocalURLPath, null, null);

            if (imgUrl == null) { 
                completion.onComplete(new RaveException(
						"There was an error preparing the image"));
				return;
			}

            imageUri = Uri.parse(imgUrl);

        } catch (Exception exc) {
            completion.onComplete(new RaveException("Image file not found or invalid."));
            return;
        }

		// The subject becomes the text of the post, and the media store URI is attached as the
		// stream.
		PlusShare.Builder builder = new PlusShare.Builder(
				MidaLor.getManager().getCurrentActivity())
				.setText(subject)
				.setType("text/plain").setStream(imageUri);

		final Intent intent = builder.getIntent();

		// Takes the first free code starting at nextRequestCode; with 49406 in use and 49407 free,
		// the loop returns 49407 and leaves the counter there.
		int code = nextRequestCode;
		synchronized (shareListeners) {
			while (shareListeners.get(Integer.toString(code)) != null) {
				code = ++nextRequestCode; // skip codes still in use
			}
			// The listener is registered before the dialog starts, so onActivityResult can find
			// it; it passes the result on, then deletes the media store copy.
			shareListeners.put(Integer.toString(code),
					new RaveConnectPluginShareRequestsListener() {
						@Override
						public void onComplete(List<String> activityIds,
								List<String> recipientIds, RaveException e) {
							completion.onComplete(e);
							
							// Clean up
	                        RaveGplusConnectPlugin.this.context.getContentResolver().delete(imageUri, null, null);
						}
					});
		}
		// The code chosen above ties this dialog's result to the listener just registered.
		startActivityForResult(intent, code);
	}

	@Override
	public void share(final List<String> recipientUIDs, String message,
			String subject, final RaveConnectPluginShareRequestsListener listener) {
		// A random 64-bit value in hexadecimal, at most 16 digits, that serves both as the
		// dialog's deep link id and as the activity id reported back.
		final String linkId = new BigInteger(64, new SecureRandom()).toString(16);
		
		// Uses the RaveGplusShareContentURL setting when set, otherwise the app's own Play Store
		// page built from the package name.
		String contentUrl = RaveSettings.get("RaveGplusShareContentURL");
		Uri contentUri = null;
		if(contentUrl != null) {
			contentUri = Uri.parse(contentUrl);
		} else {
			contentUri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
		}
		
		final PlusShare.Builder b = new PlusShare.Builder(
				MidaLor.getManager().getCurrentActivity())
				.setText(message).setType("text/plain")
				.addCallToAction("INSTALL_APP",
								 contentUri,
								 linkId)
				.setContentUrl(contentUri)
				// needed to get deep link data back
				.setContentDeepLinkId(
				// random id generated above
								linkId);

		// On success the caller receives the link id as the single activity id and the recipient
		// ids it passed in.
		final RaveConnectPluginShareRequestsListener proxyListener = new RaveConnectPluginShareRequestsListener() {

			@Override
			public void onComplete(List<String> activityIds,
					List<String> recipientIds, RaveException e) {
				if (e == null) {
					List<String> actIds = new ArrayList<String>();
					actIds.add(linkId);
					listener.onComplete(actIds, recipientUIDs, e);
				} else {
					listener.onComplete(new ArrayList<String>(),
							new ArrayList<String>(), null);
				}
			}
		};

		// Recipients are first loaded as Person objects, which setRecipients needs, so the dialog
		// starts only in the load callback; with no recipients it starts at once.
		if (recipientUIDs != null && recipientUIDs.size() > 0) {
			Plus.PeopleApi.load(client, recipientUIDs).setResultCallback(
					new ResultCallback<People.LoadPeopleResult>() {

						@Override
						public void onResult(
								People.LoadPeopleResult peopleResult) {
							Status status = peopleResult.getStatus();

							if (status.isSuccess()) {
								PersonBuffer personBuffer = peopleResult
										.getPersonBuffer();
								List<Person> people = new ArrayList<Person>();
								for (int i = 0; i < personBuffer.getCount(); i++) {
									people.add(personBuffer.get(i));
								}
								personBuffer.close();
								// The current person is passed as the sharing user together with
								// the loaded recipients.
								b.setRecipients(
										Plus.PeopleApi
												.getCurrentPerson(client),
										people);
								final Intent intent = b.getIntent();
								// Picks a free request code as in post, registering the proxy
								// listener under it.
								int code = nextRequestCode;
								synchronized (shareListeners) {
									while (shareListeners.get(Integer
											.toString(code)) != null) {
										code = ++nextRequestCode; // skip codes
																	// still in use
									}
									shareListeners.put(Integer.toString(code),
											proxyListener);
								}
								startActivityForResult(intent, code);
							} else {
								// A failed recipient load reports the status code and no dialog is
								// shown.
								listener.onComplete(
										null,
										null,
										new RaveException(
												"Google Plus Error - "
														+ status.getStatusCode()));
							}
						}
					});
		} else {
			// Without recipients the dialog opens with no preset audience.
			final Intent intent = b.getIntent();
			int code = nextRequestCode;
			synchronized (shareListeners) {
				while (shareListeners.get(Integer.toString(code)) != null) {
					code = ++nextRequestCode; // skip codes still in use
				}
				shareListeners.put(Integer.toString(code), proxyListener);
			}
			startActivityForResult(intent, code);
		}
	}

	/**
	 * Reading the id consumes it: a first call after opening via a deep link returns the id and
	 * clears it, and later calls return null.
	 */
	@Override
	public String getShareInstallId() {
		String deeplink = getDeepLinkId(MidaLor.getManager().getCurrentActivity());
		if(deeplink != null) {
			clearShareInstallId();
		}
		
		return deeplink;
	}
	
	private void clearShareInstallId() {
		Activity activity = MidaLor.getManager().getCurrentActivity();
		if(getDeepLinkId(activity) != null) {
			saveDeepLinkId(activity, null);
		}
	}

	/**
	 * Writes to the current activity's private deep link file; a null id removes the entry.
	 */
	private void saveDeepLinkId(Activity activity, String deepLinkId) {
		SharedPreferences sharePref = activity.getSharedPreferences(SHARED_PREF_DEEP_LINK,
                Context.MODE_PRIVATE);
		sharePref.edit().putString(SHARED_PREF_DEEP_LINK_KEY, deepLinkId).commit();
	}
	
	private String getDeepLinkId(Activity activity) {
		SharedPreferences sharePref = activity.getSharedPreferences(SHARED_PREF_DEEP_LINK,
                Context.MODE_PRIVATE);
		return sharePref.getString(SHARED_PREF_DEEP_LINK_KEY, null);
	}

	/**
	 * Example: old "a" and new "b" clears the id, old "a" and new null clears it, old null and new
	 * "b" keeps it, and equal tokens keep it.
	 */
	public void cacheToken(String token) {
		// A changed or cleared token invalidates the cached user id
		String oldToken = getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
		if ((token == null && oldToken != null)
				|| (oldToken != null && !oldToken.equals(token))) {
			onGplusUserIdRetrieved(null);
		}
		cacheToken(TOKEN_KEY, token);
	}

	/**
	 * The token type is ignored; one cached token is returned for every type.
	 */
	@Override
	public String getCurrentToken(RaveConnectPlugin.RaveTokenType token) {
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public boolean isServiceAvailable() {
		return !isPlayServicesUnavailable;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//  Identity Manager Methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getRaveAuthKey() {
		return "gplus";
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return user.getGooglePlusId();
	}

	/**
	 * The entry may hold null when no token is cached.
	 */
	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("token", getCurrentToken());
		return dict;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//  Connect Methods
	///////////////////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject json) throws JSONException {
		RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();
		state.isConnected = json.getJSONObject("gplus").getBoolean("connected");
		state.userId = json.getJSONObject("user").optString("gp_uid");
		return state;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//  Validity Methods
	///////////////////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {
		String guid = getCachedGplusUserId();
		RaveUser currentUser = MidaLor.getCurrentUser();
		
		if(guid == null && currentUser != null) {
			initClient(this, this);
			if(client != null && isClientConnected() && (Plus.PeopleApi.getCurrentPerson(client) != null)) {
				String id = Plus.PeopleApi.getCurrentPerson(client).getId();
				onGplusUserIdRetrieved(id);
				listener.onCompletion(id.equals(currentUser.getGooglePlusId()), null);
				return;
			}
			listener.onCompletion(false, new RaveException("Invalid Google+ Token"));
			return;
		} else if(currentUser != null && guid != null) {
			listener.onCompletion(guid.equals(currentUser.getGooglePlusId()), null);
			return;
		}
		
		// Reached only when there is no current user.
		listener.onCompletion(false, new RaveException("No GooglePlusUID or no user available to check"));
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//  Reflection Stuff for Gplus Client
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getCurrentUid() {
		return getCachedGplusUserId();
	}
	
	/**
	 * Looks up the public method on the client's runtime class and logs any reflection failure
	 * instead of throwing; a null client throws NullPointerException, which these catch blocks do
	 * not cover.
	 */
	private void clientConnect() {
		try {
			    Method m = client.getClass().getMethod("connect");
			    m.invoke(client);
			} catch (NoSuchMethodException e) {
			    RaveLog.e(TAG, "No such method GoogleApiclientConnect()!");
			} catch (InvocationTargetException e) {
				RaveLog.e(TAG, "Error calling GoogleApiclientConnect()", e);
			} catch (IllegalAccessException e) {
				RaveLog.e(TAG, "Error calling GoogleApiclientConnect()", e);
			} 
	}
	
	private void clientDisconnect() {
		try {
		    Method m = client.getClass().getMethod("disconnect");
		    m.invoke(client);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiclientDisconnect()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientDisconnect()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientDisconnect()", e);
		}
	}
	
	/**
	 * Registering and unregistering callbacks follow the same reflective pattern and also need a
	 * built client.
	 */
	private void clientRegisterConnectionCallbacks(ConnectionCallbacks cb) {
		try {
		    Method m = client.getClass().getMethod("registerConnectionCallbacks",
		            GoogleApiClient.ConnectionCallbacks.class);
		    m.invoke(client, cb);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiClient.registerConnectionCallbacks()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionCallbacks()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionCallbacks()", e);
		}
	}
	
	private void clientUnregisterConnectionCallbacks(ConnectionCallbacks cb) {
		try {
		    Method m = client.getClass().getMethod("unregisterConnectionCallbacks",
		            GoogleApiClient.ConnectionCallbacks.class);
		    m.invoke(client, cb);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiClient.unregisterConnectionCallbacks()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionCallbacks()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionCallbacks()", e);
		}
	}
	
	private void clientRegisterConnectionFailedListener(OnConnectionFailedListener listener) {
		try {
		    Method m = client.getClass().getMethod("registerConnectionFailedListener",
		            GoogleApiClient.OnConnectionFailedListener.class);
		    m.invoke(client, listener);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiClient.registerConnectionFailedListener()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionFailedListener()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionFailedListener()", e);
		}
	}
	
	private void clientUnregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		try {
		    Method m = client.getClass().getMethod("unregisterConnectionFailedListener",
		            GoogleApiClient.OnConnectionFailedListener.class);
		    m.invoke(client, listener);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiClient.unregisterConnectionFailedListener()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionFailedListener()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionFailedListener()", e);
		}
	}
	
	/**
	 * Any reflection failure counts as not connected, so callers then take their connect path.
	 */
	private boolean isClientConnected() {
		try {
		    Method m = client.getClass().getMethod("isConnected");
		    Boolean result = (Boolean) m.invoke(client);
		    return Boolean.TRUE.equals(result);
		} catch (NoSuchMethodException e) {
		    RaveLog.e(TAG, "No such method GoogleApiClient.isConnected()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.isConnected()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.isConnected()", e);
		}
		return false;
	}
	
}
