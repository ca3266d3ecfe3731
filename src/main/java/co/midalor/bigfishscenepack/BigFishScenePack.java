/*
 * Sets up a scene pack on top of the MidaLor SDK and runs the SDK's cross-app-login permission
 * prompts. A static block registers four settings with defaults. initializeScenePackWithConfig
 * then does the local setup: layout modes, custom XML tag builders, connect plugins, the progress
 * dialog, asset preloading and a token import policy. Only after that does it start SDK
 * initialization, and on success it adds a disconnect policy and a current-user observer. Shared
 * static state is the initialization flag and the list of CAL event listeners, and every button in
 * the checkCrossAppLogin dialog chain reports to those listeners.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.MessagesBadgeWidgetBuilder;
import co.midalor.bigfishscenepack.widget.ModalWindowWidgetBuilder;
import co.midalor.bigfishscenepack.widget.SwitchWidgetBuilder;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so the class is used without instances and its state lives for the whole
 * process.
 */
public class BigFishScenePack
{
    private final static String TAG = "BigFishScenePack";
    /**
     * Set to true at two points: after the local setup, before the SDK result arrives, and again
     * when the SDK reports success. It goes back to false only when SDK initialization reports an
     * error.
     */
    private static boolean sIsInitialized = false;
    /**
     * Name of the asset opened when the caller passes no config stream.
     */
    private static final String DEFAULT_CONFIG_NAME = "config.json";
    /**
     * Settings keys registered with defaults in the static block below and read through
     * RaveSettings.
     */
    public static final String CONSTANT_SETTINGS_NEWSLETTER_NAME = "BigFishSettings.General.NewsletterName";
    /**
     * The whole number of days read in checkCrossAppLogin to space out the opted-out reminder
     * dialog.
     */
    public static final String CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS = "BigFishSettings.Android.PermissionReminderDays";
    public static final String CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED = "BigFishSettings.Android.GoogleLoginEnabled";
    public static final String CONSTANT_SETTINGS_SUSI_HOST = "BigFishSettings.General.SusiHost";
    /**
     * SharedPreferences key holding the epoch-millisecond time the opted-out reminder was last
     * shown.
     */
    public static final String BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE = "TelvaTor_Prompt3LastShownDate";

    /**
     * Event names passed to BFCALEventListener.onEvent, one for each dialog button, cancel, or SDK
     * permission result in checkCrossAppLogin.
     */
    public static final String BF_CAL_EVENT_PROMPT_1_OKAY = "Prompt1_Okay";
    public static final String BF_CAL_EVENT_PROMPT_1_NOTNOW = "Prompt1_NotNow";
    public static final String BF_CAL_EVENT_PROMPT_1_CANCEL = "Prompt1_Cancel";
    public static final String BF_CAL_EVENT_PROMPT_2_OKAY = "Prompt2_Okay";
    public static final String BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN = "Prompt2_DontShowAgain";
    public static final String BF_CAL_EVENT_PROMPT_2_CANCEL = "Prompt2_Cancel";
    public static final String BF_CAL_EVENT_PROMPT_3_OKAY = "Prompt3_Okay";
    public static final String BF_CAL_EVENT_PROMPT_3_EXPLAIN = "Prompt3_Explain";
    public static final String BF_CAL_EVENT_PROMPT_3_CANCEL = "Prompt3_Cancel";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT = "Request1_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY = "Request1_Deny";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT = "Request2_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY = "Request2_Deny";

    /**
     * Listeners receive events in registration order. ArrayList keeps duplicates, so a listener
     * added twice is called twice.
     */
    private static ArrayList<BFCALEventListener> sCalEventListeners = new ArrayList<BFCALEventListener>();

