/*
 * Shows a modal scene that creates an account from an email address. It runs either as a full
 * sign-up form where the user types a password, or as a newsletter form that generates the
 * password itself. Tap listeners registered at construction check the input and ask whether the
 * email already has an account. connectBigFish then connects or logs in through the "BigFish"
 * plugin, whose authenticator (installed in onResume, removed in onPause) signs up and then signs
 * in through SusiAPI. The device region adds a newsletter opt-in for "ca" or a birth-year check
 * for "us". Static flags keep a pending sign-up or landing-scene redirect alive across pauses, and
 * a delayed task in onResume finishes it once activities are resumed.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Sign-up scene whose layout, validation and landing scene change with the newsletter flag and the
 * device region; state kept in static fields is shared by every instance of this class.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {
    /**
     * Static, so it outlives a single instance. It holds the typed password saved in onPause, or
     * the generated newsletter password, until doPostLogin clears it to null.
     */
    private static String sPassword;
    private TextView mBirthdayLabel;
    private View mNewsletterOn;
    private View mNewsletterOff;
    /**
     * Container view with XML id sign-up-newsletter-scene; its visibility follows
     * sNewsletterSignUpVisibility.
     */
    private View mNewsletterSignUpScene;
    /**
     * Chooses MidaLor.connectTo over MidaLor.loginWith in connectBigFish; set through
     * useMergeConnectMethod.
     */
    private boolean mUseMergeConnectMethod = false;
    /**
     * True only when the region is "ca". It makes connectBigFish and the authenticator send the
     * newsletter choice, and it turns on the newsletter compliance test.
     */
    private boolean mCheckNewsletter;
    /**
     * True only when the region is "us". It turns on the birth-year compliance test in
     * verifyCompliancePassed.
     */
    private boolean mCheckCOPPA;
    /**
     * Static, so a visibility set through setNewsletterSignUpVisibility before this scene is built
     * is applied in onSceneViewCreated and again in each onResume.
     */
    private static int sNewsletterSignUpVisibility;
    private boolean mAcceptedNewsletter;
    private int mCurrentYear;
    /**
     * Starts at the current year and changes only through the year picker. With no pick it gives
     * an age difference of zero, which fails the COPPA test.
     */
    private int mSelectedYear;
    /**
     * Created lazily by the newsletter toggle, by the year picker or by connectBigFish.
     * verifyCompliancePassed reads it only when one of the compliance checks is on, and in that
     * case connectBigFish has already created it.
     */
    private BigFishSignUpData mSignUpData;
    private static final String TAG = RaveSignUpEmailScene.class.getSimpleName();
    private static final String NEWSLETTER_ON_ID = "newsletter-checkbox-on";
    private static final String NEWSLETTER_OFF_ID = "newsletter-checkbox-off";
    private String mEmail;
    /**
     * The age test is a strict greater-than. If the current year minus the picked year is 13, the
     * check fails; if it is 14, it passes.
     */
    private static final int COPPA_AGE_FLOOR = 13;
    private static final String CREATE_BF_ACCOUNT_XML_RESOURCE_NAME = "SignUpEmailScene.xml";
    private static final String CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME = "SignUpEmailScene.css";
    private static final String NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME = "NewsletterScene.xml";
    private static final String NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME = "NewsletterScene.css";
    private boolean mIsNewsletterScene = false;
    public static final String SCENE_NAME = "SignUp";
    /**
     * Static; set when a landing scene must be shown but activities are not resumed. The delayed
     * task in onResume acts on it later.
     */
    private static boolean sSignUpLandingSceneRedirectPending;
    /**
     * Static; set when connectBigFish is called while activities are not resumed. onResume's
     * delayed task then calls connectBigFish again, and the authenticator clears it once a sign-up
     * request is sent.
     */
    private static boolean sSignUpFlowPendingInitialization;
    /**
     * Starts true so that onResume's delayed task shows the failure scene only after
     * verifyCompliancePassed has actually failed.
     */
    private boolean mComplianceCheckPassed = true;

    /**
     * Creates the sign up scene.
     *
     * @throws RaveAlreadyAuthenticatedException if a user is already authenticated
     */
    public RaveSignUpEmailScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        // sPassword is static, so whatever this branch stores replaces the value left by any
        // earlier instance.
        super(activity);
        if (mIsNewsletterScene) {
            sPassword = UUID.randomUUID().toString().substring(0, 8);
        } else {
            sPassword = null;
        }
        mEmail = email;
        // The check comes after the static password and the email are assigned, so an
        // authenticated session still changes sPassword before the exception is thrown.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        // The listeners are keyed by tap names, not views, so they can be registered before the
        // scene view exists.
        addOnTapListeners();
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        mSelectedYear = mCurrentYear;
        mAcceptedNewsletter = false;
        // Resets the shared visibility to visible each time a scene is constructed, overriding any
        // earlier setNewsletterSignUpVisibility call.
        sNewsletterSignUpVisibility = View.VISIBLE;
    }

    /**
     * The newsletter flag is set only after the two-argument constructor has finished, so code run
     * inside that constructor sees it as false.
     */
    public RaveSignUpEmailScene(Activity activity, String email, boolean newsletterScene) throws RaveAlreadyAuthenticatedException {
        this(activity, email);
        mIsNewsletterScene = newsletterScene;
    }

    /**
     * Only stores the value. updateNewsletterSignUpVisibility applies it to the view and ignores
     * anything other than VISIBLE, INVISIBLE or GONE.
     */
    public static void setNewsletterSignUpVisibility(int visibility) {
        sNewsletterSignUpVisibility = visibility;
    }

    @Override
    protected String getXmlResourceFileName() {
        // The newsletter flag picks between the two XML and CSS resource pairs, so both methods
        // must agree on it.
        if (mIsNewsletterScene)
            return NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME;
        return CREATE_BF_ACCOUNT_XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        if (mIsNewsletterScene)
            return NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME;
        return CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {
        View normalAppearance = findViewByXMLId("normal-appearance");
        View COPPAAppearance = findViewByXMLId("coppa-appearance");
        View newsletterAppearance = findViewByXMLId("newsletter-appearance");
        mNewsletterSignUpScene = findViewByXMLId("sign-up-newsletter-scene");
        // Applies any visibility set before the view existed, now that the container view has been
        // looked up.
        updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);

        if (mPasswordTextField != null) {
            // Restores the password that onPause saved, or the generated newsletter password, and
            // puts the cursor at its end.
            if (!TextUtils.isEmpty(sPassword)) {
                mPasswordTextField.setText(sPassword);
                mPasswordTextField.setSelection(sPassword.length());
            }
            // Sets the input type after the text is restored; the password variation hides the
            // characters, and the typeface from assets is then set explicitly.
            mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mPasswordTextField.setTypeface(Typeface.createFromAsset(getContext()
                    .getAssets(), "resources/default/Fonts/Montserrat-Medium.ttf"));
        }

        if (mEmailTextField != null) {
            // Prefills the email passed to the constructor or saved in onPause, with the cursor at
            // its end.
            if (!TextUtils.isEmpty(mEmail)) {
                mEmailTextField.setText(mEmail);
                mEmailTextField.setSelection(mEmail.length());
            }
            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Tab or the Next action moves focus to the password field. Enter or Done runs
                    // the region-specific action instead. Returning false leaves the event
                    // unconsumed.
                    if (mPasswordTextField != null &&
                            ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)
                                    || actionId == EditorInfo.IME_ACTION_NEXT)) {
                        mPasswordTextField.requestFocus();
                    } else if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        setUpLocaleBasedKeyboardActions(mEmailTextField.getWindowToken());
                    }
                    return false;
                }
            });
        } else {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
        }

        if (mPasswordTextField != null) {
            mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        // Enter or Done on the password runs the region action, and the Previous
                        // action moves focus back to the email field. Returning false lets the
                        // default handling continue.
                        setUpLocaleBasedKeyboardActions(mPasswordTextField.getWindowToken());
                    } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        mEmailTextField.requestFocus();
                    }
                    return false;
                }
            });
        } else if (!mIsNewsletterScene) {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-password-field");
        }

        mCheckNewsletter = false;
        mCheckCOPPA = false;
        // The region picks the extra step. "ca" shows the newsletter checkbox pair from
        // mAcceptedNewsletter, "us" shows the birth-year label, and any other region keeps the
        // normal appearance with both checks off.
        RaveLocale locale = MidaLor.getLocale();
        if ("ca".equalsIgnoreCase(locale.getRegion())) {
            mCheckNewsletter = true;
            newsletterAppearance.setVisibility(View.VISIBLE);
            normalAppearance.setVisibility(View.INVISIBLE);
            mNewsletterOn = findViewByXMLId(NEWSLETTER_ON_ID);
            // Exactly one of the on/off checkbox views is visible; the toggleNewsletter listener
            // keeps the pair in step afterwards.
            mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
            mNewsletterOff = findViewByXMLId(NEWSLETTER_OFF_ID);
            mNewsletterOff.setVisibility(mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE);
        } else if ("us".equalsIgnoreCase(locale.getRegion())) {
            mCheckCOPPA = true;
            COPPAAppearance.setVisibility(View.VISIBLE);
            normalAppearance.setVisibility(View.INVISIBLE);
            mBirthdayLabel = (TextView) findViewByXMLId("year-of-birth-label");
            mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));
        }
        addAutomationSupport();
    }

    /**
     * Installs a link handler on the given text view, if present, that catches the privacy and
     * terms links.
     */
    private void interceptTosPrivacy(String viewId, CharSequence srcText) {
        final TextView aboutTextView = (TextView) findViewByXMLId(viewId);
        if (aboutTextView != null) {
            HtmlTextView.prepareTextView(aboutTextView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View view, String url) {
                    // Only the URL path is compared, so a privacy or terms link on any host or
                    // country domain opens the app's own screen. Other links return false and are
                    // not handled here.
                    boolean result = false;
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();

                        if (path.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html").getPath())) {
                            result = true;
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
                            bfgManager.sharedInstance().showPrivacy();
                        } else if (path.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html").getPath())) {
                            result = true;
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
                            bfgManager.sharedInstance().showTerms();
                        }
                    }
                    return result;
                }
            }, srcText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same localized text is installed on all three privacy statements, one for each
        // region appearance; views missing from the layout are skipped.
        CharSequence aboutText = getLocalizedString("BFTermsAndPrivacy");
        interceptTosPrivacy("privacy-statement-normal", aboutText);
        interceptTosPrivacy("privacy-statement-coppa", aboutText);
        interceptTosPrivacy("privacy-statement-casl", aboutText);

        updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);

        // getConnectPlugin may return null; in that case no authenticator is installed and the
        // "BigFish" connect in connectBigFish has none of this scene's sign-up logic.
        BFIDConnectPlugin bfID = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bfID != null) {
            // This authenticator runs when MidaLor connects or logs in with "BigFish". It signs
            // up through SusiAPI and then signs in to get a user token for the handler. onPause
            // removes it, so it is only active while this scene is resumed.
            bfID.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
                @Override
                public void authenticate(BFIDConnectPlugin.Authenticator.ResultHandler authResultHandler) {
                    // The email is read when authentication runs, not when the scene resumed, so
                    // later edits are included.
                    final String email = mEmailTextField.getText().toString();

                    // A newsletter sign-up has no password field, so an 8-character password is
                    // generated from the first hex group of a random UUID and kept in sPassword.
                    if (mIsNewsletterScene && TextUtils.isEmpty(sPassword)) {
                        sPassword = UUID.randomUUID().toString().substring(0, 8);
                    }
                    final String password = (mPasswordTextField != null && !mIsNewsletterScene
                            ? mPasswordTextField.getText().toString() : sPassword);
                    final BFIDConnectPlugin.Authenticator.ResultHandler handler = authResultHandler;
                    RaveLog.i(TAG, "Authenticating BFID User");

                    SignUpListener listener = new SignUpListener() {

                        @Override
                        public void onResponse(SignUpResponse response, SocketTimeoutException e) {

                            // A timeout or no response fails the handler with the localized
                            // server-unavailable text and shows the matching dialog.
                            if (e != null || response == null) {
                                dismissRaveProgressDialog();
                                handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                showServerUnavailableDialog();
                            } else if (response.success) {
                                /*
                                 The following code handles successful signup and logins the user to the account created.
                                 */
                                SusiAPI.getInstance().signIn(email, password, new SignInListener() {

                                    @Override
                                    public void onResponse(SignInResponse response, SocketTimeoutException e) {
                                        // Sign-in uses the same email and password that just
                                        // created the account. Only a successful response hands
                                        // the token, email and name to the handler; the progress
                                        // dialog is left to the steps that follow.
                                        if (response == null) {
                                            dismissRaveProgressDialog();
                                            handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                            showServerUnavailableDialog();
                                        } else {
                                            if (response.success) {
                                                handler.onAuthenticated(response.usertoken, response.useremail, response.username);
                                            } else {
                                                dismissRaveProgressDialog();
                                                handler.onFailed(response.getValidationText());
                                            }
                                        }
                                    }
                                });

                            } else if (response.errors != null && response.errors.message != null) {
                                dismissRaveProgressDialog();
                                handler.onFailed(response.errors.message);
                                BigFishDialogScene.DismissHandler dismissHandler = null;
                                if ("3".equalsIgnoreCase(response.errors.code)) {
                                    dismissHandler = new BigFishDialogScene.DismissHandler() {
                                        @Override
                                        public void onDismiss(boolean workToDo) {
                                            setSceneIsBusy(false);
                                            handleSignIn();
                                        }
                                    };
                                }
                                showErrorAlertDialog(dismissHandler, response.errors.message);
                            } else {
                                dismissRaveProgressDialog();
                                showErrorAlertDialog("Unknown error occured. Please contact developers.");
                            }
                        }
                    };

                    // The progress dialog is dismissed before it is shown again so that only one
                    // is open when the tap flow has already shown one.
                    Activity currentActivity = MidaLor.getManager().getCurrentActivity();
                    if (MidaLor.isNetworkAvailable(currentActivity)) {
                        dismissRaveProgressDialog();
                        showRaveProgressDialog("Signing up...", null);
                        // A sign-up request is now in flight, so the pending-initialization retry
                        // in the delayed task must not start a second one.
                        sSignUpFlowPendingInitialization = false;
                        // Only "ca" sends the newsletter choice, through the four-argument signUp;
                        // other regions use the three-argument form.
                        if (mCheckNewsletter) {
                            SusiAPI.getInstance().signUp(email, password, mAcceptedNewsletter, listener);
                        } else {
                            SusiAPI.getInstance().signUp(email, password, listener);
                        }
                    }
                }
            });
        }

        // The pending flags are static, so a sign-up or redirect deferred while paused is finished
        // here. The one-second delay gives activities time to resume. A pending sign-up is retried
        // first; otherwise a failed compliance check shows the failure scene, or an authenticated
        // user gets the welcome scene.
        if (sSignUpFlowPendingInitialization || sSignUpLandingSceneRedirectPending) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sSignUpFlowPendingInitialization) {
                        connectBigFish();
                    } else if (!mComplianceCheckPassed) {
                        showSignUpFailureScene();
                    } else if (bfgRave.sharedInstance().isCurrentAuthenticated()) {
                        showWelcomeScene();
                    }
                }
            }, 1000);
        } else if (MidaLor.isAuthenticated()) {
            dismissAll();
        }

        if (mPasswordTextField != null) {
            mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_placeholder_text));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the authenticator means a "BigFish" connect started while this scene is paused
        // does not run this scene's sign-up.
        BFIDConnectPlugin bfID = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bfID != null) {
            bfID.setAuthenticator(null);
        }
        // Saves the typed password and email so onSceneViewCreated can restore them. In a
        // newsletter scene sPassword holds the generated password instead, so it is not
        // overwritten.
        if (mPasswordTextField != null && !mIsNewsletterScene) {
            sPassword = mPasswordTextField.getText().toString();
        }
        if (mEmailTextField != null) {
            mEmail = mEmailTextField.getText().toString();
        }
    }

    private void addOnTapListeners() {
        addOnTapListener("continueSignUp", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tap flow runs in this order: reject an authenticated user, check the
                // network, check password length, check email format, ask whether the account
                // exists, then save the email and call connectBigFish.
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Invalid attempt to create an Account while user is already logged in.");
                    showWelcomeScene();
                } else {
                    if (mIsNewsletterScene) {
                        getAuthFlowReporting().logUserTap("newsletter signup", "sign up");
                    } else {
                        getAuthFlowReporting().logUserTap("joinBFG Main", "register");
                    }
                    showRaveProgressDialog("Signing up...", null);
                    mEmailTextField.clearFocus();
                    if (mPasswordTextField != null) {
                        mPasswordTextField.clearFocus();
                    }

                    if (MidaLor.isNetworkAvailable(getActivity())) {
                        RaveLog.i(TAG, "Logging in with email");
                        // The full form cannot continue without a password field, so the tap ends
                        // there with only a log entry.
                        if (!mIsNewsletterScene && mPasswordTextField == null) {
                            dismissRaveProgressDialog();
                            RaveLog.e(TAG, "No password field with XML ID password-field found");
                        } else {
                            String password;
                            // A newsletter sign-up reuses any generated password still held in
                            // sPassword, so the sign-up and the authenticator send the same one.
                            if (mIsNewsletterScene) {
                                if (TextUtils.isEmpty(sPassword)) {
                                    sPassword = UUID.randomUUID().toString().substring(0, 8);
                                }
                                password = sPassword;
                            } else {
                                password = mPasswordTextField.getText()
                                        .toString();
                            }
                            // Passwords of 5 to 12 characters pass; for example, 4 or 13
                            // characters fail. The tap does not return here, so the email is still
                            // checked, but sHasPrimaryPasswordError keeps the account check below
                            // from running.
                            if (!mIsNewsletterScene && (password.length() < 5
                                    || password.length() > 12)) {
                                dismissRaveProgressDialog();
                                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                                mInvalidPasswordErrorDialog
                                        .setVisibility(View.VISIBLE);
                                sHasPrimaryPasswordError = true;
                                if (!mIsNewsletterScene) {
                                    getAuthFlowReporting().logSubsceneShown(
                                         "joinBFG Main invalid password");
                                }
                            }

                            mEmail = mEmailTextField.getText()
                                    .toString();
                            // An empty or malformed email shows the email error and ends the flow
                            // without contacting the server.
                            if (TextUtils.isEmpty(mEmail) || !BFIDConnectPlugin.isValidEmail(mEmail)) {
                                dismissRaveProgressDialog();
                                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                                mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                                if (mIsNewsletterScene) {
                                    getAuthFlowReporting().logSubsceneShown(
                                            "newsletter signup invalid email");
                                } else {
                                    getAuthFlowReporting().logSubsceneShown(
                                            "joinBFG Main invalid email");
                                }
                                sHasPrimaryEmailError = true;
                            } else if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                                // With a password error flagged, the progress dialog shown above
                                // stays up because no branch below dismisses it.
                                if (!sHasPrimaryPasswordError) {
                                    MidaLor.usersManager.checkThirdPartyAccountExists(mEmail,
                                            new RaveUsersManager.RaveAccountExistsListener() {
                                                @Override
                                                public void onComplete(boolean bExists, boolean bIsDominantAuth, RaveException exception) {
                                                    if (exception != null) {
                                                        dismissRaveProgressDialog();
                                                        showServerUnavailableDialog();
                                                    } else if (bExists) {
                                                        dismissRaveProgressDialog();
                                                        updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                                                        mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                                        sHasSecondaryEmailError = true;
                                                        if (mIsNewsletterScene) {
                                                            getAuthFlowReporting().logSubsceneShown(
                                                                    "newsletter signup email exists");
                                                        } else {
                                                            getAuthFlowReporting().logSubsceneShown(
                                                                    "joinBFG Main email exists");
                                                        }
                                                    } else {
                                                        // The email is stored only after it passed
                                                        // validation and the account check, and before the
                                                        // connect starts.
                                                        setLastUsedEmailAddress(mEmail);
                                                        connectBigFish();
                                                    }
                                                }
                                            }
                                    );
                                }
                            } else {
                                dismissRaveProgressDialog();
                                showServerUnavailableDialog();
                            }
                        }
                    } else {
                        dismissRaveProgressDialog();
                        showServerUnavailableDialog();
                    }
                }
            }
        });

        addOnTapListener("handleSignIn", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!mIsNewsletterScene) {
                    getAuthFlowReporting().logUserTap("joinBFG Main", "log in with email");
                }
                handleSignIn();
            }
        });

        addOnTapListener("toggleNewsletter", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the opt-in, swaps the on/off views, and copies the value into mSignUpData,
                // creating it if needed, so connectBigFish keeps the choice.
                mAcceptedNewsletter = !mAcceptedNewsletter;
                mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
                mNewsletterOff.setVisibility(mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE);
                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }
                mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
            }
        });

        addOnTapListener("selectBirthYear", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchYearPickerDialog();
            }
        });
    }

    /**
     * Opens the login scene prefilled with mEmail. An authenticated user, whether caught directly
     * or wrapped in another exception, is sent to the welcome scene instead; other errors are only
     * logged.
     */
    private void handleSignIn() {
        if (MidaLor.isAuthenticated()) {
            bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to login scene.");
            showWelcomeScene();
        } else {
            resetErrorFlags();
            try {
                RaveLoginScene scene = new RaveLoginScene(getActivity(), mEmail);
                scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                getAuthFlowReporting().logSceneShown("signInBFG Main");
                scene.show();
            } catch (RaveAlreadyAuthenticatedException raae) {
                bfgLog.w(TAG, "User is already Authenticated. Access denied to Login scene");
                showWelcomeScene();
            } catch (Exception e) {
                if (isRaveAlreadyAuthenticatedCause(e)) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Login scene.");
                    showWelcomeScene();
                } else {
                    bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "An Unexpected error occurred while authenticating user");
                }
            }
        }
    }

    /**
     * Must be called before connectBigFish runs to choose connectTo over loginWith.
     */
    public void useMergeConnectMethod(boolean useMerge) {
        mUseMergeConnectMethod = useMerge;
    }

    /**
     * While activities are not resumed the attempt is only flagged, and onResume's delayed task
     * calls this again. Otherwise it makes sure compliance data exists, checks it, and starts the
     * "BigFish" connect or login.
     */
    protected void connectBigFish() {
        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpFlowPendingInitialization = true;
        } else {
            // With no user input yet, COPPA data gets the current year as the birth year, which
            // counts as no pick, and newsletter data takes the current opt-in.
            if ((mCheckNewsletter || mCheckCOPPA) && mSignUpData == null) {
                mSignUpData = new BigFishSignUpData();
                if (mCheckCOPPA) {
                    mSignUpData.birthYear = "" + mCurrentYear;
                } else {
                    mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
                }
            }
            // verifyCompliancePassed can read mSignUpData here only because the block above
            // created it whenever either check is on.
            if (!verifyCompliancePassed()) {
                showSignUpFailureScene();
            } else {
                BFIDConnectPlugin bfID = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
                // bfID is dereferenced without a null check, unlike in onResume and onPause.
                bfID.cacheToken(null);

                if (mUseMergeConnectMethod) {
                    MidaLor.connectTo("BigFish", new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                            // Both paths treat completion the same: success runs doPostLogin, and
                            // failure logs the exception and only dismisses the progress dialog.
                            if (exception == null) {
                                doPostLogin();
                            } else {
                                RaveLog.e(TAG, exception.getMessage(), exception);
                                dismissRaveProgressDialog();
                            }
                        }
                    });
                } else {
                    MidaLor.loginWith("BigFish", new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                            if (exception == null) {
                                doPostLogin();
                            } else {
                                RaveLog.e(TAG, exception.getMessage(), exception);
                                dismissRaveProgressDialog();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the email under the "LastUsedEmail" key in the default shared preferences; commit
     * writes it synchronously.
     */
    private void setLastUsedEmailAddress(String email) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("LastUsedEmail", email);
        editor.commit();
    }

    /**
     * A newsletter account was created with a generated password the user never saw, so a password
     * reset is requested before the welcome scene. sPassword is then cleared for the next sign-up.
     */
    private void doPostLogin() {
        resetErrorFlags();
        if (mIsNewsletterScene) {
            resetAndSendTempPassword();
        } else {
            showWelcomeScene();
        }
        sPassword = null;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Any exception shows the server-unavailable dialog. Any other outcome, including a response
     * that reports failure, goes on to the welcome scene.
     */
    private void resetAndSendTempPassword() {
        SusiAPI.getInstance().forgotPassword(mEmail, new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException exception) {
                if (exception != null) {
                    showServerUnavailableDialog();
                } else {
                    showWelcomeScene();
                }
            }
        });
    }

    private void launchYearPickerDialog() {
        resetErrorFlags();
        // The picker opens at the last selected year. Its listener updates the label and records
        // both the birth year and the age test in mSignUpData. For example, a picked year 20
        // before the current year gives 20 > 13, so the check passes.
        RaveYearPickerScene yearPicker = new RaveYearPickerScene(getActivity(), mSelectedYear);
        yearPicker.setYearSelectionListener(new BigFishYearSelectionListener() {
            @Override
            public void onYearSelected(int year) {
                mSelectedYear = year;
                mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));
                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }
                mSignUpData.birthYear = "" + mSelectedYear;
                mSignUpData.passedCoppaCheck = ((mCurrentYear - mSelectedYear) > COPPA_AGE_FLOOR);
            }
        });
        yearPicker.show();
    }

    /**
     * Keyboard submit does different things by region: "ca" hides the keyboard so the opt-in can
     * still be set, "us" opens the year picker, and other regions simulate a tap on the
     * signup-button view.
     */
    private void setUpLocaleBasedKeyboardActions(IBinder binder) {
        Button button = (Button) findViewByXMLId("signup-button");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        RaveLocale mLocale = MidaLor.getLocale();

        if (mLocale.getRegion().equalsIgnoreCase("ca")) {
            imm.hideSoftInputFromWindow(binder, 0);
        } else if (mLocale.getRegion().equalsIgnoreCase("us")) {
            launchYearPickerDialog();
        } else {
            button.performClick();
        }
    }

    /**
     * Values other than VISIBLE, INVISIBLE or GONE are ignored. A valid value is stored in the
     * static field so later resumes reapply it, and it is set on the container once the view
     * exists.
     */
    private void updateNewsletterSignUpVisibility(int newsletterSignUpVisibility) {
        if (newsletterSignUpVisibility == View.VISIBLE || newsletterSignUpVisibility == View.GONE || newsletterSignUpVisibility == View.INVISIBLE) {
            setNewsletterSignUpVisibility(newsletterSignUpVisibility);
            if (mNewsletterSignUpScene != null) {
                mNewsletterSignUpScene.setVisibility(newsletterSignUpVisibility);
            }
        }
    }

    /**
     * Fails for a "us" user who did not pass the age test. It also fails for a "ca" newsletter
     * sign-up without opt-in, while the full form needs no opt-in. The result is kept in
     * mComplianceCheckPassed for onResume's delayed task.
     */
    private boolean verifyCompliancePassed() {
        if ((mCheckCOPPA && !mSignUpData.passedCoppaCheck) || (mIsNewsletterScene && mCheckNewsletter && !mSignUpData.acceptedNewsletter)) {
            mComplianceCheckPassed = false;
        } else {
            mComplianceCheckPassed = true;
        }
        return mComplianceCheckPassed;
    }

    /**
     * When paused this only flags the redirect and frees the scene; onResume's delayed task calls
     * it again, because mComplianceCheckPassed is false. The landing scene restores newsletter
     * visibility when it completes.
     */
    private void showSignUpFailureScene() {
        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpLandingSceneRedirectPending = true;
            setSceneIsBusy(false);
        } else {
            resetErrorFlags();
            dismissRaveProgressDialog();
            RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity(), true);
            welcomeScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult callbackResult, BigFishSignUpData signUpData, RaveException raveException) {
                    updateNewsletterSignUpVisibility(View.VISIBLE);
                }
            });
            if (mIsNewsletterScene) {
                // The logged scene name tells the two failures apart: underage when the COPPA
                // check failed, otherwise the newsletter opt-in was missing.
                if (mCheckCOPPA && !mSignUpData.passedCoppaCheck) {
                    getAuthFlowReporting().logSceneShown("newsletter underage");
                } else {
                    getAuthFlowReporting().logSceneShown("newsletter CASL");
                }
                welcomeScene.setIsNewsletterLandingScene(true);
                // Hides the newsletter container while the failure landing scene is up; the
                // completion listener above makes it visible again.
                updateNewsletterSignUpVisibility(View.GONE);
            } else {
                getAuthFlowReporting().logSceneShown("joinBFG underage");
            }
            welcomeScene.show();
            sSignUpLandingSceneRedirectPending = false;
        }
    }

    /**
     * When paused this only flags the redirect; onResume's delayed task shows it later if the user
     * is authenticated. A newsletter scene finishes itself and turns off completion reporting for
     * the landing scene, while the full form forwards the landing scene's result to the parent
     * listener.
     */
    private void showWelcomeScene() {
        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpLandingSceneRedirectPending = true;
            setSceneIsBusy(false);
        } else {
            RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity());
            if (mIsNewsletterScene) {
                welcomeScene.setIsNewsletterLandingScene(true);
                disableSceneCompletionReporting(welcomeScene);
                getAuthFlowReporting().logSceneShown("newsletter subscribed");
                finish();
            } else {
                welcomeScene.setSceneCompleteListener(getParentCompletionListener());
                getAuthFlowReporting().logSceneShown("joinBFG welcome");
            }
            welcomeScene.show();
            sSignUpLandingSceneRedirectPending = false;
        }
    }

    private void addAutomationSupport() {
    }
}
