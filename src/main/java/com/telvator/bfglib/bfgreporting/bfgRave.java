package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver {
    private static final String ACCOUNT_INFO_XML_FILE_FORMAT = "AccountInfoScene.xml";

    public interface bfgRaveDelegate {
        /** Signed in successfully */
        public void bfgRaveSignInSucceeded();
        /** Signed in cancelled. */
        public void bfgRaveSignInCancelled();
        /** Signed in failed with errors. */
        public void bfgRaveSignInFailedWithError(Exception e);
        /** result of whether the user passed the coppa check. */
        public void bfgRaveSignInCOPPAResult(boolean passedCoppaCheck);
        /** User login failed with an error. */
        public void bfgRaveUserLoginError(Exception e);
        /** Profile succeeded. */
        public void bfgRaveProfileSucceeded();
        /** Profile canceled. */
        public void bfgRaveProfileCanceled();
        /** Profile failed. */
        public void bfgRaveProfileFailedWithError(Exception e);        
        /** Change Display name succeeded. */
        public void bfgRaveChangeDisplayNameDidSucceed();
        /** Change Display name failed. */
        public void bfgRaveChangeDisplayNameDidFailWithError(Exception e);
        /** User logged in successfully. */
        public void bfgRaveUserDidLogin(LoginDetails loginDetails);
        /** User logged out. */
        public void bfgRaveUserDidLogout();
    }

    public static class LoginDetails {
        // Whether or not the user was logged in via Cross App Login.
        public boolean loginViaCAL = false;
        // The cached Rave ID before the newest one when more than one ID is cached; otherwise null.
        public String previousRaveId;
    }

    private static final String TAG = "bfgRave";
    private static final String RAVE_PREFS = "RAVEPREFS";
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";
    private static final short MAX_CACHED_IDS = 10;

    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    private static bfgRave sInstance = null;
    
    private bfgRaveDelegate mDelegate;
    private bfgRaveAppDataKeyDelegate mAppDataKeyDelegate = null;
    private Object mInitLock = new Object();
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate = null;

    private List<CachedRaveId> mCachedRaveIds = Collections.synchronizedList(new ArrayList<CachedRaveId>());

    private boolean mIsInitialized = false;
    private boolean mCalRequested = false;
    private boolean mHasProfileRedirect = false;

    private bfgAuthFlowReporting mAuthFlowReporting;
    private boolean mWaitingForFirstAppDataKeyStateChanged = true;
    private String mCurrentAppDataKey;
    
    // Holds the current display name within the profile scene.
    private String mCurrentDisplayName;
    
    // Holds external login listener.
    private RaveLoginStatusListener mExternalLoginStatusListener;
    
    // The Rave Google Plus Login is enabled/disable on the initialization of Rave.
    private static boolean sEnableGoogleLogin = false;
    // Rave supports the method for enabling/disabling Google session only once, after that the
    // states are persisted. By default set this value to false. When the method is called to set
    // the state, the value is set to true.
    private static boolean sHasSetGoogleLoginState = false;

    private Timer mRetryUpdateADKStateTimer = null;
    private Object mStateChangeRetryTimerLock = new Object();
    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1*1000;

    /**
     * Returns shared sInstance of bfgRave
     */
    public static synchronized bfgRave sharedInstance()
    {
        // The first call builds the instance through the internal subclass, then starts Rave and
        // begins loading cached IDs; the lock on this method keeps two callers from doing this
        // twice.
        if(sInstance == null)
        {
            sInstance = bfgRaveInternal.sharedInstance();
            // Runs before loadCachedIds, so the login callback installed here may fire while the
            // cached ID list is still being filled by a background task.
            sInstance.initialize();
            sInstance.loadCachedIds();
        }
        
        return sInstance;
    }
    
    // protected constructor
    protected bfgRave() {
    }
    
    private void initialize() {
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");

        // Initialize Rave with config file if available
        RaveCompletionListener completionListener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // When complete, this method will be called with a null error
                // IFF initialization was successful. A more detailed error
                // will show up in the catlog if initialization failed.
                if (e != null){
                    bfgLog.e(TAG, "Error initializing Rave", e);
                } else {
                    // Takes the same lock as setRaveAppDataKeyDelegate, so a delegate set during
                    // startup is either applied directly or left pending and picked up at the end
                    // of this block.
                    synchronized(sInstance.mInitLock) {
                        bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                        
                        // Call listeners waiting on initialization.
                        sInstance.mIsInitialized = true;                    
                        bfgRaveInternal.sharedInstance().removeWaitingListenersOnComplete();
                        
                        if( sInstance.isDelegateSet() ) {
                            LoginDetails loginDetails = new LoginDetails();
                            loginDetails.loginViaCAL = sInstance.mCalRequested;
                            // previousRaveId is filled only when two or more IDs are cached, and
                            // it is the entry before the newest one in the list.
                            loginDetails.previousRaveId = (sInstance.mCachedRaveIds.size() > 1)
                                    ? sInstance.mCachedRaveIds.get(sInstance.mCachedRaveIds.size() - 2).mId : null;
                            sInstance.mDelegate.bfgRaveUserDidLogin(loginDetails);
                            // Cleared after the login callback so that only the login that follows
                            // a cross app login request is reported as one.
                            sInstance.mCalRequested = false;
                        }
                        
                        // Clear the volatile id once it matches the stored id.
                        bfgRaveInternal internalRave = (bfgRaveInternal)sInstance;
                        String volatileRaveId = internalRave.getVolatileRaveId();
                        if (volatileRaveId != null) {
                            // The volatile ID is cleared only when it matches the stored ID; a
                            // different value is kept.
                            if (volatileRaveId.equals(internalRave.raveId())) {
                                internalRave.clearVolatileId();
                            }
                        }

                        // Enable Google Login via configuration.
                        if (RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled")) {
                            if (RaveSettings.get(RaveSettings.GooglePlus.ClientID) != null) {
                                try {
                                    // Throws if the Google login state was already set, for
                                    // example by the app before initialization finished; that case
                                    // is only logged.
                                    bfgRave.sharedInstance().setGoogleLoginEnabled(true);
                                } catch (RaveException ex) {
                                    // This really shouldn't happen. setGoogleLoginEnabled will raise
                                    // an exception if the Google login state has
                                    // already been set.
                                    bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                    ex.printStackTrace();
                                }
                            } else {
                                bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                            }
                        }

                        // A delegate registered before initialization finished is applied now and
                        // then dropped, so it is registered only once.
                        if (sInstance.mPendingAppDataKeyDelegate != null) {
                            bfgRave.setRaveAppDataKeyDelegate(sInstance.mPendingAppDataKeyDelegate);
                            sInstance.mPendingAppDataKeyDelegate = null;
                        }
                    }
                }
            }
        };

        // Read rave section from the SDK settings
        Hashtable<String,Object> config = (Hashtable<String,Object>)bfgSettings.
                get("rave");
        // A missing or empty "rave" section skips every default and override below and falls back
        // to initializing without a config.
        if ((null != config) && (0 < config.size())) {
            // Do a bit of custom processing to set any missing config items
            // to their default values.
            addRaveDefaultsToConfig(config);

            Context context = bfgManager.getBaseContext();

            // Initialize the Facebook application id setting. If it's missing in the
            // settings file, look for the facebook string and use that in its place. If that
            // isn't found, warn the developer and set a placeholder value. Note that
            // _some_ value for this setting must be provided.
            if (config.get("RaveSettings.Facebook.ApplicationId") == null) {

                // getResourceId returns 0 when the resource is missing, and that 0 is checked
                // before any lookup.
                int facebookAppId = bfgUtils.getResourceId(context, "string", "facebook_app_id");
                String appId ="";
                if (0 != facebookAppId) {
                    appId = context.getResources().getString(facebookAppId);
                }
               
               if (!TextUtils.isEmpty(appId)) {
                   config.put("RaveSettings.Facebook.ApplicationId", appId);
                } else {
                   bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");
                   // Some Facebook application ID must be present, so a placeholder is stored when
                   // none is found; Facebook sign in will not work with it.
                   config.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                }
            }

            Boolean raveSkipPermissionCheck = (Boolean)config.get("RaveSettings.Android.SkipPermissionChecks");
            
            // Skip Rave's permission checks if the config asks for it
            if(null!=raveSkipPermissionCheck && true==raveSkipPermissionCheck.booleanValue()) {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }
            
            // Serialize settings to JSON
            String strSettings = bfgSettings.writeToJSON(config);
            StringBufferInputStream fileIS = new StringBufferInputStream(strSettings);
            
            // Initialize BigFishScenePack and Rave using settings
            BigFishScenePack.initializeScenePackWithConfig(context,
                    fileIS, completionListener);
        } else {
            // Initialize Rave without the config file - this will probably fail
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(),
                    completionListener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }

        // Both toast methods are left empty, so Rave never shows its own toasts.
        RaveToast.setImplementation(new RaveToastDisplay() {
            @Override
            public void showToast(Context context, String message) {
                // No toast is shown.
            }

            @Override
            public void showWelcomeUserToast(Context context, String message) {
                // No toast is shown.
            }
        });

        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String event) {
                bfgLog.d(TAG, event);
            }
        });


        // sInstance is already set by sharedInstance before initialize runs, so this registers
        // this object as the login listener.
        MidaLor.setLoginListener(sInstance);
    }
    

    /**
     * Fills only keys missing from the config, so values in the settings file always take
     * priority.
     */
    private static void addRaveDefaultsToConfig(Hashtable<String,Object> config)
    {
        // Hard coding a few values as defaults for settings missing from the config.
        String[] KEYS = {"RaveSettings.General.ServerURL", "RaveSettings.General.ConfigUpdateInterval", "RaveSettings.General.PhoneContactsUpdateInterval", "RaveSettings.Facebook.ContactsUpdateInterval", "RaveSettings.GooglePlus.ContactsUpdateInterval", "RaveSettings.General.AllowForceDisconnect", "RaveSettings.Facebook.ReadPermissions", "RaveSettings.General.AutoCrossAppLogin", "RaveSettings.General.AutoGuestLogin", "RaveSettings.General.ThirdPartySource", "RaveSettings.General.AutoInstallConfigUpdates", "RaveSettings.General.LogLevel", "BigFishSettings.General.NewsletterName", "RaveSettings.Facebook.AlwaysUseLiveContacts"};
        // Each value matches the key at the same index in KEYS, so both arrays must stay the same
        // length and order.
        Object[] VALUES = {"https://client.rave-api.com", "3600", "21600", "21600", "21600", false, "public_profile,email,user_friends,user_birthday", Boolean.TRUE, Boolean.TRUE, "telvator", true, "Error", "FREE TO PLAY NEWSLETTER", true};

        
        for (int i = 0; i < KEYS.length; i++) {
            if (! config.containsKey(KEYS[i])) {
                config.put(KEYS[i], VALUES[i]);
            }
        }
    }


    /**
     * Returns the current Rave display name.
     * @return the display name can be null.
    */
    public static String currentRaveDisplayName() {
        String displayName = null;
        // Returns null both before initialization and when there is no current user.
        if (sharedInstance().mIsInitialized) {
            if (MidaLor.getCurrentUser() != null) {
                displayName = MidaLor.getCurrentUser().getDisplayName();
            }
        }
        return displayName;
    }

    /**
     * initiates a change display name request to Rave.
     * @param displayName, the new display name.
    */
    public static void changeRaveDisplayName(String displayName) {

        if (displayName == null) {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (sharedInstance().isDelegateSet()) {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(
                        new RaveException("Null display name"));
            }

        } else if (displayName.length() < 4 || displayName.length() > 15) {
            // need to validate the new name.
            bfgLog.e(TAG, "Rave display name must be between 4 and 16 characters");
            if (sharedInstance().isDelegateSet()) {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(
                        new RaveException("Display name must be 4-16 characters."));
            }

        } else {
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            changes.displayName = displayName.trim();
            MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    if (e != null) {
                        bfgLog.e(TAG, "Error: Rave display name not changed.");
                        if (sharedInstance().isDelegateSet()) {
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(e);
                        }
                    } else {
                        if (sharedInstance().isDelegateSet()) {
                            // Success is reported only when a delegate is set; the log call here
                            // is at error level.
                            bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Tells Rave that the initialization is complete and the state of the
     * Google Login feature will not be modified again. After this call,
     * a call to setGoogleLoginEnabled will raise an exception.
     */
    public static void finalizeGoogleLoginStatus() {
        // Once this flag is set, every later setGoogleLoginEnabled call throws.
        bfgRave.sHasSetGoogleLoginState = true;
    }

    /**
     * Determines if Rave has been initialized.  If Rave has been initialized
     * APIs that rely on that will work properly.  If Rave has not been initialized
     * APIs will return default results or initialize the method.
     * @return boolean flag
     */
    public boolean isRaveInitialized() {
        return mIsInitialized;
    }



    /**
     * Every call to login and logout will be notified
     * with a delegate from the interface.
     * @param listener for every call in the login process.
      */
      public void setupLoginStatusCallbackWithExternalCallback(RaveLoginStatusListener listener) {
        mExternalLoginStatusListener = listener;
      }

    // ------------- API METHODS TO EXPOSE TO USERS -------------------------------------------------

    /**
     * Sets the delegate to listen for the login events.
     * @param delegate
     **/        
    public void setDelegate(bfgRaveDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * If the user is currently a guest user.
     * @return true, if the user is currently a guest user.
     */
    public boolean isCurrentGuest() {
        RaveUser user = MidaLor.usersManager.getCurrent();
        // With no current user, this reports a guest.
        return (user != null) ? user.isGuest() : true;
    }

    /**
     * If the current user is authenticated.
     * @return whether or not the current user is authenticated.
     */
    public boolean isCurrentAuthenticated() {
        return MidaLor.isAuthenticated();
    }

    /**
     * If the current user is personalized, i.e. has specified a displayName.
     * @return whether or not the current user is personalized.
     */
    public boolean isCurrentPersonalized() {
        return MidaLor.isPersonalized();
    }

    /**
     * Return the current user RaveID.  If user is not currently logged into Rave this will not be set.
     * @return current Rave Id or null if no current Rave Id.
     */
    public String currentRaveId() {
        // Returns null before Rave is initialized or when there is no current user.
        if(MidaLor.isInitialized()) {
            RaveUser ru = MidaLor.usersManager.getCurrent();
            if(null!=ru) {
                return ru.getRaveId();
            }
        }

        return null;
    }

    /**
     * Return the last logged in Rave ID.
     * @return Last logged in Rave ID or null if we don't have one.
     */
    public String lastRaveId()
    {
        // Skips any cached entries that match the current ID, so this is the newest earlier ID.
        CachedRaveId lastRaveId = lastCachedRaveId();
        if (lastRaveId != null) {
            return lastRaveId.mId;
        }

        return null;
    }

    /**
     * Returns whether or not the last logged in Rave ID was a guest ID.  May be inaccurate if the last ID is reused.
     * @return true if the last logged in Rave ID is a guest ID. false if it's not. false if the last ID is the same as the current ID.
     */
    public boolean isLastGuest()
    {
        CachedRaveId lastRaveId = lastCachedRaveId();
        if (lastRaveId != null) {
            return lastRaveId.mGuest;
        }

        return false;
    }

    /**
     * Presents the SignIn View if it is not already being presented and no errors occur. If
     * an error occurs, error will be returned to bfgRaveDelegate. Delegate must be set for
     * any error/successful callbacks to be received. Will throw an exception (via error delegate)
     * if Rave is not initialized.
     **/
    public void presentSignIn(Activity activity) {
        presentSignIn(activity, null);
    }

    /**
     * Presents the SignIn View if it is not already being presented and no errors occur. If
     * an error occurs, error will be returned to bfgRaveDelegate. Delegate must be set for
     * any error/successful callbacks to be received. Will throw an exception (via error delegate)
     * if Rave is not initialized.
     */
    public void presentSignIn(Activity activity, String origin) {
        // If the modal view is already being shown, just exit
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            // A sign in started here is never a cross app login, so the flag is reset before any
            // login callback fires.
            mCalRequested = false;
            Exception exception = modalCanShow("Sign In");
            if (exception == null) {
                showSignIn(activity, origin);
            } else if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
        }
    }

    /**
     * Displays the profile view so the user can change their avatar. If the user is not logged in
     * or is not authenticated, the sign in view will be displayed first. If there is an error,
     * error callback will be passed to the delegate which must be set prior to calling presentProfile.
     **/
    public void presentProfile(Activity activity) {
        presentProfile(activity, null);
    }

    /**
     * Displays the profile view so the user can change their avatar. If the user is not logged in
     * or is not authenticated, the sign in view will be displayed first. If there is an error,
     * error callback will be passed to the delegate which must be set prior to calling presentProfile.
     */
    public void presentProfile(Activity activity, String origin) {

        //Show sign up prompt if no modal is showing and user is not logged into rave yet
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()
                && (!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest())) {
            mHasProfileRedirect = true;
            presentSignIn(activity, origin);
        } else {
            mCalRequested = false;
            Exception exception = modalCanShow("Profile");
            if (exception == null) {
                showProfile(activity, origin);
            } else if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(exception);
            }
        }
    }
    
    /**
     * Logout the current Rave User.
      */
     public void logoutCurrentUser() {
        // Logout is called only for authenticated or personalized users.
        if (isCurrentAuthenticated() || isCurrentPersonalized()) {
            MidaLor.logOut(); 
        }
    }

    /**
     * Logout the current Rave User.  Display scene only if needed.
     * @param activity - modal cannot be displayed without an activity
     * @throws RaveException
     */
    public void logoutCurrentUserWithScene(Activity activity) throws RaveException {
        try {
            logoutCurrentUserWithScene(activity, null);
        } catch(Exception exception) {
            throw exception;
        }
    }

    /**
     * Logout the current Rave User.  Display scene only if needed.
     * @param activity - modal cannot be displayed without an activity
     * @param origin - the origin of the request, so that we can track further based on the type.
     * @throws RaveException
     */
    public void logoutCurrentUserWithScene(Activity activity, String origin) throws RaveException {
        if (activity == null) {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }

        //Check if the SignOut View is already being show
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {

            //Show nothing if user is guest
            if(!isCurrentGuest()) {
                // Guests get no sign-out scene, and no callback is sent for them.
                RaveSignOutScene raveSignOutScene = new RaveSignOutScene(activity);
                raveSignOutScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                    @Override
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {

                        if (isDelegateSet()) {
                            if (e == null) {
                                bfgLog.debug(TAG, String.format("SignOut scene completed with status %s", result.toString() ));
                            }
                        }
                        // Runs even without a delegate so the modal flag is always cleared when
                        // the scene finishes.
                        finishAuthFlowReporting();
                    }
                });
                startAuthFlowReporting(raveSignOutScene, "sign out", origin);
                raveSignOutScene.show();
            }
        }
    }

    /**
     * Opens the Newsletter Scene. If the scene is already open, nothing
     * will happen. If the user is already authenticated, nothing
     * is shown. If an error occurs and a delegate is set,
     * the error will be passed to bfgRaveSignInFailedWithError.
     */
    public void presentNewsletterSignUp(Activity activity) {
        presentNewsletterSignUp(activity, null);
    }

    /**
     * Opens the Newsletter Scene. If the scene is already open, nothing
     * will happen. If the user is already authenticated, nothing
     * is shown. If an error occurs and a delegate is set,
     * the error will be passed to bfgRaveSignInFailedWithError.
     */
    public void presentNewsletterSignUp(Activity activity, String origin) {

        if (activity == null) {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
            return;
        }

        // If the modal view is already being shown, just exit
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            // Don't show the newsletter scene if user is already logged in
            if (!MidaLor.isAuthenticated()) {
                try {
                    // start the sdk scene
                    RaveSignUpEmailScene raveSignUpEmailScene = new RaveSignUpEmailScene(activity, "", true);
                    raveSignUpEmailScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                        @Override
                        public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                            // Reporting finishes and the modal flag is cleared before the delegate
                            // runs, so a delegate may open another scene right away.
                            finishAuthFlowReporting();
                            if (isDelegateSet()) {
                                switch (result) {
                                    case RESULT_SUCCESSFUL:
                                        // The subscription is saved only when a delegate is set,
                                        // because it is inside the isDelegateSet check.
                                        setNewsletterSignedUp(true);
                                        mDelegate.bfgRaveSignInSucceeded();
                                        break;
                                    case RESULT_CANCELED:
                                        mDelegate.bfgRaveSignInCancelled();
                                        break;
                                    case RESULT_ERROR:
                                        mDelegate.bfgRaveSignInFailedWithError(e);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                    startAuthFlowReporting(raveSignUpEmailScene, "newsletter signup", origin);
                    raveSignUpEmailScene.show();
                } catch (RaveAlreadyAuthenticatedException e) {
                    // This should not happen - we already check isAuthenticated above. But if we do somehow get here,
                    // then we must already be authenticated, so we can just ignore and continue. Log it just in case
                    // it actually happens.
                    bfgLog.w(TAG, "Ignoring RaveAlreadyAuthenticatedException exception. It should never happen, but we are logged in, so OK.");
                } catch (Exception e) {
                    // If the scene fails, there's probably something wrong.
                    bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                    bfgLog.e(TAG, e.getMessage());
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveSignInFailedWithError(e);
                    }
                }
            }
        }
    }

    /**
     * Returns whether or not the user has signed up for the newsletter.  This is set automatically for a successful
     * newsletter sign up scene, and is also true when the current user is authenticated.
     * @return true if the user has signed up for newsletters. False otherwise.
     */
    public boolean getNewsletterSignedUp()
    {
        // Authenticated users always count as subscribed, whatever the stored flag says.
        return bfgSettings.getBoolean("newsletter_subscribed", false) || isCurrentAuthenticated();
    }

    /**
     * Records whether or not the user has signed up for the newsletter.
     * @param subscribed - true if the user has signed up for the newsletter.
     */
    public void setNewsletterSignedUp(boolean subscribed)
    {
        bfgSettings.set("newsletter_subscribed", subscribed);
        bfgSettings.write();
    }

    private static class CachedRaveId {
        String mId;
        boolean mGuest;
        /**
         * Parses the "id,T" or "id,F" form written by toString. Any other shape leaves mId null,
         * and that null would make lastCachedRaveId throw when it calls equals.
         */
        public CachedRaveId(String str) {
            String[] components = str.split(",");
            if (components.length == 2) {
                mId = components[0];
                mGuest = components[1].equals("T");
            }
        }
        
        public CachedRaveId(String id, boolean guest) {
            mId = id;
            mGuest = guest;
        }

        public CachedRaveId(RaveUser user) {
            mId = user.getRaveId();
            mGuest = user.isGuest();
        }

        @Override
        public String toString() {
            if (mId != null) {
                // For example, ID "abc" for a guest becomes "abc,T". IDs are joined with ':', so
                // an ID containing ',' or ':' would not parse back correctly.
                return mId + (mGuest ? ",T" : ",F");
            } else {
                bfgLog.d(TAG, "Problem converting CachedRaveId to string.  id is null");
                return "";
            }
        }
    }

    private CachedRaveId lastCachedRaveId() {
        ListIterator<CachedRaveId> li = mCachedRaveIds.listIterator(mCachedRaveIds.size());
        // Iterate backwards to find a rave id that isn't our current one.
        while(li.hasPrevious()) {
            CachedRaveId id = li.previous();
            // mId is dereferenced here, so entries with a null mId must never be stored.
            if (! (id.mId.equals(currentRaveId()))) {
                return id;
            }
        }
        
        return null;
    }
    
    private void loadCachedIds() {
        // Fills the list on a background thread while the login callback may add to the same
        // list. The loaded items are added in one step, ahead of any added since.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = bfgManager.getBaseContext();
                if (null == context) {
                    return null;
                }
                SharedPreferences prefs = context.getSharedPreferences(RAVE_PREFS, 0);
                String listStr = prefs.getString(CACHED_RAVE_IDS_KEY, "");
                // An empty preference gives one empty string, which the isEmpty check skips.
                String[] itemStrings = listStr.split(":");
                List<CachedRaveId> loaded = new ArrayList<CachedRaveId>();
                for (String s : itemStrings) {
                    if (! TextUtils.isEmpty(s)) {
                        CachedRaveId cri = new CachedRaveId(s);
                        loaded.add(cri);
                    }
                }
                sInstance.mCachedRaveIds.addAll(0, loaded);
                return null;
            }
        }.execute();
    }
    
    private void saveCachedIds() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Unlike loadCachedIds, there is no null check on context here.
                Context context = bfgManager.getBaseContext();
                SharedPreferences prefs = context.getSharedPreferences(RAVE_PREFS, 0);                    
                SharedPreferences.Editor editor = prefs.edit();
                String value = "";
                // Reads the shared list from a background thread; it may change during the loop.
                for (int i = 0; i < mCachedRaveIds.size(); i++) {
                    value = value.concat(mCachedRaveIds.get(i).toString());
                    // Don't put on the colons for the last one
                    if(i < mCachedRaveIds.size() - 1) {
                        value = value.concat(":");
                    }
                }
                editor.putString(CACHED_RAVE_IDS_KEY, value);
                
                // commit writes synchronously, which is acceptable here because this already runs
                // off the main thread.
                editor.commit();
                return null;
            }
        }.execute();
    }

    private Exception modalCanShow(String name) {
        Exception ex = null;
        // The initialization check comes first, so before initialization the error always says
        // "not initialized".
        if (!mIsInitialized) {
            ex = new Exception("Unable to display " + name + " modal view. Rave is not initialized.");
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            ex = new Exception("Unable to display " + name + " modal view. A Rave modal is already being displayed.");
        }
        
        return ex;
    }
    
    public void performCrossAppLogin(Activity activity) {
        // Stays true until the next LOGGED_IN event, or until initialization completes with a
        // delegate set, so that login is reported as a cross app login.
        mCalRequested = true;
        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // Any exceptions here are relayed back
                // to our error callback.
                if(null!=e && isDelegateSet()) {
                    mDelegate.bfgRaveUserLoginError(e);
                }
            }
        });
    }     

    private void showSignIn(Activity activity, String origin) {
        
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
            return;
        }

        // If the modal view is already being shown, just exit
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            // Don't show the sign in scene if user is already logged in
            if (!MidaLor.isAuthenticated()) {

                final BigFishSceneCompleteListener listener = new BigFishSceneCompleteListener()
                {
                    @Override
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException error) {
                        boolean redirectToProfile = false;
                        if( isDelegateSet() ) {
                            switch(result) {
                            case RESULT_SUCCESSFUL:
                                mDelegate.bfgRaveSignInSucceeded();
                                bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");

                                if( data != null ) {
                                    mDelegate.bfgRaveSignInCOPPAResult( data.passedCoppaCheck );
                                }

                                // The profile is shown after finishAuthFlowReporting has
                                // cleared the modal flag and the sign in scenes are dismissed.
                                if( mHasProfileRedirect ) {
                                    redirectToProfile = true;
                                    mHasProfileRedirect = false;
                                }

                                break;

                            case RESULT_CANCELED:
                                bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");

                                mHasProfileRedirect = false;
                                mDelegate.bfgRaveSignInCancelled();
                                break;
                                
                            case RESULT_ERROR:
                                bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");

                                mHasProfileRedirect = false;
                                mDelegate.bfgRaveSignInFailedWithError(error);
                                break;
                            }                           
                        }
                        // Runs whether or not a delegate is set, so the modal flag is always
                        // released.
                        finishAuthFlowReporting();
                        if( redirectToProfile ) {
                            // Posted, as the scene that completed dismisses all scenes after this.
                            bfgManager.post(new Runnable() {
                                @Override
                                public void run() {
                                    presentProfile( activity );
                                }
                            });
                        }
                    }
                };
    
                RaveAuthHomeScene raveAuthHomeScene = new RaveAuthHomeScene(activity);
                raveAuthHomeScene.setSceneCompleteListener(listener);
                
                try {
                    startAuthFlowReporting(raveAuthHomeScene, "authStart", origin);
                    // startAuthFlowReporting sets the modal flag before show, so the catch below
                    // must clear it or every later scene would be refused.
                    raveAuthHomeScene.show();
                } catch(Exception ex) {
                    // The scene could not be shown, so clear the modal flag and report the error.
                    bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                    bfgLog.e(TAG, "Failed to show Rave SignIn view", ex);
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveSignInFailedWithError(ex);
                    }
                }                
            }
        }
    }

    private void showProfile(Activity activity, String origin) {

        if (activity == null) {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(exception);
            }
            return;
        }

        //Check if the Profile View is already being show
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            final BigFishSceneCompleteListener sceneCompleteListener = new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                    if( isDelegateSet() ) {
                        switch(result) {
                        case RESULT_SUCCESSFUL:
                            mDelegate.bfgRaveProfileSucceeded();
                            // Check if the display name was changed.
                            if (MidaLor.getCurrentUser() != null) {
                                String newDisplayName = MidaLor.getCurrentUser().getDisplayName();
                                if (!TextUtils.isEmpty(newDisplayName)) {
                                    // Compares against the name captured just before the scene
                                    // opened; an empty new name is never reported as a change.
                                    if (!newDisplayName.equals(mCurrentDisplayName)) {
                                        mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                    }
                                }
                            }
                            break;
    
                        case RESULT_CANCELED:
                            mDelegate.bfgRaveProfileCanceled();
                            break;
                            
                        case RESULT_ERROR:
                            mDelegate.bfgRaveProfileFailedWithError(e);
                            break;
                        }
                    }
                    finishAuthFlowReporting();
                }
            };
    
            RaveAccountInfoScene raveAccountInfoScene = new RaveAccountInfoScene(activity);
            raveAccountInfoScene.setXmlFilename(ACCOUNT_INFO_XML_FILE_FORMAT);
            raveAccountInfoScene.setSceneCompleteListener(sceneCompleteListener);
            
            try
            {
                startAuthFlowReporting(raveAccountInfoScene, "profile", origin);
                // Capture the current displayName.  This is used later to check the currency of the display Name.
                if (MidaLor.getCurrentUser() != null) {
                    // Captured before show so the completion listener can tell whether the name
                    // changed.
                    mCurrentDisplayName = MidaLor.getCurrentUser().getDisplayName();
                }

                raveAccountInfoScene.show();
            } catch(Exception ex) {
                // The scene could not be shown, so clear the modal flag and report the error.
                bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                bfgLog.e(TAG, "Failed to show Rave Profile view", ex);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(ex);
                }
            }
        }
    }
    
    // ------------- RaveLoginStatusListener METHODS -------------------------------------------------

    
    @Override
    public void onLoginStatusChanged(RaveLoginStatus status, RaveException e) {

        RaveUserImpl currentUser = MidaLor.getCurrentUser();

        // Only add the current rave id to the list if it isn't already the top
        // item in the list.
        if (null != currentUser  && 
                (0 == mCachedRaveIds.size() || 
                        !((bfgRaveInternal)sharedInstance()).raveId().equals(mCachedRaveIds.get(mCachedRaveIds.size() - 1).mId))){
            mCachedRaveIds.add(new CachedRaveId(MidaLor.getCurrentUser()));
            while (mCachedRaveIds.size() > MAX_CACHED_IDS) {
                mCachedRaveIds.remove(0);
            }
            // Observers listening for RaveIdChanged are notified whenever a new ID is cached,
            // whatever the status is.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null), 0);
            saveCachedIds();
        }

        switch(status) {
            case ERROR:
                if (isDelegateSet()) {
                    bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserLoginError(e);
                    }
                }
                break;

            case LOGGED_IN:
                if (isDelegateSet()) {
                    bfgLog.d( TAG, "BFG SDK - Rave user logged in." );

                    LoginDetails loginDetails = new LoginDetails();
                    loginDetails.loginViaCAL = mCalRequested;
                    // The current user is the newest entry, so the entry before it is the earlier ID.
                    loginDetails.previousRaveId = (mCachedRaveIds.size() > 1) ? mCachedRaveIds.get(mCachedRaveIds.size() - 2).mId : null;

                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserDidLogin(loginDetails);
                    }
                    mCalRequested = false;
                }
                break;

            case LOGGED_OUT:
                bfgLog.d( TAG, "BFG SDK - Rave user logged out." );
                if( isDelegateSet() ) {
                    mDelegate.bfgRaveUserDidLogout();
                }
                break;
        }

        // The external listener gets every status change, after the delegate and whether or not a
        // delegate is set.
        if (mExternalLoginStatusListener != null) {
            mExternalLoginStatusListener.onLoginStatusChanged(status, e);
        }
    }

    private boolean isDelegateSet() {
        if( mDelegate == null ) {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            return false;
        }
        return true;
    }

    
    /**
     * Returns whether or not the Google Login Feature is enabled.
     * @return true if Google login is enabled.
     */
    public boolean getGoogleLoginEnabled() {
        return bfgRave.sEnableGoogleLogin;
    }
    
    /**
     ** Sets whether or not Google authentication is enabled for Rave.
     * This can only be called once; later calls raise an exception.
     * @param value set to true to enable Google login.
     **/
    public void setGoogleLoginEnabled(boolean value) throws RaveException {
        // Only one call is allowed per process, and finalizeGoogleLoginStatus also blocks it.
        if (bfgRave.sHasSetGoogleLoginState) {
            throw new RaveException("Rave already initialized with Google Login "
                    + ((bfgRave.sEnableGoogleLogin) ? "Enabled. " : "Disabled. ")
                    + "Cannot reset Google support after initialization.");
        }
        bfgRave.sEnableGoogleLogin = value;
        bfgRave.finalizeGoogleLoginStatus();
    }
    
    public static void setRaveAppDataKeyDelegate(bfgRaveAppDataKeyDelegate delegate) {
        // A call made before sharedInstance has ever run is dropped, not kept pending.
        if (sInstance != null) {
            synchronized(sInstance.mInitLock) {
                if (sInstance.mIsInitialized) {
                    sInstance.mAppDataKeyDelegate = delegate;
                    RaveAppDataKeys.setStateObserver(sInstance);
                    // Starts a one-second fetch of the key state so the new delegate gets a first
                    // state even if Rave does not push one.
                    sInstance.retryUpdateADKStateLater();
                } else {
                    bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Deferring until Rave is initialized.");
                    sInstance.mPendingAppDataKeyDelegate = delegate;
                }
            }
        } else {
            bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Delegate will not be registered.");
        }
    }
    
    public static void selectRaveAppDataKey(String key) {
        RaveCompletionListener listener = new RaveCompletionListener() {
            
            @Override
            public void onComplete(RaveException error) {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;
                if (delegate != null) {
                    if (error == null) {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    } else {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(error);
                    }
                }
            }
        };
        RaveAppDataKeys.selectKey(key, listener);
    }
    
    public static void fetchCurrentAppDataKey() {
        RaveAppDataKeysManager.AppDataKeyListener listener = new RaveAppDataKeysManager.AppDataKeyListener() {
            
            @Override
            public void onComplete(String appDataKey, RaveException error) {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;
                if (delegate != null) {
                    // A null key is treated as failure, even if the error is also null.
                    if (appDataKey != null) {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(appDataKey);
                    } else {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(error);
                    }
                }                
            }
        };
        
        RaveAppDataKeys.fetchSelected(listener);
    }

    @Override
    public void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys) {
        synchronized (mStateChangeRetryTimerLock) {
            // A selected key with no unresolved keys is treated as resolved. The delegate hears
            // only about real changes, so the first report arrives with previous set to null.
            if (selectedKey != null && (unresolvedKeys == null || unresolvedKeys.size() == 0)) {
                String previousAppDataKey = mCurrentAppDataKey;
                mCurrentAppDataKey = selectedKey;
                
                if (mAppDataKeyDelegate != null) {
                    if (!selectedKey.equals(previousAppDataKey)) {
                        mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(mCurrentAppDataKey, previousAppDataKey);
                    }
                }
                noLongerWaitingForFirstADKStateChange();
            } else if (unresolvedKeys != null && unresolvedKeys.size() > 1) {
                if (mAppDataKeyDelegate != null) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(unresolvedKeys, mCurrentAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else {
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys");
                // Schedules at most one pending retry; a running timer is not replaced.
                if (mRetryUpdateADKStateTimer == null) {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    private void noLongerWaitingForFirstADKStateChange() {
        // Cancels any pending retry so that a state already received is not fetched again.
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }
        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    private void startAuthFlowReporting(ModalWindowScene scene, String modalAction, String origin) {
        // Marks a modal as showing before the scene is shown; every exit path must call
        // finishAuthFlowReporting or clear the flag.
        bfgRaveInternal.sharedInstance().setShowingRaveModal(true);
        mAuthFlowReporting = scene.getAuthFlowReporting();
        mAuthFlowReporting.init();
        mAuthFlowReporting.setOrigin(origin);
        mAuthFlowReporting.logSceneShown(modalAction);

        // Start Rave for the scene's activity if its scene view manager is stopped.
        if (MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            MidaLor.onStart(scene.getActivity());
        }
    }

    private void finishAuthFlowReporting() {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.sendCustomEvent();
            mAuthFlowReporting = null;
        }
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    public String getCurrentAuthenticatedPlugin() {
        if (sharedInstance().isCurrentAuthenticated()) {
            // Checked in a fixed order, BigFish, then Facebook, then Google+, so the first plugin
            // with an access token wins.
            if (MidaLor.authenticationManager.
                    getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "big_fish";
            }

            if (MidaLor.authenticationManager.
                    getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "facebook";
            }

            if (MidaLor.authenticationManager.
                    getCurrentTokenFrom("Google+", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "google";
            }

            return "unknown_auth";
        }
        return "none";
    }
 
    private void retryUpdateADKStateLater() {
        // Replaces the field without cancelling any earlier timer; the caller in
        // appDataKeyStateChanged checks for null first.
        mRetryUpdateADKStateTimer = new Timer();
        mRetryUpdateADKStateTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                RaveAppDataKeysManager.RaveAppDataKeysStateListener listener = new RaveAppDataKeysManager.RaveAppDataKeysStateListener() {
                    
                    @Override
                    public void onComplete(String selected, List<String> resolved, List<String>unresolved, RaveException error) {
                        if (error == null) {
                            synchronized(mStateChangeRetryTimerLock) {
                                // Results are applied only until the first real state change
                                // arrives. After that a late fetch is ignored, and a still-empty
                                // result schedules another retry.
                                if (mWaitingForFirstAppDataKeyStateChanged) {
                                    mRetryUpdateADKStateTimer = null;
                                    appDataKeyStateChanged(selected, unresolved);
                                }
                            }
                        } else {
                            bfgLog.d(TAG, "Exception while attempting to fetch ADK state", error);
                        }
                    }
                };
                
                RaveAppDataKeys.fetchCurrentState(listener);
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }
}
