package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;

import co.midalor.sdk.core.RaveAchievementsManager;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.RaveAchievementsManagerImpl;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreManager;
import co.midalor.sdk.internal.core.RaveGiftsManagerImpl;
import co.midalor.sdk.internal.core.RaveLeaderboardsManagerImpl;
import co.midalor.sdk.internal.core.RaveSharingManagerImpl;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;
import co.midalor.sdk.internal.net.NetworkUtils;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

import java.io.InputStream;
import java.util.Locale;

/**
 * Entry point of the Rave SDK: initialization and lifecycle, the managers, and the state of the
 * current user.
 * <p/>
 * The managers exist from class load on, so plugins and policies can be registered before
 * initialization; they get their context when initializeRaveWithConfig runs.
 */
public class MidaLor {

    private static final String TAG = "MidaLor";

    /**
     * Kept as the Impl type so the internal calls below are reachable; authenticationManager is
     * the same object.
     */
    private static final RaveAuthenticationManagerImpl authentication = new RaveAuthenticationManagerImpl(null);

    /**
     * The null context is replaced through setContext in initializeRaveWithConfig.
     */
    public static final RaveUsersManager usersManager = new RaveUsersManagerImpl(null);
    public static final RaveAuthenticationManager authenticationManager = authentication;
    public static final RaveContactsManager contactsManager = new RaveContactsManagerImpl(null);
    public static final RaveLeaderboardsManager leaderboardsManager = new RaveLeaderboardsManagerImpl(null);
    public static final RaveAchievementsManager achievementsManager = new RaveAchievementsManagerImpl(null);
    public static final RaveSharingManager sharingManager = new RaveSharingManagerImpl(null);
    public static final RaveGiftsManager giftsManager = new RaveGiftsManagerImpl(null);
    // Created after usersManager: its constructor registers a current user observer there.
    public static final RaveAppDataKeysManager appDataKeysManager = new RaveAppDataKeysManagerImpl(null);

    /**
     * This is null until setProgressDisplay is called; getProgress returns it as it is.
     */
    private static RaveProgressDisplay progressDisplay;

    public static RaveSystemManager getManager() {
        return RaveSystemManager.getInstance();
    }

    /**
     * Loads the settings (manifest, then the JSON config stream), sets up the system manager and
     * the managers, then runs the automatic login. The listener is called when that login pass
     * ends, or at once if setting up fails.
     */
    public static void initializeRaveWithConfig(Context context, InputStream configFile, RaveCompletionListener listener) {
        // The application context is kept, so the managers never hold on to an Activity.
        Context appContext = context.getApplicationContext();
        try {
            // On failure the managers get no context and the initialized flag is not set.
            getManager().init(appContext, configFile);
        } catch (Exception e) {
            RaveLog.e(TAG, "Rave initialization failed", e);
            if (listener != null) {
                // Any other exception is wrapped, so the listener always gets a RaveException.
                listener.onComplete(e instanceof RaveException ? (RaveException) e : new RaveException(e));
            }
            return;
        }

        // Every manager field must be in this list, or it keeps its null context. Each one must be
        // a RaveCoreManager, or the cast throws ClassCastException.
        for (Object manager : new Object[]{usersManager, authenticationManager, contactsManager, leaderboardsManager,
                achievementsManager, sharingManager, giftsManager, appDataKeysManager}) {
            ((RaveCoreManager) manager).setContext(appContext);
        }
        // This is set only after every manager has its context.
        RaveSystemManager.setIsInitializedInternal(true);

        // The volatile id is set up before onRaveInit, so getVolatileRaveId already has a value
        // during the automatic login.
        authentication.initVolatileRaveId();
        authentication.onRaveInit(listener);
    }

    public static boolean isInitialized() {
        return RaveSystemManager.isInitializedInternal();
    }

    /**
     * To be called from the onStart of each Activity that shows Rave scenes.
     */
    public static void onStart(Activity activity) {
        // The system manager goes first, then authentication, which gets no listener.
        getManager().onStart(activity);
        authentication.onStart(null);
    }

    public static RaveUserImpl getCurrentUser() {
        // This returns null when getCurrent does; any other type than RaveUserImpl throws
        // ClassCastException.
        return (RaveUserImpl) usersManager.getCurrent();
    }

    /**
     * True when a user, guest or not, is logged in.
     */
    public static boolean isLoggedIn() {
        return authentication.isLoggedIn();
    }

    public static boolean isLoggedInAsGuest() {
        // A guest is a logged-in user whose login is anonymous.
        return authentication.isLoggedIn() && authentication.isAnonymous();
    }

    public static boolean isAuthenticated() {
        // The state must match exactly: a PERSONALIZED user is not AUTHENTICATED here, and the
        // other way round.
        return authentication.getMetaUser().getState() == RaveUser.RaveUserState.AUTHENTICATED;
    }

    public static boolean isPersonalized() {
        return authentication.getMetaUser().getState() == RaveUser.RaveUserState.PERSONALIZED;
    }

    /**
     * The current user's Rave id, or the id the automatic login is about to register.
     */
    public static String getVolatileRaveId() {
        return authentication.getVolatileRaveId();
    }

    public static String getDeviceId() {
        return getManager().getDeviceIdManager().getDeviceId();
    }

    public static RaveLocale getLocale() {
        // The locale is read at each call, so a change of the default locale shows at once.
        Locale locale = Locale.getDefault();
        return new RaveLocale(locale.getLanguage(), locale.getCountry());
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isOfflineMode() {
        // This uses the overload without a context and checks the connection at each call.
        return !NetworkUtils.isNetworkConnected();
    }

    public static void loginWith(String pluginKeyName, RaveCompletionListener listener) {
        authenticationManager.loginWith(pluginKeyName, listener);
    }

    public static void connectTo(String pluginKeyName, RaveCompletionListener listener) {
        authenticationManager.connectTo(pluginKeyName, listener);
    }

    public static void logOut() {
        // There is no listener, so the outcome is not reported back to the caller.
        authenticationManager.logOut(null);
    }

    public static boolean isPluginReady(String pluginKeyName) {
        // Gives the last known readiness without asking the plugin again.
        return authenticationManager.lastKnownReadinessOf(pluginKeyName);
    }

    public static void setLoginListener(RaveLoginStatusListener listener) {
        authenticationManager.setLoginStatusListener(listener);
    }

    public static void setProgressDisplay(RaveProgressDisplay display) {
        progressDisplay = display;
    }

    public static RaveProgressDisplay getProgress() {
        return progressDisplay;
    }

    /**
     * Makes scene XML elements with the given tag build through the given builder.
     */
    public static void addCustomViewBuilder(String tag, Class<? extends IXMLSceneConcreteViewBuilder> builder) {
        // Register the builder before any scene using the tag is built.
        XMLSceneViewFactory.getInstance().addBuilder(tag, builder);
    }

    /**
     * Makes scene XML attributes with the given name apply through the given attribute class.
     */
    public static void addCustomViewAttribute(String name, Class<? extends IXMLSceneAttribute> attribute) {
        XMLSceneAttributeFactory.getInstance().addAttribute(name, attribute);
    }
}
