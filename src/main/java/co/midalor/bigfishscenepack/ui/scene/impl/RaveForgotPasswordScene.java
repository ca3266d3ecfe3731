/*
 * Shows a password-reset form that takes an email address, checks its format locally, then checks
 * with the users manager that an account exists, and finally asks the sign-in service to send a
 * reset email. The static sHasSentEmail flag decides which sub-view is visible when the view is
 * built: the form or the email-sent notice. Because the flag is static, this state outlives any
 * one scene instance until the sign-in tap, the back key or setHasSentEmail clears it. Tap
 * handlers are registered by action name in the constructor. The text field, error flags and error
 * notices they use are inherited from ModalWindowScene. A progress dialog goes up on send and is
 * dismissed on every path that leaves the send chain.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;

public class RaveForgotPasswordScene extends ModalWindowScene {
    private static final String TAG = RaveForgotPasswordScene.class.getSimpleName();

    private static final String SCENE_NAME = "ForgotPasswordScene";
    private static final String ACTION_SEND_EMAIL = "send_email";
    private static final String XML_RESOURCE_FILE_NAME = "ForgotPasswordScene.xml";
    private static final String CSS_RESOURCE_FILE_NAME = "ForgotPasswordScene.css";

    /**
     * True means the email-sent notice is shown instead of the form; being static, it carries over
     * when the scene is closed and opened again.
     */
    private static boolean sHasSentEmail = false;

    // Private member data
    private CharSequence mEmailAddress;

    private Button mSendEmailButton;

    private View mForgotPasswordScene;

    private View mEmailSentScene;

    /**
     * Optional; it is notified only from the sign-in tap.
     */
    private BigFishForgotPasswordListener mForgotPasswordListener;

    public RaveForgotPasswordScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        this(activity, null);
    }

    /**
     * Refuses to build the scene while a user is signed in; tap handlers are registered here,
     * before any view exists, and are matched by action name.
     */
    public RaveForgotPasswordScene(Activity activity, String emailAddress) throws RaveAlreadyAuthenticatedException {
        super(activity);

        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }

        // May be null; used to prefill the field and passed on to sign-up and sign-in if send is
        // never tapped.
        mEmailAddress = emailAddress;

        addOnTapListeners();
    }

    /**
     * Lets other code reset or force the shared email-sent state before the next instance builds
     * its views.
     */
    public static void setHasSentEmail(boolean flag) {
        sHasSentEmail = flag;
    }

    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

   protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup rootLayout) {

        mForgotPasswordScene = findViewByXMLId("forgot-password-scene");
        // Exactly one of the two sub-views is visible, chosen by the shared flag.
        mForgotPasswordScene.setVisibility(sHasSentEmail ? View.GONE : View.VISIBLE);
        mEmailSentScene = findViewByXMLId("email-sent-scene");
        mEmailSentScene.setVisibility(sHasSentEmail ? View.VISIBLE : View.GONE);

        mSendEmailButton = (Button)findViewByXMLId("send-email-button");

        // set the focus on the email field
        if (!(mEmailTextField == null)) {
            // Only a non-empty address is prefilled, and the cursor goes after its last character;
            // an 11-character address gives selection 11.
            if (!TextUtils.isEmpty(mEmailAddress)) {
                mEmailTextField.setText(mEmailAddress);
              mEmailTextField.setSelection(mEmailAddress.length());
            }
            mEmailTextField.requestFocus();

            mEmailTextField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The no-extract flag keeps the keyboard from switching to its full-screen text
            // editor.
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A key event with key code 66 or the IME Done action runs the same path as
                    // tapping send; returning false keeps the default handling of the action.
                    if ((event != null && event.getKeyCode() == 66) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (mSendEmailButton != null) {
                            mSendEmailButton.performClick();
                        }
                    }
                    return false;
                }
            });
        } else {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
        }

        TextView needHelp = (TextView)findViewByXMLId("need-help-label");
        if (!(needHelp == null)) {
            // Links in the help label open the in-app web browser; a null URL is not consumed.
            HtmlTextView.prepareTextView(needHelp, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View view, String urlString) {
                    if (!(urlString == null)) {
                        getAuthFlowReporting().logUserTap("signInBFG forgot password", "need help");
                        bfgManager.sharedInstance().showWebBrowser(urlString);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        addAutomationSupport();
    } // onSceneViewCreated

    private void addOnTapListeners() {
        addOnTapListener(ACTION_SEND_EMAIL, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "send email");
                // The progress dialog is shown before validation, so the invalid-email branch
                // below has to dismiss it itself.
                showRaveProgressDialog("Sending email...", null);
                // Replaces any address passed to the constructor with the current field text.
                mEmailAddress = mEmailTextField.getText().toString();
                if (!BFIDConnectPlugin.isValidEmail(mEmailAddress)) {
                    // Bad format: primary error flag, error styling and the invalid-email notice,
                    // with no network call.
                    sHasPrimaryEmailError = true;
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                    if (mInvalidEmailErrorDialog != null) {
                        mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                    }
                    getAuthFlowReporting().logSubsceneShown("signInBFG forgot password invalid email");
                    dismissRaveProgressDialog();
                    return;
                }

                verifyAndSendResetEmail();
            }
        });

        // below is the list of listeners for other parts of the scene
        addOnTapListener("handleSignUp", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears this scene's error styling and flags before handing off to sign-up.
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                resetErrorFlags();
                try {
                    // mEmailAddress holds whatever was last typed or passed in. It is null if the
                    // scene was opened without an address and send was never tapped; then no
                    // address is passed on.
                    RaveSignUpEmailScene signupEmailScene = new RaveSignUpEmailScene(getActivity(), mEmailAddress == null ? null : mEmailAddress.toString());
                    signupEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                    getAuthFlowReporting().logSceneShown("joinBFG Main");
                    signupEmailScene.show();
                } catch (RaveAlreadyAuthenticatedException e) {
                    bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                    // A sign-in that happened in the meantime closes the whole scene stack instead
                    // of opening sign-up.
                    dismissAll();
                } catch (Exception e) {
                    bfgLog.e(TAG, e.getMessage());
                }
            }
        });

        addOnTapListener("handleSignIn", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");
                // Cleared so that the next instance opens on the form.
                sHasSentEmail = false;
                if (mForgotPasswordListener != null) {
                    // Reports success with a null second argument and the address as a string, or
                    // null if none was ever set.
                    mForgotPasswordListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, mEmailAddress == null ? null : mEmailAddress.toString());
                }
                finish();
            }
        });

    }

    /**
     * Two chained asynchronous steps: an account-existence check, then the reset request, which is
     * sent only for an existing account. A missing network, a failed check or an unknown address
     * each end the chain after the progress dialog is dismissed.
     */
    private void verifyAndSendResetEmail() {
        if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
            MidaLor.usersManager.checkThirdPartyAccountExists(mEmailAddress.toString(), new RaveUsersManager.RaveAccountExistsListener() {
                @Override
                public void onComplete(boolean exists, boolean gravatar, RaveException exception) {
                    // An error from the existence check is reported as the server being
                    // unavailable, not as a bad address.
                    if (exception != null) {
                        dismissRaveProgressDialog();
                        showServerUnavailableDialog();
                        return;
                    }

                    if (!exists) {
                        dismissRaveProgressDialog();
                        // Unknown address: secondary error flag and the account-validity notice,
                        // unlike the format error, which uses the primary flag.
                        sHasSecondaryEmailError = true;
                        updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                        if (mAccountValidityErrorDialog != null) {
                            mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Do forgot password stuff
                        SusiAPI.getInstance().forgotPassword(mEmailAddress.toString(), new ForgotPasswordListener() {
                            @Override
                            public void onResponse(ForgotPasswordResponse forgotPasswordResponse, SocketTimeoutException exception) {
                                // Dismissed first, so each of the three outcomes below starts with
                                // the dialog gone.
                                dismissRaveProgressDialog();
                                if (exception != null) {
                                    showServerUnavailableDialog();
                                    return;
                                }

                                // Success sets the shared flag and swaps the sub-views in place.
                                if ((forgotPasswordResponse != null) && forgotPasswordResponse.success) {
                                    sHasSentEmail = true;
                                    mEmailSentScene.setVisibility(View.VISIBLE);
                                    mForgotPasswordScene.setVisibility(View.GONE);
                                    getAuthFlowReporting().logSubsceneShown("signInBFG forgot password email sent");
                                }
                                else if (forgotPasswordResponse == null) {
                                    // A null response with no timeout is shown as a no-internet
                                    // message.
                                    showMessageAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                } else {
                                    // The service's msg is used as a localization key; if
                                    // forgotPassword is null, the text is only the localized Error
                                    // label followed by ": ".
                                    showErrorAlertDialog("" + getLocalizedString("Error") + ": " + ((forgotPasswordResponse.forgotPassword == null) ? "" : getLocalizedString(forgotPasswordResponse.forgotPassword.msg)));
                                }
                            }
                        });
                    }
                }
            });
        } else {
          // With no network, the same server-unavailable dialog is shown and no request is made.
          dismissRaveProgressDialog();
          showServerUnavailableDialog();
        }
    }

    public void setForgotPasswordListener(BigFishForgotPasswordListener listener) {
        mForgotPasswordListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume, the help label is prepared again, this time with the localized
        // BFNeedHelp text as its content.
        interceptHyperlink("need-help-label", getLocalizedString("BFNeedHelp"));
    }

    private void interceptHyperlink(String labelID, CharSequence sequence) {
        // Looks up the help label by its fixed id and attaches the same link handler as
        // onSceneViewCreated, along with the given text.
        TextView needHelp = (TextView)findViewByXMLId("need-help-label");
        if (!(needHelp == null)) {
            HtmlTextView.prepareTextView(needHelp, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View view, String urlString) {
                    if (!(urlString == null)) {
                        getAuthFlowReporting().logUserTap("signInBFG forgot password", "need help");
                        bfgManager.sharedInstance().showWebBrowser(urlString);
                        return true;
                    } else {
                        return false;
                    }
                }
            }, sequence);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset after the base handling, so that leaving by back also makes the next instance open
        // on the form.
        sHasSentEmail = false;
    }
    private void addAutomationSupport() {
        // NO-OP
    }

}