    static {
        // Runs once when the class loads, so these defaults exist before any initialize method
        // reads them. The last argument of each RaveSetting is its default value as a string,
        // parsed by the declared type.
        RaveSettings.addSetting(CONSTANT_SETTINGS_NEWSLETTER_NAME, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.STRING, false, "FREE TO PLAY NEWSLETTER"));
        RaveSettings.addSetting(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.INTEGER, false, "30"));
        RaveSettings.addSetting(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.BOOLEAN, false, "false"));
        // The default host comes from SusiServer.HOST rather than a literal.
        RaveSettings.addSetting(CONSTANT_SETTINGS_SUSI_HOST, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.STRING, false, SusiServer.HOST));
    }

    /**
     * @see MidaLor#initializeRaveWithConfig(Context, java.io.InputStream, co.midalor.sdk.RaveCompletionListener)
     */
    public static void initializeScenePackWithConfig(final Context context,
                                                     final InputStream userConfig,
                                                     final RaveCompletionListener raveInitListener) {

        // If no other config was passed in then use the default one
        InputStream configToUse = userConfig;
        // A caller-supplied stream wins; only a null one triggers the asset lookup.
        if (userConfig == null) {
            try {
                // If the asset is absent, the IOException is swallowed and configToUse stays null,
                // so the SDK is initialized with a null config.
                configToUse = context.getAssets().open(DEFAULT_CONFIG_NAME, AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                // The default config file is optional.
            }
        }

        // These are static, process-wide layout modes, set before any scene XML is inflated
        // through the tags registered next.
        XMLSceneUtils.textViewMode = XMLSceneUtils.TextViewMode.NOPADDING;
        XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;
        registerCustomXMLTags(context);
        registerConnectPlugins(context);
        // The flag is raised here, before the SDK result, so isScenePackInitialized reports true
        // while SDK initialization is still pending.
        sIsInitialized = true;
        BigFishProgressDialog.initializeProgressDialog(context);

        // Runs after the progress dialog setup, using the same context; it does nothing if the
        // context is null.
        preCacheResources(context);

        // Set the default policy that Rave SDK performs upon importing a token from a connect plugin
        MidaLor.authenticationManager.setDefaultTokenImportPolicy(new RaveAuthenticationManager.RaveTokenImportPolicy() {
            /**
             * Connects the imported token to the current user if authenticated; otherwise starts a friend
             * sync for the plugin if it is listed for automatic friend syncing.
             *
             * @param keyName Key name of plugin from which user's imported his token
             * @param completionListener Listener that should be notified after the post import action is complete
             */
            @Override
            public void performPostImportAction(String keyName, RaveCompletionListener completionListener) {
                // An authenticated user gets the token attached to the account; otherwise the
                // token can only drive a friend sync.
                if (MidaLor.isAuthenticated()) {
                    RaveAuthentication.connectTo(keyName, null, completionListener);
                } else {
                    // If the setting lists no plugins the list is empty and every key falls to the
                    // else branch.
                    List<String> autoSyncPlugins = RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends);
                    // For a plugin that is not listed, the completion listener is called at once.
                    if (autoSyncPlugins.contains(keyName)) {
                        MidaLor.contactsManager.startFriendSyncFor(keyName, completionListener);
                    } else if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }
            }

            /**
             * Always import all possible tokens.
             * @param pluginName Name of plugin from which user's imported his token
             * @return true if we should import the token from CAL.
             */
            @Override
            public boolean shouldImportToken(String pluginName) {
                return true;
            }

        });

        // Everything registered above is in place before this call. The listener below runs the
        // remaining setup only when the SDK reports no exception, and forwards the same exception,
        // or null, to the caller's listener either way.
        MidaLor.initializeRaveWithConfig(context, configToUse,
                new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException e) {
                        if (e == null) {
                            sIsInitialized = true;

                            MidaLor.authenticationManager.setDefaultDisconnectPolicy(new RaveAuthenticationManager.RaveDisconnectPolicy() {
                                @Override
                                public void onDisconnect(String connectType, RaveAuthenticationManager.RaveDisconnectResolutionCallback completionCallback) {
                                    // Built from the current user's non-empty identity fields, so
                                    // it reflects the account's stored ids rather than the
                                    // registered plugins.
                                    List<String> connectedTypes = getConnectedTypes();
                                    // Make sure the user has an email being used to login before allowing them to disconnect their only login method
                                    if (connectedTypes.size() == 1 && connectedTypes.contains(connectType)) {
                                        // Only a null email blocks removing the last login method;
                                        // an empty-string email counts as present.
                                        if (MidaLor.getCurrentUser().getEmail() == null) {
                                            // Prefers showing the error inside the topmost
                                            // non-dialog scene when that scene is a
                                            // ModalWindowScene.
                                            SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
                                            if (view != null) {
                                                RaveSceneContext context = view.getSceneContext();
                                                if (context instanceof ModalWindowScene) {
                                                    ((ModalWindowScene) context).showErrorAlertDialog("RSDisconnectNoEmail");
                                                    // The disconnect is refused and the method returns,
                                                    // so the AlertDialog fallback below is not shown as
                                                    // well.
                                                    completionCallback.finishDisconnectHandling(false, null);
                                                    return;
                                                }
                                            }
                                            // Here context is the Context passed to
                                            // initializeScenePackWithConfig, because the
                                            // RaveSceneContext named context above exists only
                                            // inside the if block.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage(RaveAssetsContext.getInstance().getString(context, "RSDisconnectNoEmail"));
                                            builder.setPositiveButton(RaveAssetsContext.getInstance().getString(context, "Ok"), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            // The refusal is reported right after show(), without
                                            // waiting for the user to dismiss the dialog.
                                            completionCallback.finishDisconnectHandling(false, null);
                                            return;
                                        } else {
                                            // When an email exists the user can still sign in
                                            // with it, so the disconnect goes ahead.
                                            completionCallback.finishDisconnectHandling(true, null);
                                            return;
                                        }
                                    }
                                    // Handles every other case. For example, with Facebook and
                                    // Google+ connected, disconnecting Facebook gives size 2 and
                                    // is allowed. With no ids at all the list is empty and the
                                    // disconnect is refused.
                                    completionCallback.finishDisconnectHandling(connectedTypes.size() > 0, null);
                                }
                            });

                            // Registered only after successful SDK initialization, so user changes
                            // before that point are not observed here.
                            MidaLor.usersManager.addCurrentUserObserver(new RaveUsersManager.RaveCurrentUserObserver() {
                                @Override
                                public void userChanged(Collection<String> changedProperties) {

                                    // Try to connect to the available token plugins
                                    if (changedProperties != null &&
                                            changedProperties.contains("accountState") &&
                                            MidaLor.getCurrentUser().getAccountState() == RaveUser.RaveUserState.AUTHENTICATED) {
                                        // The raw Collection cast changes the static element type
                                        // without a runtime check. Each element is only checked as
                                        // a RaveConnectPlugin when the loop reads it.
                                        Collection<RaveConnectPlugin> plugins = (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins();
                                        for (final RaveConnectPlugin plugin:plugins) {
                                            // Skips the BigFish plugin, plugins holding no access
                                            // token, and plugins whose last known readiness is
                                            // already true. That leaves only plugins with a token
                                            // that are not yet ready.
                                            if (!plugin.getKeyName().equals("BigFish") &&
                                                    plugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null &&
                                                    !plugin.getLastKnownReadiness()) {
                                                MidaLor.authenticationManager.connectTo(plugin.getKeyName(), null, new RaveCompletionListener() {
                                                    @Override
                                                    public void onComplete(RaveException e) {
                                                        // Logged at error level whatever the outcome; on
                                                        // success e is null and the message ends in "ex:
                                                        // null".
                                                        RaveLog.e(TAG, "Done attempting to connect " + plugin.getDisplayName() + " ex: " + e);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // The failure path: the flag set earlier is cleared and neither the
                            // disconnect policy nor the observer is installed.
                            RaveLog.w(TAG, "Rave Social is not initialized.  Can not complete BigFishConnect initialization");
                            sIsInitialized = false;
                        }

                        // The caller's listener is optional and always receives the SDK's own
                        // exception, null on success.
                        if (raveInitListener != null) {
                            raveInitListener.onComplete(e);
                        }
                    }
                });
    }

    /**
     * Passes a null config so the default asset is tried.
     */
    public static void initializeScenePack(final Context context, final RaveCompletionListener raveInitListener) {
        initializeScenePackWithConfig(context, null, raveInitListener);
    }

    /**
     * Same as above, with no completion listener, so the caller gets no signal of the SDK result.
     */
    public static void initializeScenePack(final Context context) {
        initializeScenePackWithConfig(context, null, null);
    }

    /**
     * Returns whether the scene pack has been initialized.
     *
     * @return the status of scene pack initialization
     */
    public static boolean isScenePackInitialized() {
        return sIsInitialized;
    }

    /**
     * Registers custom view builders for the scene pack's XML tags
     * @param context context for incoming views
     */
    protected static void registerCustomXMLTags(Context context) {
        // Each builder class is bound to a tag name, so scene XML using that tag is built by it.
        MidaLor.addCustomViewBuilder("modal-window-widget", ModalWindowWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("messages-badge-widget", MessagesBadgeWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("progress-widget", BigFishProgressDialog.Builder.class);
        // On devices below API level 14 no custom builder is registered for the "switch" tag.
        if (Build.VERSION.SDK_INT >= 14) {
            MidaLor.addCustomViewBuilder("switch", SwitchWidgetBuilder.class);
        }
    }
    
    
    /** 
     * Registers the connect plugins that will be used by this application
     * 
     */
    private static void registerConnectPlugins(Context context) {
        // Phonebook is registered by key name; the BFID plugin is registered as an instance of the
        // local class.
        MidaLor.authenticationManager.registerConnectPlugin("Phonebook");
        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());
        try {
            // Probes for an optional library on the classpath. Either missing-class error is
            // swallowed, so the Facebook plugin is simply not registered when the library is
            // absent.
            Class.forName("com.facebook.FacebookSdk");
            MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        } catch (NoClassDefFoundError moduleMissing) {}
        catch (ClassNotFoundException moduleMissing) {}
        try {
            // Same probe pattern: Google+ is registered only when the Google API client class can
            // be loaded.
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            MidaLor.authenticationManager.registerConnectPlugin("Google+");
        } catch (NoClassDefFoundError moduleMissing) {}
        catch (ClassNotFoundException moduleMissing) {}
    }

    /**
     * Returns the first 16 characters of the username part of an email address.
     * @param email Email to parse.
     * @return Username piece of the email, or null if we can't tell where the end of the username part of the string is.
     */
    public static String getDisplayNameFromEmail(String email) {
        // String.split drops trailing empty strings. So "a@" yields only ["a"], length 1, and
        // returns null, while "@x.com" yields ["", "x.com"] and returns an empty name.
        String[] parts = email.split("@");
        if (parts.length > 1) {
            String name = parts[0];
            // Truncates to 16 characters; a 19-character local part such as "abcdefghijklmnopqrs"
            // becomes "abcdefghijklmnop".
            return (name.length() > 16) ? name.substring(0, 16) : name;
        }
        return null;
    }

    /**
     * Requests every XML scene, CSS file and image used by the modal window, account info, login
     * and progress scenes through the shared assets context. The returned values are discarded, so
     * the calls matter only for their effect inside RaveAssetsContext.
     */
    private static void preCacheResources(Context context) {
        RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
        // Skipped entirely when either the assets singleton or the context is null.
        if ((assetsContext != null) && (context != null))
        {
            assetsContext.getXmlScene(context, "ModalWindowWidget.xml");
            assetsContext.getImage(context, "Images/frame.png");
            assetsContext.getCss(context, "ModalWindowWidget.css");
            assetsContext.getImage(context, "Images/Buttons/close_button.png");
            assetsContext.getImage(context, "Images/Buttons/close_button_pressed.png");
            assetsContext.getXmlScene(context, "AccountInfoScene.xml");
            assetsContext.getImage(context, "Images/logo.png");
            assetsContext.getImage(context, "Images/navigation_bg.png");
            assetsContext.getImage(context, "Images/profile_icon.png");
            assetsContext.getImage(context, "Images/Buttons/add_picture_button.png");
            assetsContext.getImage(context, "Images/separator.png");
            assetsContext.getImage(context, "Images/manage-account-icon.png");
            assetsContext.getImage(context, "Images/profile_icon.png");
            assetsContext.getCss(context, "AccountInfoScene.css");
            assetsContext.getImage(context, "Images/Buttons/manage-account-button.png");
            assetsContext.getImage(context, "Images/Buttons/manage-account-button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/account_signin_button.png");
            assetsContext.getImage(context, "Images/Buttons/account_signin_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/facebook_button.png");
            assetsContext.getImage(context, "Images/Buttons/facebook_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/connect_button.png");
            assetsContext.getImage(context, "Images/Buttons/connect_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/twitter_button.png");
            assetsContext.getImage(context, "Images/Buttons/twitter_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/gplus_button.png");
            assetsContext.getImage(context, "Images/Buttons/gplus_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/address_book_button.png");
            assetsContext.getImage(context, "Images/Buttons/address_book_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/sign-out-button.png");
            assetsContext.getImage(context, "Images/Buttons/sign-out-button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/game_center_button.png");
            assetsContext.getImage(context, "Images/Buttons/game_center_button_pressed.png");
            assetsContext.getXmlScene(context, "LoginScene.xml");
            assetsContext.getImage(context, "Images/logo.png");
            assetsContext.getImage(context, "Images/top_textfield.png");
            assetsContext.getImage(context, "Images/navigation_bg.png");
            assetsContext.getImage(context, "Images/bottom_textfield.png");
            assetsContext.getCss(context, "LoginScene.css");
            assetsContext.getImage(context, "clear.png");
            assetsContext.getImage(context, "Images/Buttons/signin_button.png");
            assetsContext.getImage(context, "Images/Buttons/signin_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/createaccount_button.png");
            assetsContext.getImage(context, "Images/Buttons/createaccount_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/facebook_button.png");
            assetsContext.getImage(context, "Images/Buttons/facebook_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/gplus_button.png");
            assetsContext.getImage(context, "Images/Buttons/gplus_button_pressed.png");
            assetsContext.getImage(context, "Images/Buttons/twitter_button.png");
            assetsContext.getImage(context, "Images/Buttons/twitter_button_pressed.png");
            assetsContext.getXmlScene(context, "ProgressWidget.xml");
            assetsContext.getImage(context, "Images/background.png");
            assetsContext.getImage(context, "Images/Spinner/progress.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_1.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_2.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_3.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_4.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_5.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_6.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_7.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_8.png"); 
            assetsContext.getImage(context, "Images/Spinner/progress_9.png"); 
            assetsContext.getCss(context, "ProgressWidget.css");
            assetsContext.getImage(context, "clear.png");
            assetsContext.getImage(context, "Images/Buttons/ok_button.png");
            assetsContext.getImage(context, "Images/Buttons/ok_button_pressed.png");
        }
    }

    /**
     * Reports an inappropriate user profile picture by giving the user the ability to email support with details.
     * @param context Activity attempting to display the reporting interface.
     * @param userName Name of the user to be reported
     */
    public static void reportUserPicture(Activity context, String userName) {
        // The mailto intent with ACTION_SENDTO limits the chooser to apps that handle that scheme.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@publisher.example", null));
        RaveAssetsContext assets = RaveAssetsContext.getInstance();

        // The literal English text is used as the lookup key for getString.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, assets.getString(context, "Inappropriate profile picture"));
        // The user name is put between two looked-up sentence parts, with a space on each side.
        emailIntent.putExtra(Intent.EXTRA_TEXT, assets.getString(context, "Hello, " +
                "I'd like to report the user") + " " + userName + " "
                + assets.getString(context, "for having an inappropriate profile picture."));
        // Needs an Activity so that startActivity can open the chooser from the caller's task.
        context.startActivity(Intent.createChooser(emailIntent, assets.getString(context, "Report abuse...")));
    }

    /**
     * Returns the current login methods that a user has used to authenticate.
     * @return List of connect plugin key names used for authentication identity.
     */
    private static List<String> getConnectedTypes() {
        // Checks the four ids in a fixed order, and an id counts only when it is neither null nor
        // empty. The result lists key names, so a user with only a Twitter id gives ["Twitter"],
        // and a user with none gives an empty list.
        List<String> types = new ArrayList<String>();
        RaveUser currentUser = MidaLor.getCurrentUser();
        if (currentUser.getFacebookId() != null && !"".equals(currentUser.getFacebookId())) {
            types.add("Facebook");
        }
        if (currentUser.getGooglePlusId() != null && !"".equals(currentUser.getGooglePlusId())) {
            types.add("Google+");
        }
        if (currentUser.getTwitterId() != null && !"".equals(currentUser.getTwitterId())) {
            types.add("Twitter");
        }
        if (currentUser.getThirdPartyId() != null && !"".equals(currentUser.getThirdPartyId())) {
            types.add("BigFish");
        }
        return types;
    }

    /**
     * Receives one of the BF_CAL_EVENT_* strings each time a prompt button is pressed, a prompt is
     * cancelled, or an SDK permission request returns.
     */
    public static interface BFCALEventListener {
        void onEvent(String event);
    }
    public static void registerCALEventListener(BFCALEventListener listener) {
        sCalEventListeners.add(listener);
    }
    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice needs two
     * calls.
     */
    public static void unregisterCALEventListener(BFCALEventListener listener) {
        sCalEventListeners.remove(listener);
    }
    /**
     * Every Throwable from a listener is caught, so one failing listener neither stops later
     * listeners nor breaks the dialog flow that fired the event.
     */
    private static void fireCALEvent(String event) {
        for (BFCALEventListener listener : sCalEventListeners) {
            try {
                listener.onEvent(event);
            } catch (Throwable t) {
                // Ignore
            }
        }
    }

    /**
     * Picks a dialog from the SDK's CAL state. When the state is opted out, a reminder (prompt 3)
     * is shown if the reminder interval has passed. When the state is none or no permission,
     * prompt 1 is shown. In any other state, or when the reminder is not due, no dialog appears
     * and the listener is not called.
     */
    public static void checkCrossAppLogin(final RaveCompletionListener listener) {
        // The dialogs are built on the SDK's current activity, which must be able to host an
        // AlertDialog.
        final Context context = MidaLor.getManager().getCurrentActivity();
        RaveAuthenticationManager.RaveCALState state = RaveAuthentication.getCALState();

        // Shared label for the positive button of all three prompts.
        CharSequence okay = RaveAssetsContext.getInstance().getString(context, "Okay");

        if (state == RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A value of 0 when the reminder has never been shown makes it due at once.
            long lastShownTime = prefs.getLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, 0);
            int reminderDays = RaveSettings.getAsInteger(BigFishScenePack.CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS);
            // Converts days to milliseconds using long arithmetic. With the default 30 days that
            // is 30 × 86,400,000 = 2,592,000,000 ms after the last showing.
            long shouldShowAfterTime = lastShownTime + (reminderDays *24L *60L *60L *1000L);
            Date now = new Date();
            long nowTime = now.getTime();
            // Strictly later: exactly at the boundary the reminder is not yet due.
            if (nowTime > shouldShowAfterTime) {
                // Prompt 3: User has previously opted out
                CharSequence message = RaveAssetsContext.getInstance().getString(context, "BFPermissionDeniedExplanation");
                CharSequence learnMore = RaveAssetsContext.getInstance().getString(context, "Learn more");
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each button of the reminder reports its event and then completes
                                // with no exception.
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_OKAY);
                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .setNegativeButton(learnMore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_EXPLAIN);
                                // Opens the help page in a browser before completing the listener.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://support.publisher.example/app/answers/detail/a_id/2369"));
                                context.startActivity(browserIntent);
                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_CANCEL);
                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        })
                        .show();
                // show() does not block, so the time recorded is when the reminder appeared, not
                // when the user answered. commit() writes it before the method returns.
                prefs.edit().putLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, nowTime).commit();
            }
        } else if (state == RaveAuthenticationManager.RaveCALState.STATE_NONE || state == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
            // Prompt 1 - explain cross app login
            CharSequence message = RaveAssetsContext.getInstance().getString(context, "BFPermissionPrompt1");
            CharSequence notNowText = RaveAssetsContext.getInstance().getString(context, "Not right now");
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_OKAY);
                            // Asks the SDK to run its own permission request. The CAL state read
                            // afterwards shows whether the user granted it.
                            RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException exception) {
                                    // Only a no-network failure is forwarded; any other exception
                                    // falls through to the state check below.
                                    if (exception instanceof RaveNoNetworkException) {
                                        if (listener != null) {
                                            listener.onComplete(exception);
                                        }
                                        return;
                                    }
                                // A state that is still no permission after the request means the
                                // user refused, which leads to the second explanation (prompt 2).
                                if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                    // Request 1 - Deny
                                    fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY);

                                    CharSequence message2 = RaveAssetsContext.getInstance().getString(context, "BFPermissionPrompt2");
                                    CharSequence dontShow = RaveAssetsContext.getInstance().getString(context, "BFDontShowAgain");
                                    // Prompt2 - show after native cross app login disallowed once
                                    new AlertDialog.Builder(context)
                                            .setMessage(message2)
                                            .setPositiveButton(okay, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fireCALEvent(BF_CAL_EVENT_PROMPT_2_OKAY);
                                                    // Second SDK permission request, handled with the
                                                    // same no-network rule as the first.
                                                    RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {
                                                        @Override
                                                        public void onComplete(RaveException exception) {
                                                            if (exception instanceof RaveNoNetworkException) {
                                                                if (listener != null) {
                                                                    listener.onComplete(exception);
                                                                }
                                                                return;
                                                            }
                                                            // A second refusal sets the opt-out flag through the
                                                            // SDK; in both branches the listener then completes
                                                            // with null.
                                                            if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                                                fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY);
                                                                RaveAuthentication.setCALOptOut(true);
                                                            } else {
                                                                fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT);
                                                            }
                                                            if (listener != null) {
                                                                listener.onComplete(null);
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(dontShow, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fireCALEvent(BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN);
                                                    // Choosing not to show again sets the opt-out flag
                                                    // without asking the SDK for permission again.
                                                    RaveAuthentication.setCALOptOut(true);
                                                    if (listener != null) {
                                                        listener.onComplete(null);
                                                    }
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    fireCALEvent(BF_CAL_EVENT_PROMPT_2_CANCEL);
                                                    if (listener != null) {
                                                        listener.onComplete(null);
                                                    }
                                                }
                                            })
                                            .show();
                                } else {
                                    // Request 1 - Grant
                                    fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT);
                                    // Any state other than no permission after the first request
                                    // is reported as a grant.
                                    if (listener != null) {
                                        listener.onComplete(null);
                                    }
                                }
                                }
                            });
                        }
                    })
                    .setNegativeButton(notNowText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining or cancelling prompt 1 changes no SDK state; it only
                            // reports the event and completes.
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_NOTNOW);
                            if (listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_CANCEL);
                            if (listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    })
                    .show();
        }
    }
}
