/*
 * Runs the sign-in scene. It checks a typed email and password on the device and then starts a
 * login through the authentication manager with PROVIDER_BIG_FISH, and it also wires the Facebook
 * and Google+ login widgets. While the scene is resumed it installs an authenticator on the
 * BFIDConnectPlugin; that authenticator checks that the account exists, then signs in through
 * SusiAPI and reports back through the plugin's result handler. Every login completion goes
 * through onLoginWidgetCompletion. If activities are not resumed, it saves the result and sets a
 * static pending flag so onResume can replay it later; otherwise it opens RaveWelcomeScene through
 * doPostLogin. Static fields carry the email, the cached password and the login-flow flags across
 * scene instances.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Modal login scene. Both constructors refuse to build it once a user is authenticated, so every
 * instance starts from a logged-out state.
 */
public class RaveLoginScene extends ModalWindowScene
{
  /**
   * Holds the same value as the literal returned by getSceneName, so change the two together.
   */
  public static final String SCENE_NAME = "Login";

  private static final String TAG = "RaveLoginScene";
  /**
   * Provider key passed to getConnectPlugin and loginWith; doPostLogin and
   * invalidStateExitToWelcome use the literal "BigFish", which must stay equal to this value.
   */
  private static final String PROVIDER_BIG_FISH = "BigFish";
  /**
   * Static, so it is shared by every instance. It is written by the sign-in tap, the
   * forgot-password result, onPause, the second constructor and doPostLogin, and read by the
   * authenticator and by the prefill in onSceneViewCreated.
   */
  private static String sEmail;
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the scene; each
   * deferred step in this class is posted through it.
   */
  private final Handler mHandler = new Handler();
  /**
   * Makes doPostLogin post the welcome scene only once; onStart and invalidStateExitToWelcome set
   * it back to false.
   */
  private boolean mPostLoginDone = false;
  private boolean mCallbackDone = false;

  /**
   * Widget completion listeners are static and are recreated whenever the widgets are initialized,
   * so they always complete on the current scene instance.
   */
  private static RaveCompletionListener sFacebookCompletionListener;
  private static RaveCompletionListener sGoogleCompletionListener;

  // These static variables are used to track when we're in the login flow and to track if there's any pending navigation.
  private static boolean sLoginFlowInitiated = false;
  /**
   * Set when a login completion arrives while activities are not resumed; onResume then replays
   * the saved completion.
   */
  private static boolean sWelcomeSceneNavigationPending = false;
  /**
   * Looked up in onSceneViewCreated; the password field's Enter or Done action clicks it.
   */
  private Button signInButton = null;

  private String mXmlResourceFileName = "LoginScene.xml";

  /**
   * The exception is thrown before addOnTapListeners runs, so a rejected instance never registers
   * any handlers; callers must catch it.
   */
  public RaveLoginScene(Activity activity) throws RaveAlreadyAuthenticatedException
  {
    super(activity);
    if (MidaLor.isAuthenticated())
    {
      // Should not get this scene if user already logged in.
      throw new RaveAlreadyAuthenticatedException();
    }

    addOnTapListeners();
  }

  /**
   * Because sEmail is static, the address passed here also becomes the prefill for later
   * instances; a null or empty value lets onSceneViewCreated fall back to the last used address.
   */
  public RaveLoginScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException
  {
    this( activity );

    sEmail = email;
  }

  @Override
  protected String getXmlResourceFileName() {
    return mXmlResourceFileName;
  }

  protected String getSceneName() {
    return "Login";
  }

