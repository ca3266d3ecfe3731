/*
 * Shows the modal sign-in home, where the user picks email sign-up or login scenes, or Facebook or
 * Google+ widgets that the scene layout provides. Each widget result passes through
 * onLoginWidgetCompletion. If the activity flow is not resumed, it saves the result and sets the
 * static sWelcomeSceneNavigationPending flag. Otherwise it reports the error or calls doPostLogin,
 * which shows the welcome scene. onResume replays a saved result after one second, shows the
 * cancel button four seconds after a login that was started but never completed, or dismisses
 * everything if the user is already authenticated. mPostLoginDone limits the welcome scene to one
 * showing per start, and onStart clears it.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class RaveAuthHomeScene extends ModalWindowScene {

    private static final String SCENE_NAME = "RaveAuthHomeScene";
    private static final String TAG = RaveAuthHomeScene.class.getSimpleName();
    private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";
    private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";
    private static final String BFG_REGISTER_WITH_EMAIL_EVENT = "handleSignUp";
    private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";
    private static final String PROVIDER_BIG_FISH = "BigFish";
    /**
     * Created with no looper argument, so it runs work on the looper of the thread that builds the
     * scene. The delayed onResume work and the no-network dialog go through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Static, so it is shared by every instance and outlives any single scene. A touch overlay
     * sets it, and either a widget completion or the four-second runnable in onResume clears it.
     */
    private static boolean sLoginFlowInitiated;
    /**
     * Static. It is true only while a widget result is saved and waits for the activity flow to
     * resume; onResume reads it together with the saved plugin key.
     */
    private static boolean sWelcomeSceneNavigationPending;
    /**
     * Per instance. doPostLogin sets it after it shows the welcome scene, so a second completion
     * for the same start shows nothing; onStart and invalidStateExitToWelcome reset it.
     */
    private boolean mPostLoginDone = false;

    public RaveAuthHomeScene(Activity activity) {
        super(activity);
        // Tap listeners are bound by event name in the constructor, before onSceneViewCreated has
        // a view.
        initializeEventListeners();
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    /**
     * Chooses the Google container to show and then wires the widgets and touch overlays, so the
     * builders are looked up only after the view exists.
     */
    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {
        /**
         * We disable Google+ if any problem has been detected.
         */
        View googleEnabledContainer = findViewByXMLId("google-enabled");
        View googleDisabledContainer = findViewByXMLId("google-disabled");

        // Looked up by the same "Google+" key that the Google widget completion passes to
        // onLoginWidgetCompletion.
        RaveConnectPlugin googlePlugin = (RaveConnectPlugin) MidaLor.authenticationManager
                .getConnectPlugin("Google+");

        // The two containers get opposite conditions, so when both exist exactly one is visible.
        // For example, if the flag is true but the service is unavailable, the enabled container
        // is GONE and the disabled one is VISIBLE.
        if (googleEnabledContainer != null) {
            googleEnabledContainer.setVisibility((HAS_ENABLED_GOOGLE_LOGIN &&
                    googlePlugin.isServiceAvailable()) ? View.VISIBLE : View.GONE);
        }

        if (googleDisabledContainer != null) {
            googleDisabledContainer.setVisibility((!HAS_ENABLED_GOOGLE_LOGIN ||
                    !googlePlugin.isServiceAvailable()) ? View.VISIBLE : View.GONE);
        }

        // The widgets are wired after visibility is set; the Facebook widget id is chosen by a
        // separate Play Services check in initializeThirdPartyWidgets.
        initializeThirdPartyWidgets();
        registerForTouchOverlayEvents();
        addAutomationSupport();
    }

    /**
     * Each overlay marks a login as started and logs the tap, then returns false. The touch is
     * left unconsumed, so normal handling of it carries on.
     */
    private void registerForTouchOverlayEvents() {
        // Despite the local name, this overlay reports the Google sign-in tap.
        View googleDisabledContainer = findViewByXMLId("reportingGoogleTouchOverlay");
        if (googleDisabledContainer != null) {
            googleDisabledContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in with Google");
                    return false;
                }
            });
        }

        // The Facebook overlay used when the Google-enabled layout is in place; the next one
        // covers the Google-disabled layout.
        View googleEnabledContainer = findViewByXMLId("reportingGoogleEnabledFBTouchOverlay");
        if (googleEnabledContainer != null) {
            googleEnabledContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }

        View googleDisabledFBContainer = findViewByXMLId("reportingGoogleDisabledFBTouchOverlay");
        if (googleDisabledFBContainer != null) {
            googleDisabledFBContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }
    }

    /**
     * Exactly one of three paths runs. If a login was started and nothing is pending, the cancel
     * button returns after 4000 ms. If a result is pending and a plugin key was saved, it is
     * replayed after 1000 ms. In any other case an authenticated user makes the scene dismiss
     * everything.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the privacy-statement links on every resume.
        interceptTosPrivacy("privacy-statement", getLocalizedString("BFTermsAndPrivacy"));

        // Read before the branches so the delayed runnable captures the key saved by
        // onLoginWidgetCompletion.
        final String pluginKeyName = getPluginKeyNameInstance();

        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCancelButtonVisibility(View.VISIBLE);
                    // Cleared inside the runnable, so resumes within the 4000 ms window still see
                    // the flag as set.
                    sLoginFlowInitiated = false;
                }
            }, 4000L);
        } else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The saved exception is read when the runnable runs, not when it is posted.
                    onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
                }
            }, 1000L);
        } else {
            if (MidaLor.isAuthenticated()) {
                dismissAll();
            }
        }
    }

    /**
     * Handles taps on links in the given text view. Only the URI path is compared,
     * case-insensitively, so a link to any host whose path matches "/company/privacy.html" opens
     * the privacy screen. Returning true claims the tap; returning false leaves the view's default
     * link handling in place.
     */
    private void interceptTosPrivacy(String htmlId, CharSequence content) {
        TextView view = (TextView) findViewByXMLId(htmlId);

        if (view != null) {
            HtmlTextView.prepareTextView(view,
                    new HtmlTextView.Callback() {
                        @Override
                        public boolean onClick(View view, String uriString) {
                            if (uriString != null) {
                                Uri uri = Uri.parse(uriString);
                                String path = uri.getPath();

                                if (path.equalsIgnoreCase(Uri.parse("http://www.publisher.example/company/privacy.html").getPath())) {
                                    getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
                                    bfgManager.sharedInstance().showPrivacy();
                                    return true;
                                } else if
                                        (path.equalsIgnoreCase(Uri.parse("http://www.publisher.example/company/terms.html").getPath())) {
                                    getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
                                    bfgManager.sharedInstance().showTerms();
                                    return true;
                                }
                            }
                            return false;
                        }
                    }, content);
        }
    }

    /**
     * @param pluginKeyName plugin key instance.
     * @param exception     exception instance.
     */
    private void onLoginWidgetCompletion(final String pluginKeyName, RaveException exception) {
        /* If the BFG activity flow no longer resumed (maybe the provider popup is in the front at this
        time) we'll continue the post login result process once the flow resumes. */
        if (!bfgManagerInternal.activitiesStateResumed()) {
            // The result is kept for onResume rather than dropped, because a provider screen may
            // still be in front.
            sWelcomeSceneNavigationPending = true;

            saveRaveInstanceState(pluginKeyName, exception);

            return;
        }

        // Cleared before dispatch so a later resume does not replay the same result.
        sWelcomeSceneNavigationPending = false;

        if (exception == null) {
            doPostLogin(pluginKeyName);
        } else if (exception instanceof RaveNoNetworkException) {
            // Posted through the handler, whereas the plugin-configuration message below is shown
            // at once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorAlertDialog(getActivity().
                            getString(R.string.error_no_network_dialog_message));
                }
            });
        } else if (exception instanceof RaveCanceledException) {
            // Nothing to do here.
        } else if (exception instanceof RavePluginConfigurationException) {
            // Any exception that matches none of these branches is ignored with no message.
            showErrorAlertDialog(exception.getLocalizedMessage());
        } else if ((exception.getErrorCode() == 442) ||
                (exception.getErrorCode() == 445)) {
            // For error code 442 or 445, dismissing the dialog, whatever userConfirmed is, logs
            // out of the BigFish plugin and still goes on to the welcome scene with the original
            // key.
            showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                                     @Override
                                     public void onDismiss(boolean userConfirmed) {
                                         setSceneIsBusy(false);
                                         // log out from BigFish plugin
                                         RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin
                                                 (PROVIDER_BIG_FISH);
                                         plugin.logOut();

                                         doPostLogin(pluginKeyName);
                                     }
                                 },
                    getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
        }
    }

    /* Shows the welcome scene at most once until the scene starts again. */
    private void doPostLogin(String pluginKeyName) {
        // A key other than the three known providers logs no scene but still shows the welcome
        // scene.
        if (!mPostLoginDone) {
            switch (pluginKeyName) {
                case PROVIDER_BIG_FISH:
                    getAuthFlowReporting().logSceneShown("joinBFG welcome");
                    break;
                case "Facebook":
                    getAuthFlowReporting().logSceneShown("FB welcome");
                    break;
                case "Google+":
                    getAuthFlowReporting().logSceneShown("Google welcome");
                    break;
            }
            RaveWelcomeScene welcome = new RaveWelcomeScene(getActivity());
            welcome.setSceneCompleteListener(getDefaultSceneCompleteListener());
            welcome.show();
            // Set after show, so any other call before the next onStart or
            // invalidStateExitToWelcome does nothing.
            mPostLoginDone = true;
        }
    }

    /**
     * Both listeners follow the same pattern. They check authentication, log the tap, then build
     * and show the next scene. An already-authenticated state, whether thrown directly or wrapped,
     * ends in invalidStateExitToWelcome.
     */
    private void initializeEventListeners() {
        addOnTapListener(BFG_REGISTER_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if user is already authenticated, we exit from this scene gracefully
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to " +
                            "Create an Account scene.");
                    invalidStateExitToWelcome();
                    return;
                }

                getAuthFlowReporting()
                        .logUserTap("authStart", "register with email");

                try {
                    RaveSignUpEmailScene registerAccountScene = new
                            RaveSignUpEmailScene(getActivity(), null);
                    registerAccountScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

                    getAuthFlowReporting().logSceneShown("joinBFG Main");

                    registerAccountScene.show();

                } catch (RaveAlreadyAuthenticatedException e) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to " +
                            "Create an Account scene.");
                    invalidStateExitToWelcome();
                } catch (Exception e) {
                    /* catch just in case the authentication state has changed
                                just before the scene was shown */
                    if (isRaveAlreadyAuthenticatedCause(e)) {
                        bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to " +
                                "Create an Account scene.");
                        invalidStateExitToWelcome();
                        return;
                    }

                    // Falls back to a fixed message when the exception has none, so the log line
                    // is never empty.
                    bfgLog.e(TAG, TextUtils.isEmpty(e.getMessage()) ?
                            "An Unexpected error occurred while authenticating user" : e.getMessage());
                }
            }
        });
        addOnTapListener(BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if user is already authenticated, we exit from this scene gracefully
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Login scene.");
                    invalidStateExitToWelcome();
                    return;
                }

                getAuthFlowReporting().logUserTap("authStart",
                        "log in with email");

                try {
                    RaveLoginScene loginScene = new RaveLoginScene(getActivity());
                    loginScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

                    getAuthFlowReporting().logSceneShown("signInBFG Main");

                    loginScene.show();

                } catch (RaveAlreadyAuthenticatedException e) {
                    // This path logs at warning level, while sign-up logs the same case as an
                    // error.
                    bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                    invalidStateExitToWelcome();
                } catch (Exception e) {
                /* catch just in case the authentication state has changed
                                just before the scene was shown */
                    if (isRaveAlreadyAuthenticatedCause(e)) {
                        bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                        invalidStateExitToWelcome();
                        return;
                    }

                    bfgLog.e(TAG, TextUtils.isEmpty(e.getMessage()) ?
                            "An Unexpected error occurred while authenticating user" : e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start allows the welcome scene to be shown once more.
        mPostLoginDone = false;
    }

    /**
     * Sets the static flag that onResume uses to bring back the cancel button if no widget
     * completion arrives.
     */
    private void onStartUserLogin(String tap) {
        sLoginFlowInitiated = true;
        getAuthFlowReporting().logUserTap("authStart", tap);
    }

    private void initializeThirdPartyWidgets() {
        FacebookLoginWidgetBuilder fbBuilder;

        // The Facebook widget id follows the flag plus a Play Services check, not the plugin
        // availability test used for the containers.
        if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(
                bfgManager.getParentViewController())) {
            fbBuilder = (FacebookLoginWidgetBuilder) findWidgetById(
                    "sign-in-with-facebook-widget-google-enabled",
                    FacebookLoginWidgetBuilder.class);
        } else {
            fbBuilder = (FacebookLoginWidgetBuilder) findWidgetById(
                    "sign-in-with-facebook-widget-google-disabled",
                    FacebookLoginWidgetBuilder.class);
        }

        if (fbBuilder != null) {
            fbBuilder.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    // Cleared before dispatch so onResume does not later show the cancel button
                    // for a login that has already finished.
                    sLoginFlowInitiated = false;
                    onLoginWidgetCompletion("Facebook", exception);
                }
            });
        } else {
            bfgLog.w(TAG, "Facebook login widget not found. Unable to authenticate using a Facebook account.");
        }

        GplusLoginWidgetBuilder googleBuilder = (GplusLoginWidgetBuilder) findWidgetById(
                "sign-in-with-gplus-widget",
                GplusLoginWidgetBuilder.class);
        if (googleBuilder != null) {
            googleBuilder.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    sLoginFlowInitiated = false;
                    // The key "Google+" must match the case in doPostLogin and the plugin lookup
                    // in onSceneViewCreated.
                    onLoginWidgetCompletion("Google+", exception);
                }
            });
        } else {
            bfgLog.w(TAG, "Google login widget not found. Unable to authenticate using a Google account.");
        }
    }

    /**
     * Sends an already authenticated user on to the welcome scene, or leaves when the source is unknown.
     */
    private void invalidStateExitToWelcome() {
        // Reset first so doPostLogin can show the welcome scene even if it already ran during this
        // start.
        mPostLoginDone = false;
        setSceneIsBusy(false); // just in case

        String source = bfgRave.sharedInstance()
                .getCurrentAuthenticatedPlugin();

        // The source string is matched case-insensitively and mapped to plugin keys; for example
        // "FACEBOOK" becomes "Facebook". An empty or unrecognised source dismisses the whole flow
        // instead.
        if (!TextUtils.isEmpty(source)) {
            if (source.equalsIgnoreCase("facebook")) {
                doPostLogin("Facebook");
            } else if (source.equalsIgnoreCase("google")) {
                doPostLogin("Google+");
            } else if (source.equalsIgnoreCase("big_fish")) {
                doPostLogin(PROVIDER_BIG_FISH);
            } else {
                bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
                dismissAll();
            }
        } else {
            bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
            dismissAll();
        }
    }

    private void addAutomationSupport() {
    }
}
