/*
 * Shows the landing scene after sign-up. If sign-up was denied, it shows a COPPA restriction
 * notice; otherwise it shows a success view. In the default variant, the success view shows the
 * current user's name and picture and offers a Facebook connect; in the newsletter variant it
 * offers only a done control. mIsNewsletterLandingScene picks the layout files and decides which
 * views are looked up, so it must be set before the view is built. A Facebook connect can finish
 * while the activities are paused. Two static flags carry its progress into onResume, which then
 * either completes the post-login refresh or reveals a cancel button.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.HtmlTextView;

public class RaveWelcomeScene extends ModalWindowScene {

    private final String TAG = this.getClass().getSimpleName();

    private static final String SCENE_NAME = "Welcome";
    private static final String ACTION_CLOSE = "handleClose";
    private static final String ACTION_DONE = "done";
    private static final String ACTION_NOT_NOW = "handleNotNow";
    private static final String ACTION_CONNECT_TO_FACEBOOK = "connectToFacebook";

    private static final String NEWSLETTER_WELCOME_XML_RESOURCE_NAME = "NewsletterCompletionScene.xml";
    private static final String NEWSLETTER_WELCOME_CSS_RESOURCE_NAME = "NewsletterCompletionScene.css";

    private static final String DEFAULT_WELCOME_XML_RESOURCE_NAME = "SignUpLandingScene.xml";
    private static final String DEFAULT_WELCOME_CSS_RESOURCE_NAME = "SignUpLandingScene.css";

    private TextView mUserIdLabel;

    private ImageView mProfilePicHolder;

    private View mConnectToFacebookOptions;

    private View mSignUpDone;

    /**
     * Set on the connect tap; cleared by the connect callback or by the 4-second timer in
     * onResume.
     */
    private static boolean sFacebookConnectInitiated = false;
    /**
     * True when the connect finished while activities were not resumed; onResume then runs
     * doPostLogin after a delay.
     */
    private static boolean sFacebookConnectCallbackPending = false;

    /**
     * Taken from coppaResponseDenied; selects the restriction view and the back behavior.
     */
    private boolean mSignUpFailed = false;

    private boolean mIsNewsletterLandingScene;

    private RaveUser mCurrentUser = null;


    public RaveWelcomeScene(Activity activity, boolean coppaResponseDenied) {
        super(activity);

        mSignUpFailed = coppaResponseDenied;
        addOnTapListeners();
    }

    public RaveWelcomeScene(Activity activity) {
        this(activity, false);
    }

    private void addOnTapListeners() {
        addOnTapListener(ACTION_CONNECT_TO_FACEBOOK, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets onResume know that a Facebook connect is in progress
                sFacebookConnectInitiated = true;
                getAuthFlowReporting().logUserTap("joinBFG welcome", "connect to FB");
                MidaLor.connectTo("Facebook", new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        // Cleared before handling the result, so a later onResume schedules no
                        // cancel button.
                        sFacebookConnectInitiated = false;
                        if (exception == null) {
                            // Connect done behind the scenes. Let's continue with the signup!
                            doPostLogin();
                        } else if (exception instanceof RaveNoNetworkException) {
                            // Posted to a Handler on the calling thread's looper, so the dialog is
                            // shown after this callback returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
                                }
                            });
                        } else if (exception instanceof RaveCanceledException) {
                            // Do nothing
                        } else if (exception instanceof RavePluginConfigurationException) {
                            // Configuration errors show the exception's own localized text; other
                            // errors with codes besides 442 and 445 match no branch and show
                            // nothing.
                            showErrorAlertDialog(exception.getLocalizedMessage());
                        } else if ((exception.getErrorCode() == 442) ||
                                   (exception.getErrorCode() == 445)) {
                            // For codes 442 and 445, the user is told the account is linked
                            // elsewhere. Only after the dialog is dismissed is the busy state
                            // cleared, the BigFish connect plugin logged out and the post-login
                            // refresh run.
                            showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                                @Override
                                public void onDismiss(boolean successful) {
                                    setSceneIsBusy(false);

                                    // Now we can log out
                                    RaveConnectPlugin plugin = (RaveConnectPlugin)(MidaLor.authenticationManager.getConnectPlugin("BigFish"));
                                    plugin.logOut();
                                    doPostLogin();
                                }
                            }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
                        }
                    }
                });
            }
        });

        addOnTapListener(ACTION_DONE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The newsletter variant logs the tap under its own scene label.
                if (mIsNewsletterLandingScene) {
                    getAuthFlowReporting().logUserTap("newsletter subscribed", "done");
                } else {
                    getAuthFlowReporting().logUserTap("done");
                }

                // close all
                finish();
                dismissAll();
            }
        });

        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lastScene = getCurrentSceneName();
                // The close tap is logged only when a current scene name is known.
                if (!TextUtils.isEmpty(lastScene)) {
                    getAuthFlowReporting().logUserTap(lastScene, "X close");
                }

                resetErrorFlags();
                // just close
                if (!mIsNewsletterLandingScene) {
                    finish();
                }
                dismissAll();
            }
        });

        addOnTapListener(ACTION_CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetErrorFlags();
                getAuthFlowReporting().logUserTap("close");
                if (!mIsNewsletterLandingScene) {
                    finish();
                }
                dismissAll();
            }
        });

        addOnTapListener(ACTION_NOT_NOW, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap("not now");

                // close everything
                finish();
                dismissAll();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        // The newsletter variant uses the newsletter completion layout; any other case uses the
        // sign-up landing layout.
        if (mIsNewsletterLandingScene) {
            return NEWSLETTER_WELCOME_XML_RESOURCE_NAME;
        } else {
            return DEFAULT_WELCOME_XML_RESOURCE_NAME;
        }
    }

    @Override
    protected String getCSSResourceFileName() {
        if (mIsNewsletterLandingScene) {
            return NEWSLETTER_WELCOME_CSS_RESOURCE_NAME;
        } else {
            return DEFAULT_WELCOME_CSS_RESOURCE_NAME;
        }
    }

    @Override
     public void onSceneViewCreated(android.view.ViewGroup rootLayout) {

        View coppaRestrictionView = findViewByXMLId("sign-up-coppa-failure");
        View signUpSuccessLayoutview = findViewByXMLId("sign-up-successful");

        // When sign-up failed, the COPPA restriction view is shown instead of the success view.
        if (mSignUpFailed) {
            coppaRestrictionView.setVisibility(View.VISIBLE);
            signUpSuccessLayoutview.setVisibility(View.GONE);
            // Intercept the hyperlink in it so it goes where it is supposed to go.
            interceptHyperlink("coppa-eligibility-error-hyperlink");
        } else {
            coppaRestrictionView.setVisibility(View.GONE);
            signUpSuccessLayoutview.setVisibility(View.VISIBLE);

            // The label, picture and Facebook options exist only in the default layout. They stay
            // null in the newsletter variant, which is why updateViews, which uses them, is
            // skipped there.
            if (!mIsNewsletterLandingScene) {
                mUserIdLabel = (TextView)findViewByXMLId("user-id-label");
                // Long names wrap to at most two lines and end in an ellipsis.
                mUserIdLabel.setMaxLines(2);
                mUserIdLabel.setEllipsize(TextUtils.TruncateAt.END);

                mProfilePicHolder = (ImageView)findViewByXMLId("profile-pic");

                mConnectToFacebookOptions = findViewByXMLId("connect-to-facebook-options");
            }

            // The done view is looked up in both variants.
            mSignUpDone = findViewByXMLId("sign-up-done");

            if (!mIsNewsletterLandingScene) {
                updateViews();
            }
        }

        addAutomationSupport();
    } // onSceneViewCreated()



    @Override
    public void onResume() {

        super.onResume();

        // Refreshes the user views on every resume, under the same conditions that let
        // onSceneViewCreated look those views up.
        if (!mSignUpFailed && !mIsNewsletterLandingScene) {
            updateViews();
        }

        // If a Facebook login has been initiated but did not complete in 4 seconds, show the cancel button
        // allow the user to cancel the login process.
        if (sFacebookConnectInitiated && !sFacebookConnectCallbackPending) {
            // Example: connect is tapped and the activity resumes before any callback. After 4000
            // ms the cancel button appears and the initiated flag is cleared, so later resumes do
            // not schedule it again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCancelButtonVisibility(View.VISIBLE);
                    sFacebookConnectInitiated = false;
                }
            }, 4000);
        }
        // Otherwise, if a Facebook connect callback is pending, hide the progress dialog and do the
        // post-login stuff like update profile picture.
        else if (sFacebookConnectCallbackPending) {
            // If the callback arrived while paused, then after 1000 ms the progress dialog is
            // dismissed and doPostLogin runs again, now in a resumed state, so it clears the
            // pending flag and refreshes the views.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissRaveProgressDialog();
                    doPostLogin();
                }
            }, 1000);
        }

    } // onResume()

    /**
     * Runs the post-connect refresh only while activities are resumed; otherwise it just records
     * that the refresh is owed, and onResume calls back in.
     */
    private void doPostLogin() {

        if (!bfgManagerInternal.activitiesStateResumed()) {
            sFacebookConnectCallbackPending = true;
        }
        // The views are updated from a posted runnable.
        else {
            sFacebookConnectCallbackPending = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The current user is read again, because the connect may have changed its
                    // picture and Facebook id.
                    mCurrentUser = MidaLor.getCurrentUser();
                    updateProfilePicture(mCurrentUser.getPictureURL());
                    updateViews();
                }
            });
        }
    }


    private void updateViews() {
        mCurrentUser = MidaLor.getCurrentUser();
        if (!TextUtils.isEmpty(mCurrentUser.getDisplayName())) {
            mUserIdLabel.setText(mCurrentUser.getDisplayName());
        }
        else if (!TextUtils.isEmpty(mCurrentUser.getEmail())) {
            mUserIdLabel.setText(mCurrentUser.getEmail());
        }
        else {
            mUserIdLabel.setText("");
        }

        updateProfilePicture(mCurrentUser.getPictureURL());

        if (TextUtils.isEmpty(mCurrentUser.getFacebookId())) {
            mConnectToFacebookOptions.setVisibility(View.VISIBLE);
            mSignUpDone.setVisibility(View.GONE);
        } else {
            mConnectToFacebookOptions.setVisibility(View.GONE);
            mSignUpDone.setVisibility(View.VISIBLE);
        }
    }

    private void updateProfilePicture(String profileURL) {
        try {
            // A new loader bound to the picture view is made on each call; a RaveException from it
            // is printed and otherwise ignored.
            BigFishProfilePictureLoader loader = new BigFishProfilePictureLoader(getActivity(), mProfilePicHolder);
            loader.loadProfilePicture(profileURL);
        } catch (RaveException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the view is built, because the layout getters and onSceneViewCreated
     * read it.
     */
    public void setIsNewsletterLandingScene(boolean isNewsletter) {
        mIsNewsletterLandingScene = isNewsletter;
    }

    @Override
    public void onBackPressed() {

        // After a successful sign-up, back logs a close and then finishes and dismisses. After a
        // denied one, it calls finish(true), dismisses, and then also runs the base back handling.
        if (!mSignUpFailed) {
            getAuthFlowReporting().logUserTap(getCurrentSceneName(),"close");

            // Clear ALL scenes on the stack
            finish();
            dismissAll();
        }
        else {
            finish(true);
            dismissAll();
            super.onBackPressed();
        }

    } // onBackPressed() override

    /**
     * Routes taps on links in the given label to the in-app web browser and logs a need-help tap;
     * a null URL returns false and is left unhandled.
     */
    private void interceptHyperlink(String labelID) {

        TextView needHelp = (TextView)findViewByXMLId(labelID);
        if (!(needHelp == null)) {
            HtmlTextView.prepareTextView(needHelp, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View view, String urlString) {
                    if (!(urlString == null)) {
                        getAuthFlowReporting().logUserTap("need help");
                        Uri.parse(urlString).getPath();
                        bfgManager.sharedInstance().showWebBrowser(urlString);

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

    }


    private void addAutomationSupport() {

    } // addAutomationSupport()

} // class
