/*
 * Connects the SDK to Facebook through Facebook SDK 4 or later, handling login, app-link
 * referrals, invites, friend lists and posting. initialize starts the Facebook SDK asynchronously.
 * onStart reads an app-link referral right away, or queues a deferred app-link lookup until
 * initialization finishes. Every login or dialog flow registers its callback on one shared
 * CallbackManager, and onActivityResult feeds results into it. The access token is cached in the
 * base class under TOKEN_KEY, and the Facebook user id is kept in default SharedPreferences and
 * cleared whenever the token changes. The referral id is stored in a private preferences file and
 * handed out once by getShareInstallId.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import bolts.AppLinks;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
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
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveFacebookConnectPlugin extends RaveConnectPluginBase
{

	private static final String TAG = "RaveFacebookConnectPlugin";

	public static final String TOKEN_KEY = "Facebook";
	public static final String TYPE = "Facebook";
	public static final String DISPLAY_NAME = "Facebook";

	/**
	 * The publish permission that is checked against a token's granted and declined sets, and
	 * requested by the publish login.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Default-SharedPreferences key for the last known Facebook user id, read only when there is
	 * no current AccessToken.
	 */
	private static final String SHARED_PREF_KEY_FBUID = "co.midalor.login.FacebookLoginProvider.fbuid";

	/**
	 * Private preferences file holding the referral id taken from app links, under
	 * SHARED_PREF_REQUEST_KEY.
	 */
	private static final String SHARED_PREF_REQUEST = "co.midalor.FacebookLoginProvider.FbRequest";
	private static final String SHARED_PREF_REQUEST_KEY = "RequestId";

	/**
	 * Set in initialize and used for preferences and app events, so initialize must run before any
	 * method that touches them.
	 */
	private Context context;
	/**
	 * Stays null until the SDK's initialization callback creates it.
	 */
	private AccessTokenTracker accessTokenTracker;
	/**
	 * One manager shared by the login and invite flows; onActivityResult needs it, so initialize
	 * must have run first.
	 */
	private CallbackManager callbackManager;
	/**
	 * Set by useTokenForRaveUpgrade; when non-null, attemptTokenMigration builds the current
	 * AccessToken from it.
	 */
	private String upgradeToken;
	/**
	 * Becomes true inside the SDK initialization callback; onStart uses it to run the app-link
	 * lookup now or defer it.
	 */
	private boolean isInitialized;
	/**
	 * Holds at most one pending app-link lookup; a later onStart before initialization replaces
	 * it, and the init callback runs it and clears it.
	 */
	private Runnable deferredFetch;

	@Override
	public void initialize(Context context)
	{
		super.initialize(context);

		this.context = context;

		try
		{
			// If this class loads, the older SDK is present and setup is aborted with the
			// exception; only the catch branch performs the real setup.
			Class.forName("com.facebook.Session");
			throw new RuntimeException("Rave requires Facebook SDK 4 or higher for Facebook integration");
		}
		catch (NoClassDefFoundError | ClassNotFoundException e)
		{
			// The application id is set before sdkInitialize so that the SDK starts with it.
			FacebookSdk.setApplicationId(RaveSettings.get(RaveSettings.Facebook.ApplicationId));
			FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);

			// The callback runs later, so tracker creation and any deferred lookup wait for it
			// while initialize returns at once.
			FacebookSdk.sdkInitialize(context.getApplicationContext(), new FacebookSdk.InitializeCallback()
			{
				@Override
				public void onInitialized()
				{
					isInitialized = true;

					accessTokenTracker = new AccessTokenTracker()
					{
						@Override
						protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
						{
							// Mirrors every token change into the cache; a null token, as after
							// logout, clears the cached token and, through cacheToken, the stored
							// user id.
							cacheToken(currentAccessToken != null ? currentAccessToken.getToken() : null);
						}
					};

					activateApp();
					RaveLog.d(TAG, "Facebook SDK initialized");

					// The deferred lookup runs only after the tracker exists, so a referral found
					// then is handled like one found in onStart.
					if (deferredFetch != null)
					{
						deferredFetch.run();
						deferredFetch = null;
					}
				}
			});

			// Created as soon as sdkInitialize returns, possibly before the initialization
			// callback has fired.
			callbackManager = CallbackManager.Factory.create();
		}
	}

	public void activateApp()
	{
		// App events are reported only when the setting is enabled.
		if (RaveSettings.getAsBoolean(RaveSettings.Facebook.AppEventsEnabled))
		{
			AppEventsLogger.activateApp(context);
		}
	}

	@Override
	public void onStart(final Activity activity)
	{
		// With an inbound app link, the referral query value is stored immediately; for example, a
		// target URL whose query is referral=42 stores "42". If the parameter is absent, null is
		// saved and the stored id is cleared.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());
		if (targetUrl != null)
		{
			RaveLog.d(TAG, "App Link Target URL: " + targetUrl.toString());
			String referralId = targetUrl.getQueryParameter("referral");
			RaveLog.d(TAG, "Referral ID = " + referralId);
			saveFBRequestId(activity, referralId);
		}
		else
		{
			// Without an inbound link, the deferred app link for this app id is fetched instead,
			// and any target URI's referral value is stored the same way.
			final Runnable applinkSearch = new Runnable()
			{
				@Override
				public void run()
				{
					AppLinkData.fetchDeferredAppLinkData(activity, RaveSettings.get(RaveSettings.Facebook.ApplicationId), new AppLinkData.CompletionHandler()
					{
						@Override
						public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
						{
							if (appLinkData != null && appLinkData.getTargetUri() != null)
							{
								String referralId = appLinkData.getTargetUri().getQueryParameter("referral");
								RaveLog.d(TAG, "Referral ID = " + referralId);
								saveFBRequestId(activity, referralId);
							}
						}
					});
				}
			};

			if (isInitialized)
			{
				// Resumes token tracking if it was stopped, before the lookup runs.
				if (accessTokenTracker != null && !accessTokenTracker.isTracking())
				{
					accessTokenTracker.startTracking();
				}

				applinkSearch.run();
			}
			else
			{
				deferredFetch = applinkSearch;
			}
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that the callback manager consumes, from login or the invite dialog, stop here;
		// all others go to the base class.
		if (callbackManager.onActivityResult(requestCode, resultCode, data))
		{
			return true;
		}

		return super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared by getNewToken and requestPublishPermission. Each outcome registers a null callback,
	 * so later login results don't reach this listener again.
	 */
	private FacebookCallback<LoginResult> createLoginCallback(final RaveCompletionListener listener)
	{
		return new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(final LoginResult loginResult)
			{
				RaveLog.d(TAG, "Success");
				// The token is cached before the user id is stored, because cacheToken erases the
				// stored id when the token changes; the reverse order would wipe the new id.
				cacheToken(loginResult.getAccessToken().getToken());
				onFacebookUserIdRetrieved(loginResult.getAccessToken().getUserId());
				LoginManager.getInstance().registerCallback(callbackManager, null);
				listener.onComplete(null);
			}

			@Override
			public void onCancel()
			{
				RaveLog.d(TAG, "Cancel");
				LoginManager.getInstance().registerCallback(callbackManager, null);
				listener.onComplete(new RaveCanceledException("canceled"));
			}

			@Override
			public void onError(FacebookException e)
			{
				RaveLog.d(TAG, "Error - " + e);
				LoginManager.getInstance().registerCallback(callbackManager, null);

				// Facebook errors whose message contains CONNECTION_FAILURE are reported as
				// no-network; every other error is wrapped in a plain RaveException.
				if (e.getMessage() != null && e.getMessage().contains("CONNECTION_FAILURE"))
				{
					listener.onComplete(new RaveNoNetworkException(e.getMessage()));
				}
				else
				{
					listener.onComplete(new RaveException(e));
				}
			}
		};
	}

	@Override
	public void getNewToken(final RaveCompletionListener listener)
	{
		// An existing SDK token is reused without any login UI.
		if (AccessToken.getCurrentAccessToken() != null)
		{
			RaveLog.d(TAG, "Already have a FB access token");
			cacheToken(AccessToken.getCurrentAccessToken().getToken());
			listener.onComplete(null);
		}
		else
		{
			List<String> permissions = new ArrayList<>();
			// The setting is a comma-separated list with whitespace trimmed; for example,
			// "public_profile, email" becomes [public_profile, email], and an empty setting gives
			// an empty list.
			StringTokenizer stringTokenizer = new StringTokenizer(RaveSettings.get(RaveSettings.Facebook.ReadPermissions), ",");

			while (stringTokenizer.hasMoreTokens())
			{
				permissions.add(stringTokenizer.nextToken().trim());
			}

			RaveLog.d(TAG, "logging into Facebook with Read Permissions");

			LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback(listener));
			// The proxy activity wraps the current activity so the login result comes back through
			// this plugin's onActivityResult.
			LoginManager.getInstance().logInWithReadPermissions(new RaveConnectPluginProxyActivity(this,
				MidaLor.getManager().getCurrentActivity()), permissions);
		}
	}

	/**
	 * Reports false only when the package manager cannot find the named package.
	 */
	private boolean isFBAppInstalled(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		boolean isInstalled = true;

		try
		{
			packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isInstalled = false;
		}
		return isInstalled;
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary()
	{
		// The auth payload pairs a version marker with the cached token, which may be null.
		Map<String, Object> map = new HashMap<>();

		map.put("ga_version", "2.0");
		map.put("token", getCurrentToken());

		return map;
	}

	@Override
	public ConnectState mapConnectResponse(final JSONObject json) throws JSONException
	{
		ConnectState connectState = new ConnectState();
		// getJSONObject throws JSONException when "facebook" or "user" is missing, while optString
		// yields an empty string when fb_uid is absent.
		connectState.isConnected = json.getJSONObject("facebook").getBoolean("connected");
		connectState.userId = json.getJSONObject("user").optString("fb_uid");
		return connectState;
	}

	@Override
	public String getConnectedId(RaveUser user)
	{
		return user.getFacebookId();
	}

	/**
	 * Clears the stored user id whenever a cached token exists and the new one differs; for
	 * example, old "abc" with new "xyz" or null clears it, while old null with new "abc" leaves
	 * it.
	 */
	private void cacheToken(String token)
	{
		String oldToken = getCurrentToken(RaveTokenType.ACCESS);

		if ((token == null && oldToken != null) || (oldToken != null && !oldToken.equals(token)))
		{
			onFacebookUserIdRetrieved(null);
		}

		cacheToken(TOKEN_KEY, token);
	}

	@Override
	public String getCurrentToken(RaveTokenType tokenType)
	{
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public void syncFriends(final RaveCompletionListener listener)
	{
		// Without a cached token, the listener gets the error and no request is sent.
		if (getCurrentToken() == null)
		{
			callSafely(TAG, listener, new RaveException("No token available"));
			return;
		}

		// The callback is installed before postContacts so that this post's result reaches this
		// listener.
		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback()
		{
			public void publishResult(int tag, Object response)
			{
				saveLastFriendsSyncDate();
				RaveLog.i(TAG, "Added FB Friends");
				callSafely(TAG, listener, null);
			}

			public void error(int tag, String response)
			{
				// Tag 302 logs the user out before the error is reported.
				if (tag == 302)
				{
					logOut();
				}

				RaveLog.e(TAG, "Error adding FB Friends");
				callSafely(TAG, listener, RaveException.exception(tag, response));
			}
		});

		// Asks the me-manager to post Facebook-sourced contacts, with both extra arguments null.
		MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, null);
	}

	@Override
	public void logOut()
	{
		// Clearing the cached token also clears the stored user id; the SDK login is then dropped
		// before the base class logs out.
		cacheToken(null);
		LoginManager.getInstance().logOut();
		onFacebookUserIdRetrieved(null);
		super.logOut();
	}

	/**
	 * Reports to the listener whether the cached Facebook user matches the current Rave user, if the match can be made
	 */
	@Override
	protected void checkTokenUidMatchesRaveId(final UIDMatchListener uidMatchListener)
	{

		final String fuid = getCachedFacebookUserId();
		final RaveUser user = MidaLor.getCurrentUser();

		// With no Facebook id but a signed-in user, the token is reported invalid; with both
		// present, the result is whether the ids are equal; any other case reports an error.
		if (fuid == null && user != null)
		{
			if (fuid == null)
			{
				uidMatchListener.onCompletion(false, new RaveException("Invalid Facebook Token"));
			}
			else
			{
				uidMatchListener.onCompletion(fuid.equals(user.getFacebookId()), null);
			}
		}
		else if (user != null && fuid != null)
		{
			uidMatchListener.onCompletion(fuid.equals(user.getFacebookId()), null);
		}
		else
		{
			uidMatchListener.onCompletion(false, new RaveException("No FacebookUID or no user available to check"));
		}
	}

	@Override
	public String getCurrentUid()
	{
		return getCachedFacebookUserId();
	}

	private void onFacebookUserIdRetrieved(String facebookId)
	{

		// Writing null removes the key; commit writes synchronously before returning.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SHARED_PREF_KEY_FBUID, facebookId);
		editor.commit();
	}

	/**
	 * Returns null before the SDK is initialized, then prefers the current token's user id, and
	 * falls back to the stored id.
	 */
	private String getCachedFacebookUserId()
	{
		if (!FacebookSdk.isInitialized())
		{
			return null;
		}

		if (AccessToken.getCurrentAccessToken() != null)
		{
			return AccessToken.getCurrentAccessToken().getUserId();
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(SHARED_PREF_KEY_FBUID, null);
	}

	@Override
	public void share(final List<String> raveFriendIds, final String title, final String description, final RaveConnectPluginShareRequestsListener listener)
	{
		// The invite dialog gives back no request id, so this random number is reported as the
		// sent request's id on success.
		final int randomId = Math.abs(new Random().nextInt());
		String shareInviteLink = RaveSettings.get(RaveSettings.Facebook.AppInviteURL);

		// A null or empty invite URL skips the dialog and reports an error, but only when a
		// listener was given.
		if (shareInviteLink != null && !"".equals(shareInviteLink))
		{
			AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(shareInviteLink)
				.build();
			AppInviteDialog dialog = new AppInviteDialog(MidaLor.getManager().getCurrentActivity());
			// Registered on the shared callback manager so the dialog's result arrives through
			// onActivityResult.
			dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>()
			{
				@Override
				public void onSuccess(AppInviteDialog.Result result)
				{
					// On success the random id is the only sent id, and the second list is empty.
					listener.onComplete(Arrays.asList(String.valueOf(randomId)), new ArrayList<String>(), null);
				}

				@Override
				public void onCancel()
				{
					listener.onComplete(null, null, new RaveCanceledException("canceled"));
				}

				@Override
				public void onError(FacebookException e)
				{
					listener.onComplete(null, null, new RaveException(e));
				}
			});
			dialog.show(content);
		}
		else if (listener != null)
		{
			listener.onComplete(null, null, new RaveException("No invite URL provided"));
		}
	}

	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener)
	{
		// Runs the friends request asynchronously with the current token; the callback handles
		// success, a login-recoverable error or any other error.
		GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback()
		{
			@Override
			public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse)
			{
				if (graphResponse.getError() == null)
				{
					ArrayList<RaveContact> contacts = new ArrayList<>();
					// Each friend becomes a contact with a picture URL built from its id; an entry
					// without an id or name is skipped.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						try
						{
							JSONObject object = jsonArray.getJSONObject(i);
							String id = object.getString("id");
							String fullName = object.getString("name");
							String url = "http://graph.facebook.com/" + id + "/picture";
							contacts.add(new RaveContactImpl(getKeyName(), id, fullName, url));
						}
						catch (JSONException e)
						{
						}
					}
					callSafely(TAG, listener, contacts, null);
				}
				else if (graphResponse.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE)
				{
					// For a login-recoverable error, success retries the whole fetch, while cancel
					// or error logs out and reports to the listener.
					LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
					{
						@Override
						public void onSuccess(LoginResult loginResult)
						{
							fetchExternalContacts(listener);
						}

						@Override
						public void onCancel()
						{
							logOut();
							callSafely(TAG, listener, null, new RaveCanceledException("canceled"));

						}

						@Override
						public void onError(FacebookException e)
						{
							logOut();
							callSafely(TAG, listener, null, new RaveException(e));
						}
					});
					// Launches the SDK's recovery flow, whose result reaches the callback
					// registered just above.
					LoginManager.getInstance().resolveError(MidaLor.getManager().getCurrentActivity(), graphResponse);
				}
				else
				{
					callSafely(TAG, listener, null, new RaveException(graphResponse.getError().getException()));
				}
			}
		}).executeAsync();
	}

	@Override
	public void post(final String title, final String message, final String pathToImage, final RaveCompletionListener listener)
	{
		// The post goes out only after the permission step completes; an image path selects the
		// image post, otherwise a text post is sent.
		requestPublishPermission(new RaveCompletionListener()
		{
			@Override
			public void onComplete(RaveException e)
			{
				MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));

				if (pathToImage != null)
				{
					MidaLor.getManager().getMeManager().postFacebookMessageWithImage(message, pathToImage);
				}
				else
				{
					MidaLor.getManager().getMeManager().postFbBrag(message);
				}
			}
		});
	}

	protected IOperationManager.IOperationCallback createCompletionCallback(final String tag, final RaveCompletionListener listener)
	{
		return new IOperationManager.IOperationCallback()
		{
			@Override
			public void publishResult(int code, Object response)
			{
				callSafely(tag, listener, null);
			}

			@Override
			public void error(int code, String response)
			{
				// Codes 302 and 432 log the user out before the error reaches the listener.
				if (code == 302 || code == 432)
				{
					logOut();
				}

				callSafely(tag, listener, RaveException.exception(code, response));
			}
		};
	}

	@Override
	public boolean supportsPost()
	{
		return true;
	}

	@Override
	public boolean supportsShare()
	{
		return true;
	}

	@Override
	public boolean supportsShareInstalled()
	{
		return true;
	}

	@Override
	public boolean supportsExternalContacts()
	{
		return true;
	}

	@Override
	public void useTokenForRaveUpgrade(String token)
	{
		upgradeToken = token;
	}

	@Override
	public boolean hasMigratableTokenData()
	{
		// Migration is possible with either a stored upgrade token or a current SDK token.
		return upgradeToken != null || AccessToken.getCurrentAccessToken() != null;
	}

	@Override
	public void attemptTokenMigration(RaveCompletionListener completion)
	{
		// The upgrade token becomes the SDK's current token, paired with the configured app id.
		if (upgradeToken != null)
		{
			// Create an access token from the upgrade token; the remaining fields are left null
			AccessToken.setCurrentAccessToken(new AccessToken(
				upgradeToken,
				RaveSettings.get(RaveSettings.Facebook.ApplicationId),
				null,
				null,
				null,
				null,
				null,
				null
			));
			completion.onComplete(null);
		}
		else
		{
			// With no upgrade token, this path relies on a current SDK token existing, as
			// hasMigratableTokenData checks, and caches its string.
			cacheToken(AccessToken.getCurrentAccessToken().getToken());
			completion.onComplete(null);
		}
	}

	/**
	 * An empty subset returns true, because the loop never runs.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}

	protected boolean hasPublishPermission()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null)
		{
			return false;
		}

		// Returns true only when the token grants every permission in PUBLISH_PERMISSIONS.
		return isSubsetOf(PUBLISH_PERMISSIONS, accessToken.getPermissions());
	}

	/**
	 * Three outcomes: already granted completes at once and returns true; declined completes
	 * without asking and returns false; otherwise a publish login starts, returns true, and
	 * completes later through the login callback.
	 */
	private boolean requestPublishPermission(final RaveCompletionListener completion)
	{
		if (hasPublishPermission())
		{
			callSafely(TAG, completion, null);
			return true;
		}

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken != null && isSubsetOf(PUBLISH_PERMISSIONS, accessToken.getDeclinedPermissions()))
		{
			// The permissions were declined, so just complete
			callSafely(TAG, completion, null);
			return false;
		}

		RaveLog.d(TAG, "logging into Facebook with Read Permissions");

		LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback(completion));
		LoginManager.getInstance().logInWithPublishPermissions(new RaveConnectPluginProxyActivity(this,
			MidaLor.getManager().getCurrentActivity()), PUBLISH_PERMISSIONS);
		return true;
	}

	@Override
	public boolean supportsTokenMigration()
	{
		return true;
	}

	@Override
	public String getShareInstallId()
	{
		Activity currentActivity = MidaLor.getManager().getCurrentActivity();
		// The stored referral id is handed out once: a non-null value is cleared after reading, so
		// the next call returns null.
		String requestId = getFBRequestId(currentActivity);

		if (requestId != null)
		{
			clearShareInstallId();
		}

		return requestId;
	}

	private void clearShareInstallId()
	{
		Activity currentActivity = MidaLor.getManager().getCurrentActivity();
		if (getFBRequestId(currentActivity) != null)
		{
			saveFBRequestId(currentActivity, null);
		}
	}

	private void saveFBRequestId(Activity activity, String requestId)
	{
		// commit is synchronous, and a null requestId removes the key.
		activity.getSharedPreferences(SHARED_PREF_REQUEST, Activity.MODE_PRIVATE)
			.edit()
			.putString(SHARED_PREF_REQUEST_KEY, requestId).commit();
	}

	private String getFBRequestId(Activity activity)
	{
		return activity.getSharedPreferences(SHARED_PREF_REQUEST, Activity.MODE_PRIVATE)
			.getString(SHARED_PREF_REQUEST_KEY, null);
	}

	@Override
	public String getDisplayName()
	{
		return DISPLAY_NAME;
	}

	@Override
	public String getKeyName()
	{
		return TYPE;
	}

	@Override
	public String getRaveAuthKey()
	{
		// Lowercase auth key, distinct from the capitalized TYPE used as the key name.
		return "facebook";
	}
}