  /**
   * Registers the handlers for three XML ids. Each handler first checks MidaLor.isAuthenticated
   * and sends an already logged-in user to invalidStateExitToWelcome instead of acting.
   */
  protected void addOnTapListeners()
  {
    addOnTapListener("loginWithEmail", new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        if ( MidaLor.isAuthenticated() )
        {
          bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Invalid login attempt. User is already logged in." );
          invalidStateExitToWelcome();
          return;
        }

        getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");

        // When there is no network the fields are not validated at all, and the server-unavailable
        // dialog is shown instead.
        if (MidaLor.isNetworkAvailable(getActivity()))
        {
          // Stored in the static field because the authenticator installed in onResume reads
          // sEmail, not the text field, when it checks the account.
          sEmail = mEmailTextField.getText().toString();
          // Does not return here, so a bad password is flagged in the same pass and both errors
          // show at once.
          if (sEmail.isEmpty() || !BFIDConnectPlugin.isValidEmail(sEmail))
          {
            sHasPrimaryEmailError = true;
            if (mInvalidEmailErrorDialog != null)
            {
              mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
              getAuthFlowReporting().logSubsceneShown("signInBFG Main invalid email");
            }

            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
          }

          String password = mPasswordTextField.getText().toString();
          // Accepts lengths 5 to 12 inclusive: "abcd" (4) fails, "abcde" (5) passes, and a
          // 13-character password fails.
          if (password.length() == 0 || password.length() < 5 || password.length() > 12)
          {
            sHasPrimaryPasswordError = true;
            mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown( "signInBFG Main invalid password" );
          }

          // Either static error flag stops the request; only when both are clear does
          // loginWithBigFish run.
          if (sHasPrimaryEmailError || sHasPrimaryPasswordError)
            return;

          // Perform the actual login request
          loginWithBigFish();
        }
        else
        {
          // The offline case reuses the server-unavailable dialog.
          showServerUnavailableDialog();
        }
      }
    });

    addOnTapListener("signUp", new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if ( MidaLor.isAuthenticated() )
        {
          bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene." );
          invalidStateExitToWelcome();
          return;
        }

        try
        {
          RaveSignUpEmailScene signUpScene;
          // sHasSecondaryEmailError is set by the authenticator when the account check fails, so
          // in that case the sign-up scene is prefilled with the address that was just rejected.
          if (sHasSecondaryEmailError)
          {
            signUpScene = new RaveSignUpEmailScene(getActivity(), sEmail);
          }
          else
          {
            signUpScene = new RaveSignUpEmailScene(getActivity(), null);
          }

          // Error flags and the password are cleared before the sign-up scene opens over this one.
          resetErrorFlags();
          clearPassword();
          // The sign-up scene reports through the default scene-complete listener rather than a
          // handler of its own.
          signUpScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
          getAuthFlowReporting().logSceneShown( "joinBFG Main" );
          signUpScene.show();
        }
        catch ( RaveAlreadyAuthenticatedException authEx )
        {
          // If the user is already authenticated, log this as an error and return.
          bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene." );
          invalidStateExitToWelcome();
        }
        catch ( Exception ex )
        {
          // An already-authenticated exception can also arrive wrapped; when
          // isRaveAlreadyAuthenticatedCause reports one, it is handled the same way as the direct
          // catch above.
          if ( isRaveAlreadyAuthenticatedCause( ex ) )
          {
            // If the user is already authenticated, log this as an error and return.
            bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene." );
            invalidStateExitToWelcome();
          }
          else
          {
            // Falls back to a fixed text when the exception has no message; the error is only
            // logged and the scene stays open.
            String errorMessage = !TextUtils.isEmpty( ex.getMessage() ) ? ex.getMessage() : "An Unexpected error occurred while authenticating user";
            bfgLog.e( RaveLoginScene.TAG, errorMessage );
          }
        }
      }
    });

    addOnTapListener("handleForgot", new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if ( MidaLor.isAuthenticated() )
        {
          bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene. User is already logged in." );
          invalidStateExitToWelcome();
          return;
        }

        getAuthFlowReporting().logUserTap(getCurrentSceneName(), "forgot");

        resetErrorFlags();
        clearPassword();

        try
        {
          // Prefilled with the current text of the email field, not with sEmail.
          RaveForgotPasswordScene scene = new RaveForgotPasswordScene(getActivity(), mEmailTextField.getText().toString());
          scene.setForgotPasswordListener(new BigFishForgotPasswordListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, RaveException exception, String returnedEmail) {
              // Only a successful result with no exception replaces sEmail and the field text, and
              // only a non-empty address is written, with the cursor placed at its end.
              if (result == RaveCallbackResult.RESULT_SUCCESSFUL && exception == null) {
                sEmail = returnedEmail;
                if (!TextUtils.isEmpty(sEmail)) {
                  mEmailTextField.setText(sEmail);
                  mEmailTextField.setSelection(sEmail.length());
                }
              }
            }
          });

          // The forgot-password result is handled only by the listener set above.
          scene.setSceneCompleteListener(null);

          getAuthFlowReporting().logSceneShown( "signInBFG forgot password" );

          scene.show();
        }
        catch ( RaveAlreadyAuthenticatedException authEx )
        {
          // If the user is already authenticated, log this as an error and return.
          bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene." );
          invalidStateExitToWelcome();
        }
        catch ( Exception ex )
        {
          if ( isRaveAlreadyAuthenticatedCause( ex ) )
          {
            // If the user is already authenticated, log this as an error and return.
            bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene." );
            invalidStateExitToWelcome();
          }
          else
          {
            String errorMessage = !TextUtils.isEmpty( ex.getMessage() ) ? ex.getMessage() : "An Unexpected error occurred while authenticating user";
            bfgLog.e( RaveLoginScene.TAG, errorMessage );
          }
        }
      }
    });
  }

  /**
   * Authenticates the Big Fish account.
   */
  protected void loginWithBigFish()
  {
    ((BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH)).cacheToken(null);

    // The plugin's cached token is cleared and the scene is marked busy before loginWith is
    // called.
    setSceneIsBusy(true);
    try
    {
      // The completion, success or failure, goes to onLoginWidgetCompletion with the provider key,
      // just like the Facebook and Google+ widget completions.
      MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, new RaveCompletionListener() {
        @Override
        public void onComplete(RaveException e)
        {
          onLoginWidgetCompletion(PROVIDER_BIG_FISH, e);
        }
      });
    }
    catch (RaveAlreadyAuthenticatedException ex)
    {
      bfgLog.e(TAG, "Exception in loginWith", ex);
      invalidStateExitToWelcome();
    }
    catch (Exception ex)
    {
      // A wrapped already-authenticated cause is handled like the direct catch; any other
      // exception is only logged.
      if ( isRaveAlreadyAuthenticatedCause( ex ) )
      {
        // If the user is already authenticated, log this as an error and return.
        bfgLog.e( RaveLoginScene.TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene." );
        invalidStateExitToWelcome();
      }
      else
      {
        String errorMessage = !TextUtils.isEmpty( ex.getMessage() ) ? ex.getMessage() : "An Unexpected error occurred while authenticating user";
        bfgLog.e( RaveLoginScene.TAG, errorMessage );
      }
    }
  }

  @Override
  public void onSceneViewCreated(ViewGroup viewGroup)
  {
    // The enabled and disabled views use complementary conditions, so at most one of them is
    // visible. Both expressions short-circuit on HAS_ENABLED_GOOGLE_LOGIN, so the "Google+" plugin
    // is only consulted when that flag is true.
    View googleEnabledView = findViewByXMLId("google-enabled");
    View googleDisabledView = findViewByXMLId("google-disabled");
    RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");

    if (googleEnabledView != null)
      googleEnabledView.setVisibility(  (HAS_ENABLED_GOOGLE_LOGIN && plugin.isServiceAvailable() )  ? View.VISIBLE : View.GONE );

    if (googleDisabledView != null)
      googleDisabledView.setVisibility((!HAS_ENABLED_GOOGLE_LOGIN || !plugin.isServiceAvailable()) ? View.VISIBLE : View.GONE );

    // Retrieve the sign in button for later use (may be null)
    signInButton = (Button)findViewByXMLId( "sign-in-button" );

    if (mEmailTextField == null)
    {
      RaveLog.e(TAG, "No email field with XML ID login-email found");
    }
    else
    {
      if (!TextUtils.isEmpty(sEmail))
      {
        // Update the Email field with the last email address that was entered
        mEmailTextField.setText(sEmail);
        mEmailTextField.setSelection(sEmail.length());
      }
      else
      {
        // Otherwise, fill in the last email address used for login
        String lastUsedEmailValue = BFIDConnectPlugin.getLastUsedEmailAddress();
        if (!TextUtils.isEmpty(lastUsedEmailValue))
        {
          // Update the Email field with the last email address that was entered
          mEmailTextField.setText(lastUsedEmailValue);
          mEmailTextField.setSelection(lastUsedEmailValue.length());
        }
      }

      // Flag the edit box as being for an e-mail address with suggestions disabled.
      int inputTypeFlags = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
          InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      // Email variation with suggestions turned off.
      mEmailTextField.setInputType(inputTypeFlags);
      mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
          // && binds tighter than ||, so this matches a Tab key event, or IME Next with or without
          // an event. Returning false leaves the default editor action in place.
          if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB
              || actionId == EditorInfo.IME_ACTION_NEXT)
          {
            mPasswordTextField.requestFocus();
          }
          return false;
        }
      });
      // IME_FLAG_NO_EXTRACT_UI stops the keyboard from taking over the screen with a full-screen
      // edit box in landscape.
      mEmailTextField.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    if (mPasswordTextField == null)
    {
      RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
    }
    else
    {
      // sCachedPassword is saved in onPause, so a paused and recreated scene gets back the
      // password the user typed.
      if (!TextUtils.isEmpty(sCachedPassword))
      {
        // Update the Password field with the last password that was entered
        mPasswordTextField.setText(sCachedPassword);
        mPasswordTextField.setSelection(sCachedPassword.length());
      }

      // Keep the same typeface for the password field
      Typeface fontSave = mPasswordTextField.getTypeface();

      // Flag the edit box as being for password entry with suggestions disabled.
      int inputTypeFlags = InputType.TYPE_TEXT_VARIATION_PASSWORD |
          InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      // Android switches a field to a monospace typeface when a password variation is set, so the
      // typeface is read before this call and restored after it.
      mPasswordTextField.setInputType(inputTypeFlags);
      // Be sure to use the same Typeface as prior to changing the input type above.
      mPasswordTextField.setTypeface(fontSave);

      mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
          // Enter or Done runs whatever click handler the sign-in button has, and Previous moves
          // focus back to the email field; false keeps the default action.
          if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
              || actionId == EditorInfo.IME_ACTION_DONE)
          {
            // Trigger sign-in when the user taps enter from the virtual keyboard.
            signInButton.performClick();
          }
          else if (actionId == EditorInfo.IME_ACTION_PREVIOUS)
          {
            mEmailTextField.requestFocus();
          }
          return false;
        }
      });
      mPasswordTextField.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    View helpTextView = findViewByXMLId("help-text");
    if (helpTextView != null)
    {
      // INVISIBLE hides the help text but keeps its space in the layout, unlike GONE.
      helpTextView.setVisibility(View.INVISIBLE);
    }
    mCallbackDone = false;
    // The widgets are set up again every time the view is created, so the static completion
    // listeners always point at this instance.
    initializeThirdPartyWidgets();

    // Get the rave reporting views for capturing user taps while in the RaveLoginScene ui.
    registerForTouchOverlayEvents();
    // Touch overlays are registered after the widgets, so taps on them are reported as login
    // starts.
    addAutomationSupport();
  }

  /**
   * Single completion path for the email, Facebook and Google+ logins. When activities are not
   * resumed it saves the plugin key and exception with saveRaveInstanceState and sets the pending
   * flag; onResume later reads them back through getPluginKeyNameInstance and
   * getExceptionInstance. Otherwise it clears the flag, opens the welcome scene on success, or
   * picks an error handling based on the exception type.
   */
  private void onLoginWidgetCompletion( String pluginKeyName, RaveException e )
  {
    if ( !bfgManagerInternal.activitiesStateResumed() )
    {
      sWelcomeSceneNavigationPending = true;
      saveRaveInstanceState( pluginKeyName, e );
    }
    else
    {
      sWelcomeSceneNavigationPending = false;
      if (e == null)
      {
        doPostLogin(pluginKeyName);
      }
      else
      {
        // The progress dialog is dismissed for every error before the error is classified.
        dismissRaveProgressDialog();

        if (e instanceof RaveNoNetworkException)
        {
          // Only this branch posts its dialog through the handler; the other branches show theirs
          // directly.
          mHandler.post(new Runnable() {
            @Override
            public void run()
            {
              // Inform the user that there is no network connection available.
              showErrorAlertDialog( getActivity().getString( R.string.error_no_network_dialog_message ) );
            }
          });
        }
        else if (e instanceof RaveCanceledException)
        {
          // The user hit cancel for the third-party widget so do nothing.
        }
        else if ( e instanceof RavePluginConfigurationException )
        {
          // Returns early, so a configuration error keeps the typed password, unlike the other
          // error branches.
          showErrorAlertDialog( e.getLocalizedMessage() );
          return;
        }
        else if ( e.getErrorCode() == 442 || e.getErrorCode() == 445 )
        {
          // The account is already connected to another Rave account.
          showErrorAlertDialog( new BigFishDialogScene.DismissHandler()
          {
            @Override
            public void onDismiss(boolean userCanceled)
            {
              setSceneIsBusy(false);
              ((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
              doPostLogin(pluginKeyName);
            }
          }, getLocalizedString( "BFAccountAlreadyConnectedToAnotherRaveAccount" ) );
        }
        // Reached by every error except the configuration branch.
        clearPassword();
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Lets a restarted scene show the welcome scene again.
    mPostLoginDone = false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // The authenticator is removed on pause, so a scene launched on top of this one does not route
    // credential checks through it.
    BFIDConnectPlugin plugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
    if (plugin != null)
    {
      plugin.setAuthenticator(null);
    }

    // The typed values are saved into the statics that onSceneViewCreated uses to refill the
    // fields.
    if (mEmailTextField != null)
      sEmail = mEmailTextField.getText().toString();
    if (mPasswordTextField != null)
      sCachedPassword = mPasswordTextField.getText().toString();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    RaveLog.i(TAG, "onResume");

    // Set the authenticator for the Big Fish Connect Plugin here so that it's not set if we launch another scene.
    BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( PROVIDER_BIG_FISH );
    if ( plugin != null )
    {
      // Handles the credential check for the plugin. It first asks whether an account exists for
      // sEmail; only if the email is valid and the account exists does it call SusiAPI.signIn with
      // the password read from the field at that moment. It reports to resultHandler with
      // onAuthenticated or onFailed.
      plugin.setAuthenticator( new BFIDConnectPlugin.Authenticator() {
        @Override
        public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler resultHandler)
        {
          // With no network the check is skipped entirely.
          if ( !MidaLor.isNetworkAvailable( MidaLor.getManager().getCurrentActivity()) )
          {
            return;
          }

          MidaLor.usersManager.checkThirdPartyAccountExists( sEmail, new RaveUsersManager.RaveAccountExistsListener()
          {
            @Override
            public void onComplete(boolean validEmail, boolean emailExists, RaveException error)
            {
              // Stop processing request if an error occurs
              if ( error != null )
              {
                // A failed existence check reports the localized server-unavailable text to the
                // handler and shows the matching dialog.
                String errorMessage = getLocalizedString("BFServerUnavailableStr").toString();
                resultHandler.onFailed( errorMessage );
                showServerUnavailableDialog();
                dismissRaveProgressDialog();
                return;
              }

              String password = mPasswordTextField.getText().toString();
              if (validEmail && emailExists)
              {
                if (validEmail)
                {
                  // Check credentials with SUSI
                  SusiAPI.getInstance().signIn(sEmail, password, new SignInListener()
                  {
                    @Override
                    public void onResponse(SignInResponse response, SocketTimeoutException e)
                    {
                      // A timeout shows the server-unavailable dialog; a null response shows the
                      // no-connection text instead.
                      if (e != null)
                      {
                        dismissRaveProgressDialog();
                        showServerUnavailableDialog();
                      }
                      else
                      {
                        if (response == null)
                        {
                          dismissRaveProgressDialog();
                          CharSequence error = getLocalizedString("RSNoInternetConnectionErrorStr");
                          showErrorAlertDialog(error);
                        }
                        else
                        {
                          if (response.success)
                          {
                            // On success the token, email and user name from the response go to
                            // the plugin.
                            resultHandler.onAuthenticated(response.usertoken, response.useremail, response.username );
                          }
                          else
                          {
                            // On failure the handler gets the response's validation text, and the
                            // dialog lists only the non-empty email and password messages. For
                            // example, email_login.msg "x" with an empty pass.msg gives a one-line
                            // dialog.
                            String errorMessage = response.getValidationText();
                            resultHandler.onFailed(errorMessage);
                            List<String> errorList = new ArrayList<String>();
                            if (response.email_login != null && !response.email_login.msg.isEmpty())
                              errorList.add(response.email_login.msg);
                            if (response.pass != null && !response.pass.msg.isEmpty())
                              errorList.add(response.pass.msg);

                            dismissRaveProgressDialog();
                            showErrorAlertDialog(errorList.toArray(new String[errorList.size()]));
                          }
                        }
                      }
                    }
                  });
                }
              }
              else
              {
                // Setting this flag makes a later sign-up tap prefill the sign-up scene with
                // sEmail.
                sHasSecondaryEmailError = true;
                resultHandler.onFailed( "Invalid email or account does not exist" );
                if (mAccountValidityErrorDialog != null) {
                  mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                }
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                dismissRaveProgressDialog();
              }
            }
          });
        }
      } );
    }

    // Get the plugin key name for the authentication method being used
    final String pluginKeyName = getPluginKeyNameInstance();

    // Handle deferred action based on static variables
    if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending)
    {
      // The login flow was started from one of the Google or Facebook login widgets but no completion
      // is pending, so reset the login flow state after a delay in case the widget's completion
      // callback still arrives.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run()
        {
          // Runs 4000 ms after resume. If a widget completion arrives first, its listener has
          // already cleared sLoginFlowInitiated.
          updateCancelButtonVisibility(View.VISIBLE);
          sLoginFlowInitiated = false;
        }
      }, 4000);
    }
    else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName))
    {
      // Allow for some delay before initiating the deferred action workflow pipeline.
      mHandler.postDelayed(new Runnable() {
        // Waits 1000 ms, then replays the completion saved while paused; if activities are resumed
        // by then, the pending flag is cleared and the login is finished.
        @Override
        public void run() {
        // Replay the login completion that arrived while the scene was paused.
        onLoginWidgetCompletion( pluginKeyName, getExceptionInstance() );
        }
      }, 1000);
    }
    else if (MidaLor.isAuthenticated())
    {
      // Already authenticated with nothing pending, so the whole scene stack is closed.
      dismissAll();
    }
  }

  /**
   * Error flags are reset on every call, but the welcome scene is posted only while mPostLoginDone
   * is false. The flag is set right away instead of inside the Runnable, so two completions that
   * arrive before the post runs still open one welcome scene. Unknown keys are reported like
   * "BigFish". Afterwards sEmail is reset to the last used address and the password is cleared.
   */
  private void doPostLogin( final String pluginKeyName )
  {
    resetErrorFlags();
    if (!mPostLoginDone)
    {
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          switch (pluginKeyName) {
            case "BigFish":
              getAuthFlowReporting().logSceneShown("joinBFG welcome");
              break;
            case "Facebook":
              getAuthFlowReporting().logSceneShown("FB welcome");
              break;
            case "Google+":
              getAuthFlowReporting().logSceneShown("Google welcome");
              break;
            default:
              getAuthFlowReporting().logSceneShown("joinBFG welcome");
            break;
          }
          RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity());
          welcomeScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
          welcomeScene.show();
          sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
          clearPassword();
        }
      });
    }
    mPostLoginDone = true;
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    // The password is cleared before the base class tears the scene down.
    clearPassword();
    super.onDestroy();
  }

  /**
   * Each overlay listener returns false, so the touch still reaches the widget underneath. onTouch
   * is called for every MotionEvent of a gesture, not once per tap.
   */
  private void registerForTouchOverlayEvents()
  {
    final View mGoogleTouchOverlay = this.findViewByXMLId("reportingGoogleTouchOverlay");

    if ( mGoogleTouchOverlay != null )
    {
      mGoogleTouchOverlay.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          onStartUserLogin("sign in with Google");
          return false;
        }
      });
    }

    final View mGoogleEnabledFBTouchOverlay = this.findViewByXMLId( "reportingGoogleEnabledFBTouchOverlay" );
    if ( mGoogleEnabledFBTouchOverlay != null )
    {
      mGoogleEnabledFBTouchOverlay.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          onStartUserLogin("sign in FB");
          return false;
        }
      });
    }

    final View mGoogleDisabledFBTouchOverlay = this.findViewByXMLId( "reportingGoogleDisabledFBTouchOverlay" );
    if ( mGoogleDisabledFBTouchOverlay != null )
    {
      mGoogleDisabledFBTouchOverlay.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          onStartUserLogin("sign in FB");
          return false;
        }
      });
    }
  }

  /**
   * Sets the flag that onResume checks and that the widget completion listeners clear.
   */
  protected void onStartUserLogin( String subsceneName )
  {
    sLoginFlowInitiated = true;
    getAuthFlowReporting().logUserTap("signInBFG Main", subsceneName);
  }

  private void addAutomationSupport()
  {
  }

  /**
   * The Facebook widget id depends on HAS_ENABLED_GOOGLE_LOGIN and bfgUtils.checkPlayServices, a
   * different test from the Google view visibility in onSceneViewCreated. For example, when the
   * flag is true but the Play services check fails, the "google-disabled" widget is used. Both
   * listeners clear sLoginFlowInitiated before routing to onLoginWidgetCompletion.
   */
  private void initializeThirdPartyWidgets()
  {
    FacebookLoginWidgetBuilder facebookBuilder = null;
    if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(bfgManager.getParentViewController()))
      facebookBuilder = (FacebookLoginWidgetBuilder)findWidgetById("sign-in-with-facebook-widget-google-enabled", FacebookLoginWidgetBuilder.class);
    else
      facebookBuilder = (FacebookLoginWidgetBuilder)findWidgetById("sign-in-with-facebook-widget-google-disabled", FacebookLoginWidgetBuilder.class);
    if (facebookBuilder != null)
    {
      sFacebookCompletionListener = new RaveCompletionListener() {
          @Override
          public void onComplete(RaveException e) {
            sLoginFlowInitiated = false;
            onLoginWidgetCompletion( "Facebook", e );
          }
        };
      facebookBuilder.setCompletionListener(sFacebookCompletionListener);
    }
    else
    {
      bfgLog.w(TAG, "Facebook login widget not found. Unable to authenticate using a Facebook account.");
    }

    GplusLoginWidgetBuilder gplusBuilder = (GplusLoginWidgetBuilder)findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
    if (gplusBuilder != null)
    {
      sGoogleCompletionListener = new RaveCompletionListener() {
          @Override
          public void onComplete(RaveException e) {
            sLoginFlowInitiated = false;
            onLoginWidgetCompletion( "Google+", e );
          }
        };
      gplusBuilder.setCompletionListener(sGoogleCompletionListener);
    }
    else
    {
      bfgLog.w(TAG, "Google login widget not found. Unable to authenticate using a Google account.");
    }
  }

  @Override
  protected String getCSSResourceFileName() {
    return "LoginScene.css";
  }

  /**
   * Maps the current authenticated plugin name, ignoring case, to a key: "facebook" to "Facebook",
   * "google" to "Google+", "big_fish" to "BigFish". mPostLoginDone is cleared first so doPostLogin
   * posts the welcome scene even if it ran before. An empty or unknown name closes every scene
   * instead.
   */
  private void invalidStateExitToWelcome()
  {
    mPostLoginDone = false;
    setSceneIsBusy(false);
    String lastAuthenticatedAPIName = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();
    if (!TextUtils.isEmpty(lastAuthenticatedAPIName))
    {
      if (lastAuthenticatedAPIName.equalsIgnoreCase("facebook"))
      {
        doPostLogin("Facebook");
      }
      else if (lastAuthenticatedAPIName.equalsIgnoreCase("google"))
      {
        doPostLogin("Google+");
      }
      else if (lastAuthenticatedAPIName.equalsIgnoreCase("big_fish"))
      {
        doPostLogin("BigFish");
      }
      else
      {
        bfgLog.e(RaveLoginScene.TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
        dismissAll();
      }
    }
    else
    {
      bfgLog.e(RaveLoginScene.TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
      dismissAll();
    }
  }

}
